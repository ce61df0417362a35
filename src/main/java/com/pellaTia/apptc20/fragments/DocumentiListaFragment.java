/*
 * Lists the documents of one category from the parser and kind passed together to setParser, which
 * must be called before the view is created for the list to fill. A click maps the row to its XML
 * node and id, then opens a roll through RollListFragment or builds a parser over the node's
 * children and hands the VIDEO or PDF fragment from GestoreClickListaMultiEvento to mCallback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * Documenti di una categoria: rullini di foto (0), video (1) o PDF (2). Un rullino apre le sue
 * foto; video e PDF si aprono come le voci VIDEO e PDF dei menu.
 */
public class DocumentiListaFragment extends SectionFragment {

	/**
	 * Any value other than 0 or 1 opens as PDF.
	 */
	private int tipo;

	public void setParser(WauXMLDomParser parser, int tipo) {
		setDomParser(parser);
		this.tipo = tipo;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a parser, the list stays empty.
		if (domParser != null) {
			setListAdapter(RollListFragment.creaAdapter(getActivity(), domParser));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's items are the XML nodes, so the position maps straight to its node.
		Node scelto = (Node) ((WauXMLAdapter) getListAdapter()).getItem(position);
		String idScelto = domParser.getItemId(scelto);
		if (tipo == 0) {
			RollListFragment.apriRoll(this, idScelto, "R");
			return;
		}
		try {
			// Limited to this node's children, so the fields read belong to the clicked document
			// only.
			WauXMLDomParser itemParser = new WauXMLDomParser(scelto.getChildNodes(), null, null, (String) null);
			Fragment frag = GestoreClickListaMultiEvento.getFragmentToOpen(tipo == 1 ? "VIDEO" : "PDF",
					itemParser, getActivity(), null, idScelto);
			// getFragmentToOpen can give null, and then nothing is pushed.
			if (frag != null) {
				mCallback.onFragmentItemSelected(frag, getId(), null);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
}
