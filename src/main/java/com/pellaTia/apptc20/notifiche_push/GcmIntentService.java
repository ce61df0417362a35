/*
 * Receives GCM push messages and passes their content to the rest of the app as an ordered
 * broadcast. onMessageReceived reads the text and up to six ids from the data bundle, swaps one
 * known Italian message for a localized string, and hands everything to inviaNotifica.
 * inviaNotifica builds the "<package>.GOT_PUSH" intent. An empty bundle produces only log lines.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pellaTia.apptc20.commons.R;

/**
 * Servizio utilizzato per gestire le notifiche push
 */
public class GcmIntentService extends GcmListenerService {

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message;
		String idEvento, idCat, idInfo, idSurvey, idMsg, idNews;

		// The returned instance is not used.
		GoogleCloudMessaging.getInstance(this);

		Log.i("PUSH", "on Message received");

		if (!data.isEmpty()) {
			Log.i("PUSH", "Data Not empty");

			// Each key read from the bundle is null when the sender left it out.
			message = (String) data.get("messaggio");

			// fault tolerant se inviato messaggio sbagliato
			if (message != null && message.contains("ti ha inviato una nuova informazione")) {
				// A matching text is replaced by the localized R.string.push_informazione. A null
				// message skips the test and goes on as null.
				message = getResources().getString(
						R.string.push_informazione);
			}

			idCat = (String) data.get("idCategoria");
			idInfo = (String) data.get("idInfo");
			idEvento = (String) data.get("idEvento");
			idSurvey = (String) data.get("idSurvey");
			idMsg = (String) data.get("idMsg");
			idNews = (String) data.get("idNews");
			// All ids are passed even when null. inviaNotifica decides which ones become extras.
			inviaNotifica(message, idCat, idInfo, idEvento, idSurvey, idMsg, idNews);
		}

		Log.i("PUSH", "end");

	}

	private void inviaNotifica(String messaggio, String idCat,
			String idInfo, String idEvento, String idSurvey, String idMsg, String idNews) {
		Log.i("PUSH", "invia notifica");

		Intent i;

		// The action comes from the package name, so package com.x gives com.x.GOT_PUSH. Receivers
		// must filter on that exact action.
		i = new Intent(getApplication().getPackageName() + ".GOT_PUSH");
		i.putExtra("messaggio", messaggio);
		// messaggio, idEvento and idCat are always put, even as null. The four later ids are added
		// only when non-null, so receivers can test them with hasExtra.
		i.putExtra("idEvento", idEvento);

		i.putExtra("idCat", idCat);

		// extra opzionali aggiunti solo se presenti
		if (idInfo != null) {
			i.putExtra("idInfo", idInfo);
		}
		if (idSurvey != null) {
			i.putExtra("idSurvey", idSurvey);
		}
		if (idMsg != null) {
			i.putExtra("idMsg", idMsg);
		}
		if (idNews != null) {
			i.putExtra("idNews", idNews);
		}
		Log.i("PUSH", "To send broadcast");
		// With no receiver permission, receivers run one at a time in priority order, and any of
		// them may abort the broadcast.
		sendOrderedBroadcast(i, null);

	}

}
