/*
 * A list fragment that shows the app's menu entries, built from an XML file fetched through
 * OnlineFinder, and rebuilds them on pull-to-refresh or when a MENU_APP change notice arrives.
 * onAttach requires the host activity to implement HomeFragment.OnDatiPressedListener, which the
 * personal-data action button calls. onCreateOptionsMenu styles the action bar from colours and
 * flags kept in shared preferences. refreshContent clears cached menu images, parses the fetched
 * file into a MenuAdapter and then tells the AppActivity host. Change notices from
 * CentraleNotificheDatiCambiati are received only between onResume and onPause.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 *
 * carica la lista delle schede dati dall'xml
 *
 *
 */
public class MenuListaFragment extends ListFragment implements
		SezioneCambiataListener {
	/**
	 * Set in onAttach; the personal-data button forwards each press to it with true.
	 */
	private HomeFragment.OnDatiPressedListener dListener;

	private Menu menuOptions;
	/**
	 * gestore del click sulla lista
	 */
	private GestoreClickListaMultiEvento gestore;

	// per il refresh
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	public MenuListaFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the listener, the cast fails at attach time and is
			// rethrown with a message naming the activity.
			dListener = (HomeFragment.OnDatiPressedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDatiPressedListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menuOptions = menu;
		// inserisci il tasto dati personali solo se la app lo richiede
		inflater.inflate(R.menu.actionbar_menu, menu);
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// These two stored colours tint both the personal-data button and the help icon below.
		int coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);
		// When the flag is true this block is skipped and the item keeps whatever the menu
		// resource inflated.
		if (!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali",
				false)) {
			
			MenuItem mi = menu.findItem(R.id.btn_section);
			// The casts below assume the root view of this action layout is a Button; any other
			// root throws ClassCastException.
			mi.setActionView(R.layout.action_bar_section_btn);
			mi.getActionView().setBackgroundColor(coloreSfondo);
			((Button) mi.getActionView()).setTextColor(coloreTesti);
			((Button) mi.getActionView()).setText(getResources().getString(
					R.string.dati_personali));
			((Button) mi.getActionView()).setOnClickListener((new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dListener.onDatiPressed(true);
				}
			}));
		} 
		
		{
			
				
				// tasto help
				MenuItem helpItem = menu.findItem(R.id.btn_help);
				
				Drawable imgHelp = this.getResources().getDrawable(
					R.drawable.help);
				// mutate gives this drawable its own state, so the colour filter does not tint
				// other users of the same resource drawable.
				imgHelp = imgHelp.mutate();

				imgHelp.setColorFilter(coloreTesti,
						PorterDuff.Mode.SRC_IN);
				
				helpItem.setIcon(imgHelp);
				// Help is shown only when HAHELP is true, and the click listener is attached only
				// in that case.
				if (prefs.getBoolean("com.pellaTia.apptc20.HAHELP",
						false)){
					helpItem.setVisible(true);
				
				helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
												
						GestoreHelp.creaDialogHelp(
								"0",
								getActivity(), "START_APP", "1");
						// Returning false leaves the click unconsumed, so the menu's usual item
						// handling still runs after the dialog is created.
						return false;
					}
				});
				}
				else {
					helpItem.setVisible(false);
				}

			}
	
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressLint("InflateParams") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call the framework would never call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		// Inflated with no parent, so layout params declared on the XML root are not resolved
		// against the container.
		View layout = inflater.inflate(R.layout.sectionlist_layout, null);

		mSwipeRefreshLayout = (SwipeRefreshLayout) layout
				.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.grigino,
				R.color.grigione, android.R.color.background_dark, R.color.grigione);
		// Subclasses can switch pull-to-refresh off by overriding getRefreshingEnabled.
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
				Log.d("SECTION_FRAGMENT", "on refresh");

			}
		});
		return layout;
	}

	protected boolean getRefreshingEnabled() {
		return true;
	}

	/**
	 * Tells the AppActivity host that this fragment changed, passing no container or text; a host
	 * of any other type throws ClassCastException.
	 */
	private void seleziona() {

		((AppActivity) getActivity()).onFragmentItemSelected(this, null, null);

	}

	protected void refreshContent() {

		{
			// Files are deleted one by one first because File.delete removes a directory only once
			// it is empty.
			File target = new File(getActivity().getFilesDir().getAbsolutePath()
					+ File.separator + "appMULTI"
					+ File.separator + "immaginiMenu");
			if (target.isDirectory()) {
				File[] files = target.listFiles();

				for (File f : files) {
					f.delete();
				}
			}
			target.delete();
			new OnlineFinder(getActivity()) {

				@Override
				@SuppressLint("UseSparseArrays")
				protected void onPostExecute(File f) {
					super.onPostExecute(f);

					try {

						WauXMLDomParser parser = new WauXMLDomParser(
								new FileInputStream(f));
						// The map pairs the row layout's title view id with the key "Titolo" for
						// the adapter.
						HashMap<Integer, String> hash = new HashMap<Integer, String>();
						hash.put(
								R.id.menu_multi_list_item_title,
								"Titolo");
						MenuAdapter adapter = new MenuAdapter(getActivity(),
								R.layout.menu_multi_list_item, hash, parser,
								false);
						setListAdapter(adapter);
						seleziona();

					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}.execute("MULTIMenu");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Items picked through the click handler are shown in R.id.fragment_container of the
		// AppActivity host.
		MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata() {

			@Override
			public void onSceltoFrammento(Fragment f,String toDisplay) {
				
								
				((AppActivity) getActivity())
						.onFragmentItemSelected(f, R.id.fragment_container,toDisplay);
			}
		};

		// gestore is created here because it needs the activity and this fragment;
		// onActivityResult forwards result codes to it.
		gestore = new GestoreClickListaMultiEvento(sceltoFrag,
				getActivity(), this);

		getListView().setOnItemClickListener(gestore);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gestore.dopoAnnunci(resultCode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause limits change notices to the time the fragment
		// is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);
	}

	@Override
	public void onPause() {

		
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		// Only MENU_APP rebuilds the list; every other section type is ignored.
		if (Sezione.TipoSezione.MENU_APP == tipoSezione) {
			refreshContent();
		}
	}

}
