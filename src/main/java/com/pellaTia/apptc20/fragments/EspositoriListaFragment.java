/*
 * Shows a list of exhibitors read from an XML data file, filters it by type, sorts it by name or
 * category, and opens the right detail screen when a row is tapped. On each resume the fragment
 * registers for data-change notices and calls caricaDati, which shows a progress dialog and
 * fetches the file with FileFinder. The callback builds an EspositoriAdapter, filters it, sets it
 * on the list and calls addTabs. addTabs either sorts once or builds "Nome"/"Categoria" action bar
 * tabs whose listener sorts through ordinaEspositori. Taps go through preparaAperturaEspositore;
 * plan ids it records in planAperte are deleted as files in onDestroy, and onPause removes the
 * tabs and the listener.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the data-change listener so a change in the exhibitors section reloads the list, and
 * the tab interface so a host can show or hide the sort tabs.
 */
@SuppressLint("UseSparseArrays")
public class EspositoriListaFragment extends SectionFragment implements
		SezioneCambiataListener, TabbedFragmentInterface {

	/**
	 * Read from preferences in onCreate, with "appMULTI" turned into "0"; used as the suffix of
	 * the color and hashtag keys and as the folder holding plan files.
	 */
	private String idEvento;
	/**
	 * Maps the list row's text view id to the "_TITOLO" column; handed to every EspositoriAdapter
	 * this fragment builds.
	 */
	private HashMap<Integer, String> map;

	private SharedPreferences prefs;

	/**
	 * When non-null, every load and sort filters the adapter on "_ID_TIPO" with this value; an
	 * empty string is never stored, so it stays null unless set.
	 */
	private String tipo;
	/**
	 * From the "f_collassabili" argument: when true the list shows categories, no tabs are built,
	 * taps open the category page and the first row is not opened automatically.
	 */
	private Boolean catCollassabili;

	private ActionBar.TabListener tabListener;
	/**
	 * Event background and main colors: the selected tab gets verdone as background and verdino as
	 * text, an unselected tab the reverse.
	 */
	private int verdino, verdone;
	/**
	 * Created anew by each caricaDati; dismissed when the data arrives, on the first sort, or in
	 * onPause.
	 */
	private ProgressDialog dialog;
	private String testoRicerca = "";
	private int tabSelected = 0;
	/**
	 * Lets ordinaEspositori collapse the container menu and dismiss the dialog on its first call
	 * only.
	 */
	private Boolean firstTabSelected = false;
	private final int ID_ORD_CAT = 1, ID_ORD_NOM = 2;
	/**
	 * "S" shows the two sort tabs, "C" sorts by category with no tabs, any other value sorts by
	 * name with no tabs.
	 */
	private String ordinamento = "S";

	/**
	 * Plan ids opened from this list; onDestroy deletes the matching "planimetria_" files.
	 */
	private ArrayList<String> planAperte = new ArrayList<String>();

	/**
	 * An empty string is ignored so the previous type stays; null is stored and disables
	 * filtering.
	 */
	public void setTipo(String tipo) {
		if (!"".equals(tipo))
			this.tipo = tipo;
	}

	public void setOrdinamento(String o) {
		if (o != null)
			ordinamento = o;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The argument overrides the type only when non-empty; arguments must have been set before
		// the fragment is created.
		String tipo = getArguments().getString("tipo", "");
		if (!"".equals(tipo))
			this.tipo = tipo;

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		// The multi-event id becomes "0" for all keys and the plan folder, and setListAdapter
		// treats "0" like no event.
		if ("appMULTI".equals(idEvento))
			idEvento = "0";

		// Falls back twice: e.g. idEvento "12" reads "SFONDO12", then "SFONDOappMULTI", then the
		// system light background color.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"
				+ idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));

		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento,
				prefs.getInt(
						"com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources()
								.getColor(android.R.color.background_light)));

		// crea la mapping di coppie id-colonna
		map = new HashMap<Integer, String>();
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		catCollassabili = getArguments().getBoolean("f_collassabili", false);

		// Puts the action bar in tab mode before any tab is added when ordinamento is "S".
		setNavigationTab();

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("ESPOSITORI","OnConfigurationChanged");
	}

	/**
	 * Called after every load. Traced: catCollassabili true sorts by "Categoria" whatever
	 * ordinamento is; "C" sorts by "Categoria"; "N" sorts by "Nome"; "S" with catCollassabili
	 * false builds the tabs.
	 */
	private void addTabs() {

		if (ordinamento != null && !"S".equals(ordinamento) || catCollassabili) {

			// ordinamento fisso: nessun tab, ordina direttamente
			if (!catCollassabili && !"C".equals(ordinamento)) {
				ordinaEspositori("Nome");
			} else {
				ordinaEspositori("Categoria");
			}

		} else {

			// These labels are also the tab texts compared against "Categoria" in the listener and
			// in ordinaEspositori, so renaming one changes the sort chosen.
			String ordini[] = { "Nome", "Categoria" };

			setNavigationTab();

			tabListener = new ActionBar.TabListener() {

				// quando seleziono il tab, solo se l'elemento era
				// precedentemente deselezionato
				@Override
				public void onTabSelected(ActionBar.Tab tab,
										  FragmentTransaction transaction) {
					// Records the tab, paints it in the selected colors and sorts by the tab's
					// label.
					tabSelected = tab.getPosition();
					TextView tv = (TextView) tab.getCustomView();
					tv.setTextColor(verdino);

					GradientDrawable dw = (GradientDrawable) tv.getBackground();
					dw.setColor(verdone);

					String scelta = (String) tab.getText();
					ordinaEspositori(scelta);

				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab,
											FragmentTransaction transaction) {

					TextView tv = (TextView) tab.getCustomView();
					tv.setTextColor(verdone);

					GradientDrawable dw = (GradientDrawable) tv.getBackground();
					dw.setColor(verdino);
				}

				// Ri-ordino la lista secondo la nuova selezione
				@Override
				public void onTabReselected(ActionBar.Tab tab,
											FragmentTransaction transaction) {

					tabSelected = tab.getPosition();

					// il tab selezionato prende i colori invertiti
					TextView tv = (TextView) tab.getCustomView();
					tv.setTextColor(verdino);

					GradientDrawable dw = (GradientDrawable) tv.getBackground();
					dw.setColor(verdone);

					// Reselecting only recolors the tab unless the list holds a WauXMLAdapter;
					// then it re-filters, re-sorts by the tab's label and clears the search text.
					if (!(getListAdapter() instanceof WauXMLAdapter))
						return;
					WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();

					String[] orderby;

					if (((String) tab.getText()).equals("Categoria")) {
						orderby = new String[] { "_V_DESCRIZIONE_CATEGORIA",
								"_TITOLO" };
						adapter.setIniziale(false);
					} else {
						orderby = new String[] { "_TITOLO" };
						adapter.setIniziale(true);

					}
					if (tipo != null) {
						adapter.setFilter("_ID_TIPO", tipo);
						adapter.filter();
					}
					adapter.setSorting(orderby);
					adapter.sort();

					adapter.setHeaderVisibility(true);
					setListAdapter(adapter);
					testoRicerca = "";
				}

			};

			ActionBar actionbar = getActivity().getActionBar();

			// Tabs are added only when the bar has none or one, so a reload with both tabs already
			// present adds no duplicates; onPause removes them so the next resume rebuilds them.
			if (actionbar.getTabCount() == 0 || actionbar.getTabCount() == 1) {
				for (int i = 0; i < ordini.length; i++) {
					TextView tv = new TextView(getActivity());
					tv.setTextColor(verdone);
					tv.setBackgroundResource(R.drawable.empty_rounded_corners);
					// mutate gives this tab its own drawable state, so setting stroke and fill on
					// one tab leaves the other tab's background unchanged.
					GradientDrawable drawable = (GradientDrawable) tv
							.getBackground().mutate();
					drawable.setStroke(2, verdone);
					tv.setGravity(Gravity.CENTER);
					tv.setPadding(5, 5, 5, 5);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
					params.setMargins(0, 10, 0, 10);
					tv.setLayoutParams(params);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

					ActionBar.Tab t = actionbar.newTab();
					t.setCustomView(tv);

					tv.setText(Html.fromHtml(ordini[i]).toString());

					actionbar.addTab(t
							.setText(Html.fromHtml(ordini[i]).toString())
							.setTabListener(tabListener));
					// Selecting each new tab fires onTabSelected, so every tab added triggers a
					// sort.
					t.select();
				}
				ColorDrawable color = new ColorDrawable(verdino);
				actionbar.setStackedBackgroundDrawable(color);

				if (catCollassabili) {
					// Ends with the second tab, "Categoria", selected, so the list first appears
					// sorted by category.
					actionbar.getTabAt(1).select();
				} else {
					actionbar.getTabAt(1).select();
				}
			}
		}

	}

	// ri-ordina la lista
	public void ordinaEspositori(String scelta) {

		// The first sort means data is shown; the activity must be a ContainerActivity for the
		// menu collapse cast.
		if (!firstTabSelected) {
			((ContainerActivity) getActivity()).collassaMenu();
			firstTabSelected = true;
			if (dialog != null)
				dialog.dismiss();
		}

		// Without exhibitor data the list holds a plain empty adapter, with nothing to sort.
		if (!(getListAdapter() instanceof EspositoriAdapter))
			return;
		EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();

		String[] orderby = null;

		// "Categoria" with collapsible categories shows categories with no sort fields (orderby
		// stays null); otherwise category description then title without initials. Any other label
		// sorts by title with initials.
		if (scelta.equals("Categoria")) {
			if (catCollassabili) {
				adapter.setShowCategorie(catCollassabili);
				adapter.setHeaderVisibility(false);

			} else {
				orderby = new String[] { "_V_DESCRIZIONE_CATEGORIA", "_TITOLO" };
				adapter.setIniziale(false);
				adapter.setHeaderVisibility(true);
			}
		} else {
			orderby = new String[] { "_TITOLO" };
			adapter.setShowCategorie(catCollassabili);
			adapter.setIniziale(true);
			adapter.setHeaderVisibility(true);

		}
		// The type filter is applied again before each sort.
		if (tipo != null) {
			adapter.setFilter("_ID_TIPO", tipo);
			adapter.filter();
		}

		adapter.setSorting(orderby);
		adapter.sort();
		adapter.setHeaderVisibility(true);
		adapter.notifyDataSetChanged();
		// Setting the adapter again goes through this class's setListAdapter, which may open the
		// first row.
		setListAdapter(adapter);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.actionbar_menu, menu);

		// The Twitter button is shown only when this event has a non-empty hashtag, and opens that
		// hashtag's page.
		String hashtag = prefs.getString(
				"com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(intent);
					return false;

				}
			});
		} else {
			twitter.setVisible(false);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();

		if (adapter != null) {

			// In category mode the tap opens the category page; otherwise the exhibitor's own
			// screen.
			if (!adapter.getShowCategorie()) {
				// va al dettaglio dell'espositore

				FragAndExtras fe = preparaAperturaEspositore(position, adapter,
						planAperte, getActivity());

				// Null means the exhibitor's link was already opened in the browser, so nothing is
				// pushed.
				if (fe != null) {
					Bundle extras = fe.getExtras();
					Fragment new_frag = fe.getFrag();
					// inoltro l'altezza della listview
					extras.putInt("altezza", getArguments().getInt("altezza"));
					new_frag.setArguments(extras);
					mCallback.onFragmentItemSelected(new_frag, getId(), null);
				}

			} else {

				EspositoriIntermedioFragment new_frag = new EspositoriIntermedioFragment();

				// The category page shows its header only when the fixed order is by name ("N").
				new_frag.setVisibleHeader("N".equals(ordinamento));

				// passo anche il parser xml per velocità
				new_frag.setDomParser(adapter.getParser());

				Bundle extras = new Bundle();

				// In category mode the row id is the category id.
				extras.putLong("idCat", adapter.getItemId(position));
				// inoltro l'altezza della listview
				extras.putInt("altezza", getArguments().getInt("altezza"));
				extras.putString("ordinamento", ordinamento);
				extras.putString("tipo", tipo);
				new_frag.setArguments(extras);

				mCallback.onFragmentItemSelected(new_frag, getId(), null);

			}

		}

	}

	/**
	 * Pairs the fragment to open with the bundle the caller sets as its arguments; the caller may
	 * add entries first.
	 */
	static final class FragAndExtras {
		private final Fragment frag;
		private final Bundle extras;

		public FragAndExtras(Fragment frag, Bundle extras) {
			super();
			this.frag = frag;
			this.extras = extras;
		}

		public Fragment getFrag() {
			return frag;
		}

		public Bundle getExtras() {
			return extras;
		}

	}

	/**
	 * Takes the adapter and activity as parameters and reads no fragment state. Chooses: a plan
	 * with "_ID_PLANIMETRIA" opens PlanFragment; several cards, or one with "_F_SOLO_LOCANDINA"
	 * "1", open the bookcase; one card with an http description opens the browser or a web page;
	 * otherwise the detail fragment.
	 */
	public static FragAndExtras preparaAperturaEspositore(int position,
														  EspositoriAdapter adapter, ArrayList<String> planAperte,
														  Activity activity) {
		Node selectedNode;
		WauXMLDomParser parser = adapter.getParser();
		// In category mode the row id is looked up in the parser; otherwise the row item is the
		// exhibitor node itself.
		if (adapter.getShowCategorie()) {
			selectedNode = parser.getItem(Long.toString(adapter
					.getItemId(position)));
		} else {
			selectedNode = (Node) adapter.getItem(position);
		}

		Node planimNode = parser.getChildWithName(selectedNode, "Planimetria");

		Node planimIdNode = null;
		if (planimNode != null)
			planimIdNode = parser.getChildWithName(planimNode,
					"_ID_PLANIMETRIA");

		if (planimIdNode != null) {

			PlanFragment frag = new PlanFragment();

			// passo le schede al frammento della planimetria
			NodeList schedeList = parser.getChildWithName(selectedNode, "Schede").getChildNodes();
			frag.setSchedeList(schedeList);

			String planimetria = planimIdNode.getTextContent();

			// per cancellazione
			if (planAperte != null)
				planAperte.add(planimetria);

			String categoria = adapter.getItemAttributeValue(position,
					"_ID_CATEGORIA");

			// Coordinates of every filtered item in the same category as the tapped one, passed
			// alongside the tapped item's own point.
			ArrayList<String> coordX = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAX", "_ID_CATEGORIA", categoria);
			ArrayList<String> coordY = adapter.getAllFilteredItemsAttributeValue(
					"_COORDINATAY", "_ID_CATEGORIA", categoria);

			String centerX = adapter.getItemAttributeValue(position,
					"_COORDINATAX");
			String centerY = adapter.getItemAttributeValue(position,
					"_COORDINATAY");

			Bundle extras = new Bundle();

			// setta descrizione per pop in automatico se c'è una sola scheda
			if (schedeList.getLength() <= 1) {
				Node descrizioneNode = parser.getChildWithName(
						schedeList.item(0), "_DESCRIZIONE");
				if (descrizioneNode != null) {
					String desc = descrizioneNode.getTextContent();
					extras.putString("descrizione", desc);
				}

				Node fNode = parser.getChildWithName(schedeList.item(0),
						"_F_LINK_ESTERNI_DESCRIZIONE");
				if (fNode != null) {
					String fString = fNode.getTextContent();
					extras.putString("fLinkEsterni", fString);
				}

			}

			// The plan URL comes from a parser over the "Planimetria" children; if that fails, the
			// exception goes to handleException and "URL" is absent from the extras.
			NodeList datiPlan = adapter.getParser().getChilds((Node) adapter.getItem(position),"Planimetria");
			WauXMLDomParser planParser;
			try {
				planParser = new WauXMLDomParser(datiPlan, null, null, (String) null);
				extras.putString("URL", planParser.getDirectChild("URL")
						.getTextContent());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}


			extras.putString("planimetria", planimetria);

			// Va ai pallini dell'espositore!
			extras.putString("centerX", centerX);
			extras.putString("centerY", centerY);

			extras.putStringArrayList("coordX", coordX);
			extras.putStringArrayList("coordY", coordY);

			extras.putString("titolo",
					adapter.getItemAttributeValue(position, "_TITOLO"));

			// Label/value pairs in display order, stored as one serializable list under "campi".
			ArrayList<String[]> map = new ArrayList<String[]>();

			map.add(new String[] { "Titolo",
					adapter.getItemAttributeValue(position, "_TITOLO") });
			map.add(new String[] {
					"Descrizione",
					adapter.getItemAttributeValue(position, "_V_DESCRIZIONE") });
			map.add(new String[] { "Stand",
					adapter.getItemAttributeValue(position, "_PADIGLIONE") });
			map.add(new String[] { "Web",
					adapter.getItemAttributeValue(position, "_WEB") });
			map.add(new String[] { "Email",
					adapter.getItemAttributeValue(position, "_EMAIL") });
			map.add(new String[] { "Telefono",
					adapter.getItemAttributeValue(position, "_TELEFONO") });
			map.add(new String[] { "Fax",
					adapter.getItemAttributeValue(position, "_FAX") });
			map.add(new String[] { "Contatto",
					adapter.getItemAttributeValue(position, "_CONTATTO") });

			extras.putSerializable("campi", map);

			extras.putString("idEspositore",
					adapter.getItemAttributeValue(position, "_ID_ESPOSITORE"));
			return new FragAndExtras(frag, extras);

		} else {

			NodeList schedeList = parser.getChildWithName(selectedNode,"Schede").getChildNodes();

			boolean unoSoloLoc = false;

			// A single card flagged "_F_SOLO_LOCANDINA" = "1" is sent to the bookcase like a
			// multi-card exhibitor.
			if (schedeList.getLength() == 1) {
				Node locNode = parser.getChildWithName(schedeList.item(0),
						"_F_SOLO_LOCANDINA");
				if (locNode != null) {
					unoSoloLoc = "1".equals(locNode.getTextContent());
				}
			}

			if (schedeList.getLength() > 1 || unoSoloLoc) {

				EspositoriBookCaseFragment frag = new EspositoriBookCaseFragment();

				// Passo il bookcase adapter di schede
				frag.setSchedeList(schedeList);

				return new FragAndExtras(frag, new Bundle());

			} else {

				Bundle extras = new Bundle();
				Fragment frag = null;
				Node descrizioneNode = parser.getChildWithName(
						schedeList.item(0), "_DESCRIZIONE");

				String idEspositore = adapter.getItemAttributeValue(position,
						"_ID_ESPOSITORE");
				String idScheda = adapter.getItemAttributeValue(position,
						"_ID_SCHEDA");

				/*
				 * Se la descrizione è un'URL, allora mostra la pagina web
				 */
				if (descrizioneNode != null) {

					Node fNode = parser.getChildWithName(schedeList.item(0),
							"_F_LINK_ESTERNI_DESCRIZIONE");
					String fString = null;
					if (fNode != null) {
						fString = fNode.getTextContent();
					}

					// Upper-cases both sides, so "http", "HTTP" and "https" prefixes all match.
					if (descrizioneNode.getTextContent()
							.toUpperCase()
							.startsWith(
									"http".toUpperCase())) {
						// link esterno: apre il browser, altrimenti una WebView
						if (fString != null
								&& (fString == null || !"0".equals(fString))) {
							// With a link flag present and not "0", the URL opens in the browser
							// and the method returns null; otherwise it opens in a
							// WebPageFragment.
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(descrizioneNode.getTextContent()));
							activity.startActivity(intent);
							return null;
						}

						frag = new WebPageFragment(
								descrizioneNode.getTextContent(), true);
					} else {
						frag = new EspositoreDettaglioFragment();
						((EspositoreDettaglioFragment) frag)
								.setSchedaNode(schedeList.item(0));

						extras.putString("idEspositore", idEspositore);
					}
				} else {
					frag = new EspositoreDettaglioFragment();
					((EspositoreDettaglioFragment) frag)
							.setSchedaNode(schedeList.item(0));

					extras.putString("idEspositore", idEspositore);

				}
				// The link flag is forwarded for every single-card case that reaches here.
				Node fNode = parser.getChildWithName(schedeList.item(0),
						"_F_LINK_ESTERNI_DESCRIZIONE");
				if (fNode != null) {
					String fString = fNode.getTextContent();
					extras.putString("fLinkEsterni", fString);
				}

				// preparo il tracciamento con le analytics

				SharedPreferences prefs = activity.getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);

				// Logs an analytics event: category is the stored event id, action "ESPOSITORE",
				// label the card id, value 1; a failure is handed to handleException and the
				// fragment is still returned.
				String idEv = prefs.getString(
						"com.pellaTia.apptc20.ID_EVENTO", "");

				String cat = idEv;
				String action = "ESPOSITORE";

				try {
					Tracker t = ((GoogleAnalyticsApp) activity
							.getApplication())
							.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory(cat)
							.setAction(action).setLabel(idScheda).setValue(1)
							.build());
				} catch (Exception e1) {
					ContainerActivity.handleException(e1);
				}

				return new FragAndExtras(frag, extras);
			}

		}

	}

	/**
	 * "S" puts the action bar in tab mode; any other order uses standard navigation.
	 */
	private void setNavigationTab() {
		if ("S".equals(ordinamento)) {
			getActivity().getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);
		} else {

			ActionBar actionbar = getActivity().getActionBar();
			if (actionbar != null)
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// notifica arrivo nuovi dati
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);

		getActivity().getActionBar();

		setNavigationTab();

		// Every resume reloads the data, which in turn rebuilds the tabs through addTabs.
		caricaDati();

	}

	@Override
	public void showTabs() {

		// With a fixed order this follows ordinamento; tab mode is forced only when ordinamento is
		// null.
		if (ordinamento != null)
			setNavigationTab();
		else
			getActivity().getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	public void hideTabs() {
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tabs and tab navigation mode are cleared so the next screen does not inherit them.
		// onResume rebuilds them via caricaDati and addTabs. A category page that replaces the list
		// has already made its own tabs, so they stay.
		if (!(getFragmentManager().findFragmentById(getId()) instanceof EspositoriIntermedioFragment)) {
			getActivity().getActionBar().removeAllTabs();
			getActivity().getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// elimina listener
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(
				this);
		// The dialog from the last caricaDati is closed if the load has not finished.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void caricaDati() {
		// A new dialog replaces any earlier one; it stays up until the load callback, the first
		// sort or onPause.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				ListAdapter adapter = null;
				// fine scaricamento

				if (result != null) {

					try {
						String[] orderby = { "_TITOLO" };
						// The adapter starts sorted by title; if reading the file throws, adapter
						// stays null and the empty fallback below is used.
						adapter = new EspositoriAdapter(getActivity(), map,
								new FileInputStream(result), orderby);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}

				}
				if (adapter == null) {
					// Without a data file that reads, an empty ArrayAdapter is shown.
					adapter = new ArrayAdapter(getActivity(),
							R.layout.espositori_list_item);
				}

				// Only an exact EspositoriAdapter is filtered; the empty fallback adapter is left
				// as is.
				if (adapter.getClass().equals(EspositoriAdapter.class))
					if (tipo != null) {
						((EspositoriAdapter) adapter).setFilter("_ID_TIPO", tipo);
						((EspositoriAdapter) adapter).filter();
					}
				setListAdapter(adapter);

				if (dialog != null)
					dialog.dismiss();

				// Runs after the adapter is set, so the sort from addTabs acts on the new data.
				addTabs();

			}
		}.execute("ESPOSITORI");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		File plan;
		for (String idPlan : planAperte) {
			// E.g. idEvento "12" and plan "7" target the file "planimetria_7" in folder "12" under
			// the app's files directory.
			plan = new File(getActivity().getFilesDir() + File.separator
					+ idEvento, "planimetria_" + idPlan);
			if (plan.exists()) {
				plan.delete();
			}
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Reloads only when the changed section is the exhibitors one.
		if (tipo == Sezione.TipoSezione.ESPOSITORI)
			caricaDati();

	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {

		// Same build as caricaDati but fetched with OnlineFinder, with no progress dialog, and
		// ends by stopping the swipe-refresh spinner.
		new OnlineFinder(getActivity()) {
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				ListAdapter adapter = null;

				// fine scaricamento

				if (result != null) {

					try {
						String[] orderby = { "_TITOLO" };
						adapter = new EspositoriAdapter(getActivity(), map,
								new FileInputStream(result), orderby);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}

				}
				if (adapter == null) {
					adapter = new ArrayAdapter(getActivity(),
							R.layout.espositori_list_item);
				}

				if (adapter.getClass().equals(EspositoriAdapter.class))
					if (tipo != null) {
						((EspositoriAdapter) adapter).setFilter("_ID_TIPO", tipo);
						((EspositoriAdapter) adapter).filter();
					}
				setListAdapter(adapter);

				addTabs();

				mSwipeRefreshLayout.setRefreshing(false);

			};
		}.execute("ESPOSITORI");

	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);

		// On builds whose deviceName is not "PHONE", and only for a specific event (not empty,
		// "appMULTI" or "0"), the first row is clicked automatically.
		if (!getResources().getString(R.string.deviceName).equals("PHONE")
				&& !idEvento.equals("") && !idEvento.equals("appMULTI")
				&& !idEvento.equals("0")) {
			ListView lista = getListView();
			// Skipped with collapsible categories and when the list has no rows laid out yet.
			if (!catCollassabili && lista.getChildCount() > 0) {
				try {
					// performItemClick routes to onListItemClick for position 0.
					lista.performItemClick(lista, 0,
							lista.getItemIdAtPosition(0));
				} catch (ArrayIndexOutOfBoundsException e) {
					ContainerActivity.handleException(e);
				}
			}
		}

	}

}
