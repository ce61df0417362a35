/*
 * Exercises what happens when an event-menu section is picked. WEB sections are opened through the
 * drawer: placeholders in their URL are filled from the event and the user, the address is
 * checked, and an outside browser is used when the section allows external links. Other types are
 * passed straight to MenuDinamicoGestoreClick.getFragment, and the test inspects the returned
 * fragment's arguments or the activity's state.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The event menu's picks: WEB sections, and the section types the drawer run leaves out. */
public class MenuDinamicoGestoreClickTest extends ConServer {

	private static String web(String id, String nome, String pagina, String esterni) {
		// Builds one WEB section item. The id doubles as its order, the URL starts with the
		// [INDIRIZZO] placeholder, the URL check is on, and the error message is what a failed
		// check must show.
		return "<item id=\"" + id + "\"><_ID_SEZIONE_EVENTO>" + id + "</_ID_SEZIONE_EVENTO><_N_ORD>" + id + "</_N_ORD><_COD_SEZIONE>WEB</_COD_SEZIONE><_V_NOME>"
				+ nome + "</_V_NOME><_URL>[INDIRIZZO]file/" + pagina + "</_URL><_F_LINK_ESTERNI>" + esterni
				+ "</_F_LINK_ESTERNI><_F_CHECK_URL>1</_F_CHECK_URL><_MESSAGGIO_ERRORE>Sito non raggiungibile</_MESSAGGIO_ERRORE></item>";
	}

	@Test
	public void sezioneWebRiempieISegnapostiEControllaLUrl() throws Exception {
		// One section points to a page the server lacks; the other is external and carries the
		// [ID_EVENTO] placeholder.
		server.aggiungiItem("sezionieventi/getAll_101.xml", web("10123", "Pagina mancante", "manca.html", "0") + web("10124", "Sito esterno", "pagina.html?id=[ID_EVENTO]", "1"));
		evento("101");
		ContainerActivity evento = apri(ContainerActivity.class, new Intent());
		// the logged-in user, as the login writes it
		File dati = new File(evento.getFilesDir(), "101/dati_utente.xml");
		Files.write(dati.toPath(), "<data><item id=\"1\"><_NOME>Mario</_NOME><_COGNOME>De Rossi</_COGNOME><_EMAIL>mario.rossi@esempio.it</_EMAIL></item></data>".getBytes("UTF-8"));
		// Drains the intent started while opening, so later reads see only the intents the picks
		// start.
		shadowOf(evento).getNextStartedActivity();
		String indirizzo = evento.getString(R.string.indirizzo);

		sezione(evento, "Sito del congresso");
		Fragment pagina = schermo(evento);
		// Placeholders are replaced by the event id and the user's name and surname, with the
		// space in the surname encoded as '+'.
		assertEquals(indirizzo + "file/pagina.html?evento=101&nome=Mario&cognome=De+Rossi", shadowOf((WebView) pagina.getView()).getLastLoadedUrl());

		sezione(evento, "Pagina mancante");
		assertEquals("Sito non raggiungibile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed URL check shows the section's error message and leaves the current page in
		// place.
		assertSame(pagina, schermo(evento));

		sezione(evento, "Sito esterno");
		Intent esterno = shadowOf(evento).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, esterno.getAction());
		// An external link leaves the app through ACTION_VIEW, with [ID_EVENTO] replaced by 101,
		// and the screen stays as it was.
		assertEquals(indirizzo + "file/pagina.html?id=101", esterno.getDataString());
		assertSame(pagina, schermo(evento));
	}

	@Test
	public void sezioniDelProgrammaDocumentiEIndietroSecondoIlTipo() throws Exception {
		evento("101");
		ContainerActivity evento = apri(ContainerActivity.class, new Intent());
		SharedPreferences prefs = evento.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		for (Sezione.TipoSezione tipo : Sezione.TipoSezione.values()) {
			if (tipo.name().startsWith("PROGRAMMA_CARTACEO_")) {
				Sezione sezione = new Sezione("P", null, tipo, "1", "1", "0");
				sezione.setUrl("X");
				sezione.setParam2("Abstract");
				Fragment attesa = MenuDinamicoGestoreClick.getFragment(evento, prefs, "101", "TC20", sezione, null);
				// The type name is the failure message, so a failing case names its type.
				assertTrue(tipo.name(), attesa instanceof LoadingFragment);
				assertEquals("X", attesa.getArguments().getString("tag1"));
				assertEquals("Abstract", attesa.getArguments().getString("testoAbstract"));
			}
		}
		Sezione documenti = new Sezione("D", null, Sezione.TipoSezione.DOCUMENTI, "1", "0", "0");
		documenti.setParam2("1#0");
		Fragment categorie = MenuDinamicoGestoreClick.getFragment(evento, prefs, "101", "TC20", documenti, null);
		// With param2 set to "1#0", the proceedings flag comes out on and the poster flag off.
		assertTrue(categorie.getArguments().getBoolean("haAtti"));
		assertFalse(categorie.getArguments().getBoolean("haPoster"));

		Sezione indietro = new Sezione("I", null, Sezione.TipoSezione.INDIETRO, "0", "0", "0");
		assertNull(MenuDinamicoGestoreClick.getFragment(evento, prefs, "101", "TC20", indietro, null));
		// INDIETRO yields no fragment and finishes the activity instead.
		assertTrue(evento.isFinishing());
	}
}
