/*
 * Follows the places screens from list to detail to map, for event 101 and for the app menu. On
 * the event path the map button swaps in LuoghiMappaFragment with the plan image. An app place
 * without a plan hands its coordinates to an external ACTION_VIEW geo intent instead. A third test
 * flips the collapsible-categories flag in the served event data and expects a two-level list.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.TouchImageView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LuoghiTest extends ConServer {

	/** Event places by category, a place with its contacts, its plan with the marker. */
	@Test
	public void luoghiEventoFinoAllaPlanimetria() throws Exception {
		Activity a = avvia("101");
		sezione(a, "Luoghi");
		assertEquals(Arrays.asList("Hotel Fiera", "Ristorante Da Mario", "Palazzo dei Congressi"), righe(a, R.id.espositori_list_item_text));
		tocca(a, "Palazzo dei Congressi");
		String testo = ((TextView) schermo(a).getView().findViewById(R.id.dettaglio_contatti)).getText().toString();
		assertTrue(testo, testo.contains("Piazza della Costituzione 4, Bologna"));
		// On a place with a plan, the map button replaces the fragment, so schermo is read again
		// after finisci. A non-null bitmap on the TouchImageView shows the plan was set.
		schermo(a).getView().findViewById(R.id.dettaglio_mappa).performClick();
		finisci();
		LuoghiMappaFragment mappa = (LuoghiMappaFragment) schermo(a);
		assertNotNull(((TouchImageView) mappa.getView().findViewById(R.id.plan_touchimage)).getBitmap());
	}

	/** App places: one without a plan opens its coordinates in a map app. */
	@Test
	public void luogoAppSenzaPlanimetriaApreLaMappa() throws Exception {
		Activity a = avvia(null);
		tocca(a, "Luoghi");
		tocca(a, "Hotel Centrale");
		// Here the same button starts an activity, so the intent is read from the shadow. Only the
		// prefix of the geo URI is checked, which leaves anything after the coordinates free.
		schermo(a).getView().findViewById(R.id.dettaglio_mappa).performClick();
		Intent mappa = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mappa.getAction());
		assertTrue(mappa.getDataString(), mappa.getDataString().startsWith("geo:44.4938,11.3430"));
	}

	/** With collapsible categories the list shows the categories, a category its places. */
	@Test
	public void categorieCollassabiliApronoIlGruppo() throws Exception {
		// cambia edits the served sections file before avvia reads it, turning the flag from 0 to
		// 1. The list then shows category names first and a category's places after a tap.
		cambia("sezionieventi/getAll_101.xml", "<_F_CATEGORIE_COLLASSABILI>0", "<_F_CATEGORIE_COLLASSABILI>1");
		Activity a = avvia("101");
		sezione(a, "Luoghi");
		assertEquals(Arrays.asList("Alberghi", "Ristoranti", "Sedi"), righe(a, R.id.espositori_list_item_text));
		tocca(a, "Sedi");
		assertEquals(Arrays.asList("Palazzo dei Congressi"), righe(a, R.id.espositori_list_item_text));
		tocca(a, "Palazzo dei Congressi");
		assertTrue(schermo(a) instanceof LuoghiSpecificaFragment);
	}
}
