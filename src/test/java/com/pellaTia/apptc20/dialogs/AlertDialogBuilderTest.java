/*
 * Drives the personal-data dialog on both homes. The event's dialog opens from the home_dati view
 * and the app's from the action view of the btn_section menu item; each helper waits with finisci
 * before returning the newest dialog. Tests register, log in, add access codes and log out by
 * clicking the dialog's own views. They then check the requests the server received, the next
 * activity started, the preferences key of the stored e-mail and the dialog's two group lists. The
 * refused cases check the toast text and that nothing was sent or started.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal data: the dialog of the event home and of the app home. */
public class AlertDialogBuilderTest extends ConServer {

	private static Dialog datiEvento(ContainerActivity a) throws InterruptedException {
		a.findViewById(R.id.home_dati).performClick();
		finisci();
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog datiApp(AppActivity a) throws InterruptedException {
		shadowOf(a).getOptionsMenu().findItem(R.id.btn_section).getActionView().performClick();
		finisci();
		return ShadowDialog.getLatestDialog();
	}

	private static void scrivi(Dialog d, int id, String testo) {
		((EditText) d.findViewById(id)).setText(testo);
	}

	/** Fills the registration tab; ente is the event's required extra field. */
	private static void registrazione(Dialog d, String password, String ripeti, String ente) {
		// Switches the dialog to its registration view first; the fields filled below belong to
		// it.
		d.findViewById(R.id.dati_registra).performClick();
		scrivi(d, R.id.dati_ins_nome, "Anna");
		scrivi(d, R.id.dati_ins_cognome, "Blu");
		scrivi(d, R.id.dati_ins_mail, "anna.blu@esempio.it");
		scrivi(d, R.id.dati_ins_password, password);
		scrivi(d, R.id.dati_rip_password, ripeti);
		LinearLayout campi = (LinearLayout) d.findViewById(R.id.register_view);
		// The sixth child of register_view is taken as the extra field; the hint check stops the
		// test if the layout puts another field at that index.
		EditText campoEnte = (EditText) campi.getChildAt(5);
		assertEquals("Ente di appartenenza", campoEnte.getHint().toString());
		campoEnte.setText(ente);
		d.findViewById(R.id.dati_salva).performClick();
	}

	/** Logs out and confirms: the launcher starts again, the event's e-mail is gone. */
	private static void esci(Dialog d, Activity b, String id) throws InterruptedException {
		d.findViewById(R.id.dati_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		finisci();
		// Logout is expected to start the pre-login screen from activity b, the one the dialog
		// belongs to.
		assertEquals(PreLoginActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// The key is the fixed prefix plus the event id; "0" is passed for the app's own login.
		assertFalse(b.getSharedPreferences("com.pellaTia.apptc20", 0).contains("com.pellaTia.apptc20.EMAIL" + id));
	}

	private static String gruppi(Dialog d, int lista) {
		StringBuilder s = new StringBuilder();
		LinearLayout l = (LinearLayout) d.findViewById(lista);
		for (int i = 0; i < l.getChildCount(); i++) {
			// Each row is a LinearLayout whose second child holds the group name. Names are joined
			// with a trailing ';', so an empty list gives "" and two groups give "A;B;".
			s.append(((TextView) ((LinearLayout) l.getChildAt(i)).getChildAt(1)).getText()).append(';');
		}
		return s.toString();
	}

	@Test
	public void registrazioneEventoEntraMostraDatiEGruppiEEsce() throws Exception {
		ContainerActivity a = apriEvento("101");
		registrazione(datiEvento(a), "anna1", "anna1", "Ospedale");
		finisci();
		// The extra field travels as c_31, after the event id, in the request sent to
		// partecipanti.
		assertTrue(inviati("partecipanti").contains("<_EMAIL>anna.blu@esempio.it</_EMAIL><_PASSWORD>anna1</_PASSWORD><_ID_EVENTO>101</_ID_EVENTO><c_31>Ospedale</c_31>"));
		// logged in, the event opens again
		Intent riaperta = shadowOf(a).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), riaperta.getComponent().getClassName());
		// The restarted intent is opened as a new activity, so the dialog below shows the
		// logged-in user's data.
		ContainerActivity b = apriEvento("101", riaperta);
		Dialog d = datiEvento(b);
		assertEquals("Anna", ((TextView) d.findViewById(R.id.dati_nome)).getText().toString());
		assertEquals("anna.blu@esempio.it", ((TextView) d.findViewById(R.id.dati_email)).getText().toString());
		// A new registrant belongs to no group, so both of the event's groups are listed as not
		// joined.
		assertEquals("", gruppi(d, R.id.dati_lista_si));
		assertEquals("Soci della società scientifica;Iscritti al workshop;", gruppi(d, R.id.dati_lista_no));
		esci(d, b, "101");
	}

	@Test
	public void appEntraAggiungeCodiceEdEsce() throws Exception {
		evento("appMULTI");
		AppActivity a = apri(AppActivity.class, new Intent());
		Dialog d = datiApp(a);
		scrivi(d, R.id.dati_user, "paolo.neri@esempio.it");
		scrivi(d, R.id.dati_pass, "paolo1");
		d.findViewById(R.id.dati_salva).performClick();
		finisci();
		Intent riaperta = shadowOf(a).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), riaperta.getComponent().getClassName());
		AppActivity b = apri(AppActivity.class, riaperta);
		d = datiApp(b);
		assertEquals("Neri", ((TextView) d.findViewById(R.id.dati_cognome)).getText().toString());
		assertEquals("Abbonati all'app;", gruppi(d, R.id.dati_lista_no));
		d.findViewById(R.id.dati_aggiungi).performClick();
		AlertDialog codice = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) codice.findViewById(R.id.campo_accesscode)).setText("APP2026");
		// The code dialog submits through its neutral button.
		codice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		finisci();
		// the dialog opens again with the new group
		d = ShadowDialog.getLatestDialog();
		// The accepted code moves the app group from the not-joined list to the joined one.
		assertEquals("Abbonati all'app;", gruppi(d, R.id.dati_lista_si));
		esci(d, b, "0");
	}

	@Test
	public void conUtentiCondivisiIlLoginDellAppValeNegliEventi() throws Exception {
		// The app's user-sharing flag is switched on before the app starts, so the login below
		// carries over to the events.
		cambia("apps/getOne.xml", "<_F_PROPAGA_UTENTI>0", "<_F_PROPAGA_UTENTI>1");
		evento("appMULTI");
		Dialog d = datiApp(apri(AppActivity.class, new Intent()));
		scrivi(d, R.id.dati_user, "paolo.neri@esempio.it");
		scrivi(d, R.id.dati_pass, "paolo1");
		d.findViewById(R.id.dati_salva).performClick();
		finisci();
		// each event's push registration carries the app user
		assertTrue(inviati("androidtoken").matches("(?s).*<_ID_EVENTO>101</_ID_EVENTO><_TOKEN>[^<]*</_TOKEN><_EMAIL>paolo.neri@esempio.it<.*"));
		// in an event the login is the app's: no logout there
		utente("101", "paolo.neri@esempio.it");
		// With the shared login, the event's dialog hides its own logout.
		assertEquals(View.GONE, datiEvento(apriEvento("101")).findViewById(R.id.dati_logout).getVisibility());
	}

	@Test
	public void registrazioneRifiutaCampoObbligatorioVuotoEPasswordDiverse() throws Exception {
		ContainerActivity a = apriEvento("101");
		Dialog d = datiEvento(a);
		// An empty required extra field is refused before any request, and the toast names the
		// field.
		registrazione(d, "anna1", "anna1", "");
		finisci();
		assertEquals("Campo obbligatorio: Ente di appartenenza", ShadowToast.getTextOfLatestToast());
		registrazione(d, "anna1", "anna2", "Ospedale");
		finisci();
		assertEquals("Dati non corretti", ShadowToast.getTextOfLatestToast());
		// Neither attempt reached the server, and no reopened event was started.
		assertEquals("", inviati("partecipanti"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void loginErratoECodiceSconosciutoRifiutati() throws Exception {
		ContainerActivity a = apriEvento("101");
		Dialog d = datiEvento(a);
		// a wrong password, and empty fields, which the server's required rules refuse as well
		for (String[] login : new String[][] {{"mario.rossi@esempio.it", "sbagliata"}, {"", ""}}) {
			scrivi(d, R.id.dati_user, login[0]);
			scrivi(d, R.id.dati_pass, login[1]);
			// Clearing the toasts makes each pass of the loop check a toast of its own; otherwise
			// the first pass's message would satisfy the second.
			ShadowToast.reset();
			d.findViewById(R.id.dati_salva).performClick();
			finisci();
			assertEquals("Login non riuscito", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.getSharedPreferences("com.pellaTia.apptc20", 0).contains("com.pellaTia.apptc20.EMAIL101"));
		// A refused login stores neither the e-mail key nor the user's data file.
		assertFalse(new File(a.getFilesDir(), "101/dati_utente.xml").exists());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Sets a logged-in user for event 101 before the access-code dialog is tried.
		utente("101", "mario.rossi@esempio.it");
		datiEvento(a).findViewById(R.id.dati_aggiungi).performClick();
		AlertDialog codice = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) codice.findViewById(R.id.campo_accesscode)).setText("NESSUNO");
		codice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		finisci();
		// An access code the server does not know gives this toast.
		assertEquals("Accesscode non disponibile", ShadowToast.getTextOfLatestToast());
	}
}
