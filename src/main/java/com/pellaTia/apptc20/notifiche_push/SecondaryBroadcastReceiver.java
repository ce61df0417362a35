/*
 * Turns an incoming push broadcast into a system notification that, when tapped, opens
 * PreLoginActivity with the extras needed to show an information page, a survey, a message or a
 * news item. onReceive chooses the kind from the intent's extras, then a carica method prepares
 * data and hands off to the matching apri method, which builds and posts the notification.
 * Preparation differs by kind. Info and survey delete their cached section file and wait for a
 * FileFinder callback, and info also reads a title, body and logo URL from XML. News first runs
 * the news update, and messages go straight through. When an event ID arrives, info, survey and
 * news store it in shared preferences before preparing.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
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

/***
 * Riceve le notifiche push e mostra la notifica corrispondente, che apre
 * l'informazione, la survey, il messaggio o la news.
 */
public class SecondaryBroadcastReceiver extends BroadcastReceiver {

	/**
	 * All four apri methods pass this ID to notify. Notifying with an ID that is already showing
	 * updates that notification, so a new push replaces the previous one instead of adding a
	 * second.
	 */
	private final static int	NOTIFICATION_ID	= 0x01;
	/**
	 * Reassigned from the context in every apri method right before notify, so no call depends on
	 * a value left by an earlier broadcast.
	 */
	private NotificationManager	mNotificationManager;

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Only the first matching key counts, in the order idInfo, idSurvey, idMsg, idNews. An
		// intent carrying both idInfo and idNews is treated as info, and one with none of the four
		// posts nothing.
		if (intent.hasExtra("idInfo")) {
			final String messaggio = intent.getStringExtra("messaggio");
			final String idEvento = intent.getStringExtra("idEvento");
			final String idCat = intent.getStringExtra("idCat");
			final String idInfo = intent.getStringExtra("idInfo");
			final String idSoggetto = intent.getStringExtra("idSoggetto");

			caricaNuovaInfo(context, messaggio, idEvento, idCat, idInfo, idSoggetto);

		} else if (intent.hasExtra("idSurvey")) {
			final String messaggio = intent.getStringExtra("messaggio");
			final String idEvento = intent.getStringExtra("idEvento");
			final String idCat = intent.getStringExtra("idCat");
			final String idSurvey = intent.getStringExtra("idSurvey");

			caricaNuovaSurvey(context, messaggio, idEvento, idCat, idSurvey);

		} else if (intent.hasExtra("idMsg")) {
			final String messaggio = intent.getStringExtra("messaggio");
			final String idEvento = intent.getStringExtra("idEvento");
			final String idCat = intent.getStringExtra("idCat");
			final String idMsg = intent.getStringExtra("idMsg");

			// The idCat extra is passed in the mailMittente position, so it is what apriMessaggio
			// stores in the notification's mailMittente extra.
			caricaMessaggio(context, messaggio, idEvento, idCat, idMsg);

		} else if (intent.hasExtra("idNews")) {
			final String messaggio = intent.getStringExtra("messaggio");
			final String idEvento = intent.getStringExtra("idEvento");
			final String idNews = intent.getStringExtra("idNews");

			caricaNews(context, messaggio, idEvento, idNews);

		}
	}

	/**
	 * Carica una nuova informazione a partire dal suo ID. Poi avvisa con una notifica
	 */
	private void caricaNuovaInfo(final Context context, final String messaggio, final String idEvento, final String idCat, final String idInfo, final String idSoggetto) {

		// Cancello il file per forzare un riscaricamento
		final XmlUrlCreator creator = new XmlUrlCreator(context);
		final File fp = creator.getFileForSezione("INFORMAZIONI");
		fp.delete();
		// Category ID first, item ID second. This array travels unchanged into the notification
		// intent's ids extra.
		final String[] ids = new String[] { idCat, idInfo };

		if (idEvento != null) {
			// Nel caso che ci sia un idEvento imposto l'ID dell'evento
			final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
			// commit writes synchronously, so the event ID is stored before the lookup below is
			// started.
			prefsEditor.commit();
		}
		// With an event ID, the logo comes from the event resources in the HOME file and no title
		// or body is read. Without one, the INFORMAZIONI file is parsed for them and the logo
		// comes from DATI_APP.
		if (idEvento != null) {
			trovaLogoEvento(messaggio, idEvento, idInfo, ids, idSoggetto, context);
		} else {
			new FileFinder(context) {
				@Override
				protected void onPostExecute(final File result) {
					super.onPostExecute(result);

					// A null result means no file was delivered, and the method returns without
					// posting anything.
					if (result != null) {
						try {
							final WauXMLDomParser mappa = new WauXMLDomParser(new FileInputStream(result));
							// Walks from the node keyed by idCat to its Informazioni child, then
							// among those children to the node keyed by idInfo. That node's
							// _V_TITOLO and _V_CORPO text become the title and body.
							final Node cats = mappa.getChildWithName(mappa.getItem(idCat), "Informazioni");
							final NodeList catsList = cats.getChildNodes();
							final WauXMLDomParser categorie = new WauXMLDomParser(catsList, null, null, (String) null);
							final Node categoria = categorie.getItem(idInfo);
							final Node nodoTitolo = categorie.getChildWithName(categoria, "_V_TITOLO");
							final String titolo = nodoTitolo.getTextContent();
							final Node nodoCorpo = categorie.getChildWithName(categoria, "_V_CORPO");
							final String cont = nodoCorpo.getTextContent();
							// This subject ID comes from the XML entry and, together with
							// _COD_APP, forms the logo key. The idSoggetto received with the push
							// is not used on this path.
							final String idSoggetto = categorie.getChildWithName(categoria, "_ID_SOGGETTO").getTextContent();
							final String codApp = categorie.getChildWithName(categoria, "_COD_APP").getTextContent();
							trovaLogoApp(messaggio, codApp, idInfo, ids, titolo, cont, idSoggetto);
						} catch (final Exception e) {
							// Any exception while opening or walking the XML ends here, and no
							// notification is posted for this push.
							ContainerActivity.handleException(e);
						}
					}
				}

				// Second lookup, started only after the INFORMAZIONI file has been parsed, so the
				// title and body are already known when the notification is built.
				private void trovaLogoApp(final String messaggio, final String codApp, final String idInfo, final String[] ids, final String titolo, final String cont, final String idSoggetto) {
				 new FileFinder(context){
				 @Override
				 protected void onPostExecute(File result) {
					 super.onPostExecute(result);
					try {
						final WauXMLDomParser eventi = new WauXMLDomParser(new FileInputStream(result));
						final NodeList risorse = eventi.getDirectChildChildNodes("Resources");
						final WauXMLDomParser mappaRisorse = new WauXMLDomParser(risorse, null, null, (String) null);
						Node logo;
						// Key example: codApp A1 and idSoggetto 7 give
						// LOGO_SOGGETTO_SESSION_FILE_NAME#A1#7.
						logo = mappaRisorse.getItem("LOGO_SOGGETTO_SESSION_FILE_NAME" + "#" + codApp + "#" + idSoggetto);
						if (logo != null) {
							final Node srcApp = mappaRisorse.getChildWithName(logo, "Src");
							// Html.fromHtml decodes entities in the stored text, so "&amp;"
							// becomes "&".
							final String logoAppText = Html.fromHtml(srcApp.getTextContent()).toString();

							apriInfo(context, messaggio, idInfo, ids, titolo, cont, logoAppText, idEvento);
						} else {
							// With no logo entry an empty string is sent as imgUrl, so the
							// notification is still posted.
							apriInfo(context, messaggio, idInfo, ids, titolo, cont, "", idEvento);

						}
					} catch (final Exception e) {
						ContainerActivity.handleException(e);
					}

				 }}.execute(new String[] { "DATI_APP" });
					
				
				}
			}.execute(new String[] { "INFORMAZIONI" });
		}
	}

	/**
	 * Event-path counterpart of trovaLogoApp: it reads the HOME file and posts the info
	 * notification with null title and body extras.
	 */
	public void trovaLogoEvento(final String messaggio, final String idEvento, final String idInfo, final String[] ids,final String idSoggetto, final Context context) {
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				final WauXMLDomParser eventi;
				try {
					eventi = new WauXMLDomParser(new FileInputStream(result));
					final NodeList risorse = eventi.getDirectChildChildNodes("RisorseEvento");
					final WauXMLDomParser mappaSponsor = new WauXMLDomParser(risorse, null, null, (String) null);
					Node logoSponsor;
					// The prefix is joined to idSoggetto with no separator, so idSoggetto 7 and
					// idEvento 12 give LOGO_SPONSOR7#12.
					logoSponsor = mappaSponsor.getItem("LOGO_SPONSOR" + idSoggetto + "#" + idEvento);
					// Fallback: look for an entry keyed by the bare subject ID.
					if (logoSponsor == null) {
						final NodeList risorseEvento = eventi.getDirectChildChildNodes("RisorseEvento");
						try {
							final WauXMLDomParser mappaRisorse = new WauXMLDomParser(risorseEvento, null, null, (String) null);
							logoSponsor = mappaRisorse.getItem(idSoggetto);
						} catch (  Exception e) {
							// A failure in the fallback is reported here, and logoSponsor stays
							// null, so the notification below is still posted with an empty
							// imgUrl.
							ContainerActivity.handleException(e);
						}
					}
					if (logoSponsor != null) {
						final Node srcApp = mappaSponsor.getChildWithName(logoSponsor, "Src");
						final String logoAppText = Html.fromHtml(srcApp.getTextContent()).toString();

						apriInfo(context, messaggio, idInfo, ids, null, null, logoAppText, idEvento);
					} else {
						apriInfo(context, messaggio, idInfo, ids, null, null, "", idEvento);
					}
				} catch (Exception e) {
					// Any other exception while reading the HOME file stops the method here, and
					// no notification is posted.
					ContainerActivity.handleException(e);
				}

			}}.execute(new String[] { "HOME" });

	}

	/**
	 * Cancella il file delle survey per forzarne il riscaricamento. Poi apre la notifica
	 */
	private void caricaNuovaSurvey(final Context context, final String messaggio, final String idEvento, final String idCat, final String idSurvey) {
		final XmlUrlCreator creator = new XmlUrlCreator(context);
		final File fp = creator.getFileForSezione("SURVEY");
		fp.delete();
		// Category first, then survey ID, passed on as the ids extra.
		final String[] ids = new String[] { idCat, idSurvey };
		if (idEvento != null) {
			// Nel caso che ci sia un idEvento imposto l'ID dell'evento
			final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
			prefsEditor.commit();
		}
		// The notification is posted from onPostExecute, so it waits until the SURVEY lookup has
		// run.
		new FileFinder(context) {
			@Override
			protected void onPostExecute(final File result) {
				apriSurvey(context, messaggio, idSurvey, ids, idEvento);
			}
		}.execute(new String[] { "SURVEY" });
	}

	/**
	 * Apre la notifica del messaggio.
	 */
	private void caricaMessaggio(final Context context, final String messaggio, final String idEvento, final String mailMittente, final String idMsg) {
		// Messages skip any file deletion or lookup and post straight away.
		apriMessaggio(context, messaggio, mailMittente, idEvento);
	}
	
	/**
	 * Aggiorna le news dell'evento. Poi apre la notifica
	 */
	private void caricaNews(final Context context, final String messaggio, final String idEvento, final String idNews) {
		if (idEvento != null) {
			// Nel caso che ci sia un idEvento imposto l'ID dell'evento
			final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
			prefsEditor.commit();
		}
		// run() is called directly on the current thread. The Runnable passed in is what logs and
		// posts the news notification, so the notification appears only when AggiornaNewsRunnable
		// calls it back.
		new NewsFragment.AggiornaNewsRunnable(idEvento,context, new Runnable() {
			@Override
			public void run() {
				Log.d("NEWS","aggiornate perch\u00e9 ricevuta notifica");
				apriNews(context, messaggio, idNews, idEvento);
			}

		}).run();
	}

	/**
	 * Apre la notifica e l'info corrispondente.
	 */
	private void apriInfo(final Context context, final String messaggio, final String idInfo, final String[] ids, final String titolo, final String contenuto, final String url, final String idEvento) {
		final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
		// Every apri method targets PreLoginActivity. Which of idInfo, idSurvey, mailMittente or
		// idNews is present is what tells the four kinds of notification apart.
		final Intent intent = new Intent(context, PreLoginActivity.class);
		intent.putExtra("ids", ids);
		intent.putExtra("titolo_actionbar", titolo);
		intent.putExtra("_V_CORPO", contenuto);
		intent.putExtra("idInfo", idInfo);
		// Empty when no logo entry was found.
		intent.putExtra("imgUrl", url);
		intent.putExtra("idEvento", idEvento);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());
		builder.setContentText(messaggio);
		// The title is always the app name, and the pushed text goes in the body.
		builder.setContentTitle(context.getResources().getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_push);
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		builder.setContentIntent(pIntent);
		// Auto-cancel removes the notification once the user taps it.
		builder.setAutoCancel(true);
		// The first value is the delay before vibrating, so this waits 500 ms and then vibrates
		// once for 500 ms.
		builder.setVibrate(new long[] { 500, 500 });
		// The LED blinks red, 3 s on and 3 s off.
		builder.setLights(Color.RED, 3000, 3000);
		// Plays the user's default notification sound.
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		final Notification notification = builder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Apre la notifica e la survey corrispondente.
	 */
	private void apriSurvey(final Context context, final String messaggio, final String idSurvey, final String[] ids, final String idEvento) {
		final Intent intent = new Intent(context, PreLoginActivity.class);
		intent.putExtra("ids", ids);
		intent.putExtra("idSurvey", idSurvey);
		// idEvento may be null when the push carried no event.
		intent.putExtra("idEvento", idEvento);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());
		builder.setContentText(messaggio);
		builder.setContentTitle(context.getResources().getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_push);
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);
		// Values alternate wait and vibrate, starting with a 500 ms wait. Nine values give four
		// 500 ms vibrations over 4.5 s, against a single one for info.
		builder.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 });
		builder.setLights(Color.RED, 3000, 3000);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		final Notification notification = builder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Apre la notifica e il messaggio corrispondente.
	 */
	private void apriMessaggio(final Context context, final String messaggio, final String mailMittente, final String idEvento) {
		final Intent intent = new Intent(context, PreLoginActivity.class);
		// Only the sender and event ID are passed; no ids array is set for messages.
		intent.putExtra("mailMittente", mailMittente);
		intent.putExtra("idEvento", idEvento);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());
		builder.setContentText(messaggio);
		builder.setContentTitle(context.getResources().getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_push);
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);
		// Same four-pulse pattern as surveys.
		builder.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 });
		builder.setLights(Color.RED, 3000, 3000);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		final Notification notification = builder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Apre la notifica e la notizia corrispondente.
	 */
	private void apriNews(final Context context, final String messaggio, final String idNews, final String idEvento) {
		final Intent intent = new Intent(context, PreLoginActivity.class);
		// Only the news ID and event ID are passed; no ids array is set for news.
		intent.putExtra("idNews", idNews);
		intent.putExtra("idEvento", idEvento);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis());
		builder.setContentText(messaggio);
		builder.setContentTitle(context.getResources().getString(R.string.app_name));
		builder.setSmallIcon(R.drawable.ic_push);
		final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);
		// Same four-pulse pattern as surveys and messages.
		builder.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 });
		builder.setLights(Color.RED, 3000, 3000);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		final Notification notification = builder.build();
		// Same ID as the other kinds, so this replaces any notification still showing from an
		// earlier push.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
