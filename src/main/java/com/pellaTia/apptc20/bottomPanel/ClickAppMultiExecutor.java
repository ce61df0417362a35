/*
 * Opens a chosen item of the app menu. invoke stores the parser, context, callback, the item's
 * _TIPO and an id taken from the chosen node's first attribute, then either opens the item at once
 * or first looks for ads in the cached ADVERTISING_APP file. clicca and apriFoto both end by
 * handing a fragment to the MenuDinamicoSceltaSelezionata callback; the photo route first fetches
 * its list asynchronously. invoke must run before clicca, since clicca reads the fields it sets.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Opens a chosen item of the app menu (or of a list of items) by its _TIPO. In the app, the ads
 * of ADVERTISING_APP dated now for the item's id come first, started from hostFragment with
 * request code 0: its onActivityResult calls clicca() on RESULT_OK.
 */
public abstract class ClickAppMultiExecutor {

	private WauXMLDomParser parser;
	private Context context;
	private MenuDinamicoSceltaSelezionata onScelto;
	private String tipo;
	private String id;
	/**
	 * Set when ads are started and cleared by clicca, so callers can ask through isAspettaUtente
	 * whether the item is still waiting on the ads.
	 */
	private boolean aspettaUtente = false;

	public void invoke(WauXMLDomParser itemChildrenParser, final Context ctx, final Fragment hostFragment,
			MenuDinamicoSceltaSelezionata onScelto, Node scelto) {
		this.parser = itemChildrenParser;
		this.context = ctx;
		this.onScelto = onScelto;
		tipo = parser.getDirectChild("_TIPO").getTextContent();
		// Requires the chosen node to carry at least one attribute; its first one is the item id
		// used for the ads filter and for opening.
		id = scelto.getAttributes().item(0).getTextContent();
		String idEvento = ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		// Ads are looked for only when the stored event is "appMULTI", which is also the default
		// when none is stored; inside an event the item opens directly.
		if (!"appMULTI".equals(idEvento)) {
			apri();
			return;
		}
		// the app ads were downloaded at the start of AppActivity
		new FileFinder(ctx) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					if (result != null) {
						WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
						adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", id);
						// With no file (result null) or no ad left after the filter, control falls
						// through to apri below.
						if (adsParser.getItemsLength() > 0) {
							aspettaUtente = true;
							Intent adsIntent = new Intent(ctx, AdsActivity.class);
							adsIntent.putExtra("item", id);
							adsIntent.putExtra("tipo", "ADVERTISING_APP");
							hostFragment.startActivityForResult(adsIntent, 0);
							// Returning skips apri, so the item opens only after the ads report
							// back.
							return;
						}
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// Also reached after a failure is reported, so a broken ads file still lets the
				// item open.
				apri();
			}
		}.execute("ADVERTISING_APP");
	}

	private void apri() {
		// Wraps clicca so its checked exceptions are reported instead of escaping from the async
		// callback.
		try {
			clicca();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Opens the item: the fragment of GestoreClickListaMultiEvento.getFragmentToOpen (PDF and
	 * external links open outside and give none), or the photo pager of FotoURL for FOTO.
	 */
	public void clicca() throws ParserConfigurationException, SAXException, IOException {
		aspettaUtente = false;
		if ("FOTO".equals(tipo)) {
			apriFoto();
			return;
		}
		// Can return null, and then no fragment is handed on.
		Fragment frag = GestoreClickListaMultiEvento.getFragmentToOpen(tipo, parser, context, null, id);
		if (frag != null) {
			onScelto.onSceltoFrammento(frag, null);
		}
	}

	private void apriFoto() {
		// The server base plus FotoURL with its HTML entities decoded by Html.fromHtml, so "&amp;"
		// becomes "&" in the query.
		String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(parser.getDirectChild("FotoURL").getTextContent()).toString();
		// The list is cached as foto_<id>.xml in the cache directory, one file per item, and the
		// pager is built once it arrives.
		new OnlineFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try {
					PhotoPager2 pager = new PhotoPager2();
					// If the download gives no file, opening it throws, the catch reports it and
					// no pager opens.
					pager.setParser(new WauXMLDomParser(new FileInputStream(result)));
					Bundle bundle = new Bundle();
					bundle.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
					bundle.putInt("position", 0);
					pager.setArguments(bundle);
					onScelto.onSceltoFrammento(pager, null);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute(context.getCacheDir().getAbsolutePath() + File.separator + "foto_" + id + ".xml", url);
	}

	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}
}
