/*
 * Builds a survey form from the question items in domParser, with one prompt per question plus
 * either a group of choices or a text field, and posts the answers to rispostesurvey.do.
 * onCreateView fills the parallel lists idDomande and campi in the order of getSortedItems and
 * adds the send button. It also loads the survey's instructions from the ISTRUZIONI_SURVEY file
 * through FileFinder. invia later reads campi back by index, builds one insert URL per question
 * and sends them all in a single HttpInsertTask, re-enabling the button only if sending failed.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The questions of the survey in the argument idSurvey, as the parser handed in gives them
 * (sorted by _N_ORDINE), under the survey's instructions (ISTRUZIONI_SURVEY). A question with
 * Risposte offers them as choices (several with _TIPO "M"), any other takes a text; Invia sends
 * one answer per question.
 */
public class SurveyDomandeContainerFragment extends BasicFragment {

	/**
	 * Question ids; index i matches campi, which invia relies on to pair each answer with its
	 * question.
	 */
	private final ArrayList<String> idDomande = new ArrayList<String>();
	// per question a group of choices (each risposta's id in its button's tag) or an EditText
	private final ArrayList<View> campi = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.survey_domande, container, false);
		LinearLayout contenitore = (LinearLayout) view.findViewById(R.id.survey_contenitore);
		// Cleared so that a recreated view doesn't append a second copy of every question.
		idDomande.clear();
		campi.clear();
		for (String id : domParser.getSortedItems().keySet()) {
			Node domanda = domParser.getItem(id);
			TextView tv = new TextView(getActivity());
			tv.setText(Html.fromHtml(testo(domanda, "_TESTO")));
			tv.setPadding(0, 20, 0, 5);
			contenitore.addView(tv);
			Node risposte = domParser.getChildWithName(domanda, "Risposte");
			View campo;
			if (risposte != null && risposte.getChildNodes().getLength() > 0) {
				// _TIPO "M": more than one choice
				boolean multipla = "M".equals(testo(domanda, "_TIPO"));
				// A RadioGroup keeps only one RadioButton checked. Multiple-choice questions use a
				// plain vertical LinearLayout of CheckBoxes instead. RadioGroup extends
				// LinearLayout, so invia reads both kinds of group the same way.
				LinearLayout gruppo = multipla ? new LinearLayout(getActivity()) : new RadioGroup(getActivity());
				gruppo.setOrientation(LinearLayout.VERTICAL);
				NodeList lista = risposte.getChildNodes();
				for (int i = 0; i < lista.getLength(); i++) {
					CompoundButton scelta = multipla ? new CheckBox(getActivity()) : new RadioButton(getActivity());
					scelta.setText(Html.fromHtml(testo(lista.item(i), "_TESTO")));
					// The answer's item id, which invia joins into the text it sends.
					scelta.setTag(domParser.getItemId(lista.item(i)));
					gruppo.addView(scelta);
				}
				campo = gruppo;
			} else {
				campo = new EditText(getActivity());
			}
			contenitore.addView(campo);
			idDomande.add(id);
			campi.add(campo);
		}
		Button invia = new Button(getActivity());
		invia.setText(R.string.send_button);
		invia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invia(v);
			}
		});
		contenitore.addView(invia);
		final TextView istruzioni = (TextView) view.findViewById(R.id.survey_istruzioni);
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					// the instructions of this survey, or else the first ones in the file
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					String testoIstruzioni = null;
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node n = parser.getItems().item(i);
						Node idSurvey = parser.getChildWithName(n, "_ID_SURVEY");
						// The first item's text is the default; each item whose _ID_SURVEY equals
						// the idSurvey argument replaces it, so the last match wins.
						if (testoIstruzioni == null || (idSurvey != null && idSurvey.getTextContent().equals(getArguments().getString("idSurvey")))) {
							testoIstruzioni = testo(n, "_TESTO");
						}
					}
					// A file with no items leaves the layout's instruction text as it was.
					if (testoIstruzioni != null) {
						istruzioni.setText(Html.fromHtml(testoIstruzioni));
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("ISTRUZIONI_SURVEY");
		return view;
	}

	private void invia(final View bottone) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event id is sent, and used in the email key, as 0.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// This shared part of every URL carries the event, the survey, the stored email (NO_LOGIN
		// when none is stored) and the device's ANDROID_ID, each URL-encoded.
		String base = getString(R.string.indirizzo) + "rispostesurvey.do?fun=upd&!nativeeditor_status=inserted"
				+ "&_ID_EVENTO=" + Uri.encode(idEvento) + "&_ID_SURVEY=" + Uri.encode(getArguments().getString("idSurvey"))
				+ "&_EMAIL=" + Uri.encode(prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN"))
				+ "&IdDevice=" + Uri.encode(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
		String[] urls = new String[campi.size()];
		for (int i = 0; i < urls.length; i++) {
			String risposta = "";
			if (campi.get(i) instanceof EditText) {
				// Free text is sent as typed, empty included.
				risposta = ((EditText) campi.get(i)).getText().toString();
			} else {
				// the ids of the chosen answers, comma-separated
				LinearLayout gruppo = (LinearLayout) campi.get(i);
				for (int j = 0; j < gruppo.getChildCount(); j++) {
					CompoundButton scelta = (CompoundButton) gruppo.getChildAt(j);
					if (scelta.isChecked()) {
						// Checked choices tagged 7 and 9 give 7,9; with none checked an empty
						// answer is sent.
						risposta += ("".equals(risposta) ? "" : ",") + scelta.getTag();
					}
				}
			}
			urls[i] = base + "&_ID_DOMANDA=" + Uri.encode(idDomande.get(i)) + "&_RISPOSTA=" + Uri.encode(risposta);
		}
		// Disabled while sending to prevent a double submission; checkRisultato re-enables it only
		// on failure, so a successful survey can't be sent again from this view.
		bottone.setEnabled(false);
		new HttpInsertTask(getActivity()) {
			@Override
			public void checkRisultato(String risultato) {
				// Any response other than null or the literal error counts as success.
				boolean ok = risultato != null && !"error".equals(risultato);
				Toast.makeText(context, ok ? R.string.survey_inviato : R.string.survey_errore, Toast.LENGTH_SHORT).show();
				bottone.setEnabled(!ok);
			}
		}.execute(urls);
	}

	private String testo(Node item, String campo) {
		Node n = domParser.getChildWithName(item, campo);
		return n != null ? n.getTextContent() : "";
	}
}
