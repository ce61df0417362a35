package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.apptc20.xml.WauXMLAdapter;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Menu rows over the items of a parser. For the event's info tree (infoEvento) the rows whose item
 * id is in the set of read info are dimmed.
 */
public class MenuAdapter extends WauXMLAdapter {

	private final boolean infoEvento;
	private Set<String> infoLette;

	public MenuAdapter(Context context, int layout, HashMap<Integer, String> map, WauXMLDomParser parser, boolean infoEvento) {
		super(context, layout, map, parser);
		this.infoEvento = infoEvento;
	}

	public void setInfoLette(Set<String> infoLette) {
		this.infoLette = infoLette;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = super.getView(position, convertView, parent);
		if (infoEvento) {
			boolean letta = infoLette != null && infoLette.contains(getParser().getItemId((Node) getItem(position)));
			riga.setAlpha(letta ? 0.5f : 1f);
		}
		return riga;
	}
}
