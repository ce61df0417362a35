/*
 * Checks the e-poster section of event 101. Topics are listed as room / title / time, and tapping
 * one shows its posters. The test also covers a second order by author with a search box, a filter
 * set by the section's _URL, refreshes, and the behaviour with no file or after the section is
 * left. Data changes are made on the server file EPOSTER before a refresh.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Intent;
import android.widget.SearchView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.Attese;
import stubserver.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EposterTopicsFragmentTest extends ConServer {

	private static final String EPOSTER = "eposter/getOne_101.xml";

	@Test
	public void eposterPerTopicApronoIPosterDelTopic() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		assertEquals(Arrays.asList("Sala Poster 1 / Scompenso cardiaco / 12/03/2026 13:00:00",
				"Sala Poster 2 / Aritmie / 13/03/2026 13:00:00"), righe(a));
		tocca(a, 0);
		assertEquals("Scompenso cardiaco", a.getActionBar().getTitle());
		assertEquals(Arrays.asList("Registro regionale dello scompenso / Bianchi L.",
				"Terapia dello scompenso nell'anziano / Rossi M."), righe(a));
		tocca(a, 0); // senza PDF
		assertNull(shadowOf(a).getNextStartedActivity());
		tocca(a, 1);
		Intent pdf = shadowOf(a).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		// A poster with a PDF is opened as application/pdf from a file named after its id.
		assertTrue(pdf.getData().getPath().endsWith("pdf_601.pdf"));
	}

	@Test
	public void ordinePerAutoreERicercaScelgonoIPoster() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		// Rebuilding the options menu and waiting creates the search view and the sort items that
		// ricerca and clickMenuItem use.
		a.invalidateOptionsMenu();
		finisci();
		SearchView cerca = ricerca(a);
		cerca.setQuery("sport", true); // parola chiave di un poster di Aritmie
		finisci();
		assertEquals(Arrays.asList("Sala Poster 2 / Aritmie / 13/03/2026 13:00:00"), righe(a));

		shadowOf(a).clickMenuItem(1); // ordina per autore
		finisci();
		// In author order, each row is the author's initial followed by the name.
		assertEquals(Arrays.asList("B / Bianchi L.", "R / Rossi M.", "V / Verdi G."), righe(a));
		cerca.setQuery("neri", true); // altro autore del poster di Bianchi
		finisci();
		assertEquals(Arrays.asList("B / Bianchi L."), righe(a));
		tocca(a, 0);
		// Tapping an author lists only that author's posters.
		assertEquals(Arrays.asList("Registro regionale dello scompenso / Bianchi L."), righe(a));

		indietro(a);
		cerca.setQuery("nessuno", true);
		finisci();
		// A search with no match shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tipoDellaSezioneFiltraTopicEPoster() throws Exception {
		cambia("sezionieventi/getAll_101.xml", "<_V_NOME>E-poster</_V_NOME><_IMMAGINE>EPOSTER</_IMMAGINE><_URL></_URL>",
				"<_V_NOME>E-poster</_V_NOME><_IMMAGINE>EPOSTER</_IMMAGINE><_URL>1</_URL>");
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		assertEquals(Arrays.asList("Sala Poster 1 / Scompenso cardiaco / 12/03/2026 13:00:00"), righe(a));
		tocca(a, 0);
		assertEquals(Arrays.asList("Terapia dello scompenso nell'anziano / Rossi M."), righe(a));
	}

	@Test
	public void aggiornaMostraIDatiNuoviESenzaTopicNonRiscaricaSenzaFine() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		cambia(EPOSTER, "<_TITOLO_TOPIC>Aritmie</_TITOLO_TOPIC>", "<_TITOLO_TOPIC>Aritmie e sport</_TITOLO_TOPIC>");
		((EposterTopicsFragment) schermo(a)).refreshContent();
		finisci();
		assertEquals("Sala Poster 2 / Aritmie e sport / 13/03/2026 13:00:00", righe(a).get(1));

		// Renaming every Topic tag leaves the data with no topics at all.
		cambia(EPOSTER, "Topic>", "Argomenti>");
		((EposterTopicsFragment) schermo(a)).refreshContent();
		// Attese.finisci(8000) must report that the pending work ended within its limit, which a
		// refresh that keeps downloading again would not.
		assertTrue(Attese.finisci(8000));
	}

	@Test
	public void senzaFileGliEposterNonRestanoInAttesa() throws Exception {
		ContainerActivity a = apriEvento("101");
		server.ferma(); // no file here, none to download
		// With the server stopped and the local file deleted, the section has nothing to load.
		new XmlUrlCreator(a).getFileForSezione("EPOSTER").delete();
		sezione(a, "E-poster");
		// No waiting dialog may stay open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A new server goes back into the server field for the code that follows.
		server = ServerStandIn.avvia();
	}

	@Test
	public void ricercaPerAutoreDelTitoloDiUnTopicNeMostraGliAutori() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		a.invalidateOptionsMenu();
		finisci();
		shadowOf(a).clickMenuItem(1); // ordina per autore
		finisci();
		ricerca(a).setQuery("aritmie", true); // titolo del topic del poster di Verdi
		finisci();
		// In author order, the search also matches the topic title of an author's poster, so that
		// author is listed.
		assertEquals(Arrays.asList("V / Verdi G."), righe(a));
	}

	@Test
	public void eposterLasciatiNonRicaricanoAlCambioDati() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "E-poster");
		indietro(a);
		// The notice arrives after the section was left and must not reopen the e-poster screen.
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(Sezione.TipoSezione.EPOSTER);
		finisci();
		assertFalse(schermo(a) instanceof EposterTopicsFragment);
	}
}
