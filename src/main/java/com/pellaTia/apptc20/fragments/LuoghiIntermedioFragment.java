/*
 * Lists the places of the one category in "idCat", using the parser LuoghiListaFragment passes via
 * setDomParser, so no file is read again. A tap opens the place through
 * LuoghiListaFragment.apriLuogo.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.adapter.EspositoriAdapter;

import org.w3c.dom.Node;

/**
 * I luoghi di una categoria ("idCat"), dal parser della lista passato con setDomParser.
 */
public class LuoghiIntermedioFragment extends SectionFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a parser, the list is left without an adapter.
		if (domParser != null) {
			setListAdapter(LuoghiListaFragment.creaAdapter(getActivity(), domParser,
					getArguments().getString("idCat"), false));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		LuoghiListaFragment.apriLuogo(this, (Node) ((EspositoriAdapter) getListAdapter()).getItem(position));
	}
}
