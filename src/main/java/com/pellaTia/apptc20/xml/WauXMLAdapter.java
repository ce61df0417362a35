/*
 * Keeps righe, a snapshot of item nodes built by ricalcolaRighe from the parser's current state.
 * Every row, id and header is read from that snapshot. setFilter only stores a filter in the
 * parser. filter, sort and setHeaderVisibility change the parser or a flag and then call
 * notifyDataSetChanged, which rebuilds righe before the list is told. So a change made directly on
 * the parser shows only after notifyDataSetChanged.
 */
package com.pellaTia.apptc20.xml;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List adapter over the items of a WauXMLDomParser. Each row binds the views of map (view id to
 * child name) to that child's text. With sorting fields the rows follow the parser's sort, and
 * the header view shows the first sorting field (or its initial) where it changes.
 */
public class WauXMLAdapter extends BaseAdapter {

	protected Context context;
	protected WauXMLDomParser domParser;
	protected HashMap<Integer, String> map;
	protected HashMap<Integer, String> imgMap;
	protected String idEvento;
	/**
	 * When set, a missing child reads as "" rather than null in getItemAttributeValue.
	 */
	protected boolean nullText = false;
	/**
	 * Layout inflated for each new row.
	 */
	protected int resource;
	protected String[] sortingFields;
	/**
	 * Id of the header view inside each row; null means rows have no header.
	 */
	protected Integer header;
	/**
	 * When false, every header is hidden.
	 */
	protected boolean visibility;
	protected boolean iniziale = false;
	// The item nodes in the order shown.
	private ArrayList<Node> righe = new ArrayList<Node>();

	/**
	 * No sorting and no header, so rows are the filtered items or all items.
	 */
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		this(context, resource, map, null, null, domParser, null, null, false);
	}

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser,
			String[] sortingFields, Integer header, boolean visibility, HashMap<Integer, String> imgMap, String idEvento) {
		this(context, resource, map, imgMap, idEvento, domParser, sortingFields, header, visibility);
	}

	/**
	 * With sorting fields, the parser sorts before the first rows are built, so the list opens
	 * already ordered.
	 */
	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> imgMap,
			String idEvento, WauXMLDomParser domParser, String[] sortingFields, Integer header, boolean visibility) {
		this.context = context;
		this.resource = resource;
		this.map = map;
		this.imgMap = imgMap;
		this.idEvento = idEvento;
		this.domParser = domParser;
		this.header = header;
		this.visibility = visibility;
		if (sortingFields != null) {
			setSorting(sortingFields);
			domParser.sort();
		}
		ricalcolaRighe();
	}

	/**
	 * Sorted order when the adapter sorts, else the parser's filtered items, else all its items.
	 */
	private void ricalcolaRighe() {
		righe = new ArrayList<Node>();
		if (domParser == null) {
			return;
		}
		// The sorted order is used only when this adapter has sorting fields and the parser has a
		// sorted map. The order is the map's key order. Otherwise the filtered ids are used.
		if (sortingFields != null && domParser.getSortedItems() != null) {
			for (String id : domParser.getSortedItems().keySet()) {
				righe.add(domParser.getItem(id));
			}
		} else if (domParser.getFilteredItems() != null) {
			for (String id : domParser.getFilteredItems()) {
				righe.add(domParser.getItem(id));
			}
		} else {
			NodeList items = domParser.getItems();
			for (int i = 0; i < items.getLength(); i++) {
				righe.add(items.item(i));
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilt first, so getCount already reports the new rows when the list asks.
		ricalcolaRighe();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return righe.size();
	}

	@Override
	public Object getItem(int position) {
		return righe.get(position);
	}

	/**
	 * The item id as a number, or the position when the id is not numeric.
	 */
	@Override
	public long getItemId(int position) {
		try {
			// For example, id "42" gives 42, while "a7" gives the position.
			return Long.parseLong(domParser.getItemId((Node) getItem(position)));
		} catch (NumberFormatException e) {
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			View campo = view.findViewById(e.getKey());
			// Only TextViews are filled, with the child's text read as HTML. A missing child shows
			// empty text.
			if (campo instanceof TextView) {
				Node child = domParser.getChildWithName((Node) getItem(position), e.getValue());
				((TextView) campo).setText(child == null ? "" : Html.fromHtml(child.getTextContent()));
			}
		}
		if (header != null) {
			View headerView = view.findViewById(header);
			if (headerView != null) {
				// With visibility off, titolo is null and every header is hidden.
				String titolo = visibility ? testoHeader(position) : null;
				// A header shows only where its text differs from the row above. Titles A, A, B
				// show it at rows 0 and 2. It is set GONE otherwise because recycled rows may
				// still have it visible.
				if (titolo != null && (position == 0 || !titolo.equals(testoHeader(position - 1)))) {
					headerView.setVisibility(View.VISIBLE);
					if (headerView instanceof TextView) {
						((TextView) headerView).setText(titolo);
					}
				} else {
					headerView.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	private String testoHeader(int position) {
		if (sortingFields == null) {
			return null;
		}
		// Only the first sorting field gives the header text.
		Node child = domParser.getChildWithName((Node) getItem(position), sortingFields[0]);
		if (child == null) {
			return null;
		}
		String testo = Html.fromHtml(child.getTextContent()).toString();
		// With iniziale, "Bianchi" and "Bruni" both give "B" and share one header.
		if (iniziale && testo.length() > 0) {
			testo = testo.substring(0, 1).toUpperCase();
		}
		return testo;
	}

	public String getItemAttributeValue(int position, String field) {
		Node child = domParser.getChildWithName((Node) getItem(position), field);
		if (child != null) {
			return child.getTextContent();
		}
		// With nullText set, a missing field reads as "" rather than null.
		return nullText ? "" : null;
	}

	public WauXMLDomParser getParser() {
		return domParser;
	}

	/**
	 * Headers show only the initial of the first sorting field.
	 */
	public void setIniziale(boolean iniziale) {
		this.iniziale = iniziale;
	}

	public void setFilter(String field, String value) {
		// Only stored in the parser; filter() applies it.
		domParser.setFilter(field, value);
	}

	public void filter() {
		domParser.filter();
		// Sorts again after filtering, then rebuilds the rows.
		if (sortingFields != null) {
			domParser.sort();
		}
		notifyDataSetChanged();
	}

	public void setSorting(String[] sortingFields) {
		this.sortingFields = sortingFields;
		// Sets the fields without sorting; sort() reorders the rows.
		domParser.setSortingFields(sortingFields);
	}

	public void sort() {
		domParser.sort();
		notifyDataSetChanged();
	}

	public void setHeaderVisibility(boolean visibility) {
		this.visibility = visibility;
		notifyDataSetChanged();
	}
}
