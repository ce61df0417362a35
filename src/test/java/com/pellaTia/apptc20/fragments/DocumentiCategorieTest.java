package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentiCategorieTest extends ConSezione {

	@Test
	public void documentiMostranoIConteggiEApronoIVideo() throws Exception {
		apriSezione("Documenti");
		// contano solo i documenti senza sessione; le risposte arrivano in ordine qualsiasi
		List<String> righe = righe();
		assertEquals(new HashSet<String>(Arrays.asList("Foto (1)", "Video (1)", "Altri documenti (2)", "Atti", "E-poster")),
				new HashSet<String>(righe));
		tocca(righe.indexOf("Video (1)"));
		assertEquals(Arrays.asList("Saluti finali"), righe());
		tocca(0);
		assertTrue(schermo() instanceof PlayerFragment);
		assertEquals("http://127.0.0.1:18765/file/video/saluti.mp4", schermo().getArguments().getString("indirizzo"));
	}

	@Test
	public void fotoPdfAttiEdEposterApronoLaLoroSchermata() throws Exception {
		apriSezione("Documenti");
		tocca(righe().indexOf("Foto (1)"));
		tocca(0);
		assertEquals("32", shadowOf(activity).getNextStartedActivity().getStringExtra("idRoll"));

		indietro();
		tocca(righe().indexOf("Altri documenti (2)"));
		assertEquals(Arrays.asList("Regolamento", "Abstract book"), righe());
		tocca(0);
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getData().getPath().endsWith("pdf_52.pdf"));

		indietro();
		tocca(righe().indexOf("Atti"));
		assertTrue(schermo() instanceof ProgrammaFragment);
		indietro();
		tocca(righe().indexOf("E-poster"));
		assertEquals(2, righe().size());
	}

	@Test
	public void senzaReteDocumentiDiconoCheNonSonoDisponibili() throws Exception {
		apriEvento();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		scegli("Documenti");
		TextView messaggio = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Documenti non disponibili", messaggio.getText().toString());
	}
}
