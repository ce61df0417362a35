/*
 * Loads the EVENTI file through FileFinder and builds a parser of its items. When "idCat" is
 * non-empty, the parser keeps only the items whose _ID_CATEGORIA matches. The item keys are sorted
 * by _D_INIZIO rewritten as yyyyMMdd text, reversed when "ordinamento" is "1", and then replaced
 * in place with each event's _ID_EVENTO. The field idEventi thus links the loaded rows to clicks:
 * position i in the list is the event opened by PreLoginActivity.apri.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The events of section EVENTI of category "idCat" (all when empty), by the date in _D_INIZIO,
 * the latest first when "ordinamento" is "1". A pick opens that event in ContainerActivity,
 * inside the app.
 */
public class EventiMultiFragment extends ListFragment {

	/**
	 * Between the sort and the row loop this holds parser item keys. After the loop it holds
	 * _ID_EVENTO values by row position.
	 */
	private final List<String> idEventi = new ArrayList<String>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final String idCat = getArguments() == null ? null : getArguments().getString("idCat");
		final String ordinamento = getArguments() == null ? null : getArguments().getString("ordinamento");
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					// An empty "idCat" counts as no category, so every event is kept.
					boolean filtra = idCat != null && !"".equals(idCat);
					final WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result), "item", new String[] { "_D_INIZIO" },
							filtra ? "_ID_CATEGORIA" : null, filtra ? idCat : null);
					idEventi.clear();
					idEventi.addAll(parser.getSortedItems().keySet());
					Collections.sort(idEventi, new Comparator<String>() {
						@Override
						public int compare(String a, String b) {
							// This is a text comparison of the rewritten dates: "05/03/2021
							// 09:00:00" becomes "20210305 09:00:00". Fixed-width fields make text
							// order match date order, and a missing date ("") sorts first.
							return inizio(parser, a).compareTo(inizio(parser, b));
						}
					});
					if ("1".equals(ordinamento)) {
						// Only "1" gives the latest first. Null or any other value keeps the
						// earliest first.
						Collections.reverse(idEventi);
					}
					List<Map<String, String>> righe = new ArrayList<Map<String, String>>();
					for (int i = 0; i < idEventi.size(); i++) {
						Node evento = parser.getItem(idEventi.get(i));
						// The item is fetched by its key before that slot is overwritten with the
						// event id; swapping these two steps would look up the wrong key.
						idEventi.set(i, testo(parser, evento, "_ID_EVENTO"));
						Map<String, String> riga = new HashMap<String, String>();
						riga.put("titolo", Html.fromHtml(testo(parser, evento, "_TITOLO_EVENTO")).toString());
						// The venue is HTML-decoded, while the two dates are shown as raw text.
						riga.put("dettagli", Html.fromHtml(testo(parser, evento, "_V_SEDE_EVENTO")) + " " + testo(parser, evento, "_D_INIZIO") + " - " + testo(parser, evento, "_D_FINE"));
						righe.add(riga);
					}
					setListAdapter(new SimpleAdapter(context, righe, android.R.layout.simple_list_item_2, new String[] { "titolo", "dettagli" },
							new int[] { android.R.id.text1, android.R.id.text2 }));
				} catch (Exception e) {
					// A missing file or a parse error ends here, and the list keeps no adapter.
					ContainerActivity.handleException(e);
				}
			}
		}.execute("EVENTI");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// The extra tells the receiver that the event was opened from the multi-event list.
		intent.putExtra("eventoInMulti", true);
		// AppActivity receives the result (request code 15)
		PreLoginActivity.apri(getActivity(), idEventi.get(position), intent, 15);
	}

	/** _D_INIZIO (dd/MM/yyyy HH:mm:ss) as yyyyMMdd HH:mm:ss, a text that sorts by date. */
	private static String inizio(WauXMLDomParser parser, String id) {
		// Only the first dd/MM/yyyy group is rearranged, and the time part stays as written.
		return testo(parser, parser.getItem(id), "_D_INIZIO").replaceFirst("(\\d\\d)/(\\d\\d)/(\\d{4})", "$3$2$1");
	}

	private static String testo(WauXMLDomParser parser, Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		return n == null ? "" : n.getTextContent();
	}
}
