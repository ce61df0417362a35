/*
 * Opens event 101's survey the way its push would, by passing ids and idSurvey extras to
 * apriEvento with a user set by utente. It answers every question and checks the XML posted to
 * rispostesurvey. It also checks that the drawer still works afterwards.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Survey, opened as its push opens it. */
public class SurveyDomandeContainerFragmentTest extends ConServer {

	@Test
	public void surveyDomandeInOrdineERisposteInviate() throws Exception {
		utente("101", "laura.bianchi@esempio.it");
		ContainerActivity a = apriEvento("101", new Intent().putExtra("ids", new String[] { "5", "81" }).putExtra("idSurvey", "81"));
		// The container holds the instructions at 0, then each question as a title and answer view
		// pair (1-2, 3-4, 5-6), with the send button at 7.
		ViewGroup c = (ViewGroup) schermo(a).getView().findViewById(R.id.survey_contenitore);
		// instructions, then the questions by _N_ORDINE (the file has 2, 1, 3)
		assertTrue(((TextView) c.getChildAt(0)).getText().toString().startsWith("Rispondi alle domande"));
		assertEquals("Come valuti l'organizzazione?", ((TextView) c.getChildAt(1)).getText().toString());
		assertEquals("Quali sessioni hai seguito?", ((TextView) c.getChildAt(3)).getText().toString());
		assertEquals("Suggerimenti", ((TextView) c.getChildAt(5)).getText().toString());
		((CompoundButton) ((ViewGroup) c.getChildAt(2)).getChildAt(1)).setChecked(true);
		((CompoundButton) ((ViewGroup) c.getChildAt(4)).getChildAt(0)).setChecked(true);
		((CompoundButton) ((ViewGroup) c.getChildAt(4)).getChildAt(2)).setChecked(true);
		((EditText) c.getChildAt(6)).setText("Più pause");
		c.getChildAt(7).performClick();
		finisci();
		assertEquals("Risposte inviate, grazie", ShadowToast.getTextOfLatestToast());
		String inviati = inviati("rispostesurvey");
		// A single choice sends the chosen option id, several checked boxes are joined by commas
		// in on-screen order, and free text is sent as typed. Option 1 of question 811 gives 8112;
		// options 0 and 2 of question 812 give 8121,8123.
		assertTrue(inviati.contains("<_ID_SURVEY>81</_ID_SURVEY><_EMAIL>laura.bianchi@esempio.it</_EMAIL>"));
		assertTrue(inviati.contains("<_ID_DOMANDA>811</_ID_DOMANDA><_RISPOSTA>8112</_RISPOSTA>"));
		assertTrue(inviati.contains("<_ID_DOMANDA>812</_ID_DOMANDA><_RISPOSTA>8121,8123</_RISPOSTA>"));
		assertTrue(inviati.contains("<_ID_DOMANDA>813</_ID_DOMANDA><_RISPOSTA>Più pause</_RISPOSTA>"));
		// after the push, a drawer pick opens its section
		sezione(a, "Home");
		// The survey extras no longer decide the screen once the user picks a section.
		assertTrue(schermo(a) instanceof HomeFragment);
	}
}
