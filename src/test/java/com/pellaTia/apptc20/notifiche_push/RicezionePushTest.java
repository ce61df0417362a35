/*
 * Delivers pushes by starting GcmIntentService with the message data as extras, then inspects the
 * outcome. With an event screen open, the push shows an AlertDialog whose positive button opens
 * the pushed screen. Otherwise it posts a Notification, read back from the NotificationManager
 * shadow, whose content intent is replayed through PreLoginActivity. A push for another event
 * switches the stored current event and opens it.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push opens its screen, through a dialog in the foreground or a notification in the background. */
public class RicezionePushTest extends ConServer {

	@Test
	public void pushConEventoApertoMostraDialogEApreLaSchermata() throws Exception {
		Activity a = apriEvento("101");
		sezione(a, "Home");
		// Each row is the message, then the text expected on the opened screen, then key-value
		// pairs of extras. The second row adds idCategoria 1011 and idInfo 10111.
		String[][] casi = {
				{"Cena spostata", "Cena sociale: ritrovo alle 20.", "idNews", "913"},
				{"Nuova info", "Sede del congresso", "idCategoria", "1011", "idInfo", "10111"},
				{"Questionario", "Quali sessioni hai seguito?", "idSurvey", "81"},
				{"Ciao", "Laura Bianchi", "idCategoria", "laura.bianchi@esempio.it", "idMsg", "5"}};
		for (String[] caso : casi) {
			Intent dati = new Intent().putExtra("messaggio", caso[0]).putExtra("idEvento", "101");
			// Starting at index 2 and stepping by 2 walks the key-value pairs; a row with an odd
			// tail would overflow at caso[i + 1].
			for (int i = 2; i < caso.length; i += 2) {
				dati.putExtra(caso[i], caso[i + 1]);
			}
			push(dati);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The dialog must still be showing and contain the message text in its window.
			assertTrue(caso[0], dialog.isShowing() && testo(dialog.getWindow().getDecorView()).contains(caso[0]));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			finisci();
			// After OK, the expected text must be on the activity's screen, so each case checks
			// the screen its extras chose.
			assertTrue(caso[1], testo(a).contains(caso[1]));
		}
		// the open screen took them all: no notification
		assertTrue(notifiche().isEmpty());
	}

	@Test
	public void pushInBackgroundPostaNotificaCheApreLInfo() throws Exception {
		evento("appMULTI");
		// The push has no idEvento and no activity is open, so the service posts a notification.
		push(new Intent().putExtra("messaggio", "Nuova info").putExtra("idCategoria", "81").putExtra("idInfo", "811"));
		Notification n = notifiche().get(0);
		assertEquals("Nuova info", n.extras.getString(Notification.EXTRA_TEXT));

		// The pending intent is unwrapped to its saved intent and started through
		// PreLoginActivity, which must lead on to AppActivity showing the info with its image.
		Activity a = segui(apri(PreLoginActivity.class, shadowOf(n.contentIntent).getSavedIntent()));
		assertTrue(a instanceof AppActivity);
		assertTrue(testo(a).contains("Come arrivare"));
		assertNotNull(((ImageView) a.findViewById(R.id.info_dettaglio_img)).getDrawable());
	}

	@Test
	public void pushDiUnAltroEventoApreQuellEvento() throws Exception {
		evento("appMULTI");
		AppActivity app = apri(AppActivity.class, new Intent());
		push(new Intent().putExtra("messaggio", "Cena spostata").putExtra("idEvento", "101").putExtra("idNews", "913"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finisci();

		Activity a = segui(segui(app));
		// OK on the event's start ad keeps the pushed screen
		annunciOk(a);
		// Accepting the dialog stored 101 as the current event in the shared preferences.
		assertEquals("101", a.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", null));
		assertTrue(testo(a).contains("Cena sociale: ritrovo alle 20."));
	}

	@Test
	public void pushSenzaMessaggioPostaComunqueLaNotifica() throws Exception {
		evento("101");
		// The push carries no messaggio extra, yet exactly one notification must be posted.
		push(new Intent().putExtra("idEvento", "101").putExtra("idNews", "913"));
		assertEquals(1, notifiche().size());
	}

	/** Delivers a push as the platform does: the message data are the service intent's extras. */
	private static void push(Intent dati) throws InterruptedException {
		// startCommand passes no flags and start id 1; the callers check dialogs and notifications
		// only after finisci.
		Robolectric.buildService(GcmIntentService.class, dati).create().startCommand(0, 1);
		finisci();
	}

	private static List<Notification> notifiche() {
		// The shadow returns every notification posted in the test application.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
