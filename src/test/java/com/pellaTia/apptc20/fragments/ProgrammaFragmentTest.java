/*
 * Opens the program built by ProgrammaServer and checks that it has one action-bar tab per day and
 * the rows of the second day. It also checks that tapping a first-day session with an act starts
 * AttoCartaceoActivity with a page URL made from the server address and the session id.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaServer;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The PROGRAMMA section, one tab per day, a session with an act opens it. */
public class ProgrammaFragmentTest extends ProgrammaServer {

	@Test
	public void programmaMostraLeSessioniDiOgniGiorno() throws Exception {
		ContainerActivity a = programma();
		sezione(a, Sezione.TipoSezione.PROGRAMMA);
		ActionBar barra = a.getActionBar();
		assertEquals(2, barra.getTabCount());
		// Selecting tab 1 rebuilds the list for the second day, so the rows are read after
		// finisci.
		barra.getTabAt(1).select();
		finisci();
		assertEquals("13/03/2026", barra.getSelectedTab().getText());
		assertEquals(asList("09:00-11:00 Aritmie e sport\nSala Azzurra", "11:30-13:00 Casi clinici\nSala Verde"), righe(a));
		barra.getTabAt(0).select();
		finisci();
		tocca(a, "Scompenso");
		// The session id 202 goes into the query of the page URL.
		assertEquals(a.getString(com.pellaTia.apptc20.commons.R.string.indirizzo) + "file/pagina.html?sessione=202",
				avviata(a, "AttoCartaceoActivity").getStringExtra("urlBase"));
	}
}
