/*
 * Lists the posters held by the parser inherited from SectionFragment, one row per poster with its
 * title and author, and lets the adapter order the rows by _TITOLO_EPOSTER. A row shows the
 * abstract icon, and a tap opens the poster's PDF, only when its HasPDF child has the exact text
 * "1". The PDF is opened through GestoreClickListaMultiEvento, with a parser built over that
 * poster's child nodes. onResume writes the action bar title and subtitle from the arguments, and
 * onPause clears the subtitle.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * I poster di un topic o di un autore (parser gia' filtrato da EposterTopicsFragment), per
 * titolo; il titolo della barra e' "titolo", il sottotitolo sala e data.
 */
public class EposterListaFragment extends SectionFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a parser no adapter is set, so the list stays empty.
		if (domParser == null) return;
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "_TITOLO_EPOSTER");
		map.put(R.id.info_sessione, "_AUTORE");
		setListAdapter(new WauXMLAdapter(getActivity(), R.layout.programma_list_item, map, domParser,
				new String[] { "_TITOLO_EPOSTER" }, R.id.programma_header, false, null, null) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Visibility is set both ways on every call, because convertView may be a recycled
				// row whose icon was shown for another poster.
				Node pdf = domParser.getChildWithName((Node) getItem(position), "HasPDF");
				v.findViewById(R.id.icona_abstract).setVisibility(
						pdf != null && "1".equals(pdf.getTextContent()) ? View.VISIBLE : View.GONE);
				return v;
			}
		});
	}

	/** A poster with a PDF opens it as the documents' PDF list does. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Node poster = (Node) ((WauXMLAdapter) getListAdapter()).getItem(position);
		Node pdf = domParser.getChildWithName(poster, "HasPDF");
		// The text must be exactly "1": a missing HasPDF, "0" or " 1" with spaces leaves the click
		// to the base handling only.
		if (pdf == null || !"1".equals(pdf.getTextContent())) return;
		try {
			// The poster's own children become the new parser's content, and its item id is looked
			// up in the list's parser.
			GestoreClickListaMultiEvento.getFragmentToOpen("PDF", new WauXMLDomParser(poster.getChildNodes(), null, null, (String) null),
					getActivity(), null, domParser.getItemId(poster));
		} catch (Exception e) {
			// A failure while opening is passed to ContainerActivity.handleException, so the list
			// stays usable.
			ContainerActivity.handleException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle args = getArguments();
		// Arguments must be set before the fragment resumes. Html.fromHtml turns tags and entities
		// in the title into plain text.
		if (args.getString("titolo") != null) {
			getActivity().getActionBar().setTitle(Html.fromHtml(args.getString("titolo")).toString());
		}
		String sala = args.getString("sala", ""), data = args.getString("data", "");
		// Trimming covers a missing half: sala "A1" with no data gives "A1", and both missing give
		// "", which becomes a null subtitle.
		String sottotitolo = (sala + " " + data).trim();
		getActivity().getActionBar().setSubtitle("".equals(sottotitolo) ? null : sottotitolo);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the subtitle here stops it from staying on the next screen's action bar.
		getActivity().getActionBar().setSubtitle(null);
	}
}
