/*
 * Drives the televoter from code entry to vote. The code S202 leads to the question list, a
 * question to its answers, and a vote rewrites each answer with its count and posts the vote XML
 * to voti.
 */
package com.pellaTia.apptc20.fragments;

import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Televoter: a session's questions, a vote, the answers' counts. */
public class TelevoterRisposteFragmentTest extends ConServer {

	@Test
	public void televoterVotaEMostraRisposte() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, Sezione.TipoSezione.TELEVOTER);
		TelevoterSessioneFragment sessione = (TelevoterSessioneFragment) schermo(a);
		((EditText) sessione.getView().findViewById(R.id.televoter_codice)).setText("S202");
		sessione.getView().findViewById(R.id.televoter_entra).performClick();
		finisci();
		ListView domande = ((TelevoterDomandeFragment) schermo(a)).getListView();
		assertEquals(2, domande.getAdapter().getCount());
		assertEquals("Quale terapia scegli come prima linea?", elemento(domande, 0));
		// performItemClick with a null view still reaches the list's item listener, so position 0
		// opens the first question.
		domande.performItemClick(null, 0, 0);
		finisci();
		ListView risposte = ((TelevoterRisposteFragment) schermo(a)).getListView();
		// row 0 is the question
		assertEquals("Farmaco B", elemento(risposte, 2));
		// Position 2 is the second answer, Farmaco B, since row 0 is the question. After the vote
		// every answer row ends with its count in parentheses: 0 for A, 1 for B.
		risposte.performItemClick(null, 2, 2);
		finisci();
		assertEquals("Farmaco A (0)", elemento(risposte, 1));
		assertEquals("Farmaco B (1)", elemento(risposte, 2));
		assertTrue(inviati("voti").contains("<IdEvento>101</IdEvento><_ID_DOMANDA>851</_ID_DOMANDA><_ID_RISPOSTA>8512</_ID_RISPOSTA>"));
	}
}
