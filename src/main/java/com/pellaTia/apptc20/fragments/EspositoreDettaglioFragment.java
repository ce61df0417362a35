/*
 * Shows one exhibitor's card. The title, Src image and HTML description come from the node passed
 * to setSchedaNode, which must happen before onCreateView. The contact lines arrive later, from
 * the ESPOSITORI file, from the item whose _ID_ESPOSITORE equals the "idEspositore" argument. The
 * static helpers mostraScheda, contatti and caricaImmagine fill the same layout ids.
 * LuoghiSpecificaFragment and InformazioniDettaglioFragment reuse them for their own screens.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scheda di un espositore (titolo, copertina Src, descrizione HTML) con i suoi contatti, presi
 * dall'elemento di ESPOSITORI con _ID_ESPOSITORE uguale all'argomento "idEspositore".
 */
public class EspositoreDettaglioFragment extends Fragment {

	/**
	 * The two arrays are parallel: the label at index i goes with the field at index i, so length
	 * and order must match (for example, _PADIGLIONE is shown as "Stand").
	 */
	static final String[] CAMPI_CONTATTI = { "_PADIGLIONE", "_WEB", "_EMAIL", "_TELEFONO", "_FAX", "_CONTATTO" };
	static final String[] ETICHETTE_CONTATTI = { "Stand", "Web", "Email", "Telefono", "Fax", "Contatto" };

	/**
	 * When this is null, only the contacts part of the card is filled.
	 */
	private Node schedaNode;
	private View view;

	public void setSchedaNode(Node schedaNode) {
		this.schedaNode = schedaNode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dettaglio_contatti_layout, container, false);
		// Missing arguments become an empty Bundle, so every lookup below falls back to its
		// default (height 0, no external links, no contacts).
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		view.setMinimumHeight(args.getInt("altezza", 0));
		String fLinkEsterni = args.getString("fLinkEsterni");
		if (schedaNode != null) {
			// Wrapping the node's children in a parser lets getDirectChild find _TITOLO,
			// _DESCRIZIONE and Src.
			WauXMLDomParser scheda = new WauXMLDomParser(schedaNode.getChildNodes(), null, null, (String) null);
			mostraScheda(view, scheda.getDirectChild("_TITOLO"), scheda.getDirectChild("_DESCRIZIONE"),
					fLinkEsterni != null && !"0".equals(fLinkEsterni));
			Node src = scheda.getDirectChild("Src");
			if (src != null) {
				caricaImmagine(getActivity(), src.getTextContent(), (ImageView) view.findViewById(R.id.dettaglio_img));
			}
		}
		if (args.getString("idEspositore") != null) {
			caricaContatti(args.getString("idEspositore"));
		}
		return view;
	}

	/** Titolo e descrizione HTML; i link della descrizione si aprono nel browser se esterni. */
	static void mostraScheda(View view, Node titolo, Node descrizione, final boolean linkEsterni) {
		if (titolo != null) {
			((TextView) view.findViewById(R.id.dettaglio_titolo)).setText(Html.fromHtml(titolo.getTextContent()).toString());
		}
		WebView web = (WebView) view.findViewById(R.id.dettaglio_descrizione);
		// A missing or empty description hides the WebView altogether, and no client is installed.
		if (descrizione == null || "".equals(descrizione.getTextContent())) {
			web.setVisibility(View.GONE);
			return;
		}
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				// Returning false lets the WebView load the link itself. Returning true means the
				// link was handed to an ACTION_VIEW intent instead.
				if (!linkEsterni) return false;
				v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		web.loadDataWithBaseURL(null, "<html><body>" + WauXMLDomParser.escapePredefinedEntities(descrizione.getTextContent())
				+ "</body></html>", "text/html", "UTF-8", null);
	}

	private void caricaContatti(final String idEspositore) {
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// A null result means no file was found. A detached fragment no longer owns a
				// usable view, so in both cases nothing is shown.
				if (result == null || !isAdded()) return;
				try {
					WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
					NodeList items = parser.getItems();
					for (int i = 0; i < items.getLength(); i++) {
						Node id = parser.getChildWithName(items.item(i), "_ID_ESPOSITORE");
						// The first item with a matching id wins and stops the loop. With no
						// match, the contacts text keeps its layout content.
						if (id != null && idEspositore.equals(id.getTextContent())) {
							((TextView) view.findViewById(R.id.dettaglio_contatti))
									.setText(contatti(parser, items.item(i), CAMPI_CONTATTI, ETICHETTE_CONTATTI));
							return;
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("ESPOSITORI");
	}

	/** Righe "etichetta: valore" dei campi non vuoti dell'elemento. */
	static String contatti(WauXMLDomParser parser, Node item, String[] campi, String[] etichette) {
		StringBuilder testo = new StringBuilder();
		for (int i = 0; i < campi.length; i++) {
			Node n = parser.getChildWithName(item, campi[i]);
			// Fields that are missing or hold only whitespace produce no line.
			if (n != null && !"".equals(n.getTextContent().trim())) {
				// Labels stay as written and values are HTML-decoded, so _WEB "a&amp;b" gives the
				// line "Web: a&b".
				testo.append(etichette[i]).append(": ").append(Html.fromHtml(n.getTextContent())).append("\n");
			}
		}
		// The trim drops the last newline, and an item with no filled fields yields "".
		return testo.toString().trim();
	}

	/**
	 * Mostra un'immagine: un file locale se src e' un percorso nella cartella dell'app, altrimenti
	 * il percorso sul server, salvato sotto la cartella dell'app con lo stesso nome.
	 */
	static void caricaImmagine(Context context, String src, final ImageView iv) {
		// A null or empty src leaves the ImageView as it is.
		if (src == null || "".equals(src)) return;
		// Entities are decoded first, so the prefix test below compares the real path.
		src = Html.fromHtml(src).toString();
		String cartella = context.getFilesDir().getAbsolutePath();
		// An absolute path inside the app's files directory is decoded directly, without
		// FileFinder.
		if (src.startsWith(cartella)) {
			mostraBitmap(new File(src), iv);
			return;
		}
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				mostraBitmap(result, iv);
			}
		}.execute(cartella + File.separator + src, context.getResources().getString(R.string.indirizzo) + src);
	}

	private static void mostraBitmap(File file, ImageView iv) {
		// A null or missing file leaves both the image and the visibility untouched.
		if (file != null && file.exists()) {
			iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			iv.setVisibility(View.VISIBLE);
		}
	}
}
