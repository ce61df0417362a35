/*
 * Loads places from LUOGHI_APP when the stored event id is "appMULTI", "0" or empty, and from
 * LUOGHI otherwise. The local copy is loaded when the view is created, and an online copy on
 * pull-to-refresh. creaAdapter groups places by category, or, with "f_collassabili", shows only
 * the categories. A tap on a category opens LuoghiIntermedioFragment with the same parser, and a
 * tap on a place opens LuoghiSpecificaFragment.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Luoghi dell'evento (LUOGHI) o dell'app (LUOGHI_APP), per categoria. Con "f_collassabili" la
 * lista mostra solo le categorie, che aprono LuoghiIntermedioFragment.
 */
public class LuoghiListaFragment extends SectionFragment {

	/**
	 * This is read once in onCreate, with false when arguments or the flag are missing, and is
	 * used by every later load.
	 */
	private boolean collassabili;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		collassabili = getArguments() != null && getArguments().getBoolean("f_collassabili", false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first load uses FileFinder, meaning the locally found file.
		carica(false);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// A refresh goes through OnlineFinder, and only that branch stops the refresh spinner when
		// it ends.
		carica(true);
	}

	private void carica(final boolean online) {
		String idEvento = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		String sezione = ("appMULTI".equals(idEvento) || "0".equals(idEvento) || "".equals(idEvento)) ? "LUOGHI_APP" : "LUOGHI";
		FileFinder finder = online ? new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				mostra(result);
				mSwipeRefreshLayout.setRefreshing(false);
			}
		} : new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				mostra(result);
			}
		};
		finder.execute(sezione);
	}

	private void mostra(File result) {
		// Results that arrive after the fragment left its activity are dropped.
		if (!isAdded()) return;
		if (result == null) {
			// No file means an empty list; the click handler's type check then ignores taps.
			setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item));
			return;
		}
		try {
			WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
			setListAdapter(creaAdapter(getActivity(), parser, null, collassabili));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/** Adapter dei luoghi: tutti per categoria e nome, o quelli di una categoria per nome. */
	static EspositoriAdapter creaAdapter(Context context, WauXMLDomParser parser, String idCategoria, boolean soloCategorie) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		EspositoriAdapter adapter = new EspositoriAdapter(context, R.layout.espositori_header_list_item, map, parser);
		// For one category, the adapter filters before sorting by title and marks initials. For
		// all places, it sorts by category description, then title.
		if (idCategoria != null) {
			adapter.setFilter("_ID_CATEGORIA", idCategoria);
			adapter.filter();
			adapter.setSorting(new String[] { "_TITOLO" });
		} else {
			adapter.setSorting(new String[] { "_V_DESCRIZIONE_CATEGORIA", "_TITOLO" });
		}
		adapter.setIniziale(idCategoria != null);
		adapter.sort();
		// The categories-only flag is set last, after sorting, and onListItemClick reads it back
		// through getShowCategorie.
		adapter.setShowCategorie(soloCategorie);
		return adapter;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!(getListAdapter() instanceof EspositoriAdapter)) return;
		EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();
		if (adapter.getShowCategorie()) {
			LuoghiIntermedioFragment frag = new LuoghiIntermedioFragment();
			// The sub-list reuses this parser, so it needs no second file read.
			frag.setDomParser(adapter.getParser());
			Bundle args = new Bundle();
			args.putString("idCat", adapter.getItemAttributeValue(position, "_ID_CATEGORIA"));
			frag.setArguments(args);
			mCallback.onFragmentItemSelected(frag, getId(), null);
		} else {
			apriLuogo(this, (Node) adapter.getItem(position));
		}
	}

	/**
	 * This is static so LuoghiIntermedioFragment can open places the same way, using the caller's
	 * callback and its own container id.
	 */
	static void apriLuogo(SectionFragment da, Node luogo) {
		LuoghiSpecificaFragment frag = new LuoghiSpecificaFragment();
		frag.setLuogo(luogo);
		da.mCallback.onFragmentItemSelected(frag, da.getId(), null);
	}
}
