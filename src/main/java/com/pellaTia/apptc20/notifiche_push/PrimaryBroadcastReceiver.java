/*
 * Handles push-notification broadcasts by picking a handler from the intent's extras. Each handler
 * shows a confirm dialog built on the received context and calls abortBroadcast, which stops an
 * ordered broadcast from reaching lower-priority receivers. Confirming may delete a cached section
 * file, store the event id in shared preferences and look files up asynchronously through
 * FileFinder. It then packs ids into a Bundle for the abstract lanciaFragment. Subclasses decide
 * how that bundle is shown, and through controllaNonEssereInChat whether chat messages get a
 * dialog at all.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses must implement lanciaFragment, which receives every bundle the handlers produce, and
 * controllaNonEssereInChat, which gates the chat dialog.
 */
public abstract class PrimaryBroadcastReceiver extends BroadcastReceiver{
	
	/**
	 * Overwritten on every onReceive with the latest intent and context; the handlers work from
	 * their own parameters instead.
	 */
	private Intent receivedIntent;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		this.receivedIntent=intent;
		
		// Precedence is idInfo, then idSurvey, then the chat and news checks. The last two are
		// independent, so an intent with both idMsg and idNews shows two dialogs. An intent with
		// none of the four extras does nothing and is not aborted.
		if(intent.hasExtra("idInfo"))
		{
			onReceiveInfo(context, intent);
		}
		else if(intent.hasExtra("idSurvey"))
		{
			onReceiveSurvey(context, intent);
		}
		else 
		{
			if(intent.hasExtra("idMsg"))
			{
				onReceiveChatMsg(context, intent);
			}
			if(intent.hasExtra("idNews"))
			{
				onReceiveNews(context, intent);
			}
		}
	}
	
	
	/**
	 * viene avviato se è stata ricevuta una news<br>
	 */
	private void onReceiveNews(final Context context,
			final Intent intent) {
		
		// A missing "messaggio" extra leaves the dialog with no message text.
		String messaggio = intent.getStringExtra("messaggio");
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// The exact-class test means a subclass of ContainerActivity takes the else
		        	// branch. Example: the activity shows event "5" and the push carries "7", so
		        	// PreLoginActivity is started with the push extras. If the push carries "5",
		        	// or either id is null, the news is refreshed in place.
		        	if(context.getClass().equals(ContainerActivity.class) && intent.hasExtra("idEvento"))
		        	{
		        		String idEvento=((ContainerActivity) context).getIdEvento();
		        		String idEventoPush=intent.getStringExtra("idEvento");
		        		if(idEvento!=null && idEventoPush!=null && !idEvento.equals(idEventoPush))
		        		{
		        			Intent i = new Intent(context, PreLoginActivity.class);
			        		i.putExtra("titolo_actionbar", intent.getStringExtra("titolo_actionbar"));
		        			i.putExtra("idNews", intent.getStringExtra("idNews"));
		        			i.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
		        			i.putExtra("idEvento", intent.getStringExtra("idEvento"));
		        			context.startActivity(i);
		        		}
		        		else
		        		{
		        			//evento uguale
		        			caricaNuovaNews(context, intent.getStringExtra("idNews"), intent.getStringExtra("idEvento"));
		        		}
		        	}
		        	else
		        	{
		        		caricaNuovaNews(context, intent.getStringExtra("idNews"), intent.getStringExtra("idEvento"));
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.dismiss();
		            break;
		        }
		    }
			// When idEvento is non-null it is saved under "com.pellaTia.apptc20.ID_EVENTO". commit
			// writes synchronously, so the value is stored before the refresh begins. The refresh
			// is invoked with run() on the calling thread rather than on a new thread. Its
			// callback opens the news.
			private void caricaNuovaNews(Context context, final String idNews,
					final String idEvento) {
				if(idEvento!=null) 
				{
					SharedPreferences prefs = context
			    			.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("com.pellaTia.apptc20."+"ID_EVENTO", idEvento);
			        editor.commit();
				}
				
				new NewsFragment.AggiornaNewsRunnable(idEvento, context, new Runnable() {
					
					@Override
					public void run() {
						Log.d("NEWS", "aggiornate perché ricevuta notifica");
						apriNews(idNews, idEvento);
					}
				}).run();
			}
		};
		// The positive label comes from resources, but "Ignora" is hard-coded.
		dialog.setTitle(context.getResources().getString(R.string.nuova_news)).setMessage(messaggio).setPositiveButton(context.getResources().getString(R.string.visualizza_abstract), dialogClickListener)
		    .setNegativeButton("Ignora", dialogClickListener);
		dialog.create();
		dialog.show();
		// The broadcast is aborted as soon as the dialog is shown, whatever the user later
		// chooses.
		abortBroadcast();
	}

	public void onReceiveInfo(final Context context,
			final Intent intent)
	{
		String messaggio = intent.getStringExtra("messaggio");
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// Same event comparison as for news. The PreLoginActivity extras add an "ids"
		        	// array ordered as [idCat, idInfo], which matches extraStrings below.
		        	if(context.getClass().equals(ContainerActivity.class) && intent.hasExtra("idEvento"))
		        	{
		        		String idEvento=((ContainerActivity) context).getIdEvento();
		        		String idEventoPush=intent.getStringExtra("idEvento");
		        		if(idEvento!=null && idEventoPush!=null && !idEvento.equals(idEventoPush))
		        		{
		        			Intent i = new Intent(context, PreLoginActivity.class);
		        			String[] ids={intent.getStringExtra("idCat"), intent.getStringExtra("idInfo")};
		        			i.putExtra("ids", ids);
		        			i.putExtra("titolo_actionbar", intent.getStringExtra("titolo_actionbar"));
		        			i.putExtra("_V_CORPO", intent.getStringExtra("_V_CORPO"));
		        			i.putExtra("idInfo", intent.getStringExtra("idInfo"));
		        			i.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
		        			i.putExtra("idEvento", intent.getStringExtra("idEvento"));
		        			context.startActivity(i);
		        		}
		        		else
		        		{
		        			//evento uguale
		        			caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"), intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
		        		}
		        	}
		        	else
		        	{
		        		caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"), intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.dismiss();
		            break;
		        }
		    }

			// The file XmlUrlCreator maps to "INFORMAZIONI" is deleted on every confirm, even on
			// the event path, which never looks that section up.
			private void caricaNuovaInfo(final Context context,
					final String idCategoria, final String idInfo, String idEvento, final String idSoggetto) {
				XmlUrlCreator creator = new XmlUrlCreator(context);
				creator.getFileForSezione("INFORMAZIONI").delete();
				final String[] extraStrings={idCategoria, idInfo};
				if(idEvento!=null) 
				{
					SharedPreferences prefs = context
			    			.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("com.pellaTia.apptc20."+"ID_EVENTO", idEvento);
			        editor.commit();
				}
				// With an event id the logo comes from the HOME file and the info opens with null
				// title and body. Without one, the title and body are read from the INFORMAZIONI
				// file.
				if(idEvento!=null)
				{
					trovaLogoEvento(idEvento, idInfo, extraStrings, idSoggetto,
							context);
				}
				else
				{
				new FileFinder(context){

					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						// A null lookup result opens nothing.
						if(result!=null)
						{
							try {
								WauXMLDomParser parser=new WauXMLDomParser(new FileInputStream(result));
								// Navigation goes from the idCategoria item to its "Informazioni"
								// child, whose children are wrapped in a second parser. Any
								// missing node along the path makes getChildWithName or
								// getTextContent throw, and the catch below handles it.
								NodeList tipi = parser.getChildWithName(parser.getItem(idCategoria), "Informazioni").getChildNodes();
								WauXMLDomParser parserInformazioni=new WauXMLDomParser(tipi, null, null, (String)null);
								//per salvare il titolo da visualizzare
								Node informazione=parserInformazioni.getItem(idInfo);
								final String titolo = parserInformazioni.getChildWithName(informazione, "_V_TITOLO").getTextContent();
								final String contenuto=parserInformazioni.getChildWithName(informazione, "_V_CORPO").getTextContent();
								final String codApp=parserInformazioni.getChildWithName(informazione, "_COD_APP").getTextContent();
								
								// trovaLogoApp only starts an asynchronous DATI_APP lookup, so
								// apriInfo runs right away with an empty file name. When the
								// lookup finishes it calls apriInfo again, so lanciaFragment
								// receives two bundles for this info.
								trovaLogoApp(codApp,idInfo,
										titolo, contenuto, idSoggetto, extraStrings);
								apriInfo(idInfo, extraStrings,
										titolo, contenuto, "", idEvento);
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						}
					}
					private void trovaLogoApp(final String codApp, final String idInfo,
							final String titolo, final String contenuto, final String idSoggetto, final String[] extraStrings) {
						new FileFinder(this.context){

							@Override
							protected void onPostExecute(File result) {
								super.onPostExecute(result);
								try
								{
									// The result is not null-checked here; a null File makes the
									// FileInputStream constructor throw NullPointerException,
									// which reaches handleException.
									WauXMLDomParser parserEvento=new WauXMLDomParser(new FileInputStream(result));
									NodeList resources =parserEvento.getDirectChildChildNodes("Resources");
									WauXMLDomParser parser=new WauXMLDomParser(resources, null, null, (String)null);
									// Example key: with codApp "A1" and idSoggetto "9" this looks
									// up "LOGO_SOGGETTO_SESSION_FILE_NAME#A1#9".
									Node nodoRisorse=parser.getItem("LOGO_SOGGETTO_SESSION_FILE_NAME"+"#"+codApp+"#"+idSoggetto);
									String nomeFile="";
									if(nodoRisorse!=null) {
										// Src is HTML-decoded, so "&amp;" becomes "&".
										nomeFile=Html.fromHtml(parser.getChildWithName(nodoRisorse, "Src").getTextContent()).toString();
										apriInfo(idInfo, extraStrings,
												titolo, contenuto, nomeFile, idEvento);
										
									}
									else {
										// No resource node for that key opens the info with an
										// empty file name.
										apriInfo(idInfo, extraStrings,
												titolo, contenuto, "", idEvento);
									}
									
								}
								catch(Exception e)
								{
									ContainerActivity.handleException(e);
								}
							}
						}.execute(new String[]{"DATI_APP"});
						
					}
				}.execute(new String[]{"INFORMAZIONI"});
				}
			}
		};
		dialog.setTitle(context.getResources().getString(R.string.nuova_info)).setMessage(messaggio).setPositiveButton("Visualizzza", dialogClickListener)
		    .setNegativeButton("Ignora", dialogClickListener);
		dialog.create();
		dialog.show();
		abortBroadcast();
	}
	/**
	 * Reads the HOME file's RisorseEvento children to find a sponsor logo, then opens the info
	 * without title or body.
	 */
	private void trovaLogoEvento(final String idEvento, final String idInfo, final String[] extraStrings, final String idSoggetto,
			final Context context) {
		new FileFinder(context){

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try{
					
				WauXMLDomParser parserEvento=new WauXMLDomParser(new FileInputStream(result));
				NodeList risorseEvento =parserEvento.getDirectChildChildNodes("RisorseEvento");
				WauXMLDomParser risorseParser=new WauXMLDomParser(risorseEvento, null, null, (String)null);
				// There is no separator between prefix and subject. With idSoggetto "9" and
				// idEvento "5" the key is "LOGO_SPONSOR9#5"; a null idSoggetto is concatenated as
				// "null".
				Node nodoRisorse = risorseParser.getItem("LOGO_SPONSOR"+idSoggetto+"#"+idEvento);
				if(nodoRisorse==null)
				{
					// Fallback: the same RisorseEvento list is wrapped in a new parser and
					// searched by the bare idSoggetto. A failure here is reported but does not
					// stop the info from opening.
					NodeList risorseEventoParser =parserEvento.getDirectChildChildNodes("RisorseEvento");
					try
					{
						WauXMLDomParser risorseSoggetto=new WauXMLDomParser(risorseEventoParser, null, null, (String)null);
						nodoRisorse=risorseSoggetto.getItem(idSoggetto);
					}
					catch(Exception e)
					{
						ContainerActivity.handleException(e);
					}
				}
				String nomeFile="";
				if(nodoRisorse!=null) {
					// Src is read through the first parser even when the node came from the
					// fallback parser.
					nomeFile=Html.fromHtml(risorseParser.getChildWithName(nodoRisorse, "Src").getTextContent()).toString();
					apriInfo(idInfo, extraStrings, null, null, nomeFile, idEvento);
				}
				else {
					apriInfo(idInfo, extraStrings, null, null, "", idEvento);
				}
				}
				catch(Exception e)
				{
					ContainerActivity.handleException(e);
				}
			}
		}.execute(new String[]{"HOME"});
	}

	public void onReceiveSurvey(final Context context,
			final Intent intent)
	{
		String messaggio = intent.getStringExtra("messaggio");
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// Unlike news and info, a survey opens without comparing the current event
		        	// with the pushed one.
		        	caricaNuovoQuestionario(context, intent.getStringExtra("idCat"), intent.getStringExtra("idSurvey"), intent.getStringExtra("idEvento"));
		            //Yes button clicked
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.dismiss();
		            break;
		        }
		    }

			private void caricaNuovoQuestionario(final Context context,
					final String idCategoria, final String idSurvey, final String idEvento) {
				XmlUrlCreator creator = new XmlUrlCreator(context);
				// The stored SURVEY file is deleted before the SURVEY lookup. onPostExecute
				// ignores the result and skips super, so the survey opens even when no file is
				// found.
				creator.getFileForSezione("SURVEY").delete();
				if(idEvento!=null) 
				{
					SharedPreferences prefs = context
			    			.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString("com.pellaTia.apptc20."+"ID_EVENTO", idEvento);
			        editor.commit();
				}
				new FileFinder(context){

					@Override
					protected void onPostExecute(File result) {
						apriSurvey(idSurvey, idEvento);
					}
					
				}.execute(new String[]{"SURVEY"});
				
			}
		};
		dialog.setTitle("Nuovo Questionario Ricevuto").setMessage(messaggio).setPositiveButton("Visualizzza", dialogClickListener)
		    .setNegativeButton("Ignora", dialogClickListener);
		dialog.create();
		dialog.show();
		abortBroadcast();
	}

	public void onReceiveChatMsg(final Context context,
			final Intent intent)
	{
		String messaggio = intent.getStringExtra("messaggio");
		// When controllaNonEssereInChat returns false no dialog appears, yet the broadcast is
		// still aborted below, so no lower-priority receiver sees the message either.
		if(controllaNonEssereInChat())
		{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// The "idCat" extra is what reaches the bundle under "mailMittente";
		        	// caricaMessaggio forwards only that value and the event id.
		        	caricaMessaggio(context, intent.getStringExtra("idCat"), intent.getStringExtra("idMsg"), intent.getStringExtra("idEvento"));
		            //Yes button clicked
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	dialog.dismiss();
		            break;
		        }
		    }
		};
		dialog.setTitle("Nuovo Messaggio Ricevuto").setMessage(messaggio).setPositiveButton("Visualizzza", dialogClickListener)
		    .setNegativeButton("Ignora", dialogClickListener);
		dialog.create();
		dialog.show();
		}
		abortBroadcast();
	}

	private void caricaMessaggio(final Context context,
			final String mailMittente, final String idMsg, final String idEvento) {
		apriMessaggio(mailMittente, idEvento);
	}

	/**
	 * Builds the info bundle; url is stored under "nomeFile". The ids array keeps the
	 * [idCategoria, idInfo] order, and null title or body values are stored as null.
	 */
	private void apriInfo(String idInfo, String[] extraStrings, String titolo, String contenuto, String url,
			String idEvento) {
		Bundle bundle=new Bundle();
		bundle.putString("titolo_actionbar", titolo);
		bundle.putString("_V_CORPO", contenuto);
		bundle.putString("idInfo", idInfo);
		bundle.putString("nomeFile", url);
		bundle.putString("idEvento", idEvento);
		bundle.putStringArray("ids", extraStrings);
		lanciaFragment(bundle);
	}
	/**
	 * Returning true means the chat-message dialog may be shown.
	 */
	public abstract boolean controllaNonEssereInChat();
	private void apriSurvey(String idSurvey, String idEvento) {
		Bundle bundle=new Bundle();
		bundle.putString("idSurvey", idSurvey);
		bundle.putString("idEvento", idEvento);
		lanciaFragment(bundle);
	}

	private void apriMessaggio(String mailMittente, String idEvento) {
		Bundle bundle=new Bundle();
		bundle.putString("mailMittente", mailMittente);
		bundle.putString(
			"idEvento", idEvento);
		lanciaFragment(bundle);
	}

	/**
	 * Every handler ends here. The bundle's keys tell the kinds apart: "idInfo" with "ids" for
	 * info, "idSurvey", "mailMittente" for chat, and "idNews"; all of them also carry "idEvento".
	 */
	public abstract void lanciaFragment(Bundle bundle);

	/**
	 * chiamato dopo che è stata ricevuta una news per aprire il fragment<br>
	 * @param idNews l'id della news da aprire
	 * @param idEvento l'id dell'evento della news
	 */
	private void apriNews(String idNews, String idEvento) {
		// Bundle contents: the news id and the event id, which may be null when the push had none.
		Bundle bundle=new Bundle();
		bundle.putString("idNews", idNews);
		bundle.putString(
			"idEvento", idEvento);
		lanciaFragment(bundle);
	}
}
