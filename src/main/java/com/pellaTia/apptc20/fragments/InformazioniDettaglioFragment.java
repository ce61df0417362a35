/*
 * Shows an information item's title, HTML body and image, in one of two ways. When the arguments
 * already carry "_V_CORPO", they are shown at once. When only "idInfo" is given, the INFORMAZIONI
 * file is searched for the matching _ID_INFORMAZIONE, and its title and body are shown, plus a
 * LogoSetter image when it has an _ID_SOGGETTO. In both cases caricaImmagine also tries the
 * "nomeFile" argument.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dettaglio di un'informazione: titolo ("titolo_actionbar"), corpo HTML ("_V_CORPO") e logo
 * ("nomeFile", file locale o percorso sul server). Una notifica che porta solo "idInfo" fa
 * cercare l'informazione nel file INFORMAZIONI.
 */
public class InformazioniDettaglioFragment extends Fragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.informazioni_dettaglio_layout, container, false);
		// Arguments are required here.
		Bundle args = getArguments();
		String corpo = args.getString("_V_CORPO");
		String idInfo = args.getString("idInfo");
		// The file is searched only when the body is absent and an id is present. If both are
		// present, the body from the arguments is used and the id is ignored.
		if (corpo == null && idInfo != null) {
			cercaInfo(idInfo);
		} else {
			mostra(args.getCharSequence("titolo_actionbar"), corpo);
		}
		// A null or empty "nomeFile" is ignored by caricaImmagine, so the image is untouched.
		EspositoreDettaglioFragment.caricaImmagine(getActivity(), args.getString("nomeFile"),
				(ImageView) view.findViewById(R.id.info_dettaglio_img));
		return view;
	}

	private void mostra(CharSequence titolo, String corpo) {
		if (titolo != null) {
			// The decoded title goes both to the on-screen label and to the action bar.
			String testo = Html.fromHtml(titolo.toString()).toString();
			((TextView) view.findViewById(R.id.info_dettaglio_titolo)).setText(testo);
			getActivity().getActionBar().setTitle(testo);
		}
		// A null body leaves the WebView blank.
		if (corpo != null) {
			((WebView) view.findViewById(R.id.info_dettaglio_corpo)).loadDataWithBaseURL(null,
					"<html><body>" + WauXMLDomParser.escapePredefinedEntities(corpo) + "</body></html>",
					"text/html", "UTF-8", null);
		}
	}

	/** Cerca l'info con _ID_INFORMAZIONE = idInfo e ne mostra titolo, corpo e logo. */
	private void cercaInfo(final String idInfo) {
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// Nothing happens when no file was found or the fragment has left its activity,
				// since the view and action bar may be gone.
				if (result == null || !isAdded()) return;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					// Every _ID_INFORMAZIONE element in the document is scanned at any depth, and
					// its parent element is taken as the info item.
					NodeList ids = parser.getDom().getElementsByTagName("_ID_INFORMAZIONE");
					for (int i = 0; i < ids.getLength(); i++) {
						// The first match wins, and the return below stops the scan.
						if (!idInfo.equals(ids.item(i).getTextContent())) continue;
						Node info = ids.item(i).getParentNode();
						mostra(testo(parser, info, "_V_TITOLO"), testo(parser, info, "_V_CORPO"));
						String idSoggetto = testo(parser, info, "_ID_SOGGETTO");
						// This helper returns null for a missing field, so an info without
						// _ID_SOGGETTO gets no logo.
						if (idSoggetto != null) {
							// The event id and app code are passed as found; either may be null if
							// the info lacks that field.
							new LogoSetter(context, testo(parser, info, "_ID_EVENTO"), testo(parser, info, "_COD_APP"))
									.set(idSoggetto, (ImageView) view.findViewById(R.id.info_dettaglio_img));
							view.findViewById(R.id.info_dettaglio_img).setVisibility(View.VISIBLE);
						}
						return;
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("INFORMAZIONI");
	}

	private static String testo(WauXMLDomParser parser, Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		// Unlike the other files' helpers, a missing field gives null rather than "".
		return n == null ? null : n.getTextContent();
	}
}
