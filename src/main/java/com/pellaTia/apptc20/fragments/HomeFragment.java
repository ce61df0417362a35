/*
 * Fills the event home screen from the HOME file: title, venue and date range come from direct
 * children of the root. The poster is the first RisorseEvento entry whose id contains LOCANDINA
 * and that has a Src; its file is fetched by a second FileFinder. The personal-data button takes
 * its colours from preferences keyed by the current event id and reports clicks to the activity.
 * The START help dialog appears only when setMostraHelp(true) was called before the view was
 * created.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;

/**
 * The event's HOME screen: title, place, dates and poster (the RisorseEvento resource whose id
 * holds LOCANDINA) from the HOME section, and the personal data button.
 */
public class HomeFragment extends Fragment {

	/**
	 * The hosting activity must implement this, because the button's click casts getActivity() to
	 * it.
	 */
	public interface OnDatiPressedListener {
		void onDatiPressed(Boolean riapriContainer);
	}

	private boolean mostraHelp = false;

	public void setMostraHelp(boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_evento, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event app id "appMULTI" is stored as "0" for both the colour keys and the help
		// dialog.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		Button dati = (Button) view.findViewById(R.id.home_dati);
		dati.setText(R.string.dati_personali);
		// Lookup order, for an event id of 42: SFONDO42, then SFONDOappMULTI, then light grey
		// 0xffdddddd. The text colour follows the same order, with black as the final default.
		dati.setBackgroundColor(prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0xffdddddd)));
		dati.setTextColor(prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 0xff000000)));
		dati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnDatiPressedListener) getActivity()).onDatiPressed(true);
			}
		});
		if (mostraHelp) {
			GestoreHelp.creaDialogHelp(idEvento, getActivity(), "START", "1");
		}
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					// A null result makes the stream constructor throw, and the catch below ends
					// the load, leaving the labels as inflated.
					WauXMLDomParser home = new WauXMLDomParser(new FileInputStream(result));
					((TextView) view.findViewById(R.id.home_titolo)).setText(Html.fromHtml(testo(home, "_TITOLO_EVENTO")));
					((TextView) view.findViewById(R.id.home_sede)).setText(Html.fromHtml(testo(home, "_V_SEDE_EVENTO")));
					((TextView) view.findViewById(R.id.home_date)).setText(testo(home, "_D_INIZIO") + " - " + testo(home, "_D_FINE"));
					// The children of RisorseEvento form the parser's item list, so each resource
					// can be reached by index and id.
					WauXMLDomParser risorse = new WauXMLDomParser(home.getDirectChildChildNodes("RisorseEvento"), null, null, (String) null);
					for (int i = 0; i < risorse.getItemsLength(); i++) {
						String id = risorse.getItemIdByIndex(i);
						Node src = risorse.getChildWithName(risorse.getItem(id), "Src");
						// Both conditions must hold: an entry with LOCANDINA in its id but no Src
						// is skipped.
						if (id.contains("LOCANDINA") && src != null) {
							new FileFinder(view.getContext()) {
								@Override
								protected void onPostExecute(File immagine) {
									super.onPostExecute(immagine);
									// If no file is returned, the poster keeps whatever the layout
									// shows.
									if (immagine != null) {
										((ImageView) view.findViewById(R.id.home_locandina)).setImageBitmap(BitmapFactory.decodeFile(immagine.getAbsolutePath()));
									}
								}
							}.execute(Html.fromHtml(src.getTextContent()).toString());
							// Only the first matching resource is loaded.
							break;
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("HOME");
	}

	private static String testo(WauXMLDomParser parser, String campo) {
		// Only direct children of the root are read, and a missing field yields "".
		Node n = parser.getDirectChild(campo);
		return n == null ? "" : n.getTextContent();
	}
}
