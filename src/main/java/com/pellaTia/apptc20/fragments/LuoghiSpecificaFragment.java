/*
 * Shows one place, given by setLuogo before the view is created, in the layout the exhibitor card
 * uses. The title, image, description and contact lines are filled by the
 * EspositoreDettaglioFragment helpers. A map button appears when the place has a plan id or both
 * coordinates. A plan opens LuoghiMappaFragment through the activity callback; otherwise the
 * coordinates go to a geo: intent.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;


import org.w3c.dom.Node;

/**
 * Un luogo: nome, foto (Src), descrizione HTML, recapiti, e il pulsante per la sua planimetria
 * (Planimetria/_ID_PLANIMETRIA) o, in mancanza, la mappa di _LATITUDINE/_LONGITUDINE.
 */
public class LuoghiSpecificaFragment extends Fragment {

	/**
	 * These arrays are parallel: index i of each goes together, as in the exhibitor card.
	 */
	private static final String[] CAMPI = { "_INDIRIZZO", "_TELEFONO", "_EMAIL", "_WEB" };
	private static final String[] ETICHETTE = { "Indirizzo", "Telefono", "Email", "Web" };

	private Node luogo;
	private OnRowSelectedListener mCallback;

	public void setLuogo(Node luogo) {
		this.luogo = luogo;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities that don't implement the listener leave mCallback null, and apriPlanimetria
		// calls it unchecked.
		if (activity instanceof OnRowSelectedListener) {
			mCallback = (OnRowSelectedListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dettaglio_contatti_layout, container, false);
		// Without a place, the bare layout is returned.
		if (luogo == null) return view;
		final WauXMLDomParser parser = new WauXMLDomParser(luogo.getChildNodes(), null, null, (String) null);
		// In the description, links always open outside the app here.
		EspositoreDettaglioFragment.mostraScheda(view, parser.getDirectChild("_TITOLO"), parser.getDirectChild("_DESCRIZIONE"), true);
		Node src = parser.getDirectChild("Src");
		if (src != null) {
			EspositoreDettaglioFragment.caricaImmagine(getActivity(), src.getTextContent(), (ImageView) view.findViewById(R.id.dettaglio_img));
		}
		((TextView) view.findViewById(R.id.dettaglio_contatti)).setText(EspositoreDettaglioFragment.contatti(parser, luogo, CAMPI, ETICHETTE));
		final Node planimetria = parser.getChildWithName(parser.getDirectChild("Planimetria"), "_ID_PLANIMETRIA");
		final String lat = testo(parser, "_LATITUDINE"), lon = testo(parser, "_LONGITUDINE");
		// The button shows when there is a plan id or when both trimmed coordinates are non-empty:
		// latitude "45.4" with longitude "" leaves it hidden. A plan id takes precedence over the
		// coordinates.
		if (planimetria != null || (!"".equals(lat) && !"".equals(lon))) {
			View mappa = view.findViewById(R.id.dettaglio_mappa);
			mappa.setVisibility(View.VISIBLE);
			mappa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (planimetria != null) {
						apriPlanimetria(parser, planimetria.getTextContent());
					} else {
						// With lat 45.4 and lon 9.1, the URI is "geo:45.4,9.1?q=45.4,9.1", which
						// centres the map and places a marker at that point.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)));
					}
				}
			});
		}
		return view;
	}

	private void apriPlanimetria(WauXMLDomParser parser, String idPlanimetria) {
		LuoghiMappaFragment frag = new LuoghiMappaFragment();
		Bundle args = new Bundle();
		args.putString("planimetria", idPlanimetria);
		// The URL comes from the Planimetria element. Position and title come from the place
		// itself, with each missing value passed as "".
		args.putString("URL", testo(parser, parser.getDirectChild("Planimetria"), "URL"));
		args.putString("centerX", testo(parser, "_COORDINATAX"));
		args.putString("centerY", testo(parser, "_COORDINATAY"));
		args.putString("titolo", testo(parser, "_TITOLO"));
		frag.setArguments(args);
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}

	private String testo(WauXMLDomParser parser, String campo) {
		return testo(parser, luogo, campo);
	}

	private static String testo(WauXMLDomParser parser, Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		// Values are trimmed, and a missing field gives "", which the coordinate check above
		// relies on.
		return n == null ? "" : n.getTextContent().trim();
	}
}
