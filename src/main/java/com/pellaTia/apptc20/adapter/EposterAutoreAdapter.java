/*
 * Collapses the base adapter's poster rows to one row per author. getAutori scans the rows once,
 * keeps the first poster of each _AUTORE text, and caches the list until notifyDataSetChanged
 * clears it.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Una riga per autore (_AUTORE) nell'ordine dei poster: il tocco apre tutti i suoi poster.
 */
public class EposterAutoreAdapter extends WauXMLAdapter {

	/** Primo poster di ogni autore; null quando va ricalcolato. */
	private ArrayList<Node> autori;

	public EposterAutoreAdapter(Context context, int resource, HashMap<Integer, String> map,
			WauXMLDomParser domParser, String[] sortingFields, int header, boolean visibility,
			HashMap<Integer, String> imgMap, String idEvento) {
		super(context, resource, map, domParser, sortingFields, header, visibility, imgMap, idEvento);
	}

	@Override
	public void notifyDataSetChanged() {
		// Cleared before super, so the views that super refreshes count their rows from the new
		// data.
		autori = null;
		super.notifyDataSetChanged();
	}

	private ArrayList<Node> getAutori() {
		if (autori == null) {
			autori = new ArrayList<Node>();
			HashSet<String> visti = new HashSet<String>();
			for (int i = 0; i < super.getCount(); i++) {
				Node poster = (Node) super.getItem(i);
				Node autore = domParser.getChildWithName(poster, "_AUTORE");
				// A poster without _AUTORE always gets its own row, and add returns false for an
				// author already seen; for example, authors A, B, A give two rows.
				if (autore == null || visti.add(autore.getTextContent())) {
					autori.add(poster);
				}
			}
		}
		return autori;
	}

	@Override
	public int getCount() {
		return getAutori().size();
	}

	@Override
	public Object getItem(int position) {
		return getAutori().get(position);
	}
}
