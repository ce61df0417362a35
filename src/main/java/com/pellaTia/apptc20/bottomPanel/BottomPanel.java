/*
 * Abstract fragment that builds the bottom panel's button menu from an XML file. onCreate reads
 * colours and tablet menu metadata from private preferences keyed by event id, and registers for
 * section-change notifications. Once the view exists, caricaDatiDalServer locates a file from the
 * subclass's placeholder and parses its "item" nodes. It then passes them, with the subclass's
 * click listener, to a subclass-supplied view creator, whose layout replaces the scroll view
 * content. A menu section change triggers ricaricaVista, which clears the view, drops tab
 * navigation during the reload and restores it once the new layout is in place.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

/**
 * Bottom panel ancestor.
 */
public abstract class BottomPanel extends BasicFragment implements SezioneCambiataListener {
	/**
	 * layout scroll view.
	 */
	protected ScrollView scrollView = null;
	/**
	 * background color.
	 */
	protected int coloreS;
	/**
	 * main color.
	 */
	protected int coloreP;
	/**
	 * item parser.
	 */
	protected WauXMLDomParser itemParser;
	/**
	 * metadata menu.
	 */
	protected String fMenuMetaTablet;
	/** preferences. */
	protected SharedPreferences prefs;
	private boolean oldHasOptionMenu;
	/**
	 * Replaced on every load by getListener(); onActivityResult forwards successful results to it.
	 */
	private BottomPanelClickListener listener;
	/**
	 * Set by ricaricaVista when the action bar was in tab mode, and cleared after the next load
	 * switches tabs back on.
	 */
	boolean rimettiTab = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");
		// Same private preferences file the click listeners read, so colours and event id agree
		// across panel and listener.
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// "appMULTI" maps to "0", so keys become e.g. "com.pellaTia.apptc20.SFONDO0"; a null id is
		// concatenated as the text "null".
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Two-level fallback: for id "5" it reads SFONDO5, else SFONDOappMULTI, else the platform
		// light background colour.
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// Tablet menu metadata uses the same event-then-appMULTI fallback, ending at "I".
		fMenuMetaTablet = prefs.getString("com.pellaTia.apptc20.F_META_TABLET" + idEvento, prefs.getString("com.pellaTia.apptc20.F_META_TABLETappMULTI", "I"));
		// Paired with removeListener in onDestroyView so the singleton stops calling back into a
		// fragment without a view.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//carichiamo il bottom panel
		View view = inflater.inflate(R.layout.bottom_panel_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scrollView = (ScrollView) view.findViewById(R.id.button_container);
		// Loading starts only once the scroll view exists; scrollView stays null until this point.
		caricaDatiDalServer(scrollView);
	}

	/**
	 * reloads definitions.
	 */
	public void ricaricaVista() {
		// Clears old buttons at once so stale entries are not shown while the reload runs.
		if (scrollView != null && scrollView.getChildCount() > 0) {
			scrollView.removeAllViews();
		}
		// Tabs are switched to standard navigation for the duration of the load; rimettiTab
		// records that they must come back.
		if (getActivity() != null && getActivity().getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			rimettiTab = true;
			getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		caricaDatiDalServer(scrollView);
	}

	/**
	 * svuota vista.
	 */
	public void svuotaVista() {
		if (scrollView != null) {
			scrollView.removeAllViews();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK repeats the pending click through the listener; the request code is
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			listener.faiIlCLick();
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Only the two menu section types rebuild the panel; other section changes leave it as is.
		if (Sezione.TipoSezione.MENU_EVENTO.equals(tipo) || Sezione.TipoSezione.MENU_APP.equals(tipo)) {
			ricaricaVista();
		}
	}

	private void caricaDatiDalServer(final ScrollView scrollView) {
		final Activity ac = getActivity();
		// Without an attached activity nothing is loaded and no dialog is shown.
		if (ac != null) {
			// The non-cancelable dialog blocks interaction until onPostExecute dismisses it, on
			// both the success and the failure path.
			final ProgressDialog progress = new ProgressDialog(ac);
			progress.setMessage("Wait while loading...");
			progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			progress.show();
			// The file is looked up from getServerPlaceHolder() and delivered to onPostExecute.
			new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					try {
						WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(result), "item");
						// Stored before getListener() runs, because BottomPanelApp's listener is
						// built from itemParser and needs the items just parsed.
						itemParser = domParser;
						NodeList pulsanti = domParser.getItems();
						listener = getListener();
						LinearLayout l = getMenuProgrammaOMenuEventoViewCreator(ac, scrollView).creaLayout(pulsanti, listener);
						// Tab navigation is restored only after parsing and layout creation
						// succeeded; an exception earlier leaves rimettiTab set for the next load.
						if (rimettiTab) {
							getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
							rimettiTab = false;
						}
						// Cleared again here because content may have been added since
						// ricaricaVista emptied the view.
						scrollView.removeAllViews();
						scrollView.addView(l);
						scrollView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
						((SlidingUpPanel) ac.findViewById(R.id.sliding_layout)).setScrollableView(scrollView);
					}
					catch (Exception e) {
						// Any failure (file, parse, layout) is routed to handleException, and
						// execution still reaches the dismiss below.
						ContainerActivity.handleException(e);
					}
					progress.dismiss();
				}

			}.execute(getServerPlaceHolder());
		}
	}

	/**
	 * creates view of buttons for each menu voice.
	 * 
	 * @param ac
	 *        activity.
	 * @param scrollView
	 *        scroll view of buttons.
	 * @return view
	 */
	protected abstract MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView);

	/**
	 * gets server placeholder.
	 * 
	 * @return placeholder
	 */
	protected abstract String getServerPlaceHolder();

	/**
	 * get listener.
	 * 
	 * @return listener
	 */
	protected abstract BottomPanelClickListener getListener();

	/**
	 * true if it's app, otherwise false.
	 * 
	 * @return boolean
	 */
	protected abstract boolean isApp();
}
