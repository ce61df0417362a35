/*
 * Robolectric tests of the event programme kept in SQLite through the TCDBHelper singleton.
 * importa opens event 101 so that the refresh imports the programme. Later tests queue change
 * items on the server, built by modifica with future dates from fra, and let them apply through
 * MenuProgrammaFragment.aggiornaProgramma, the change centre's resume, or
 * updateDBProgrammaFromString. The preference under CHIAVE_DATA holds the date of the latest
 * applied change and bounds the next update request, so the tests check it both when changes apply
 * and when a bad update must leave it untouched. Other tests cover reset, news merging and
 * filtering by bean.
 */
package com.pellaTia.apptc20.beans;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The programme in SQLite: import, incremental update, reset, news, filters, bad updates. */
public class ProgrammaDbTest extends ConServer {

	/**
	 * The date key for event 101 is the base name followed by the event id.
	 */
	private static final String CHIAVE_DATA = TCDBHelper.PREF_DATA_MODIFICA_PROGRAMMA_BASE + "101";

	private Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private TCDBHelper db() {
		return TCDBHelper.getInstance(ctx());
	}

	private SharedPreferences prefs() {
		return ctx().getSharedPreferences("com.pellaTia.apptc20", 0);
	}

	/** Event 101 open: the refresh the shell starts (ContainerActivity) loads the programme zip. */
	private void importa() throws Exception {
		evento("101");
		// The email is set on the change centre before finisci lets the pending work started by
		// opening the event run.
		CentraleNotificheDatiCambiati.getInstance(ctx()).setEmail("NO_LOGIN");
		finisci();
	}

	/** A date some hours from now, in the format of the changes. */
	private static String fra(int ore) {
		// The literal 3600000L makes the product a long, so large hour counts cannot overflow int.
		// fra(1) is now plus one hour, formatted dd/MM/yyyy HH:mm:ss like the served changes.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + ore * 3600000L));
	}

	private static String modifica(String tabella, String chiave, String tipo, String data, String colonne) {
		// The item id joins table and key, for example "Sessioni204#101". The key lists primary
		// key values separated by '#', and colonne is pasted in as it stands, as the changed
		// columns.
		return "<item id=\"" + tabella + chiave + "\"><_TIPO_TABELLA>" + tabella + "</_TIPO_TABELLA><_CHIAVE_PRIMARIA>" + chiave + "</_CHIAVE_PRIMARIA><_TIPO_MODIFICA>"
				+ tipo + "</_TIPO_MODIFICA><_D_MODIFICA>" + data + "</_D_MODIFICA>" + colonne + "</item>";
	}

	private SessioniBean sessione(String id) {
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO("101");
		filtro.set_ID_SESSIONE(id);
		// Filters by event and session id and returns the first matching row, or null when there
		// is none.
		ArrayList<BeanInterface> l = db().getDatas(filtro);
		return l.isEmpty() ? null : (SessioniBean) l.get(0);
	}

	private static List<String> id(List<BeanInterface> righe) {
		List<String> ids = new ArrayList<String>();
		for (BeanInterface b : righe)
			ids.add(b.getIdValues()[0]);
		return ids;
	}

	/** Saves a note as the session detail does. */
	private void nota(String idSessione, String testo) {
		SessioniBean s = new SessioniBean();
		s.set_ID_EVENTO("101");
		s.set_ID_SESSIONE(idSessione);
		s.set_NOTE(testo);
		// Only the event id, session id and NOTE are set on the bean that is written.
		db().updateBeanInDB(s, false);
	}

	@Test
	public void importazioneRiempieOgniTabellaDellEvento() throws Exception {
		importa();

		// getBeanKinds gives one bean per table; each one, filtered on event 101, must have rows
		// after the import.
		for (GenericDbTableBean b : db().getBeanKinds()) {
			b.setValore("ID_EVENTO", "101");
			assertFalse(b.getTableName(), db().getDatas(b).isEmpty());
		}
		assertEquals("Aritmie e sport", sessione("204").get_TITOLO());
		assertTrue(db().isProgrammFilled("101"));
		assertFalse(db().isProgrammFilled("102"));
		// the next update asks only for changes after the programme's date
		assertTrue(prefs().getString(CHIAVE_DATA, null).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aggiornamentoCambiaAggiungeEliminaERestringeLaRichiesta() throws Exception {
		importa();
		// A local note, which the update of row 204 must keep.
		nota("204", "portare l'ECG");
		// Three future dates. d3 is the latest even though its change is listed second, so the
		// stored date must be the maximum rather than the date of the last item.
		String d1 = fra(1), d2 = fra(2), d3 = fra(3);
		server.aggiungiItem("model/MODIFICHEPDB/getAll_101.xml",
				modifica("Sessioni", "204#101", "UPDATE", d1, "<_ID_SESSIONE>204</_ID_SESSIONE><_ID_EVENTO>101</_ID_EVENTO>"
						+ "<_TITOLO>Aritmie e sport</_TITOLO><_ID_SALA>302</_ID_SALA><_V_NOME_SALA>Sala Verde</_V_NOME_SALA>")
				+ modifica("Sessioni", "206#101", "INSERT", d3, "<_ID_SESSIONE>206</_ID_SESSIONE><_ID_EVENTO>101</_ID_EVENTO>"
						+ "<_TITOLO>Sessione aggiunta</_TITOLO><_D_SESSIONE>13/03/2026 00:00:00</_D_SESSIONE>")
				+ modifica("Relazioni", "404#205#101", "DELETE", d2, ""));

		// as a programme list refreshes: it reloads once the changes are in
		final String[] ricaricata = {null};
		// The Runnable runs once the changes are written, so it must already see the new room.
		MenuProgrammaFragment.aggiornaProgramma(Robolectric.buildActivity(Activity.class).setup().get(), "101", new Runnable() {
			@Override
			public void run() {
				ricaricata[0] = sessione("204").get_V_NOME_SALA();
			}
		});
		finisci();

		assertEquals("Sala Verde", ricaricata[0]);
		// An UPDATE changes only the columns it carries, so the local note survives.
		assertEquals("portare l'ECG", sessione("204").get_NOTE());
		assertEquals("Sessione aggiunta", sessione("206").get_TITOLO());
		RelazioniBean relazione = new RelazioniBean();
		relazione.set_ID_EVENTO("101");
		// Relation 404 is gone and the others keep their order.
		assertEquals(Arrays.asList("401", "402", "405", "403"), id(db().getDatas(relazione)));
		// the stored date is the latest change's, and the next request carries it
		assertEquals(d3, prefs().getString(CHIAVE_DATA, null));
		XmlUrlCreator url = new XmlUrlCreator(ctx(), null, "101");
		// The update URL ends with d3, URL-encoded, followed by "%7D", the encoded closing brace.
		assertTrue(url.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE").endsWith(URLEncoder.encode(d3, "UTF-8") + "%7D"));
		// A second update sends d3, and the change file it downloads holds no item.
		MenuProgrammaFragment.aggiornaProgramma(ctx(), "101", null);
		finisci();
		assertFalse(new String(Files.readAllBytes(url.getFileForSezione("PROGRAMMA_CARTACEO_UPDATE").toPath()), "UTF-8").contains("<item"));
	}

	@Test
	public void azzeramentoSvuotaIlProgramma() throws Exception {
		importa();

		db().resetProgramma();

		for (GenericDbTableBean b : db().getBeanKinds())
			assertEquals(b.getTableName(), b instanceof NewsBean ? 3 : 0, db().getDatas(b).size());
		assertFalse(db().isProgrammFilled("101"));
	}

	@Test
	public void azzeramentoConUnaModificaNelloStessoGiroReimportaIlProgramma() throws Exception {
		importa();
		// A queued change and a reset flag are served in the same round.
		server.aggiungiItem("model/MODIFICHEPDB/getAll_101.xml", modifica("Sessioni", "206#101", "INSERT", fra(1),
				"<_ID_SESSIONE>206</_ID_SESSIONE><_ID_EVENTO>101</_ID_EVENTO><_TITOLO>Sessione aggiunta</_TITOLO>"));
		server.scrivi("model/PROGRAMMA/reset_101.txt", "reset");

		// After the reset the programme must be imported again, so session 204 is back.
		CentraleNotificheDatiCambiati.getInstance(ctx()).resume();
		finisci();

		assertEquals("Aritmie e sport", sessione("204").get_TITOLO());
	}

	@Test
	public void notizieDelServerAggiornanoLaTabellaNews() throws Exception {
		importa();
		// Marks news 911 as read locally before the server sends it again.
		NewsBean letta = new NewsBean();
		letta.set_ID_EVENTO("101");
		letta.set_ID_NEWS("911");
		letta.set_F_LETTA("1");
		db().updateBeanInDB(letta, true);
		server.scrivi("model/NEWS_EVENTO/getAll_101.xml", "<data>"
				+ "<item id=\"911\"><_ID_NEWS>911</_ID_NEWS><_ID_EVENTO>101</_ID_EVENTO><_D_NEWS>05/12/2025 12:00:00</_D_NEWS><_TESTO>Programma corretto.</_TESTO></item>"
				+ "<item id=\"913\"><_ID_NEWS>913</_ID_NEWS><_ID_EVENTO>101</_ID_EVENTO><_D_NEWS>12/12/2025 18:00:00</_D_NEWS><_TESTO>Cena sociale.</_TESTO></item>"
				+ "<item id=\"914\"><_ID_NEWS>914</_ID_NEWS><_ID_EVENTO>101</_ID_EVENTO><_D_NEWS>01/03/2026 09:00:00</_D_NEWS><_TESTO>Aperte le iscrizioni.</_TESTO></item>"
				+ "</data>");

		CentraleNotificheDatiCambiati.getInstance(ctx()).resume();
		finisci();

		NewsBean filtro = new NewsBean();
		filtro.set_ID_EVENTO("101");
		ArrayList<BeanInterface> news = db().getDatas(filtro);
		// Rows come newest first.
		assertEquals(Arrays.asList("914", "913", "911"), id(news));
		NewsBean n914 = (NewsBean) news.get(0), n911 = (NewsBean) news.get(2);
		// The date is stored as yyyyMMdd HH:mm:ss, so 01/03/2026 09:00:00 becomes 20260301
		// 09:00:00, which sorts as text in date order.
		assertEquals("20260301 09:00:00", n914.get_D_NEWS());
		// A new news item arrives unread, while 911 takes the server's text and keeps its local
		// read flag.
		assertEquals("0", n914.get_F_LETTA());
		assertEquals("Programma corretto.", n911.get_TESTO());
		assertEquals("1", n911.get_F_LETTA());
	}

	@Test
	public void filtriDelProgrammaConNullListeEApici() throws Exception {
		importa();
		nota("202", "portare l'ECG");
		nota("203", "da rivedere");
		// Writing "_#NULL#_" clears the note again, so session 203 counts as having none.
		nota("203", "_#NULL#_");

		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_EVENTO("101");
		filtro.set_ID_SALA("302");
		// Sessions in room 302, with no filter on the event.
		assertEquals(Arrays.asList("203", "205"), id(db().getDatas(filtro)));
		filtro = new SessioniBean();
		// A comma list of ids selects every listed id; the rows come out as 201 then 205, not in
		// the order of the list.
		filtro.set_ID_SESSIONE("205, 201");
		assertEquals(Arrays.asList("201", "205"), id(db().getDatas(filtro)));
		// the agenda's filter
		filtro.set_ID_SESSIONE(null);
		// "NOT_#NULL#_" keeps the rows that have a note, and "_#NULL#_" keeps those without one.
		filtro.set_NOTE("NOT_#NULL#_");
		assertEquals(Arrays.asList("202"), id(db().getDatas(filtro)));
		filtro.set_NOTE("_#NULL#_");
		assertEquals(Arrays.asList("201", "203", "204", "205"), id(db().getDatas(filtro)));
		// a value with a quote, spliced into the given SQL
		RelazioniBean relazione = new RelazioniBean();
		relazione.set_TITOLO("Fibrillazione atriale nell'atleta");
		// The quote must not break the SQL, and only relation 403 matches.
		assertEquals(Arrays.asList("403"), id(db().getDatasFromQuery(relazione, relazione.createSelectByTag())));
		// no filter and no tag: every row
		assertEquals(5, db().getDatasFromQuery(new RelazioniBean(), new RelazioniBean().createSelectByTag()).size());
		assertEquals(5, db().getDatasFromQuery(new SessioniBean(), new SessioniBean().createSelectByTag()).size());
	}

	@Test
	public void aggiornamentoErratoNonCambiaRigheNeData() throws Exception {
		importa();
		// The date before the bad updates, compared at the end.
		String data = prefs().getString(CHIAVE_DATA, null);
		String cambio = modifica("Sessioni", "204#101", "UPDATE", fra(1), "<_TITOLO>Cambiata</_TITOLO>");
		final Throwable[] caduta = {null};
		// Catches exceptions thrown on other threads so the test can assert that none happened;
		// the previous handler is restored in finally.
		Thread.UncaughtExceptionHandler prima = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				caduta[0] = e;
			}
		});
		try {
			// an insert the database refuses (a view) rolls back the whole batch
			db().updateDBProgrammaFromString("<data>" + cambio
					+ modifica("ViewRelazioniTag", "1#101#2", "INSERT", fra(2), "") + "</data>", null);
			finisci();
			// a download cut short, or a reply that is not the changes
			db().updateDBProgrammaFromString("<data>" + cambio, null);
			db().updateDBProgrammaFromString("<html><body>Errore</body></html>", null);
			finisci();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(prima);
		}
		// No update crashed, and both the row and the stored date are unchanged.
		assertNull(caduta[0]);
		assertEquals("Aritmie e sport", sessione("204").get_TITOLO());
		assertEquals(data, prefs().getString(CHIAVE_DATA, null));

		// a change of an unknown table is skipped, the others apply
		String d2 = fra(2);
		// The item for the unknown table comes first; the Sessioni change still applies and the
		// date advances to d2.
		db().updateDBProgrammaFromString("<data>" + modifica("Sconosciuta", "1#101", "UPDATE", fra(1), "") + modifica("Sessioni", "204#101", "UPDATE", d2, "<_TITOLO>Cambiata</_TITOLO>") + "</data>", null);
		finisci();
		assertEquals("Cambiata", sessione("204").get_TITOLO());
		assertEquals(d2, prefs().getString(CHIAVE_DATA, null));
	}
}
