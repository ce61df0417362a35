/*
 * Opens an event section when its button in the bottom panel is tapped, reading the section from
 * the tapped view's tag. For web sections, cliccaView fills URL placeholders with the app code,
 * the event id and user data from a per-event XML file. It can test that the URL is reachable off
 * the UI thread, then opens it either in an external app or in an inner WebPageFragment. Other
 * sections get their fragment from MenuDinamicoGestoreClick. preparaAperturaFragment stores the
 * fragment in the shared finalFragment and, when the section has ads, downloads them and may show
 * AdsActivity first. faiIlCLick then sends an analytics event, hands the fragment to the callback,
 * updates the action bar and clears finalFragment.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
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

/**
 * Classe per la gestione dell'apertura sezione di un evento
 *
 */
public class BottomPanelEventoClickListener extends
		BottomPanelClickListener {
	/**
	 * Section whose fragment is pending. It is set by preparaAperturaFragment and read by
	 * faiIlCLick for the analytics label, the action bar title and the icon.
	 */
	Sezione sezioneSelezionata=null;
	/**
	 * Callback that receives the chosen fragment. When it is null, faiIlCLick skips tracking and
	 * opening but still clears finalFragment.
	 */
	MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	

	public BottomPanelEventoClickListener(Activity ac,Fragment panel,
			MenuDinamicoSceltaSelezionata onScelta) {
		super(ac,panel);
		onSceltaSelezionata = onScelta;
	}

	@Override
	public void cliccaView(View view) {
		//Se esiste un elenco degli Ads relativo alla sezione lo recupero
		
		final Set<String> setAds = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
		// The view's tag must be a Sezione, otherwise the cast throws.
		final Sezione selected = (Sezione) view.getTag();
		final String idSezione = selected.getIdSezione();
		
		final Fragment[] fragment=new Fragment[1];
		
		if (selected.getTipoSezione() == Sezione.TipoSezione.WEB) {
			//Apro l'url nel browser o in una pagina interna

			final String fLinkEsterni = selected.getF_link_esterni();
			String urlString = selected.getUrl();
			final String fCheckUrl = selected.getF_check_url();
			// Placeholder values are URL-encoded before replacement. If encoding fails, every
			// placeholder not yet replaced stays literally in the URL, and the URL is still
			// opened.
			try {
				// Sostituisco i segnaposto del link con i dati dell'app,
				// dell'evento e dell'utente
				urlString = urlString.replace("[COD_APP]",
						URLEncoder.encode(codApp, "utf-8"));
				urlString = urlString.replace("[ID_EVENTO]",
						URLEncoder.encode(idEvento, "utf-8"));
				
				File dati = null;
				try {
					// The user data file is expected at <filesDir>/<idEvento>/dati_utente.xml.
					dati = new File(activity.getFilesDir()
						.getAbsolutePath()+ File.separator+idEvento, "dati_utente.xml");	
				} catch (NullPointerException e) {
					
				}
				
				
				if (dati != null && dati.exists()) {
					// Values come from the first item of the file and are HTML-decoded, then
					// URL-encoded; [USERNAME] receives the _EMAIL value. A parse error stops at
					// that point, so later placeholders stay unreplaced.
					try {
						WauXMLDomParser datiParser = new WauXMLDomParser(
								new FileInputStream(dati));
		
						String cognome = Html.fromHtml(
								datiParser.getChildWithName(
										datiParser.getItem(datiParser
												.getItemIdByIndex(0)),
										"_COGNOME").getTextContent()).toString();
		
						urlString = urlString.replace("[COGNOME]",
								URLEncoder.encode(cognome, "utf-8"));
		
						String nome = Html.fromHtml(
								datiParser.getChildWithName(
										datiParser.getItem(datiParser
												.getItemIdByIndex(0)),
										"_NOME").getTextContent()).toString();
		
						urlString = urlString.replace("[NOME]",
								URLEncoder.encode(nome, "utf-8"));
		
						String email = Html.fromHtml(
								datiParser.getChildWithName(
										datiParser.getItem(datiParser
												.getItemIdByIndex(0)),
										"_EMAIL").getTextContent()).toString();
		
						urlString = urlString.replace("[USERNAME]",
								URLEncoder.encode(email, "utf-8"));
		
					} catch (Exception e) {
						ContainerActivity.handleException(e);
		
					}
				} else {
					// Without the file, the name placeholders become empty and [USERNAME] becomes
					// NO_LOGIN.
					urlString = urlString.replace("[COGNOME]",
							URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[NOME]",
							URLEncoder.encode("", "utf-8"));
					urlString = urlString.replace("[USERNAME]",
							URLEncoder.encode("NO_LOGIN", "utf-8"));
				}
			} catch (UnsupportedEncodingException e2) {

				ContainerActivity.handleException(e2);
			}

			//Aggiungo lo schema se l'url non inizia con "http"
			if (!urlString.toLowerCase().startsWith("http"))
				urlString = "http://" + urlString;

			final String url = urlString;
			// The reachability check does network I/O, so it runs in doInBackground. onPostExecute
			// runs on the UI thread, where starting activities and showing dialogs are allowed.
			new AsyncTask<Object, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					boolean canIGoToUrl =true;

					// The check runs only when f_check_url is "1". Any status other than 200
					// (redirects included), a malformed URL or an I/O error blocks opening. The
					// connect timeout is 2 seconds; without the check the result is true and no
					// network call is made.
					if (fCheckUrl != null && "1".equals(fCheckUrl)) {
						try {
							HttpURLConnection urlConn = (HttpURLConnection) (new URL(
									url).openConnection());
							urlConn.setConnectTimeout(2000); // interval in
																// milliseconds
							urlConn.connect();
							int status = urlConn.getResponseCode();
							if (status != HttpURLConnection.HTTP_OK) {
								canIGoToUrl=false;
							}
						} catch (MalformedURLException e) {
							canIGoToUrl = false;
						} catch (IOException e) {
							canIGoToUrl = false;
						}
					}
					return canIGoToUrl;
				}

				@Override
				protected void onPostExecute(Boolean canIGoToUrl) {
					if(canIGoToUrl){
						// Any flag value other than null, "" or "0" hands the URL to an external
						// app through ACTION_VIEW, which bypasses the ads flow.
						if (fLinkEsterni != null && !"".equals(fLinkEsterni) &&!"0".equals(fLinkEsterni)) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						activity.startActivity(intent);
					} else {
						preparaAperturaFragment(setAds!=null && setAds.contains(idSezione),selected, idSezione, new WebPageFragment(url));
					}
					}else{
						//L'Url non è disponibile, propongo un messaggio di errore
						String messaggio = Html.fromHtml(selected.getError_message()).toString();
						// The section's own error message, HTML-decoded, is shown with a single OK
						// button that cancels the dialog.
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setMessage(messaggio);
						b.setNeutralButton(activity.getResources().getString(R.string.dialog_ok),
						        new DialogInterface.OnClickListener() {

						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						                if (dialog != null) {
						                    dialog.cancel();
						                }
						            }
						        }); 
						
						AlertDialog ad = b.create();
						ad.show();
					}
				}

			}.execute();

			
			
		} else {
			 // The fragment may be null, in which case preparaAperturaFragment only records the
			 // section and nothing opens.
			 fragment[0] = MenuDinamicoGestoreClick.getFragment(activity, prefs,
					idEvento, codApp, selected, onSceltaSelezionata);
			preparaAperturaFragment(setAds!=null && setAds.contains(idSezione),selected, idSezione, fragment[0]);
		}
	}
	
	
	private void preparaAperturaFragment(boolean haAds,Sezione selected,final String idSezione,
			Fragment fragment) {
		sezioneSelezionata = selected;
		// Prima di aprire la sezione recupero la lista di annunci attuale per
			// la sezione
			if (fragment != null) {
				finalFragment = fragment;
				if (haAds) {
					// Downloads the current ads list. onPostExecute gets the file, or null when
					// the download failed.
					new OnlineFinder(activity){
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if(result!=null){
								try {
									WauXMLDomParser adsParser = new WauXMLDomParser(new FileInputStream(result));
									// The list is filtered by its start and end date fields and
									// the section id. If any item remains, AdsActivity is started
									// through panelFragment with request code 0, and faiIlCLick is
									// not called here, so finalFragment stays pending.
									adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM",idSezione);
									
									if(adsParser.getItemsLength()>0){
										Intent adsIntent = new Intent(context,AdsActivity.class);
										adsIntent.putExtra("item",idSezione);
										adsIntent.putExtra("tipo", "ADVERTISING_EVENTO");
										panelFragment.startActivityForResult(adsIntent, 0);
									}else{
										faiIlCLick();
									}
								} catch (Exception e) {
									// An unreadable file is deleted, so a later download starts
									// fresh; the section is not opened.
									result.delete();
									ContainerActivity.handleException(e);
								}
							}else{
								// If the download failed, only an error dialog is shown and the
								// section does not open.
								AlertDialog popup = new AlertDialog.Builder(context)
								.setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								} ).setMessage(context.getString(R.string.errore_download)).create();
						          
						           popup.show();
							}
						}
					}.execute("ADVERTISING_EVENTO");
				} else {
					faiIlCLick();
				}
			}
	}
	
	
	@Override
	public void faiIlCLick(){
		// When finalFragment is null nothing is pending, so a repeated call after a completed one
		// does nothing.
		if(finalFragment != null){
			if( onSceltaSelezionata != null){
				
				String cat = idEvento;
				String action = "MENU";
				try {
					// The analytics event uses the event id as category, MENU as action and the
					// section id as label. A failure is only reported and does not stop the
					// opening.
					Tracker t = ((GoogleAnalyticsApp) activity.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
					// Build and send an Event.
				    t.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(sezioneSelezionata.getIdSezione()).setValue(1).build());
				} catch (Exception exc) {
				    ContainerActivity.handleException(exc);
				}
				String tipoApertura = null;
				// Exact class comparison, so subclasses of NewsFragment do not get the full-screen
				// mode.
				if(finalFragment.getClass().equals(NewsFragment.class)){
					//Voglio che la sezione news sia nello schermo intero
					tipoApertura ="schermo intero";
				}
				onSceltaSelezionata.onSceltoFrammento(finalFragment,tipoApertura);
				if(sezioneSelezionata!=null){
					activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione() );
					Drawable icona = sezioneSelezionata.getIconaSezione();
					try {
						// The icon is copied through its constant state and mutated, so tinting
						// with coloreP leaves other uses of the same drawable untouched. Any
						// exception here skips the remaining icon and title steps.
						Drawable icona2 = icona.getConstantState().newDrawable().mutate();
						icona2.setColorFilter(coloreP, PorterDuff.Mode.SRC_IN); 
							((ContainerActivity)activity).getIconaSezione().setImageDrawable(icona2);
						((SectionFragment) finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
						
					} catch (Exception e) {
					}
					
				}
				
				
			}
			// Cleared so that a later call cannot reopen the same fragment.
			finalFragment=null;
		}
	}

	private void tornaApp() {
		activity.finish();

	}
}
