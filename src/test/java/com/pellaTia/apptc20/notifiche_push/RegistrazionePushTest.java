package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.AppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device's push token reaches the server, for the app and for each event. */
public class RegistrazionePushTest extends ConServer {

	/**
	 * Starting AppActivity with appMULTI set must post the token once per id 0, 101 and 102.
	 */
	@Test
	public void tokenArrivaAlServerPerAppEOgniEvento() throws Exception {
		evento("appMULTI");
		apri(AppActivity.class, new Intent());
		String token = token();
		String tokens = inviati("androidtoken");
		for (String evento : new String[]{"0", "101", "102"}) {
			assertTrue(evento, tokens.contains("<_ID_EVENTO>" + evento + "</_ID_EVENTO><_TOKEN>" + token + "</_TOKEN>"));
		}
	}

	@Test
	public void tokenRinnovatoSiRegistraConEventoEMail() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		evento("101");
		utente("101", "mario.rossi@esempio.it");
		// A stale token is stored first so the test can see the refresh replace it and never send
		// it.
		prefsToken(app).edit().putString(GestoreSottoscrizioni.ID_PUSH_KEY, "token-vecchio").commit();

		// Creating and starting GcmIDListenerService triggers the re-registration. The posted
		// entry must carry the event id, the new token and the stored user's e-mail.
		Robolectric.buildService(GcmIDListenerService.class).create().startCommand(0, 1);
		finisci();
		String token = token();
		assertEquals(token, prefsToken(app).getString(GestoreSottoscrizioni.ID_PUSH_KEY, null));
		String tokens = inviati("androidtoken");
		assertTrue(tokens.contains("<_ID_EVENTO>101</_ID_EVENTO><_TOKEN>" + token + "</_TOKEN><_EMAIL>mario.rossi@esempio.it</_EMAIL>"));
		assertFalse(tokens.contains("token-vecchio"));
	}

	/**
	 * Opens the preferences named after GestoreSottoscrizioni, where the token is kept under
	 * ID_PUSH_KEY.
	 */
	private static android.content.SharedPreferences prefsToken(Context c) {
		return c.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
	}

	private static String token() throws Exception {
		// Reads the current token with the same empty arguments each time, so expected and posted
		// values match.
		return InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("", "", null);
	}
}
