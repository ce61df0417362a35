package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InformazioniTest extends ConServer {

	/** App menu: info categories, the infos of the second one, an info with its subject's logo. */
	@Test
	public void infoAppCategoriaListaEDettaglioConLogo() throws Exception {
		Activity a = avvia(null);
		tocca(a, "Informazioni utili");
		assertEquals(Arrays.asList("Viaggio e alloggio", "Segreteria"), righe(a, R.id.informazioni_list_item_text));
		tocca(a, "Segreteria");
		assertEquals(Arrays.asList("Orari e contatti"), righe(a, R.id.info2_list_item_title));
		tocca(a, "Orari e contatti");

		InformazioniDettaglioFragment f = (InformazioniDettaglioFragment) schermo(a);
		assertEquals("Orari e contatti", ((TextView) f.getView().findViewById(R.id.info_dettaglio_titolo)).getText().toString());
		assertEquals("Orari e contatti", a.getActionBar().getTitle());
		assertTrue(f.getArguments().getString("_V_CORPO").contains("Aperta dalle 8 alle 19"));
		assertNotNull(((ImageView) f.getView().findViewById(R.id.info_dettaglio_img)).getDrawable());
	}

	/** The subject's logo is found by the second name, an item without its image: no logo, nothing fails. */
	@Test
	public void logoSenzaImmagine() throws Exception {
		cambia("apps/getOne.xml", "<item id=\"LOGO_SOGGETTO_SESSION_FILE_NAME#TC20#7\"><Src>file/img/logo_soggetto7.png</Src></item>",
				"<item id=\"LOGO_SPONSOR_SESSION_NAMETC20#7\"></item>");
		final Throwable[] caduta = {null};
		Thread.UncaughtExceptionHandler prima = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> caduta[0] = e);
		try {
			Activity a = avvia(null);
			tocca(a, "Informazioni utili");
			tocca(a, "Segreteria");
			tocca(a, "Orari e contatti");
			assertNull(((ImageView) schermo(a).getView().findViewById(R.id.info_dettaglio_img)).getDrawable());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(prima);
		}
		assertNull(caduta[0]);
	}

	/**
	 * Event info tree: a sub-list, a card with its photo strip whose photo opens the pager; the
	 * infos opened are marked read and their rows dimmed.
	 */
	@Test
	public void alberoInfoEventoSottolistaSchedaEFoto() throws Exception {
		Activity a = avvia("101");
		sezione(a, "Informazioni");
		assertEquals(Arrays.asList("Informazioni generali", "Segreteria", "Regolamento", "Foto della sede", "Video di benvenuto"),
				righe(a, R.id.menu_multi_list_item_title));
		tocca(a, "Informazioni generali");
		assertEquals(Arrays.asList("Sede", "Iscrizioni online"), righe(a, R.id.menu_multi_list_item_title));
		tocca(a, "Sede");

		MULTISchedaFragment scheda = (MULTISchedaFragment) schermo(a);
		assertEquals("Sede del congresso", ((TextView) scheda.getView().findViewById(R.id.scheda_titolo)).getText().toString());
		ViewGroup striscia = (ViewGroup) scheda.getView().findViewById(R.id.gallerylayout);
		assertEquals(1, striscia.getChildCount());
		striscia.getChildAt(0).performClick();
		finisci();
		PhotoPager2 pager = (PhotoPager2) schermo(a);
		PhotoFragment2 foto = (PhotoFragment2) pager.getChildFragmentManager().getFragments().get(0);
		assertEquals(a.getString(R.string.indirizzo) + "file/img/foto2.png", foto.getUrl());

		assertEquals(new HashSet<String>(Arrays.asList("1011", "10111")), a.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null));
		indietro(a);
		indietro(a);
		ListView lv = ((MULTIListaFragment) schermo(a)).getListView();
		assertEquals(0.5f, lv.getChildAt(0).getAlpha(), 0f);
		assertEquals(1f, lv.getChildAt(1).getAlpha(), 0f);
	}

	/** The INFORMAZIONE entry opens the info it names by id. */
	@Test
	public void infoPerIdApreLaSuaScheda() throws Exception {
		Activity a = avvia("101");
		sezione(a, "Segreteria");
		MULTISchedaFragment scheda = (MULTISchedaFragment) schermo(a);
		assertEquals("Segreteria organizzativa", ((TextView) scheda.getView().findViewById(R.id.scheda_titolo)).getText().toString());
	}

	/** An INFORMAZIONE entry whose info is not in the tree gives up with a notice. */
	@Test
	public void infoPerIdAssenteAvvisa() throws Exception {
		cambia("sezionieventi/getAll_101.xml", "<_ID_TIPO>1012</_ID_TIPO>", "<_ID_TIPO>999</_ID_TIPO>");
		Activity a = avvia("101");
		sezione(a, "Segreteria");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(a.getString(R.string.dati_non_pronti), ShadowToast.getTextOfLatestToast());
	}

	/** The lookup by id goes down the nested items; an unknown id finds nothing. */
	@Test
	public void ricercaInfoPerIdNellAlbero() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("stubs/server/data/model/INFO_TREE/getAll_101.xml")), "UTF-8");
		WauXMLDomParser albero = new WauXMLDomParser(new ByteArrayInputStream(xml.replaceAll(">\\s+<", "><").getBytes("UTF-8")));
		assertEquals("Iscrizioni online", InfoDetailLoadingFragment.getItemParser(albero, "10112").getDirectChild("Titolo").getTextContent());
		assertEquals("FOTO", InfoDetailLoadingFragment.getItemParser(albero, "1014").getDirectChild("_TIPO").getTextContent());
		assertNull(InfoDetailLoadingFragment.getItemParser(albero, "999"));
	}

	/** The event's info list, its file missing, is empty when the app comes back from the background. */
	@Test
	public void infoEventoSenzaFileTornaVuota() throws Exception {
		server.scrivi("model/INFO_TREE/getAll_101.xml", "<data><item>"); // the server fails on it: no file
		evento("101");
		ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class, new Intent()).setup();
		finisci();
		annunciOk(c.get());
		sezione(c.get(), "Informazioni");
		c.pause().resume();
		assertEquals(0, lista(c.get()).getCount());
	}
}
