/*
 * Checks the periodic refresh by moving the main looper's clock. Each test changes server data
 * with cambia or aggiungiItem, lets three minutes pass with treMinuti, and then checks the open
 * screen, the drawer menu, the listener's notices or the app's saved files. Tests that run with no
 * screen open register a listener through ascolta after the first pass is done, so the list holds
 * only notices raised by later intervals. Failures are caused by stopping the server or by serving
 * broken XML, and a later interval must download again whatever failed.
 */
package com.pellaTia.apptc20.datafetch;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The refresh every 3 minutes fetches the sections changed on the server. */
public class AggiornamentoDatiTest extends ConServer {

	@Test
	public void modificheSulServerSiVedonoNellEventoAperto() throws Exception {
		Activity a = apriEvento("101");
		sezione(a, "News");
		server.aggiungiItem("model/NEWS_EVENTO/getAll_101.xml", "<item id=\"914\"><_ID_NEWS>914</_ID_NEWS><_ID_EVENTO>101</_ID_EVENTO>"
				+ "<_D_NEWS>13/12/2025 09:00:00</_D_NEWS><_TESTO>Navetta dalle 8</_TESTO></item>");
		cambia("sezionieventi/getAll_101.xml", ">Segreteria<", ">Accoglienza<");
		// Checked before the interval, so the later assertions prove that the refresh brought the
		// item in, not the first load.
		assertFalse(testo(a).contains("Navetta dalle 8"));

		treMinuti();
		assertTrue(testo(a).contains("Navetta dalle 8"));
		assertTrue(testo(menu(a)).contains("Accoglienza"));
	}

	@Test
	public void homeCambiataSiRidisegna() throws Exception {
		Activity a = apriEvento("101");
		sezione(a, "Home");
		cambia("eventi/getOne_101.xml", "Congresso Nazionale 2026", "Congresso di primavera");

		treMinuti();
		assertTrue(testo(a).contains("Congresso di primavera"));
	}

	@Test
	public void infoDellAppCambiateSiVedonoNellElenco() throws Exception {
		evento("appMULTI");
		AppActivity a = apri(AppActivity.class, new Intent());
		tocca(a, "Informazioni utili");
		cambia("categorie_info_app/getAll.xml", "Viaggio e alloggio", "Viaggi e hotel");

		treMinuti();
		assertTrue(testo(a).contains("Viaggi e hotel"));
	}

	@Test
	public void soloLaSezioneConDataNuovaSiRiscaricaEResta() throws Exception {
		List<Sezione.TipoSezione> avvisi = ascolta();
		treMinuti();
		// An interval with nothing changed on the server must raise no notice at all.
		assertTrue(avvisi.isEmpty());

		cambia("menuapp/getAll.xml", "Chi siamo", "Chi siamo adesso");
		treMinuti();
		// Only the changed menu section is reported, and only once; a second type or a repeat
		// would change this string.
		assertEquals("[MENU_APP]", avvisi.toString());
		assertTrue(fileApp("menu_app.xml").contains("Chi siamo adesso"));
		// one polling chain: one request of the dates each interval
		assertEquals(3, ShadowLog.getLogsForTag("TIMER").stream().filter(l -> "RUN".equals(l.msg)).count());
	}

	@Test
	public void pollOSezioneNonScaricatiSiRiprovanoAlGiroDopo() throws Exception {
		ascolta();
		server.ferma(); // the poll itself fails
		treMinuti();
		server = ServerStandIn.avvia();
		File luoghi = new File(server.getLavoro(), "luoghi_app/getAll.xml");
		String nuovo = new String(Files.readAllBytes(luoghi.toPath()), StandardCharsets.UTF_8).replace("Sede della segreteria", "Nuova sede");
		// After a round where the poll itself failed, this round gets past the poll and fails on
		// the section download instead.
		server.scrivi("luoghi_app/getAll.xml", "<data><item>"); // the server fails on it
		treMinuti();

		// the same change, now served without error
		long data = luoghi.lastModified();
		Files.write(luoghi.toPath(), nuovo.getBytes(StandardCharsets.UTF_8));
		// Restoring the earlier modification time keeps the file's date as it was in the failed
		// round. The new content can then only arrive because the failed section is fetched again.
		luoghi.setLastModified(data);
		treMinuti();
		assertTrue(fileApp("luoghi_app.xml").contains("Nuova sede"));
	}

	/** The app's refresh with no screen open, after its first pass; the notices it sends next. */
	private static List<Sezione.TipoSezione> ascolta() throws InterruptedException {
		evento("appMULTI");
		CentraleNotificheDatiCambiati centrale = CentraleNotificheDatiCambiati.getInstance(RuntimeEnvironment.getApplication());
		centrale.setEmail("NO_LOGIN");
		// Waiting here, before the listener is added, keeps notices from the first pass out of the
		// returned list.
		finisci();
		final List<Sezione.TipoSezione> avvisi = new ArrayList<>();
		centrale.addListener(new SezioneCambiataListener() {
			@Override
			public void onSezioneCambiata(Sezione.TipoSezione tipo) {
				avvisi.add(tipo);
			}
		});
		// The list is live: later intervals append to it through the listener.
		return avvisi;
	}

	private static String fileApp(String nome) throws Exception {
		// Reads a saved section file under the appMULTI folder as UTF-8; Files.readAllBytes throws
		// if the file was never written.
		return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appMULTI/" + nome).toPath()), StandardCharsets.UTF_8);
	}

	/** Lets the refresh interval (3 min) pass, then its downloads finish. */
	private static void treMinuti() throws InterruptedException {
		// idleFor moves the main looper's clock forward and runs every task due in that span,
		// which is what fires the refresh timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		finisci();
	}
}
