/*
 * Shows one televoter question with its answers and sends a vote for the tapped answer to voti.do.
 * It then fetches RISPOSTE_VOTO for the question and redraws each answer with its vote count.
 * onActivityCreated reads the event id and the parallel idRisposte and risposte lists, then draws
 * the plain list. A successful vote calls leggiVoti, whose result goes back to mostra. The votato
 * flag blocks further votes once one is sent and is cleared only when sending fails.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;

/**
 * One televoter question (arguments idDomanda, domanda, idRisposte, risposte): a tap on an
 * answer votes it, then each answer shows its votes (RISPOSTE_VOTO).
 */
public class TelevoterRisposteFragment extends SectionFragment {

	private String idEvento;
	private ArrayList<String> idRisposte;
	private ArrayList<String> risposte;
	/**
	 * True from the moment a vote is sent; a failed send clears it to allow a retry.
	 */
	private boolean votato = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		idEvento = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event id is used as 0 in the URLs and in the email key.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		idRisposte = getArguments().getStringArrayList("idRisposte");
		risposte = getArguments().getStringArrayList("risposte");
		TextView domanda = new TextView(getActivity());
		domanda.setText(Html.fromHtml("<b>" + getArguments().getString("domanda") + "</b>"));
		domanda.setPadding(10, 10, 10, 10);
		// A non-selectable header, added before mostra sets the first adapter; it shifts every
		// answer's list position up by one.
		getListView().addHeaderView(domanda, null, false);
		mostra(null);
	}

	/**
	 * The answers, with their number of votes when voti is given.
	 */
	private void mostra(HashMap<String, String> voti) {
		ArrayList<CharSequence> righe = new ArrayList<CharSequence>();
		for (int i = 0; i < risposte.size(); i++) {
			// Counts are keyed by answer id: with idRisposte [5, 6] and voti {5=3}, the first row
			// shows (3) and the second (0).
			String n = voti != null ? voti.get(idRisposte.get(i)) : null;
			righe.add(Html.fromHtml(risposte.get(i) + (voti != null ? " <b>(" + (n != null ? n : "0") + ")</b>" : "")));
		}
		setListAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, righe));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position 0 is the question
		if (votato || position < 1) {
			return;
		}
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// position - 1 maps the tapped row back to idRisposte, past the header.
		String url = getString(R.string.indirizzo) + "voti.do?fun=upd&!nativeeditor_status=inserted&IdEvento=" + Uri.encode(idEvento)
				+ "&_ID_DOMANDA=" + Uri.encode(getArguments().getString("idDomanda"))
				+ "&_ID_RISPOSTA=" + Uri.encode(idRisposte.get(position - 1))
				+ "&IdDevice=" + Uri.encode(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID))
				+ "&MailPartecipante=" + Uri.encode(prefs.getString("com.pellaTia.apptc20.EMAIL" + idEvento, "NO_LOGIN"));
		// Set before the request, so a second tap during sending can't vote twice.
		votato = true;
		new HttpInsertTask(getActivity()) {
			@Override
			public void checkRisultato(String risultato) {
				if (risultato != null && !"error".equals(risultato)) {
					leggiVoti();
				} else {
					votato = false;
					Toast.makeText(context, R.string.televoter_errore, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(url);
	}

	private void leggiVoti() {
		new HttpConnectionTask<HashMap<String, String>>(getActivity()) {
			@Override
			protected HashMap<String, String> processResponse(HttpResponse response) {
				HashMap<String, String> voti = new HashMap<String, String>();
				try {
					WauXMLDomParser parser = new WauXMLDomParser(response.getEntity().getContent());
					for (int i = 0; i < parser.getItemsLength(); i++) {
						Node n = parser.getItems().item(i);
						Node nVoti = parser.getChildWithName(n, "_N_VOTI");
						// An item without _N_VOTI counts as 0 votes; a parse failure returns
						// whatever was read so far.
						voti.put(parser.getItemId(n), nVoti != null ? nVoti.getTextContent() : "0");
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return voti;
			}

			@Override
			protected void onPostExecute(HashMap<String, String> voti) {
				super.onPostExecute(voti);
				if (getActivity() != null) {
					// A null result still redraws the list, with every answer at (0).
					mostra(voti != null ? voti : new HashMap<String, String>());
				}
			}
		}.execute(getString(R.string.indirizzo) + "model.do?model=RISPOSTE_VOTO&fun=getAll&IdEvento=" + Uri.encode(idEvento)
				+ "&_ID_DOMANDA=" + Uri.encode(getArguments().getString("idDomanda")));
	}
}
