/*
 * Covers the session and talk detail screens of event 101: rating a session, its documents across
 * a rotation, questions to the speaker only near the session's time, the online act and abstract,
 * and talk changes that arrive from the server. Each test reaches a screen with programma, orario
 * and tocca, acts on it, then checks the intents taken with avviata, the latest toast or dialog,
 * or the payloads read back through inviati. avviata takes intents off the started queue, so each
 * one must be asked for in the order the app started them. sessioneAdesso moves session times
 * relative to the current clock, so the time checks do not depend on the sample dates.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating a session, its documents, a question to the speaker, the online act and the abstract. */
public class RelazioneDettaglioFragmentTest extends ProgrammaServer {

	@Test
	public void valutazioneEDocumentiDallaTestataDellaSessione() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		// The Documenti text in the session header starts DocumentiActivity; apri runs it from the
		// captured intent so its window can be read.
		testo(a, "Documenti").performClick();
		Activity documenti = apri(DocumentiActivity.class, avviata(a, "DocumentiActivity"));
		assertTrue(testi(documenti.getWindow().getDecorView()).contains("Altri documenti (3)"));
		// The session header is the list's first child, and its btn_val button starts the rating
		// screen.
		lista(a).getChildAt(0).findViewById(R.id.btn_val).performClick();
		ValutationActivity valuta = apri(ValutationActivity.class, avviata(a, "ValutationActivity"));
		// Each RatingBar found gets the next vote, 3, 4 and 5 in view order; the check below
		// expects criteria 1, 2 and 3 with those votes, so it relies on the bars being laid out in
		// criterion order.
		int voto = 3;
		for (View v : viste(valuta.getWindow().getDecorView())) {
			if (v instanceof RatingBar) {
				((RatingBar) v).setRating(voto++);
			}
		}
		valuta.findViewById(R.id.valutazione_invia).performClick();
		finisci();
		assertEquals("Valutazione inviata, grazie", ShadowToast.getTextOfLatestToast());
		assertTrue(valuta.isFinishing());
		String inviate = inviati("valutazioni");
		// Every criterion must be sent with session 202, event 101 and the NO_LOGIN e-mail, as no
		// user was set in this test.
		for (String criterioEVoto : new String[]{"1</_ID_CRITERIO><_VOTO>3", "2</_ID_CRITERIO><_VOTO>4", "3</_ID_CRITERIO><_VOTO>5"}) {
			assertTrue(inviate, inviate.contains("<_ID_SESSIONE>202</_ID_SESSIONE><_ID_EVENTO>101</_ID_EVENTO><_EMAIL>NO_LOGIN</_EMAIL><_ID_CRITERIO>" + criterioEVoto));
		}
	}

	/** A rotation gives the session documents back once, under their title. */
	@Test
	public void documentiDopoUnaRotazione() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		testo(a, "Documenti").performClick();
		// A controller, rather than apri, is used so that recreate() can be called; the title is
		// read first to compare with the one after.
		ActivityController<DocumentiActivity> c = Robolectric.buildActivity(DocumentiActivity.class, avviata(a, "DocumentiActivity")).setup();
		finisci();
		String titolo = c.get().getActionBar().getTitle().toString();
		c.recreate();
		finisci();
		// Collections.frequency counts exact matches, so a heading shown twice after recreate
		// fails the test.
		assertEquals(1, Collections.frequency(testi(c.get().getWindow().getDecorView()), "Altri documenti (3)"));
		assertEquals(titolo, c.get().getActionBar().getTitle().toString());
	}

	@Test
	public void domandaSoloDaMezzOraPrimaAMezzOraDopoLaSessione() throws Exception {
		ContainerActivity a = programma();
		utente("101", "mario.rossi@esempio.it");
		// Session 202 starts in 20 minutes, inside the half hour before it; 204 starts in 40
		// minutes and 205 ended 40 minutes ago, both outside the window.
		sessioneAdesso(a, "202", 20, 80);
		sessioneAdesso(a, "204", 40, 100);
		sessioneAdesso(a, "205", -100, -40);
		orario(a, 1);
		tocca(a, "Aritmie e sport");
		tocca(a, "Fibrillazione");
		// Outside the window the "domanda" text is still found, but has no click listener.
		assertFalse(testo(a, "domanda").hasOnClickListeners());
		// The two indietro calls step back from the talk to the session and then to the day's
		// list.
		indietro(a);
		indietro(a);
		tocca(a, "Casi clinici");
		tocca(a, "Un caso di sincope");
		assertFalse(testo(a, "domanda").hasOnClickListeners());
		indietro(a);
		indietro(a);
		giorno(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		testo(a, "domanda").performClick();
		scriviNelDialogo("Quali dosi?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finisci();
		assertEquals("Domanda inviata al relatore", ShadowToast.getTextOfLatestToast());
		// The question must be sent with talk id 401, the e-mail given to utente and the typed
		// text.
		assertTrue(inviati("domandediscussione").contains("<_ID_RELAZIONE_OLD>401</_ID_RELAZIONE_OLD><_EMAIL>mario.rossi@esempio.it</_EMAIL><_TESTO>Quali dosi?</_TESTO>"));
	}

	@Test
	public void attoEAbstractSoloConPermesso() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		// With no user set, the act opens a dialog asking to log in, leaves no progress dialog
		// showing and starts no AttoCartaceoActivity.
		testo(a, "Atto online").performClick();
		finisci();
		assertTrue(testi(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Accedi per vedere gli atti"));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertNull(avviata(a, "AttoCartaceoActivity"));
		// a user without an access code is asked for one, and then the act opens
		utente("101", "laura.bianchi@esempio.it");
		// The talk is opened again after the user is set, before the act is asked for a second
		// time.
		indietro(a);
		tocca(a, "Nuove terapie");
		testo(a, "Atto online").performClick();
		finisci();
		// The access code goes into the dialog's field and is confirmed with the neutral button;
		// the act URL is then the app's indirizzo string followed by the page with atto=401.
		scriviNelDialogo("WORK2026").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		finisci();
		assertEquals(a.getString(R.string.indirizzo) + "file/pagina.html?atto=401", avviata(a, "AttoCartaceoActivity").getStringExtra("urlBase"));
		testo(a, "Abstract").performClick();
		finisci();
		// The abstract is opened as an ACTION_VIEW intent of type application/pdf on a local file,
		// which must exist with content.
		Intent pdf = avviata(a, Intent.ACTION_VIEW);
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(pdf.getData().getPath()).length() > 0);
	}

	@Test
	public void relazioneCambiataSiRidisegnaDaCapo() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		// The whole screen text is captured first, so the only difference expected after the
		// update is the new title.
		String prima = testo(schermo(a).getView());
		// The change record names the talk by the key 401#202#101 and carries an UPDATE with the
		// new title.
		server.aggiungiItem("model/MODIFICHEPDB/getAll_101.xml", "<item id=\"3\"><_TIPO_TABELLA>Relazioni</_TIPO_TABELLA><_CHIAVE_PRIMARIA>401#202#101</_CHIAVE_PRIMARIA>"
				+ "<_TIPO_MODIFICA>UPDATE</_TIPO_MODIFICA><_D_MODIFICA>01/01/2099 00:00:00</_D_MODIFICA><_TITOLO>Terapie rinviate</_TITOLO>"
				+ "<_V_MAIN_SPEAKER>801</_V_MAIN_SPEAKER><_URL_ATTIONLINE>x</_URL_ATTIONLINE><_URL_ABSTRACT>x</_URL_ABSTRACT></item>");
		// The main looper is advanced by three minutes so delayed work on it runs; after that the
		// screen must show the new title in place of the old one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		finisci();
		assertEquals(prima.replace("Nuove terapie dello scompenso", "Terapie rinviate"), testo(schermo(a).getView()));
		// a talk deleted on the server leaves the screen
		server.aggiungiItem("model/MODIFICHEPDB/getAll_101.xml", "<item id=\"4\"><_TIPO_TABELLA>Relazioni</_TIPO_TABELLA><_CHIAVE_PRIMARIA>401#202#101</_CHIAVE_PRIMARIA>"
				+ "<_TIPO_MODIFICA>DELETE</_TIPO_MODIFICA><_D_MODIFICA>02/01/2099 00:00:00</_D_MODIFICA></item>");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		finisci();
		// After the DELETE record is read, the shown screen is no longer the talk detail.
		assertFalse(schermo(a) instanceof RelazioneDettaglioFragment);
	}

	@Test
	public void relazioneConDomandaSenzaFineDellaSessione() throws Exception {
		ContainerActivity a = programma();
		// An empty end time for session 202 must still let the question text show.
		TCDBHelper.getInstance(a).getWritableDatabase().execSQL("update Sessioni set D_ORA_FINE='' where ID_SESSIONE='202'");
		orario(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		assertTrue(testo(a, "domanda").isShown());
	}

	@Test
	public void attoRicaricatoDopoUnaPausa() throws Exception {
		evento("101");
		String url = RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + "file/pagina.html?atto=401";
		// The act activity is paused and resumed right after setup; the WebView must still have
		// the urlBase extra as its URL.
		ActivityController<AttoCartaceoActivity> atto = Robolectric.buildActivity(AttoCartaceoActivity.class,
				new Intent().putExtra("urlBase", url)).setup().pause().resume();
		assertEquals(url, ((WebView) atto.get().findViewById(R.id.player)).getUrl());
	}

	@Test
	public void domandaDopoIlLoginVaConLaMailDellUtente() throws Exception {
		ContainerActivity a = programma();
		sessioneAdesso(a, "202", 20, 80);
		orario(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		testo(a, "domanda").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finisci();
		Dialog login = ShadowDialog.getLatestDialog();
		// dati_login is clicked before the fields are filled, and dati_salva then submits them.
		login.findViewById(R.id.dati_login).performClick();
		((EditText) login.findViewById(R.id.dati_user)).setText("mario.rossi@esempio.it");
		((EditText) login.findViewById(R.id.dati_pass)).setText("mario1");
		login.findViewById(R.id.dati_salva).performClick();
		finisci();
		// After the login the question dialog comes up, and the sent question must carry the
		// logged-in user's e-mail.
		scriviNelDialogo("Quali dosi?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finisci();
		String inviate = inviati("domandediscussione");
		assertTrue(inviate, inviate.contains("<_EMAIL>mario.rossi@esempio.it</_EMAIL><_TESTO>Quali dosi?"));
	}
}
