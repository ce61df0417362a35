/*
 * Shows the rows of information categories from the base adapter and paints each row's square in
 * the main colour. The constructor reads that colour once from the preferences.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;

/**
 * Categorie di informazioni nell'ordine del file (la posizione e' l'indice usato dalla lista):
 * nome e numero di info, nel riquadro del colore principale.
 */
public class InformazioniCategoriaAdapter extends WauXMLAdapter {

	private final int colore;

	public InformazioniCategoriaAdapter(Context context, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		super(context, R.layout.informazioni_categoria_list_item, map, domParser);
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) idEvento = "0";
		// The colour lookup tries the current event's key, then the app's key, then dark gray; for
		// example, with the app current it tries PRINCIPALE0 and then PRINCIPALEappMULTI.
		colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.darker_gray)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Applied on every call, to fresh and recycled views alike; a change in the preferences
		// shows only in a new adapter.
		view.findViewById(R.id.informazioni_list_item_sqr).setBackgroundColor(colore);
		return view;
	}
}
