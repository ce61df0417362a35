package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ads shown: those of the section "tipo", for the item asked, dated now. */
public class AdsActivityTest extends ConServer {

	private static AdsActivity annunci(String tipo, String item) throws InterruptedException {
		return apri(AdsActivity.class, new Intent().putExtra("tipo", tipo).putExtra("item", item));
	}

	@Test
	public void mostraSoloGliAnnunciDiOggiDellaVoceChiesta() throws Exception {
		evento("101");
		// the event start: the event's ad without _ID_ITEM, with its text
		AdsActivity inizio = annunci("ADVERTISING_EVENTO", "");
		assertFalse(inizio.isFinishing());
		assertEquals("Benvenuti al congresso: il programma è nel menu.", ((TextView) inizio.findViewById(R.id.ads_testo)).getText().toString());
		// a section whose only ad has expired: nothing to show, the caller goes on
		AdsActivity scaduto = annunci("ADVERTISING_EVENTO", "10107");
		assertTrue(scaduto.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scaduto).getResultCode());
		evento("appMULTI");
		assertTrue(annunci("ADVERTISING_APP", "-1").isFinishing());
		assertFalse(annunci("ADVERTISING_APP", "8").isFinishing());
	}
}
