/*
 * Robolectric tests that start the app the way the launcher does, going through PreLoginActivity
 * into AppActivity. They check the header, the help shown on the first start, the rotating
 * sponsor, the app-level ad that gates the menu, every menu item in list form and in button form,
 * a news notification, and a round trip into an event and back. When a test needs a different
 * setup, the served XML is rewritten through the server before the start. The helper aperto reads
 * and consumes the next started activity and records it in avviata, which dopoAnnuncio then
 * checks, so dopoAnnuncio must follow aperto for each pick.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the app home, its ads, its menu (list and buttons), the events list. */
public class AppActivityTest extends ConServer {

	/** What the app-menu items open, in menu order; PDF opens a viewer, Eventi its ad first. */
	private static final String[] VOCI = { "MULTIListaFragment", "MULTISchedaFragment", "WebPageFragment", "application/pdf",
			"PlayerFragment", "PhotoPager2", "LuoghiListaFragment", "AdsActivity", "InformazioniCategorieFragment" };

	/**
	 * Opens PreLoginActivity with an empty intent, takes the intent it started, and checks that it
	 * targets AppActivity. Callers reuse it as the launch intent and may add extras to it, such as
	 * idNews.
	 */
	private Intent avvio() throws InterruptedException {
		Intent avvio = shadowOf(apri(PreLoginActivity.class, new Intent())).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), avvio.getComponent().getClassName());
		return avvio;
	}

	private AppActivity avviaApp() throws InterruptedException {
		return apri(AppActivity.class, avvio());
	}

	/**
	 * Holds the intent read by the latest aperto call, or null when that pick started no activity;
	 * dopoAnnuncio acts on it.
	 */
	private Intent avviata;

	/** The screen the last pick opened: a started activity (its type or class), else the fragment. */
	private String aperto(Activity a) {
		// Reading the next started activity also removes it, so each started intent is seen only
		// once.
		Intent i = avviata = shadowOf(a).getNextStartedActivity();
		if (i != null) {
			// A MIME type wins, so the PDF item reports "application/pdf". Otherwise everything up
			// to the last dot is stripped, so ".activities.AdsActivity" becomes "AdsActivity".
			return i.getType() != null ? i.getType() : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
		}
		// No activity was started, so the pick replaced the fragment in place.
		return schermo(a).getClass().getSimpleName();
	}

	private static String annuncioDiOggi(String item) {
		// Builds one ad item whose window runs from an hour before now to an hour after, so it is
		// current whenever the test runs; at 10:00 it spans 09:00 to 11:00. Its _ID_ITEM value
		// comes back as the "item" extra of the ad that gets started.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
		long ora = System.currentTimeMillis();
		return "<item id=\"90\"><_ID_ITEM>" + item + "</_ID_ITEM><_D_INIZIO>" + f.format(new Date(ora - 3600000)) + "</_D_INIZIO><_D_FINE>"
				+ f.format(new Date(ora + 3600000)) + "</_D_FINE><Src>file/img/ads3.png</Src></item>";
	}

	@Test
	public void avvioApreLaHomeDellAppConAiutoEMenu() throws Exception {
		AppActivity app = avviaApp();
		assertEquals("TC", app.getActionBar().getTitle());
		ImageView header = app.findViewById(R.id.header);
		assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) header.getBackground()).getColor());
		assertTrue(header.getDrawable() instanceof BitmapDrawable);
		// The help dialog appears on the first start, showing the start-app message.
		AlertDialog aiuto = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aiuto.isShowing());
		assertEquals(app.getString(R.string.help_start_app), shadowOf(aiuto).getMessage().toString());
		ListView menu = schermo(app).getView().findViewById(android.R.id.list);
		// The list holds one entry per VOCI element.
		assertEquals(VOCI.length, menu.getAdapter().getCount());
	}

	@Test
	public void sponsorARotazioneEAiutoSoloAlPrimoAvvio() throws Exception {
		AppActivity app = avviaApp();
		ImageView sponsor = app.findViewById(R.id.sponsor);
		// Advancing the main looper 10 seconds twice must show a different bitmap the second time,
		// which proves the sponsor rotates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		BitmapDrawable primo = (BitmapDrawable) sponsor.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotSame(primo.getBitmap(), ((BitmapDrawable) sponsor.getDrawable()).getBitmap());
		// A second start adds no dialog, so the help is shown only on the first start.
		int dialoghi = ShadowDialog.getShownDialogs().size();
		avviaApp();
		assertEquals(dialoghi, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void annuncioDellAppPrimaDelMenuOkProsegueAnnullaChiude() throws Exception {
		server.scrivi("advertisingapp/getAll.xml", "<data>" + annuncioDiOggi("-1") + "</data>");
		AppActivity app = avviaApp();
		// With a current app ad served, the app first starts AdsActivity for a result, and no
		// fragment exists until that result arrives.
		IntentForResult ads = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("-1", ads.intent.getStringExtra("item"));
		assertNull(schermo(app));
		AdsActivity annuncio = apri(AdsActivity.class, ads.intent);
		assertTrue(((ImageView) annuncio.findViewById(R.id.ads_immagine)).getDrawable() instanceof BitmapDrawable);
		annuncio.findViewById(R.id.ads_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(annuncio).getResultCode());
		// Returning RESULT_OK to the app is what lets the menu fragment appear.
		shadowOf(app).receiveResult(ads.intent, Activity.RESULT_OK, null);
		finisci();
		assertTrue(schermo(app) instanceof MenuListaFragment);

		// On the second start, cancelling the ad finishes the whole app.
		app = avviaApp();
		ads = shadowOf(app).getNextStartedActivityForResult();
		annuncio = apri(AdsActivity.class, ads.intent);
		annuncio.findViewById(R.id.ads_annulla).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(annuncio).getResultCode());
		shadowOf(app).receiveResult(ads.intent, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
	}

	@Test
	public void ogniVoceDelMenuApreLaSuaSchermata() throws Exception {
		AppActivity app = avviaApp();
		for (int i = 0; i < VOCI.length; i++) {
			ListView menu = schermo(app).getView().findViewById(android.R.id.list);
			// Position and id are both the index, matching the menu order in VOCI.
			menu.performItemClick(null, i, i);
			finisci();
			assertEquals(VOCI[i], aperto(app));
			// Index 2 is the web page item, whose URL carries the app code.
			if (i == 2) {
				WebView web = (WebView) schermo(app).getView();
				assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("file/pagina.html?app=TC20"));
			}
			dopoAnnuncio(app);
			// Pops the opened screen so that the next pass finds the menu list again.
			app.getFragmentManager().popBackStackImmediate();
		}
	}

	/** After the Eventi item's ad, OK opens the item. */
	private void dopoAnnuncio(Activity app) throws InterruptedException {
		// Runs only when the last pick started an activity by component. That activity must be the
		// Eventi ad, carrying item "8"; once it is accepted, the events list shows.
		if (avviata != null && avviata.getComponent() != null) {
			assertEquals("8", avviata.getStringExtra("item"));
			shadowOf(app).receiveResult(avviata, Activity.RESULT_OK, null);
			finisci();
			assertTrue(schermo(app) instanceof EventiMultiFragment);
		}
	}

	@Test
	public void annuncioDiUnaVoceDellaListaOkApreLaVoce() throws Exception {
		AppActivity app = avviaApp();
		tocca(app, "Guida all'app");
		tocca(app, "Come iniziare");
		// Picking a list entry first starts that entry's ad, here for item "11". annunciOk then
		// accepts it and the entry opens.
		assertEquals("11", shadowOf(app).peekNextStartedActivity().getStringExtra("item"));
		annunciOk(app);
		assertTrue(schermo(app) instanceof MULTISchedaFragment);
	}

	@Test
	public void conMenuABottoniOgniBottoneApreLaSuaVoce() throws Exception {
		// Reads the served app description from the server's work folder and switches
		// _F_MENU_BOTTONI from 0 to 1. The menu then becomes buttons, and no menu fragment is
		// created.
		String app0 = new String(Files.readAllBytes(new File(server.getLavoro(), "apps/getOne.xml").toPath()), "UTF-8");
		server.scrivi("apps/getOne.xml", app0.replace("<_F_MENU_BOTTONI>0", "<_F_MENU_BOTTONI>1"));
		AppActivity app = avviaApp();
		assertNull(schermo(app));
		List<View> bottoni = bottoni(app.findViewById(R.id.button_container));
		// There is one button per VOCI entry, in the same order as the list.
		assertEquals(VOCI.length, bottoni.size());
		for (int i = 0; i < VOCI.length; i++) {
			bottoni.get(i).performClick();
			finisci();
			assertEquals(VOCI[i], aperto(app));
			dopoAnnuncio(app);
		}
		// After the picks, the sliding panel that holds the buttons is collapsed.
		assertEquals(SlidingUpPanel.PanelState.COLLAPSED, app.getSlidingUpPanel().getPanelState());
	}

	@Test
	public void conMenuABottoniLaNotificaDiUnaNewsApreSoloLaNews() throws Exception {
		cambia("apps/getOne.xml", "<_F_MENU_BOTTONI>0", "<_F_MENU_BOTTONI>1");
		// A news notification passes idNews; with the button menu, the back stack holds only the
		// news screen.
		AppActivity app = apri(AppActivity.class, avvio().putExtra("idNews", "901"));
		assertTrue(schermo(app) instanceof NewsFragment);
		assertEquals(1, app.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void eventoSiApreDallElencoEIndietroTornaAllApp() throws Exception {
		// by date, not by text: 02/01/2027 comes after 12/03/2026
		cambia("eventi/getAll.xml", "15/10/2026", "02/01/2027");
		// The controller is kept so that the app can be paused and resumed around the event.
		ActivityController<AppActivity> controllo = Robolectric.buildActivity(AppActivity.class, avvio()).setup();
		finisci();
		AppActivity app = controllo.get();
		ListView menu = schermo(app).getView().findViewById(android.R.id.list);
		// Index 7 is the Eventi item, which first starts its ad; OK is returned to it before the
		// events list appears.
		menu.performItemClick(null, 7, 7);
		finisci();
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		finisci();
		ListView eventi = ((EventiMultiFragment) schermo(app)).getListView();
		// Two events are listed; the changed date checks that ordering goes by date.
		assertEquals(2, eventi.getAdapter().getCount());
		eventi.performItemClick(null, 0, 0);
		finisci();
		IntentForResult evento = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(ContainerActivity.class.getName(), evento.intent.getComponent().getClassName());
		// Request code 15 is the code the events list uses to open an event.
		assertEquals(15, evento.requestCode);
		// The app is paused while the event container runs, as happens when another activity
		// covers it.
		controllo.pause();
		ContainerActivity container = apri(ContainerActivity.class, evento.intent);
		assertEquals("101", container.getIdEvento());
		ListView sezioni = menu(container);
		// The first section entry is the return to the app, labelled tornaApp; clicking it
		// finishes the container.
		assertEquals(app.getString(R.string.tornaApp), ((TextView) sezioni.getAdapter().getView(0, null, sezioni).findViewById(R.id.menu_sinistra_nome)).getText().toString());
		sezioni.performItemClick(sezioni.getAdapter().getView(0, null, sezioni), 0, 0);
		assertTrue(container.isFinishing());
		// Back in the app, the cancelled result must not close it, and the stored current event
		// goes back to "appMULTI".
		shadowOf(app).receiveResult(evento.intent, Activity.RESULT_CANCELED, null);
		controllo.resume();
		assertFalse(app.isFinishing());
		assertEquals("appMULTI", app.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", null));
	}
}
