/*
 * Tests the exhibitors section of event 101. It has two tabs, one listing by category and one by
 * name, and an exhibitor opens on the floor plan with a marker. Other tests cover the screen
 * chosen for each exhibitor from its plan, cards and links, collapsible categories, tab colours,
 * unreadable data, and a grid tile reused while a cover is still loading. Private fields of
 * TouchImageView are read through ReflectionHelpers to check the marker and to fire its balloon
 * listener.
 */
package com.pellaTia.apptc20.fragments;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.touchimage.TouchImageView;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EspositoriListaFragmentTest extends ConServer {

	@Test
	public void espositoriPerCategoriaEPerNomeApronoLaPlanimetriaColMarcatore() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		// The section has two tabs and opens by category: the first row of each category carries
		// the category's name.
		assertEquals(2, a.getActionBar().getTabCount());
		assertEquals(Arrays.asList("Dispositivi / Alfa Medical", "Delta Diagnostica", "Editoria / Gamma Editore",
				"Farmaceutica / Beta Pharma", "Epsilon Servizi"), righe(a));
		// Tab 0 lists by name, each row led by its initial.
		a.getActionBar().getTabAt(0).select();
		finisci();
		assertEquals(Arrays.asList("A / Alfa Medical", "B / Beta Pharma", "D / Delta Diagnostica",
				"E / Epsilon Servizi", "G / Gamma Editore"), righe(a));

		tocca(a, 0);
		TouchImageView plan = schermo(a).getView().findViewById(R.id.plan_touchimage);
		assertNotNull(plan.getBitmap());
		// The marker sits at the coordinates of the tapped exhibitor.
		assertArrayEquals(new float[] { 20, 30 }, (float[]) ReflectionHelpers.getField(plan, "mMarcatore"), 0);
		// i vicini sono gli espositori della stessa categoria
		assertEquals(Arrays.asList("20", "70"), schermo(a).getArguments().getStringArrayList("coordX"));
		((TouchImageView.OnMarkerClick) ReflectionHelpers.getField(plan, "mOnMarkerClick")).onBalloonClick(0, 0);
		// After the balloon click, waiting lets the detail screen open; its text starts with the
		// name and the stand.
		finisci();
		assertTrue(testo(schermo(a).getView()), testo(schermo(a).getView()).startsWith("Alfa Medical / Stand: A"));
	}

	@Test
	public void laSchermataDellEspositoreDipendeDaPlanimetriaSchedeELink() throws Exception {
		// Adds an exhibitor whose only card holds an external link; it is the last row by name.
		server.aggiungiItem("model/ESPOSITORI/getAll_101.xml", "<item id=\"46\"><_ID_ESPOSITORE>46</_ID_ESPOSITORE>"
				+ "<_TITOLO>Zeta Link</_TITOLO><_ID_CATEGORIA>53</_ID_CATEGORIA><Schede><scheda id=\"4601\"><_TITOLO>Zeta</_TITOLO>"
				+ "<_DESCRIZIONE>https://esempio.it/zeta</_DESCRIZIONE><_F_LINK_ESTERNI_DESCRIZIONE>1</_F_LINK_ESTERNI_DESCRIZIONE>"
				+ "</scheda></Schede></item>");
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		a.getActionBar().getTabAt(0).select();
		finisci();
		EspositoriAdapter adapter = (EspositoriAdapter) ((EspositoriListaFragment) schermo(a)).getListAdapter();
		// Alfa e Beta (due schede) hanno la planimetria, Delta una scheda, Epsilon solo la locandina,
		// Gamma un link interno, Zeta un link esterno
		Class<?>[] attese = { PlanFragment.class, PlanFragment.class, EspositoreDettaglioFragment.class,
				EspositoriBookCaseFragment.class, WebPageFragment.class };
		for (int i = 0; i < attese.length; i++) {
			// Indices follow the adapter's name order, so 0 to 4 map to the five exhibitors
			// already on the server.
			assertEquals(attese[i], EspositoriListaFragment.preparaAperturaEspositore(i, adapter, null, a).getFrag().getClass());
		}
		// The added exhibitor, sixth by name, gets no fragment; its external link starts an
		// activity instead.
		assertNull(EspositoriListaFragment.preparaAperturaEspositore(5, adapter, null, a));
		assertEquals("https://esempio.it/zeta", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void categorieCollassabiliDelTipoApronoLaPaginaDellaCategoria() throws Exception {
		// Turns on collapsible categories and sets the section's _URL to 1, which keeps only
		// exhibitors of that type.
		cambia("sezionieventi/getAll_101.xml", "<_URL></_URL><_F_ESPOSITORI_ORD>S</_F_ESPOSITORI_ORD><_F_CATEGORIE_COLLASSABILI>0",
				"<_URL>1</_URL><_F_ESPOSITORI_ORD>S</_F_ESPOSITORI_ORD><_F_CATEGORIE_COLLASSABILI>1");
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		// Editoria ha solo espositori di tipo 2
		assertEquals(Arrays.asList("Dispositivi", "Farmaceutica"), righe(a));
		tocca(a, 0);
		// A category row opens an intermediate page with its own two tabs.
		assertTrue(schermo(a) instanceof EspositoriIntermedioFragment);
		assertEquals(2, a.getActionBar().getTabCount());
		assertEquals(Arrays.asList("Alfa Medical", "Delta Diagnostica"), righe(a));
		tocca(a, 1);
		assertTrue(testo(schermo(a).getView()).startsWith("Delta Diagnostica / Stand: B"));
		// Farmaceutica ha anche Epsilon, di tipo 2
		indietro(a);
		// Two back steps leave the exhibitor and then the category page.
		indietro(a);
		tocca(a, 1);
		assertEquals(Arrays.asList("Beta Pharma"), righe(a));
	}

	/** The unselected tab's text keeps its colour apart from its background. */
	private static void coloriDelleSchede(ContainerActivity a) throws InterruptedException {
		// Selecting tab 0 leaves tab 1 as the unselected tab checked below.
		a.getActionBar().getTabAt(0).select();
		finisci();
		TextView altra = (TextView) a.getActionBar().getTabAt(1).getCustomView();
		// The tab's custom view is a TextView with a GradientDrawable background; equal colours
		// would make its label unreadable.
		assertNotEquals(altra.getCurrentTextColor(), ((GradientDrawable) altra.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void laSchedaNonSceltaSiLegge() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		coloriDelleSchede(a);
	}

	@Test
	public void laSchedaNonSceltaDellaPaginaCategoriaSiLegge() throws Exception {
		cambia("sezionieventi/getAll_101.xml", "<_F_CATEGORIE_COLLASSABILI>0", "<_F_CATEGORIE_COLLASSABILI>1");
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		// Tapping the first category opens its intermediate page, with tabs of its own.
		tocca(a, 0);
		coloriDelleSchede(a);
	}

	@Test
	public void senzaDatiLeggibiliGliEspositoriSonoUnaListaVuota() throws Exception {
		server.scrivi("model/ESPOSITORI/getAll_101.xml", "<data><item>"); // the server fails on it: no file
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		// With no file, the list is empty rather than failing.
		assertEquals(0, lista(a).getCount());
		a.getActionBar().getTabAt(1).select(); // the selected tab again

		File f = new XmlUrlCreator(a).getFileForSezione("ESPOSITORI"); // a file that does not read
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<data><item>".getBytes("UTF-8"));
		// A change notice makes the section read the broken file again, and the list must stay
		// empty.
		CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(Sezione.TipoSezione.ESPOSITORI);
		finisci();
		assertEquals(0, lista(a).getCount());
	}

	@Test
	public void copertinaInArrivoNonCopreLaSchedaDelRiquadroRiusato() throws Exception {
		// Adds a second card, with no cover image, after the one that has a cover.
		cambia("model/ESPOSITORI/getAll_101.xml", "<Src>file/img/scheda2.png</Src></scheda>", "<Src>file/img/scheda2.png</Src></scheda>"
				+ "<scheda id=\"4502\"><_ID_SCHEDA>4502</_ID_SCHEDA><_TITOLO>Catalogo</_TITOLO></scheda>");
		ContainerActivity a = apriEvento("101");
		sezione(a, "Espositori");
		ListView l = lista(a);
		int i = indice(a, "Epsilon Servizi");
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getItemIdAtPosition(i)); // the covers not yet come
		// Runs the fragment transaction now, so the bookcase view exists before the covers arrive.
		a.getFragmentManager().executePendingTransactions();
		AdapterView<?> griglia = schermo(a).getView().findViewById(R.id.espositori_bookcase_view);
		View riquadro = griglia.getAdapter().getView(0, null, griglia); // Locandina, its cover on its way
		// Passing the same tile back for position 1 reuses it, as a scrolled grid would.
		griglia.getAdapter().getView(1, riquadro, griglia); // the tile scrolled to Catalogo, without cover
		finisci();
		assertEquals(View.VISIBLE, riquadro.findViewById(R.id.espositori_scheda_title).getVisibility());
		// The late cover of position 0 must not show on the reused tile: the title stays visible
		// and the cover stays hidden.
		assertEquals(View.GONE, riquadro.findViewById(R.id.espositori_scheda_copertina).getVisibility());
	}
}
