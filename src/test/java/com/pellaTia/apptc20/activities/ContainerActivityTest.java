/*
 * Robolectric tests for ContainerActivity, the screen of a single event. An event opened the way
 * the app's events list opens it first starts an ad and shows no screen until that result comes
 * back: OK shows HOME, cancel finishes. Event 101 uses a section list whose entries open the
 * fragments named in SCHERMATE, each pick logging one analytics hit; event 102 uses a sliding
 * panel of buttons instead. Other tests cover sponsor rotation after a refresh or a rotation, two
 * quick picks in a row, and a push notification that opens an event.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The event container, its ads, its HOME, its section menu in both forms. */
public class ContainerActivityTest extends ConServer {

	/** Opens the event as the events list of the app does. */
	private ContainerActivity apriDaElenco(String id) throws InterruptedException {
		// A plain activity is the caller, so the intent that PreLoginActivity.apri starts can be
		// read back from it.
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// The eventoInMulti flag and request code 15 match what the app's events list sends.
		PreLoginActivity.apri(app, id, new Intent().putExtra("eventoInMulti", true), 15);
		finisci();
		return apri(ContainerActivity.class, shadowOf(app).getNextStartedActivity());
	}

	/** The screen each section type opens (programme sections: see MenuDinamicoGestoreClickTest). */
	private static final Map<Sezione.TipoSezione, String> SCHERMATE = new HashMap<Sezione.TipoSezione, String>();
	static {
		// Flat pairs of a section type name and the expected fragment simple name. Types missing
		// here, such as the programme ones, are skipped by the tests.
		String[] coppie = { "HOME", "HomeFragment", "INFORMAZIONI", "MULTIListaFragment", "INFORMAZIONE", "MULTISchedaFragment",
				"PROGRAMMA_CARTACEO", "MenuProgrammaFragment", "ESPOSITORI", "EspositoriListaFragment", "LUOGHI", "LuoghiListaFragment",
				"EPOSTER", "EposterTopicsFragment", "DOCUMENTI", "DocumentiCategorie", "NEWS_EVENTO", "NewsFragment", "PROGRAMMA",
				"ProgrammaFragment", "LIVE", "LiveFragment", "FOTO_MANAGER", "RollListFragment", "CHAT", "ContattiFragment", "TELEVOTER",
				"TelevoterSessioneFragment", "DATI_PERSONALI", "DatiPersonaliFragment", "WEB", "WebPageFragment" };
		// Steps by two to pair each type name with the next element. valueOf throws at class load
		// if a name is not a TipoSezione constant, which fails every test in the class.
		for (int i = 0; i < coppie.length; i += 2) {
			SCHERMATE.put(Sezione.TipoSezione.valueOf(coppie[i]), coppie[i + 1]);
		}
	}

	@Test
	public void eventoMostraHomeBannerEApreOgniSezioneDalMenu() throws Exception {
		ContainerActivity evento = apriDaElenco("101");
		// Accepts the event's opening ad so that HOME and the menu get built.
		shadowOf(evento).receiveResult(shadowOf(evento).getNextStartedActivity(), Activity.RESULT_OK, null);
		finisci();
		ImageView header = evento.findViewById(R.id.header);
		assertEquals(Color.parseColor("#007878"), ((ColorDrawable) header.getBackground()).getColor());
		assertTrue(header.getDrawable() instanceof BitmapDrawable);
		ListView menu = menu(evento);
		@SuppressWarnings("unchecked")
		ArrayAdapter<Sezione> sezioni = (ArrayAdapter<Sezione>) menu.getAdapter();
		// the back entry, then the sections in _N_ORD order
		assertEquals(Sezione.TipoSezione.INDIETRO, sezioni.getItem(0).getTipoSezione());
		assertEquals("Home", sezioni.getItem(1).getNomeSezione());
		assertEquals("Informazioni", sezioni.getItem(2).getNomeSezione());
		assertEquals("Sito del congresso", sezioni.getItem(sezioni.getCount() - 1).getNomeSezione());
		// Starts at 1 to skip the back entry.
		for (int i = 1; i < sezioni.getCount(); i++) {
			Sezione sezione = sezioni.getItem(i);
			// Sections with no expected screen in SCHERMATE are not clicked.
			if (!SCHERMATE.containsKey(sezione.getTipoSezione())) {
				continue;
			}
			// Clearing the log first lets the test count exactly the analytics hits of this one
			// pick.
			ShadowLog.clear();
			menu.performItemClick(sezioni.getView(i, null, menu), i, i);
			finisci();
			// A section can have its own ad, which is accepted before the screen is checked.
			annunciOk(evento);
			assertEquals(sezione.getNomeSezione(), SCHERMATE.get(sezione.getTipoSezione()), schermo(evento).getClass().getSimpleName());
			assertEquals(sezione.getNomeSezione(), evento.getActionBar().getTitle());
			assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").size());
			// The hit carries the event id as category, MENU as action and the section's id as
			// label.
			assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("&ec=101, &ea=MENU, &el=" + sezione.getIdSezione() + ","));
		}
	}

	@Test
	public void annunciPrimaDellEventoEPrimaDellaSezione() throws Exception {
		ContainerActivity evento = apriDaElenco("101");
		// The first started activity is the event-level ad, whose item is empty; nothing is on
		// screen yet.
		Intent ads = shadowOf(evento).getNextStartedActivity();
		assertEquals(AdsActivity.class.getName(), ads.getComponent().getClassName());
		assertEquals("", ads.getStringExtra("item"));
		assertNull(schermo(evento));
		shadowOf(evento).receiveResult(ads, Activity.RESULT_OK, null);
		finisci();
		assertTrue(schermo(evento) instanceof HomeFragment);

		ListView menu = menu(evento);
		// Position 6 counts the back entry at position 0.
		int espositori = 6;
		assertEquals("Espositori", ((Sezione) menu.getAdapter().getItem(espositori)).getNomeSezione());
		menu.performItemClick(menu.getAdapter().getView(espositori, null, menu), espositori, espositori);
		finisci();
		ads = shadowOf(evento).getNextStartedActivity();
		// The section's own ad carries item "10106", and HOME stays on screen until OK comes back.
		assertEquals("10106", ads.getStringExtra("item"));
		assertTrue(schermo(evento) instanceof HomeFragment);
		shadowOf(evento).receiveResult(ads, Activity.RESULT_OK, null);
		finisci();
		assertTrue(schermo(evento) instanceof EspositoriListaFragment);

		// A fresh open whose opening ad is cancelled finishes the container.
		evento = apriDaElenco("101");
		shadowOf(evento).receiveResult(shadowOf(evento).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(evento.isFinishing());
	}

	@Test
	public void conPannelloInBassoOgniBottoneApreLaSuaSezione() throws Exception {
		ContainerActivity evento = apriDaElenco("102");
		SlidingUpPanel pannello = evento.findViewById(R.id.sliding_layout);
		// Event 102 has the panel instead of the drawer.
		assertNull(evento.findViewById(R.id.drawer_layout));
		List<View> bottoni = bottoni(evento.findViewById(R.id.button_container));
		// Only buttons tagged with a Sezione are sections; any other button in the container, such
		// as the back button, is dropped.
		bottoni.removeIf(b -> !(b.getTag() instanceof Sezione));
		assertEquals(5, bottoni.size());
		// the menu is the first screen, until a pick
		assertEquals(SlidingUpPanel.PanelState.EXPANDED, pannello.getPanelState());
		assertNull(schermo(evento));
		for (View bottone : bottoni) {
			Sezione sezione = (Sezione) bottone.getTag();
			ShadowLog.clear();
			bottone.performClick();
			finisci();
			assertEquals(SCHERMATE.get(sezione.getTipoSezione()), schermo(evento).getClass().getSimpleName());
			assertEquals(sezione.getNomeSezione(), evento.getActionBar().getTitle());
			// Each pick sets the title to the section name and collapses the panel.
			assertEquals(SlidingUpPanel.PanelState.COLLAPSED, pannello.getPanelState());
			assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("&el=" + sezione.getIdSezione() + ","));
		}
		// inside the app the panel's back button goes back to it
		evento.findViewById(R.id.back_button).performClick();
		assertTrue(evento.isFinishing());
	}

	@Test
	public void sezioneSenzaTipoNotoNonFermaIlMenuABottoni() throws Exception {
		// Gives one section the code NEWS_APP in place of DATI_PERSONALI; the button row is still
		// built with five sections.
		cambia("sezionieventi/getAll_102.xml", "<_COD_SEZIONE>DATI_PERSONALI", "<_COD_SEZIONE>NEWS_APP");
		ContainerActivity evento = apriDaElenco("102");
		List<View> bottoni = bottoni(evento.findViewById(R.id.button_container));
		bottoni.removeIf(b -> !(b.getTag() instanceof Sezione));
		assertEquals(5, bottoni.size());
	}

	@Test
	public void primaVoceFigliaNonToglieAltezzaAiBottoni() throws Exception {
		// Moves the first top-level section under parent 10203; every button must still be laid
		// out with a non-zero height.
		cambia("sezionieventi/getAll_102.xml", "<_ID_PADRE>-1</_ID_PADRE><_N_ORD>1<", "<_ID_PADRE>10203</_ID_PADRE><_N_ORD>1<");
		ContainerActivity evento = apriDaElenco("102");
		for (View b : bottoni(evento.findViewById(R.id.button_container)))
			assertTrue(b.getHeight() > 0);
	}

	/**
	 * A second sponsor item, added to event 101's sponsor list so that two sponsors alternate.
	 */
	private static final String SECONDO_SPONSOR = "<item id=\"SPONSOR_PHONE_101b\"><Src>file/img/logo_soggetto8.png</Src></item>";

	/** The sponsor shown after each 10 s. */
	private static Bitmap sponsorDopo10s(Activity a) {
		// Lets 10 seconds of main-looper time pass, which is one rotation step, then reads the
		// bitmap shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.sponsor)).getDrawable()).getBitmap();
	}

	@Test
	public void homeConMenoSponsorLaRotazioneProsegue() throws Exception {
		// Starts with two sponsors and runs one rotation step.
		cambia("eventi/getOne_101.xml", "</RisorseSponsor>", SECONDO_SPONSOR + "</RisorseSponsor>");
		ContainerActivity evento = apriEvento("101");
		sponsorDopo10s(evento);
		// the refresh brings a HOME with one sponsor
		cambia("eventi/getOne_101.xml", SECONDO_SPONSOR, "");
		// Deleting the stored HOME file makes the section change reload HOME from the served XML,
		// which now lists one sponsor.
		new XmlUrlCreator(evento).getFileForSezione("HOME").delete();
		evento.onSezioneCambiata(Sezione.TipoSezione.HOME);
		finisci();
		// Rotation must go on, without failing, over the shorter list.
		assertNotNull(sponsorDopo10s(evento));
	}

	@Test
	public void dopoUnaRotazioneGliSponsorRuotanoComePrima() throws Exception {
		cambia("eventi/getOne_101.xml", "</RisorseSponsor>", SECONDO_SPONSOR + "</RisorseSponsor>");
		evento("101");
		// The intent is empty because evento("101") has already set the current event.
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class, new Intent()).setup();
		finisci();
		annunciOk(c.get());
		// Turning to landscape recreates the activity, and annunciOk runs again for the new
		// instance.
		Configuration orizzontale = new Configuration(c.get().getResources().getConfiguration());
		orizzontale.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(orizzontale);
		finisci();
		annunciOk(c.get());
		// After rotation plus pause and resume, the next three steps must show first, other,
		// first, so the two sponsors strictly alternate.
		c.pause().resume();
		// the two sponsors alternate, each once
		Bitmap primo = sponsorDopo10s(c.get());
		assertNotSame(primo, sponsorDopo10s(c.get()));
		assertSame(primo, sponsorDopo10s(c.get()));
	}

	@Test
	public void dueScelteInFilaNonLascianoAtteseAperte() throws Exception {
		ContainerActivity evento = apriEvento("101");
		ListView menu = menu(evento);
		// Two picks are made before the queued work runs.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0); // Home, twice
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		finisci();
		assertTrue(schermo(evento) instanceof HomeFragment);
		// nothing is left polling every 100 ms for the first pick
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second, the next scheduled task is more than 100 ms away, so no polling loop
		// for the first pick was left behind.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 100);
	}

	@Test
	public void pushDiUnEventoApreQuellEventoColSuoMenu() throws Exception {
		// A push carries idEvento and idNews; PreLoginActivity passes idNews on to the container
		// and finishes itself.
		Activity avvio = apri(PreLoginActivity.class, new Intent().putExtra("idEvento", "102").putExtra("idNews", "7"));
		Intent intent = shadowOf(avvio).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("idNews"));
		assertTrue(avvio.isFinishing());
		ContainerActivity evento = apri(ContainerActivity.class, intent);
		assertEquals("102", evento.getIdEvento());
		// Event 102 uses the sliding panel.
		assertNotNull(evento.findViewById(R.id.sliding_layout));
	}
}
