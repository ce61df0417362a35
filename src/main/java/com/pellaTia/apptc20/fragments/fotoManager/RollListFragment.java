/*
 * Lists photo rolls fetched under the key FOTO_MANAGER, one row per item showing its _TITOLO, and
 * opens PhotoGalleryActivity for the tapped roll. Loading runs when the view is created and again
 * on each swipe refresh through refreshContent. The parsed XML is kept only inside the
 * WauXMLAdapter, and the click handler reads it back from there for the roll id and type.
 * creaAdapter and apriRoll are public and static, so they can be called without an instance of
 * this fragment.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * I rullini del foto manager (FOTO_MANAGER, sempre scaricati): un tocco apre le foto del
 * rullino in PhotoGalleryActivity.
 */
public class RollListFragment extends SectionFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads at once instead of waiting for a pull to refresh.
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
				// The spinner is stopped before the isAdded check, so it stops even when the
				// fragment has been detached.
				mSwipeRefreshLayout.setRefreshing(false);
				if (!isAdded()) return;
				try {
					// A null or unreadable file throws here and falls into the catch below.
					setListAdapter(creaAdapter(getActivity(), new WauXMLDomParser(new FileInputStream(result))));
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					// On failure an empty adapter replaces the list, so rows from an earlier load
					// do not remain.
					setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item));
				}
			}
		}.execute("FOTO_MANAGER");
	}

	/** Una riga per elemento, con il suo _TITOLO. */
	public static WauXMLAdapter creaAdapter(android.content.Context context, WauXMLDomParser parser) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// Maps the text view id to the XML field it shows; no other field of the item is
		// displayed.
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		return new WauXMLAdapter(context, R.layout.espositori_header_list_item, map, parser);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		Node roll = (Node) adapter.getItem(position);
		String tipo = adapter.getItemAttributeValue(position, "_TIPO");
		// A roll without _TIPO is opened as a plain roll ("R").
		apriRoll(this, adapter.getParser().getItemId(roll), tipo == null ? "R" : tipo);
	}

	/** Apre le foto del rullino idRoll; tipo "E" per le foto di un espositore. */
	public static void apriRoll(android.app.Fragment da, String idRoll, String tipo) {
		// These two extras are the ones PhotoGalleryActivity puts into its request URL.
		Intent intent = new Intent(da.getActivity(), PhotoGalleryActivity.class);
		intent.putExtra("idRoll", idRoll);
		intent.putExtra("tipo", tipo);
		da.startActivity(intent);
	}
}
