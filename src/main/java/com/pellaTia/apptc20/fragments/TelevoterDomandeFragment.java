/*
 * Lists the televoter questions for the sessione argument and opens the answers of a tapped one in
 * TelevoterRisposteFragment. Every onResume and every pull-to-refresh fetch TELEVOTER#<sessione>
 * through OnlineFinder, keep its parser and show one row per item in the same order. A row
 * position is therefore also the item index that onListItemClick reads back from parser.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The televoter questions of the session in the argument sessione (TELEVOTER#<sessione>); a
 * question opens its answers to vote.
 */
public class TelevoterDomandeFragment extends SectionFragment {

	/**
	 * Kept from the last load; onListItemClick reads items from it by row position.
	 */
	private WauXMLDomParser parser;

	@Override
	public void onResume() {
		super.onResume();
		refreshContent();
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (mSwipeRefreshLayout != null) {
					mSwipeRefreshLayout.setRefreshing(false);
				}
				ArrayList<CharSequence> domande = new ArrayList<CharSequence>();
				// When parsing fails, the rows read so far are still shown.
				try {
					parser = new WauXMLDomParser(new FileInputStream(result));
					for (int i = 0; i < parser.getItemsLength(); i++) {
						domande.add(Html.fromHtml(testo(parser.getItems().item(i), "_TESTO")));
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// The download can end after the fragment is detached, when no adapter can be
				// built.
				if (getActivity() != null) {
					setListAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, domande));
				}
			}
		}.execute("TELEVOTER#" + getArguments().getString("sessione"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Node domanda = parser.getItems().item(position);
		ArrayList<String> idRisposte = new ArrayList<String>();
		ArrayList<String> risposte = new ArrayList<String>();
		Node nodoRisposte = parser.getChildWithName(domanda, "Risposte");
		// A question without Risposte opens with empty answer lists.
		NodeList lista = nodoRisposte != null ? nodoRisposte.getChildNodes() : null;
		for (int i = 0; lista != null && i < lista.getLength(); i++) {
			// Ids and texts go into parallel lists, with position i in each holding the same
			// answer.
			idRisposte.add(parser.getItemId(lista.item(i)));
			risposte.add(testo(lista.item(i), "_TESTO"));
		}
		TelevoterRisposteFragment frag = new TelevoterRisposteFragment();
		Bundle args = new Bundle();
		args.putString("sessione", getArguments().getString("sessione"));
		args.putString("idDomanda", parser.getItemId(domanda));
		args.putString("domanda", testo(domanda, "_TESTO"));
		args.putStringArrayList("idRisposte", idRisposte);
		args.putStringArrayList("risposte", risposte);
		frag.setArguments(args);
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}

	private String testo(Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		return n != null ? n.getTextContent() : "";
	}
}
