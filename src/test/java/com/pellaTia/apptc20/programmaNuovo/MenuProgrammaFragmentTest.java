/*
 * Drives the programme menu of event 101 through the ProgrammaServer helpers: each test opens the
 * menu with programma(), taps a menu button by its tag with bottone or picks a day with orario and
 * giorno, then reads the rows that righe returns. Before each further bottone the test reopens
 * section PROGRAMMA_CARTACEO, so the menu's button_container is on screen again for the lookup.
 * The grid tests turn dp positions into pixels with the display density before asking the
 * TouchEventView which session is at a point.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The programme menu and its lists, on the imported sample programme of event 101. */
public class MenuProgrammaFragmentTest extends ProgrammaServer {

	@Test
	public void menuApreOrarioSaleSinotticoTagEFaculty() throws Exception {
		ContainerActivity a = programma();
		// containsAll checks the labels as a set, so extra labels or another order still pass.
		assertTrue(testi(schermo(a).getView()).containsAll(asList("Per orario", "Per sala", "Sinottico", "Argomenti", "Faculty", "La mia agenda")));
		// the buttons take their size from the laid-out menu
		for (View b : bottoni(a.findViewById(R.id.button_container)))
			assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
		// orario taps ORARIO and then selects index 0 in the action-bar spinner, the first day.
		orario(a, 0);
		// Each row joins the session title and its room with " / ", as the next assertion shows.
		assertEquals(3, righe(a).size());
		assertTrue(righe(a).get(0).contains("Apertura dei lavori / Sala Azzurra"));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "SALA");
		assertEquals(asList("Sala Azzurra", "Sala Verde"), righe(a));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "LISTA_TAG");
		assertEquals(asList("Cardiologia", "Imaging", "Aritmologia"), righe(a));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "FACULTY");
		assertEquals(4, righe(a).size());
		assertTrue(righe(a).get(3).contains("Verdi Giulia / Moderatori - 1 sessione relatore in 2 relazioni"));
		// the grid's first day: rooms in columns from 9:00, a tap on 9:30 in the first room
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "SINOTTICO");
		// Positions below are written in dp and multiplied by the density, so they hit the same
		// spot of the grid at any screen density.
		float d = a.getResources().getDisplayMetrics().density;
		TouchEventView griglia = (TouchEventView) a.findViewById(R.id.sinottico);
		// titles decoded as the lists show them
		final StringBuilder scritto = new StringBuilder();
		// The grid draws onto a bitmap-backed Canvas whose drawText override appends the drawn
		// characters instead of painting them; only this overload of drawText is recorded.
		griglia.draw(new Canvas(Bitmap.createBitmap(griglia.getWidth(), griglia.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(CharSequence testo, int da, int fine, float x, float y, Paint p) {
				scritto.append(testo, da, fine);
			}
		});
		// Passing the recorded text as the message shows what was drawn when the title is missing.
		assertTrue(scritto.toString(), scritto.toString().contains("Scompenso cardiaco: le novità"));
		// Down and up share the down time t and the same point, 50 ms apart, so the view receives
		// a short tap rather than a move.
		long t = SystemClock.uptimeMillis();
		griglia.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 121 * d, 100 * d, 0));
		griglia.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 121 * d, 100 * d, 0));
		// avviata takes started intents from the queue until it finds the DialogActivityNuovo one;
		// its "sessione" extra is the id of the tapped session.
		Intent intent = avviata(a, "DialogActivityNuovo");
		assertEquals("201", intent.getStringExtra("sessione"));
		// The dialog activity is run with that same intent, so its first row shows the tapped
		// session.
		DialogActivityNuovo dialogo = apri(DialogActivityNuovo.class, intent);
		assertTrue(righe(dialogo).get(0).startsWith("Apertura dei lavori"));
	}

	@Test
	public void giornoESalaFiltranoLeSessioni() throws Exception {
		ContainerActivity a = programma();
		// Day index 1 holds two sessions, listed in this order.
		orario(a, 1);
		assertEquals(2, righe(a).size());
		assertTrue(righe(a).get(0).contains("Aritmie e sport"));
		assertTrue(righe(a).get(1).contains("Casi clinici"));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "SALA");
		// The day is picked in the room list before Sala Verde is tapped, so only that room's
		// sessions of day 1 remain: one.
		giorno(a, 1);
		tocca(a, "Sala Verde");
		assertEquals(1, righe(a).size());
		assertTrue(righe(a).get(0).contains("Casi clinici / Sala Verde"));
	}

	@Test
	public void tagFiltraIlSinottico() throws Exception {
		ContainerActivity a = programma();
		bottone(a, "LISTA_TAG");
		tocca(a, "Imaging");
		// only the Imaging session: its room alone, the grid from 14:00; 14:45 in the first column
		float d = a.getResources().getDisplayMetrics().density;
		TouchEventView griglia = (TouchEventView) a.findViewById(R.id.sinottico);
		// idSessioneIn maps a pixel point to a session id; here "203" is the Imaging session, and
		// a point further right, past its single column, has none.
		assertEquals("203", griglia.idSessioneIn(121 * d, 130 * d));
		assertNull(griglia.idSessioneIn(251 * d, 130 * d));
	}

	/** Event 102 gives its own tag the id of one of 101's: 101's tags keep their names, once each. */
	@Test
	public void tagConLoStessoIdInUnAltroEvento() throws Exception {
		// cambia runs before apriEvento("102"), so event 102 is imported from the changed file;
		// programma() then opens 101 again and its tag list must keep its three names, in order,
		// with no duplicate.
		cambia("model/PROGRAMMA/getOne_102.xml", "711", "701");
		apriEvento("102");
		ContainerActivity a = programma();
		bottone(a, "LISTA_TAG");
		assertEquals(asList("Cardiologia", "Imaging", "Aritmologia"), righe(a));
	}

	@Test
	public void giorniRestanoDopoUnaPausa() throws Exception {
		evento("101");
		// The activity is built through a controller, after evento("101"), so that it can later be
		// paused and resumed.
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class).setup();
		ContainerActivity a = c.get();
		finisci();
		annunciOk(a);
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		orario(a, 1);
		// After pause and resume the day spinner must still hold index 1, picked before the pause.
		c.pause().resume();
		finisci();
		assertEquals(1, ((Spinner) a.getActionBar().getCustomView()).getSelectedItemPosition());
	}
}
