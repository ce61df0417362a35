/*
 * Exercises the programme search in the action bar. suggerimenti sets the query without submitting
 * it and reads each text of the SuggestionAdapter; cerca submits it, and the test then reads or
 * taps the result rows. Results are grouped under headings such as "Sale" and "Tag", which appear
 * as rows themselves.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The programme search in the action bar, its suggestions and its results. */
public class RicercaProgrammaTest extends ProgrammaServer {

	@Test
	public void ricercaSuggerisceETrovaSessioniRelazioniPersoneTagESale() throws Exception {
		ContainerActivity a = programma();
		// The lower-case "scomp" matches titles that start with a capital, a session first and
		// then a talk.
		assertEquals(asList("Scompenso cardiaco: le novità", "Nuove terapie dello scompenso"), suggerimenti(a, "scomp"));
		assertEquals(asList("Rossi Mario"), suggerimenti(a, "rossi"));
		cerca(a, "rossi");
		// The search for "rossi" gives two rows, the second being the person with the title before
		// the name.
		assertEquals(2, righe(a).size());
		assertTrue(righe(a).get(1).startsWith("Prof. Rossi Mario / "));
		// Tapping the person lists that person's sessions, with title and room.
		tocca(a, "Rossi Mario");
		assertTrue(righe(a).contains("Scompenso cardiaco: le novità / Sala Azzurra"));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		cerca(a, "sala");
		assertEquals(asList("Sale", "Sala Azzurra", "Sala Verde"), righe(a));
		tocca(a, "Sala Verde");
		assertEquals(1, righe(a).size());
		assertTrue(righe(a).get(0).contains("Workshop di ecografia / Sala Verde"));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		cerca(a, "cardiologia");
		assertEquals(asList("Tag", "Cardiologia"), righe(a));
		tocca(a, "Cardiologia");
		assertEquals(1, righe(a).size());
		assertTrue(righe(a).get(0).contains("Scompenso cardiaco: le novità"));
	}

	@Test
	public void ricercaSenzaRisultatiLoDice() throws Exception {
		ContainerActivity a = programma();
		// With no match, a dialog reports it and the menu stays the shown screen.
		cerca(a, "xyz");
		assertTrue(testi(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Nessun risultato"));
		assertTrue(schermo(a) instanceof MenuProgrammaFragment);
	}

	private static List<String> suggerimenti(Activity a, String testo) throws Exception {
		// false leaves the query unsubmitted, so only the suggestions are refreshed.
		ricerca(a).setQuery(testo, false);
		finisci();
		SuggestionAdapter adapter = (SuggestionAdapter) ricerca(a).getSuggestionsAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			l.add(adapter.getTextItem(i));
		}
		return l;
	}

	private static void cerca(Activity a, String testo) throws Exception {
		// true submits the query, which opens the result list.
		ricerca(a).setQuery(testo, true);
		finisci();
	}
}
