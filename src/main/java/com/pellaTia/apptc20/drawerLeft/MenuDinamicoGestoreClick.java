/*
 * Turns taps on the dynamic drawer menu into navigation: each row's view tag holds a Sezione, and
 * the tap either opens a web address or builds that section's fragment. For WEB sections
 * onItemClick fills placeholders in the URL from preferences and the stored user data file, can
 * check the URL in the background, then opens it in an external viewer or wraps it in a
 * WebPageFragment. Other sections go through the static getFragment factory. Both paths put the
 * fragment in finalFragment and call preparaAperturaFragment, which may first start an advertising
 * activity. faiIlCLick then hands finalFragment to the listener and clears it; after an ad is
 * shown it is not called here, so the fragment stays pending until faiIlCLick is called again.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DatiPersonaliFragment;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InfoDetailLoadingFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

public class MenuDinamicoGestoreClick implements AdapterView.OnItemClickListener{

	/**
	 * Starts true and is set false only just before faiIlCLick runs on a path with no ad to show;
	 * nothing in this class sets it back to true.
	 */
	private boolean aspettaUtente=true;
	private String idEvento;
	private String codApp;
	private Fragment menuFragment;
	private Activity activity;
	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	private Sezione sezioneSelezionata; // indica la scelta del menu
	private Fragment finalFragment; // il fragment da aprire, eventualmente dopo gli advertising
	/**
	 * Position of the last tapped row, recorded at the start of every onItemClick, even when the
	 * tap ends up opening nothing.
	 */
	private int ultimoIndiceCliccato;
	private SharedPreferences prefs;

	public MenuDinamicoGestoreClick(Activity activity, Fragment menuFragment) {
		this.activity=activity;
		this.menuFragment=menuFragment;
		// idEvento and codApp are read once here, so later changes to these preferences are not
		// seen by this instance.
		prefs=activity.getSharedPreferences("com.pellaTia.apptc20",activity.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Mapping "appMULTI" to "0" means the URL placeholder, the user data folder and the ads
		// preference key all use "0" for that value.
		if ("appMULTI".equals(idEvento)) idEvento="0";
		codApp=prefs.getString("com.pellaTia.apptc20.COD_APP", "");
	}

	public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
		return onSceltaSelezionata;
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		this.onSceltaSelezionata = onSceltaSelezionata;
	}

	/**
	 * Maps the section type to a configured fragment and returns it with args that always carry
	 * titolo_actionbar; INDIETRO finishes the activity and returns null, and any type without a
	 * branch, WEB included, also returns null.
	 */
	public static Fragment getFragment(Activity activity, SharedPreferences prefs, String idEvento, String codApp, 
			Sezione selected, MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		Fragment fragment=null;
		Bundle args=new Bundle();
		args.putString("titolo_actionbar", selected.getNomeSezione());
		if (selected.getTipoSezione()==Sezione.TipoSezione.HOME) {
			fragment=new HomeFragment();
			((HomeFragment)fragment).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.INDIETRO) {
			tornaApp(activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.INFORMAZIONI) {
			fragment=new MULTIListaFragment();
			((MULTIListaFragment)fragment).setInfoEvento(true);
			((MULTIListaFragment)fragment).setIdTipo(selected.getParam2());
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.INFORMAZIONE) 
		{
			fragment=new InfoDetailLoadingFragment();
			((InfoDetailLoadingFragment)fragment).setIdInfo(selected.getParam2());
			((InfoDetailLoadingFragment)fragment).setOnSceltaSelezionata(onSceltaSelezionata);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.DOCUMENTI) 
		{
			// Param2 is read as "atti#poster": "1#0" gives haAtti true and haPoster false, while a
			// value with no '#', even "1", splits to one element and sets both false.
			String[] valori=selected.getParam2().split("#");
			args.putString("tipoDoc", selected.getUrl());
			args.putBoolean("haAtti", valori.length>1 && "1".equals(valori[0]));
			args.putBoolean("haPoster", valori.length>1 && "1".equals(valori[1]));
			fragment=new DocumentiCategorie();
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA) 
		{
			fragment=new ProgrammaFragment();
			((ProgrammaFragment)fragment).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.ESPOSITORI) 
		{
			fragment=new EspositoriListaFragment();
			((EspositoriListaFragment)fragment).setTipo(selected.getUrl());
			((EspositoriListaFragment)fragment).setOrdinamento(selected.getParam2());
			args.putBoolean("f_collassabili", "1".equals(selected.getF_collass()));
			args.putString("tipo", selected.getUrl());
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.LUOGHI) 
		{
			fragment=new LuoghiListaFragment();
			args.putBoolean("f_collassabili", "1".equals(selected.getF_collass()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.EPOSTER)
		{
			fragment=new EposterTopicsFragment();
			args.putString("tipo_eposter", selected.getUrl());
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.LIVE)
		{
			fragment=new LiveFragment();
			((LiveFragment)fragment).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.CHAT) 
		{
			fragment=new ContattiFragment();
			((ContattiFragment)fragment).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.FOTO_MANAGER) 
			fragment= new RollListFragment(); 
		else if (selected.getTipoSezione()==Sezione.TipoSezione.TELEVOTER) 
			fragment= new TelevoterSessioneFragment();
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO) 
		{
			fragment=new MenuProgrammaFragment();
			((MenuProgrammaFragment)fragment).setColoriBottoni(selected.getColoriBottoni());
			((MenuProgrammaFragment)fragment).setPulsanti(selected.getPulsanti());
			args.putString("tag1", selected.getUrl());
			args.putBoolean("haHelp", "1".equalsIgnoreCase(selected.getF_help()));
			args.putString("testoAbstract", selected.getParam2());
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_ORARIO){
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			// These six variants build through MenuProgrammaFragment.getFragment with a mode
			// string; the host activity must implement OnRowSelectedListener or the cast throws
			// ClassCastException. The args passed in are set again on the result at the end.
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "ORARIO", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_SALE) {
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "SALA", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO) {
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "SINOTTICO", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_FACULTY) {
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "FACULTY", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_TAG) {
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "LISTA_TAG", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO_AGENDA){
			args.putString("tag1", selected.getUrl());
			args.putString("testoAbstract", selected.getParam2());
			fragment=MenuProgrammaFragment.getFragment(activity, args, idEvento, "AGENDA", (OnRowSelectedListener)activity);
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.DATI_PERSONALI) 
			fragment=new DatiPersonaliFragment();
		else if (selected.getTipoSezione()==Sezione.TipoSezione.NEWS_EVENTO) 
			fragment=new NewsFragment();

		// Null here means nothing to open, so the caller must check before using the result.
		if (fragment!=null)
			fragment.setArguments(args);
		return fragment;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's view tag must be a Sezione; the position is stored before branching.
		final Sezione selected=(Sezione)view.getTag();
		setUltimoIndiceCliccato(position);
		final String idSezione=selected.getIdSezione();
		if (selected.getTipoSezione()==Sezione.TipoSezione.WEB) {
			String fLinkEsterni=selected.getF_link_esterni();
			final String fCheckUrl=selected.getF_check_url();
			String urlString=selected.getUrl();
			// Placeholders are replaced with URL-encoded values, so a codApp of "a b" goes into
			// the URL as "a+b".
			try {
				//cod_app
				urlString=urlString.replace("[COD_APP]", URLEncoder.encode(codApp,"utf-8"));
				//id_evento
				urlString=urlString.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));
				File dati=null;
				try {
					// User data lives at <filesDir>/<idEvento>/dati_utente.xml.
					dati=new File(activity.getFilesDir().getAbsolutePath() + File.separator +idEvento,"dati_utente.xml");
				} catch (NullPointerException e) {
				}
				// With the file, the first item's _COGNOME, _NOME and _EMAIL are HTML-decoded and
				// encoded into [COGNOME], [NOME] and [USERNAME]; a failure partway leaves the
				// later placeholders unreplaced. Without it the names become empty and [USERNAME]
				// becomes NO_LOGIN.
				if (dati!=null && dati.exists()) {
					try {
						WauXMLDomParser datiParser=new WauXMLDomParser(new FileInputStream(dati));
						//cognome
						String cognome=Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)),"_COGNOME").getTextContent()).toString();
						urlString=urlString.replace("[COGNOME]", URLEncoder.encode(cognome,"utf-8"));
						//nome
						String nome=Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)),"_NOME").getTextContent()).toString();
						urlString=urlString.replace("[NOME]", URLEncoder.encode(nome,"utf-8"));
						//username
						String email=Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)),"_EMAIL").getTextContent()).toString();
						urlString=urlString.replace("[USERNAME]", URLEncoder.encode(email,"utf-8"));

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				else {
					//cognome
					urlString=urlString.replace("[COGNOME]", URLEncoder.encode("","utf-8"));
					//nome
					urlString=urlString.replace("[NOME]", URLEncoder.encode("","utf-8"));
					//username:
					urlString=urlString.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN","utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}
			if (!urlString.toLowerCase().startsWith("http"))
				urlString="http://" + urlString; 
			final String url=urlString;
			// The reachability check runs off the UI thread; onPostExecute then runs on the UI
			// thread, where dialogs and fragment changes are allowed.
			new AsyncTask<Object,Object,Boolean>() {
				@Override
				protected Boolean doInBackground(Object... arg0) {
					boolean canIGoToUrl=true;
					// Only when f_check_url is "1": a connect timeout of 2000 ms is set, and any
					// status other than 200, a redirect such as 301 included, or any I/O error
					// blocks the link.
					if (fCheckUrl!=null && "1".equals(fCheckUrl)) {
						try {
							HttpURLConnection urlConn = (HttpURLConnection) new URL (url).openConnection();
							urlConn.setConnectTimeout(2000);
							urlConn.connect();
							if (urlConn.getResponseCode()!=HttpURLConnection.HTTP_OK) canIGoToUrl=false; 
						} catch (MalformedURLException e) {
							canIGoToUrl=false;
						} catch (IOException e) {
							canIGoToUrl=false;
						}
					}
					return canIGoToUrl;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						// f_link_esterni null, empty or "0" opens the page in-app through the same
						// ad and tracking path; any other value launches ACTION_VIEW outside the
						// app, skipping ads, tracking and the title update.
						if (fLinkEsterni==null || "".equals(fLinkEsterni) || "0".equals(fLinkEsterni)) {
							finalFragment=new WebPageFragment(url);
							sezioneSelezionata=selected;
							preparaAperturaFragment((ListView)parent, position, idSezione);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse(url));
							activity.startActivity(intent);
						}
					} else {
						// A failed check shows the section's error_message, HTML reduced to plain
						// text, with a single OK button that closes the dialog.
						String messaggio=Html.fromHtml(selected.getError_message()).toString();
						AlertDialog.Builder b=new AlertDialog.Builder(activity);
						b.setMessage(messaggio);
						b.setNeutralButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (dialog!=null)
									dialog.cancel();
							}
						});
						b.create().show();
					}
				}            	
			}.execute();
		}
		else {
			// sezioneSelezionata is updated even when no fragment comes back, as for INDIETRO, but
			// only a non-null fragment goes on to be opened.
			Fragment fragment=getFragment(activity, prefs, idEvento, codApp, selected, onSceltaSelezionata);
			sezioneSelezionata=selected;
			if (fragment!=null) {
				finalFragment=fragment;
				preparaAperturaFragment((ListView)parent,position,idSezione);
			}

		}
	}

	/**
	 * Marks the row checked, then looks for the section id in the string set stored under
	 * ELENCO_ADS plus idEvento; only a listed section triggers the ADVERTISING_EVENTO download,
	 * otherwise the fragment opens at once.
	 */
	public void preparaAperturaFragment(final ListView lv, int position, final String idSezione) {
		lv.setItemChecked(position, true);

		Set<String> setAds=prefs.getStringSet(
				"com.pellaTia.apptc20.ELENCO_ADS"+ idEvento, null);
		if (setAds!=null && setAds.contains(idSezione)){
			new OnlineFinder(activity){
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result!=null){
						try {
							WauXMLDomParser adsParser=new WauXMLDomParser(new FileInputStream(result));
							// The ad items are reduced with filterTwoDates on the _D_INIZIO and
							// _D_FINE fields for entries whose _ID_ITEM equals this section; an
							// empty result opens the fragment directly.
							adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", idSezione);
							if (adsParser.getItemsLength()>0){
								Intent adsIntent = new Intent(context,AdsActivity.class);
								adsIntent.putExtra("item", idSezione);
								adsIntent.putExtra("tipo","ADVERTISING_EVENTO"); 
								// Started from menuFragment with request code 0, so the result
								// goes to that fragment; faiIlCLick is not called here and
								// finalFragment stays pending.
								menuFragment.startActivityForResult(adsIntent, 0);
							}
							else {
								setAspettaUtente(false);
								faiIlCLick();
							}
						} catch (Exception e) {
							// On a parse failure the downloaded file is deleted and the section is
							// not opened.
							result.delete();
							ContainerActivity.handleException(e);							
						}
					}
					else{
						// A null file means the download failed: an error dialog is shown and
						// finalFragment stays set without being opened.
						AlertDialog popup;
						popup=new AlertDialog.Builder(context).
								setNeutralButton(context.getString(R.string.dialog_ok), 
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}).setMessage(context.getString(R.string.errore_download)).create();
						popup.show();
					}

				}
			}.execute("ADVERTISING_EVENTO");
		}else {
			setAspettaUtente(false);
			faiIlCLick();
		}
	}

	/**
	 * Does nothing without a pending fragment; with no listener set the fragment is dropped
	 * without tracking. Either way finalFragment is cleared, so a second call does nothing.
	 */
	public void faiIlCLick() {
		if (finalFragment!=null) {
			if (onSceltaSelezionata!=null) {
				String cat=idEvento;
				String action="MENU";  
				try {
					// Logs an analytics event with category idEvento, action MENU, label the
					// section id and value 1; any failure is passed to handleException and
					// navigation goes on.
					Tracker t =((GoogleAnalyticsApp)activity.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
					.setCategory(cat)
					.setAction(action)
					.setLabel(sezioneSelezionata.getIdSezione())
					.setValue(1L)
					.build());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				String tipoApertura=null;
				// Only NewsFragment is opened with "schermo intero"; every other fragment passes
				// null as the opening type.
				if (finalFragment.getClass().equals(NewsFragment.class)) {
					tipoApertura="schermo intero";
				}
				onSceltaSelezionata.onSceltoFrammento(finalFragment, tipoApertura);
				if (sezioneSelezionata!=null) {
					// The title goes on the action bar and, when the fragment is a
					// SectionFragment, on the fragment too; for other fragments the failed cast is
					// caught and ignored.
					activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione());
					try {
						((SectionFragment)finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
					} catch (Exception e) {}
				}
			}
			finalFragment=null;
		}
	}

	/**
	 * Used for the INDIETRO section: finishing the host activity leaves the current screen.
	 */
	private static void tornaApp(Activity activity) {
		activity.finish();
	}

	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}

	public int getUltimoIndiceCliccato() {
		return ultimoIndiceCliccato;
	}

	public void setUltimoIndiceCliccato(int ultimoIndiceCliccato) {
		this.ultimoIndiceCliccato = ultimoIndiceCliccato;
	}
}
