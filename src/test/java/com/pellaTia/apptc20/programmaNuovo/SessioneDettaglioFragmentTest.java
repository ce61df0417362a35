/*
 * Follows event 101 from a session to its talks and people, and checks the user's notes, starred
 * sessions and talks, the calendar insert and the agenda mail. Notes and stars are set on the
 * session screen, then read back from the agenda, from the preferences or from the shared mail
 * text. riga builds a fresh row view from the adapter, so star buttons can be clicked on rows that
 * are not laid out.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session, talk and person details, notes, favourites with calendar, agenda and its mail. */
public class SessioneDettaglioFragmentTest extends ProgrammaServer {

	@Test
	public void sessioneRelazioneEPersonaSiCollegano() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		// The header row joins room, documents, tag and the people under their roles with " / ";
		// the first talk row ends its speaker with "...".
		assertTrue(righe(a).get(0), righe(a).get(0).contains("Sala Azzurra / Documenti / Cardiologia / Moderatori / Prof. Rossi Mario / Discussant / Dott.ssa Bianchi Laura"));
		assertTrue(righe(a).get(1).contains("Nuove terapie dello scompenso / Prof. Rossi Mario ..."));
		tocca(a, "Nuove terapie");
		assertTrue(testi(schermo(a).getView()).containsAll(asList("Scompenso cardiaco: le novità", "Prof. Rossi Mario", "Dott.ssa Verdi Giulia")));
		testo(a, "Verdi Giulia").performClick();
		finisci();
		// Opening the person must leave no 101/PROGRAMMAimg_803 file in the app's files.
		assertFalse(new File(a.getFilesDir(), "101/PROGRAMMAimg_803").exists());
		// The person screen lists the name, a role, the session with its room and a further role,
		// in this order.
		assertEquals(asList("Verdi Giulia", "Moderatori", "Aritmie e sport / Sala Azzurra", "Relatore"), righe(a).subList(0, 4));
		tocca(a, "Aritmie e sport");
		assertTrue(righe(a).get(0).startsWith("Aritmie e sport"));
	}

	@Test
	public void notaSegnalibroStellaEAgendaPerMail() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		// The header view is held in testa so its star is clicked on the same view after the note
		// dialog.
		View testa = lista(a).getChildAt(0);
		testa.findViewById(R.id.btn_note).performClick();
		// scriviNelDialogo returns the dialog, so its own salva_nota_btn can be clicked.
		scriviNelDialogo("Portare domande").findViewById(R.id.salva_nota_btn).performClick();
		finisci();
		testa.findViewById(R.id.btn_pref).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finisci();
		// Confirming the favourite dialog starts a calendar ACTION_INSERT whose title is the
		// session's.
		Intent calendario = avviata(a, Intent.ACTION_INSERT);
		assertEquals("Scompenso cardiaco: le novità", calendario.getStringExtra(CalendarContract.Events.TITLE));
		riga(a, "Nuove terapie").findViewById(R.id.cb_star).performClick();
		// the note is read back from the database on the next visit
		indietro(a);
		tocca(a, "Scompenso");
		assertTrue(righe(a).get(0), righe(a).get(0).endsWith("Note / Portare domande"));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "AGENDA");
		// The agenda lists notes, favourite sessions and favourite talks, each group under its
		// heading.
		assertEquals(asList("Note", "Portare domande / Scompenso cardiaco: le novità", "Sessioni preferite", "Scompenso cardiaco: le novità / Sala Azzurra",
				"Relazioni preferite", "Nuove terapie dello scompenso / Prof. Rossi Mario"), righe(a));
		// the share item is there again after a row opened and closed
		tocca(a, "Nuove terapie");
		indietro(a);
		// The options menu is read again after going back, where the share item must be visible.
		MenuItem condividi = shadowOf(a).getOptionsMenu().findItem(R.id.menu_item_share);
		assertTrue(condividi.isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, condividi);
		// Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND mail.
		Intent mail = avviata(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("La mia agenda: Congresso Nazionale 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String testo = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(testo, testo.contains("Portare domande\nSessione: Scompenso cardiaco: le novità"));
		assertTrue(testo, testo.contains("Sala Azzurra\nNuove terapie dello scompenso"));
	}

	@Test
	public void relazioneToltaDaiPreferitiNonSiElenca() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		// The third click removes talk 401's star again, so only Il registro stays starred.
		riga(a, "Nuove terapie").findViewById(R.id.cb_star).performClick();
		riga(a, "Il registro").findViewById(R.id.cb_star).performClick();
		riga(a, "Nuove terapie").findViewById(R.id.cb_star).performClick();
		// The default true shows that "401" was actually written as false.
		assertFalse(a.getSharedPreferences("com.pellaTia.apptc20.relatori", 0).getBoolean("401", true));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "PREFERITI");
		assertEquals(1, righe(a).size());
		tocca(a, "Il registro regionale");
		assertTrue(testi(schermo(a).getView()).contains("Dott.ssa Bianchi Laura"));
	}

	@Test
	public void tagConColoreIllegibileNonFermaLeRighe() throws Exception {
		ContainerActivity a = programma();
		// Every tag gets an empty colour before the rows are built.
		TCDBHelper.getInstance(a).getWritableDatabase().execSQL("update Tag set COLORE=''");
		orario(a, 0);
		tocca(a, "Scompenso");
		tocca(a, "Nuove terapie");
		assertTrue(testi(schermo(a).getView()).contains("Cardiologia"));
	}

	@Test
	public void agendaSiCondivideAncheSenzaLaSessioneDiUnaRelazione() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		riga(a, "Nuove terapie").findViewById(R.id.cb_star).performClick();
		// Session 202 is deleted after its talk was starred; the shared text must still hold the
		// talk title.
		TCDBHelper.getInstance(a).getWritableDatabase().execSQL("delete from Sessioni where ID_SESSIONE='202'");
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "AGENDA");
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(R.id.menu_item_share));
		Intent mail = avviata(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Nuove terapie dello scompenso"));
	}

	@Test
	public void stellaToltaInAgendaNonCambiaLeAltre() throws Exception {
		ContainerActivity a = programma();
		orario(a, 0);
		tocca(a, "Scompenso");
		riga(a, "Nuove terapie").findViewById(R.id.cb_star).performClick();
		riga(a, "Il registro").findViewById(R.id.cb_star).performClick();
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		bottone(a, "AGENDA");
		View tolta = riga(a, "Nuove terapie").findViewById(R.id.cb_star);
		View resta = riga(a, "Il registro").findViewById(R.id.cb_star);
		tolta.performClick();
		// The two star backgrounds must end with different colour filters, so removing one star
		// did not restyle the other.
		assertNotEquals(tolta.getBackground().getColorFilter(), resta.getBackground().getColorFilter());
	}
}
