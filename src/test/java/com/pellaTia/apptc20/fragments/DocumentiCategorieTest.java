/*
 * Covers the documents section of event 101: the category list with its counts, and opening
 * categories and their items according to type. It also covers the message shown without a
 * network, a refresh of the list, and leaving the section before its answers arrive.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentiCategorieTest extends ConServer {

	@Test
	public void documentiMostranoIConteggiEApronoIVideo() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Documenti");
		// contano solo i documenti senza sessione; le risposte arrivano in ordine qualsiasi
		List<String> righe = righe(a);
		assertEquals(new HashSet<String>(Arrays.asList("Foto (1)", "Video (1)", "Altri documenti (2)", "Atti", "E-poster")),
				new HashSet<String>(righe));
		tocca(a, righe.indexOf("Video (1)"));
		assertEquals(Arrays.asList("Saluti finali"), righe(a));
		tocca(a, 0);
		// A video item opens an in-app player, with the file address in its "indirizzo" argument.
		assertTrue(schermo(a) instanceof PlayerFragment);
		assertEquals("http://127.0.0.1:18765/file/video/saluti.mp4", schermo(a).getArguments().getString("indirizzo"));
	}

	@Test
	public void fotoPdfAttiEdEposterApronoLaLoroSchermata() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Documenti");
		tocca(a, righe(a).indexOf("Foto (1)"));
		tocca(a, 0);
		// A photo item starts an activity with the idRoll extra taken from the data.
		assertEquals("32", shadowOf(a).getNextStartedActivity().getStringExtra("idRoll"));

		indietro(a);
		tocca(a, righe(a).indexOf("Altri documenti (2)"));
		assertEquals(Arrays.asList("Regolamento", "Abstract book"), righe(a));
		tocca(a, 0);
		Intent pdf = shadowOf(a).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		// A PDF item is handed on as application/pdf, with a path ending in the document's id.
		assertTrue(pdf.getData().getPath().endsWith("pdf_52.pdf"));

		indietro(a);
		tocca(a, righe(a).indexOf("Atti"));
		assertTrue(schermo(a) instanceof ProgrammaFragment);
		indietro(a);
		tocca(a, righe(a).indexOf("E-poster"));
		// E-poster opens its topic list, which has two rows.
		assertEquals(2, righe(a).size());
	}

	@Test
	public void senzaReteDocumentiDiconoCheNonSonoDisponibili() throws Exception {
		ContainerActivity a = apriEvento("101");
		// A null active network makes the device look offline before the section opens.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sezione(a, "Documenti");
		TextView messaggio = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Documenti non disponibili", messaggio.getText().toString());
	}

	@Test
	public void aggiornaLaListaSenzaRigheVecchie() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Documenti");
		((DocumentiCategorie) schermo(a)).refreshContent();
		ListView l = lista(a);
		// before the answers the list knows its rows are gone (else its next layout throws)
		assertEquals(l.getAdapter().getCount(), l.getCount());
		finisci();
		// Once the answers are in, the five category rows are back, with none left over from
		// before.
		assertEquals(5, righe(a).size());
	}

	@Test
	public void documentiLasciatiPrimaDelleRisposte() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Documenti");
		tocca(a, righe(a).indexOf("Atti"));
		a.getFragmentManager().popBackStackImmediate(); // back to the documents, which ask again
		a.getFragmentManager().popBackStackImmediate(); // and out of them before the answers
		finisci();
		// Late answers must not bring the section that was left back on screen.
		assertFalse(schermo(a) instanceof DocumentiCategorie);
	}
}
