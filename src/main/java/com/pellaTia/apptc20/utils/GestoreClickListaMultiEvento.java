/*
 * Handles taps in a list whose adapter items are XML DOM nodes and turns each item's description
 * into the fragment or action it calls for. onItemClick wraps the tapped node's children in a
 * WauXMLDomParser and passes them, with the context, host fragment and selection callback, to a
 * new ClickAppMultiExecutor that later calls reuse. The static getFragmentToOpen dispatches on a
 * type string. It builds list, event, web, card or video fragments with their bundles, or starts
 * an external view or PDF download and returns null.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GestoreClickListaMultiEvento implements  AdapterView.OnItemClickListener {
	private WauXMLDomParser itemParser;
	private Node scelto;
	private AdapterView<?> parent;
	private String tipoFiltraLista=null;
	private MenuDinamicoSceltaSelezionata onSceltoElemento;
	private Context context;
	private Fragment fragment;
	/**
	 * Created by each onItemClick; faiClick, isAspettaUtente and setAspettaUtente all go through
	 * it, so they need an item click first.
	 */
	ClickAppMultiExecutor executor;

	public GestoreClickListaMultiEvento(
			MenuDinamicoSceltaSelezionata scelto,
			Context context,
			Fragment frag){
		onSceltoElemento=scelto;
		this.context=context;
		this.fragment=frag;
	}
	
	public void setFiltroLista(String filtro){
		tipoFiltraLista=filtro;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.parent=parent;
		// The adapter must hold org.w3c.dom.Node items, or this cast fails.
		scelto=((Node)parent.getAdapter().getItem(position));
		NodeList figliScelto=scelto.getChildNodes();
		itemParser=new WauXMLDomParser(figliScelto, null, null, (String) null);
		// A fresh executor on each tap replaces the old one, so later calls act on the most recent
		// item.
		executor=	new ClickAppMultiExecutor(){};
		
		executor.invoke(itemParser, context, fragment, this.onSceltoElemento, scelto);
		
					
	}

	/**
	 *
	 * @param type type of fragment to open
	 * @param itemParser main parser cotaining avaliable fragment details
	 * @param context current app Context
	 * @param tipoFiltraLista if not null used by args for listaFragment type
	 *
	 * */
	public static Fragment getFragmentToOpen(String type, WauXMLDomParser itemParser, Context context, String tipoFiltraLista,String id) throws IOException, SAXException, ParserConfigurationException {
		Fragment newFrag=null;
		Bundle args = new Bundle();

		// Every bundle starts with the item id. It is attached at the end only if a fragment was
		// built and args was not nulled.
		args.putString("ID_QUESTO_ITEM", id);

		if (type.equals("LUOGHI")){
			newFrag=new LuoghiListaFragment();
		}
		else if (type.equals("VIDEO")){
			String youtube = itemParser.getDirectChild("TipoCaricamento").getTextContent();
			// "0" plays the file at the base address plus Src in a PlayerFragment; any other value
			// opens Src as a web page.
			if ("0".equals(youtube)){
				newFrag=getVideoFragment(itemParser, context);
				// Nulled so the final setArguments does not overwrite the bundle the helper
				// already set. In the web-page branch that bundle is this id bundle itself.
				args = null;
			} else {
				newFrag=getYouTubeVideoFragment(itemParser, args);
				args = null;
			}
		}
		else if ( type.equals("EVENTI")){
			newFrag=new EventiMultiFragment();
			args.putString("idCat", itemParser.getDirectChild("_CONTENUTO").getTextContent());
			args.putString("ordinamento", itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent());
		}
		else if (type.equals("WEB")){
			// Both fields are HTML-unescaped before use.
			String urlString=	Html.fromHtml(itemParser.getDirectChild("_CONTENUTO").getTextContent()).toString();
			String fLinkEsterni=	Html.fromHtml(itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
			try {

				SharedPreferences prefs = context.getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);

				String codApp = prefs.getString("com.pellaTia.apptc20.COD_APP","");
				// Placeholders are replaced with URL-encoded values; an app code "A B", for
				// example, becomes "A+B".
				urlString = urlString.replace("[COD_APP]", URLEncoder.encode(codApp, "utf-8"));

				String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
				// The multi-event id becomes empty, so both [ID_EVENTO] and the user-data folder
				// fall back to the files directory root.
				if("appMULTI".equals(idEvento))
					idEvento="";

				urlString = urlString.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));
				File dati=null;
				try {
					dati=new File(
							context.getFilesDir().getAbsolutePath() + File.separator
									+ idEvento, "dati_utente.xml");
				}
				catch (NullPointerException e) {

				}
				if(dati!=null && dati.exists())//NB l'idEvento puo essere 0
				{
					try{
						// Surname, name and e-mail come from the first item of the user-data file.
						// If reading fails partway, placeholders not yet reached stay in the URL.
						WauXMLDomParser datiParser =new WauXMLDomParser(new FileInputStream(dati));
						String cognome=	Html.fromHtml(datiParser.getChildWithName(
								datiParser.getItem(
										datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString();
						urlString = urlString.replace("[COGNOME]", URLEncoder.encode(cognome, "utf-8"));
						String nome=	Html.fromHtml(datiParser.getChildWithName(
								datiParser.getItem(
										datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString();
						urlString = urlString.replace("[NOME]", URLEncoder.encode(nome, "utf-8"));
						String email=	Html.fromHtml(datiParser.getChildWithName(
								datiParser.getItem(
										datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()).toString();
						urlString = urlString.replace("[USERNAME]", URLEncoder.encode(email, "utf-8"));
					}
					catch(Exception e){
						ContainerActivity.handleException(e);

					}

				}
				else
				{
					// With no user-data file, names become empty and [USERNAME] becomes NO_LOGIN.
					urlString = urlString.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[NOME]", URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}

			// Any value other than "0" opens the URL in an outside activity and leaves newFrag
			// null.
			if(!"0".equals(fLinkEsterni)){

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				context.startActivity(intent);
			}
			else{
				newFrag=new WebPageFragment(urlString);
			}
		}
		else if (type.equals("FOTO")){
			// nessun frammento da aprire
		}
		else if (type.equals("PDF")){
			// Starts a download and returns null; the PDF opens later in an outside viewer.
			showPdf(itemParser, context);
		}
		else if (type.equals("LISTA"))
		{
			// The list fragment gets the node's item children through this new parser rather than
			// through arguments.
			NodeList listaItems = itemParser.getAllDirectChildWithName("item");
			WauXMLDomParser listaItemsParser = new WauXMLDomParser(listaItems, null, null, (String) null);

			newFrag = new MULTIListaFragment();
			if (tipoFiltraLista != null) {
				((MULTIListaFragment) newFrag).setIdTipo(tipoFiltraLista);
			}
			((MULTIListaFragment) newFrag).setDomParser(listaItemsParser);

			if (id!=null) {

				args.putString("id_info", id);
			}
		}
		else if (type.equals("SCHEDA")){

			newFrag=new MULTISchedaFragment();
			// The card's title, body and photo address are copied raw from the item, without HTML
			// unescaping.
			args.putString("Titolo", itemParser.getDirectChild("_TITOLO").getTextContent());
			args.putString("Contenuto", itemParser.getDirectChild("_CONTENUTO").getTextContent());
			args.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());
		}
		else if (type.equals("INFORMAZIONI"))
		{
			newFrag=new InformazioniCategorieFragment();
		}
		if(newFrag!=null&&args!=null){
			newFrag.setArguments(args);
		}

		return newFrag;
	}

	public void faiClick() throws ParserConfigurationException, SAXException, IOException {
		
		
		// Needs the executor that onItemClick creates.
		executor.clicca();
		
	}

	/** The result of the item's ads, started from the host fragment: OK opens the item. */
	public void dopoAnnunci(int resultCode) {
		// Other result codes do nothing; an exception while opening is handled here and not passed
		// to the caller.
		if (resultCode == Activity.RESULT_OK) {
			try {
				faiClick();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
	
	private void apriSlideFoto(WauXMLDomParser itemParser) {
		// The photo list address is the base address plus the unescaped FotoURL. The XML in the
		// response feeds a PhotoPager2 opened at position 0.
		String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();
		new HttpConnectionTask<String>(context){
			@Override
			protected String processResponse(HttpResponse response) {
				try {
					InputStream is = response.getEntity().getContent();
					WauXMLDomParser fotoParser= new WauXMLDomParser(is);
					PhotoPager2 pager=new PhotoPager2();
					pager.setParser(fotoParser);
					Bundle bundle=new Bundle();
					bundle.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
					bundle.putInt("position", 0);
					pager.setArguments(bundle);
					onSceltoElemento.onSceltoFrammento(pager, null);
				}catch(Exception e){
					ContainerActivity.handleException(e);
				}
				// The task result is not used; the pager has already gone to the selection
				// callback.
				return null;
			}
	
		}.execute(url);
	}
	private void startVideo(WauXMLDomParser itemParser) {
		// getVideoFragment always builds a PlayerFragment, so this cast holds.
		PlayerFragment player=(PlayerFragment) getVideoFragment(itemParser, context);
		onSceltoElemento.onSceltoFrammento(player, null);
	}

	private static Fragment getVideoFragment(WauXMLDomParser itemParser,
			Context context) {
		PlayerFragment player=new PlayerFragment();
		String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		Bundle bundle=new Bundle();
		bundle.putString("indirizzo", url);
		player.setArguments(bundle);
		return player;
	}

	private void startYouTubeVideo(WauXMLDomParser itemParser,Bundle args) {
		WebPageFragment fragment=getYouTubeVideoFragment(itemParser, args);
		onSceltoElemento.onSceltoFrammento(fragment, null);
	}

	private static WebPageFragment getYouTubeVideoFragment(
			WauXMLDomParser itemParser,Bundle args) {
		// Unlike the player path, Src is used as a full URL with no base-address prefix.
		String url= Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		WebPageFragment fragment=new WebPageFragment(url);
		fragment.setArguments(args);
		return fragment;
	}
	
	private static void showPdf(WauXMLDomParser itemParser, final Context context) {
		// The item id names the cached file, so the same PDF always lands at pdf/pdf_<id>.pdf
		// under the external cache.
		final String idPdf=itemParser.getDirectChild("_ID_ITEM").getTextContent();
		String path=context.getResources().getString(R.string.indirizzo)+Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();

		
		// Shown before the download starts and dismissed in doWithFile just before the viewer is
		// launched.
		final ProgressDialog dialog=new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.show();
		new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator+"pdf", "pdf_"+idPdf+".pdf", context, false) {
			@Override
			protected void doWithFile(File file) throws Exception {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dialog.dismiss();
				try
				{
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
				    // Shown instead when no installed app handles application/pdf.
				    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(path);
	}

	public boolean isAspettaUtente() {
		// Both accessors delegate to the executor, so onItemClick must have run.
		return executor.isAspettaUtente();
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.executor.setAspettaUtente(aspettaUtente);
	}	
}
