/*
 * Lists exhibitors either row by row through the base adapter or, after setShowCategorie(true),
 * one row per category. getCategorie builds the category list once from the base rows and caches
 * it. notifyDataSetChanged drops that cache and setShowCategorie calls it, so getCount, getItem,
 * getItemId and getView switch mode together. A RiempitaListaListener is told when the last row's
 * view is built.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Espositori (o luoghi) del file ESPOSITORI, con intestazioni per iniziale o categoria. Con
 * setShowCategorie(true) mostra una riga per categoria (_ID_CATEGORIA, in ordine di
 * _V_DESCRIZIONE_CATEGORIA): getItem e' il primo elemento della categoria, getItemId il suo id.
 */
public class EspositoriAdapter extends WauXMLAdapter {

	public interface RiempitaListaListener {
		void onRiempite();
	}

	private boolean showCategorie = false;
	/** Primo elemento di ogni categoria; null quando va ricalcolato. */
	private ArrayList<Node> categorie;
	private RiempitaListaListener listener;

	/**
	 * The stream is parsed here, so a malformed file makes the constructor fail with the declared
	 * exceptions.
	 */
	public EspositoriAdapter(Context context, HashMap<Integer, String> map, InputStream is, String[] orderby)
			throws ParserConfigurationException, SAXException, IOException {
		super(context, R.layout.espositori_header_list_item, map, new WauXMLDomParser(is), orderby,
				R.id.espositori_list_item_header, true, null, null);
	}

	public EspositoriAdapter(Context context, int layout, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		super(context, layout, map, domParser, null, R.id.espositori_list_item_header, true, null, null);
	}

	public void setShowCategorie(Boolean showCategorie) {
		// A null argument gives the plain list.
		this.showCategorie = showCategorie != null && showCategorie;
		notifyDataSetChanged();
	}

	public boolean getShowCategorie() {
		return showCategorie;
	}

	public void setListener(RiempitaListaListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		categorie = null;
		super.notifyDataSetChanged();
	}

	private ArrayList<Node> getCategorie() {
		if (categorie == null) {
			TreeMap<String, Node> perNome = new TreeMap<String, Node>(String.CASE_INSENSITIVE_ORDER);
			HashSet<String> viste = new HashSet<String>();
			for (int i = 0; i < super.getCount(); i++) {
				Node item = (Node) super.getItem(i);
				Node id = domParser.getChildWithName(item, "_ID_CATEGORIA");
				// Items without a category are left out, and only the first item of each category
				// id stands for that category.
				if (id == null || !viste.add(id.getTextContent())) continue;
				Node nome = domParser.getChildWithName(item, "_V_DESCRIZIONE_CATEGORIA");
				// The key appends "#" and the id, so two categories with the same name keep
				// separate rows. It sorts by name ignoring case and then by id as text, so
				// "Food#12" comes before "food#3", and a category without a name sorts first.
				perNome.put((nome == null ? "" : nome.getTextContent()) + "#" + id.getTextContent(), item);
			}
			categorie = new ArrayList<Node>(perNome.values());
		}
		return categorie;
	}

	@Override
	public int getCount() {
		return showCategorie ? getCategorie().size() : super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return showCategorie ? getCategorie().get(position) : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if (!showCategorie) return super.getItemId(position);
		try {
			// A missing or non-numeric category id falls back to the row position.
			return Long.parseLong(getItemAttributeValue(position, "_ID_CATEGORIA"));
		} catch (NumberFormatException e) {
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (showCategorie) {
			String nome = getItemAttributeValue(position, "_V_DESCRIZIONE_CATEGORIA");
			// Every mapped TextView shows the category name, overwriting the exhibitor fields that
			// the base view filled in.
			for (Integer id : map.keySet()) {
				View campo = view.findViewById(id);
				if (campo instanceof TextView) {
					((TextView) campo).setText(nome == null ? "" : Html.fromHtml(nome));
				}
			}
			// A category row takes no header, so the header is hidden.
			View intestazione = header == null ? null : view.findViewById(header);
			if (intestazione != null) intestazione.setVisibility(View.GONE);
		}
		// Fires each time the last row is built, so scrolling back to the end calls onRiempite
		// again.
		if (listener != null && position == getCount() - 1) {
			listener.onRiempite();
		}
		return view;
	}

	/**
	 * Il campo field di tutti gli elementi del file (filtri della lista esclusi) il cui
	 * filterField vale filterValue, nell'ordine del file.
	 */
	public ArrayList<String> getAllFilteredItemsAttributeValue(String field, String filterField, String filterValue) {
		ArrayList<String> valori = new ArrayList<String>();
		NodeList items = domParser.getItems();
		for (int i = 0; i < items.getLength(); i++) {
			Node filtro = domParser.getChildWithName(items.item(i), filterField);
			if (filtro != null && filtro.getTextContent().equals(filterValue)) {
				Node valore = domParser.getChildWithName(items.item(i), field);
				// A matching item that lacks field adds null, so the list holds one entry per
				// match.
				valori.add(valore == null ? null : valore.getTextContent());
			}
		}
		return valori;
	}
}
