/*
 * Lists the exhibitors of one category, taken from the section's inherited parser and filtered by
 * the "idCat" argument, plus "tipo" when one is given. When "ordinamento" is "S", the order is
 * chosen through two action bar tabs, which are created on resume and removed on pause. Any other
 * value fixes the order. A tapped row is turned into a fragment by
 * EspositoriListaFragment.preparaAperturaEspositore, and that fragment is handed to the host
 * callback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EspositoriIntermedioFragment extends SectionFragment implements EspositoriAdapter.RiempitaListaListener, TabbedFragmentInterface{
	
		/**
		 * "S" means the order is chosen by tabs. "C" or "Categoria" sorts by category description,
		 * and any other value, including null, sorts by title.
		 */
		private String ordinamento;
		private ActionBar.TabListener tabListener;
		/**
		 * Stays null when the argument is empty or missing, and then no type filter is applied.
		 */
		private String tipo;
		/**
		 * verdino holds the SFONDO colour and verdone the PRINCIPALE colour, and the tabs swap the
		 * two when selected.
		 */
		private int verdino;
		private int verdone;
		private String idEvento;
		/**
		 * Null until set, which ordinaEspositori treats as true.
		 */
		private Boolean visibleHeader;
		
		
		public void setVisibleHeader(Boolean visibleHeader) {
			this.visibleHeader = visibleHeader;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getArguments() must not be null, because every argument read here and later depends
			// on it.
			String tipo = getArguments().getString("tipo", "");
			if (!"".equals(tipo)) {
				this.tipo = tipo;
			}
			ordinamento=getArguments().getString("ordinamento");

			SharedPreferences settings = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			idEvento = settings.getString("com.pellaTia.apptc20.ID_EVENTO", "");
			if("appMULTI".equals(idEvento)){
				idEvento="0";
			}


			verdino =settings.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, settings.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
			verdone =settings.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, settings.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

		}
		
		@Override
		public void onResume() {
			super.onResume();
			setNavigationTab();
			caricaDati();
		}
		
		/**
		 * A new adapter is built on each call, so every tab switch rebuilds and re-filters the
		 * list.
		 */
		private void ordinaEspositori(String scelta) {
			String[] orderby;
			if ("C".equals(scelta) ||  "Categoria".equals(scelta)) {
				orderby = new String[] { "_V_DESCRIZIONE_CATEGORIA" };
			}
			else orderby=new String[] { "_TITOLO" };
			
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			map.put(R.id.espositori_list_item_text, "_TITOLO");
			EspositoriAdapter adapter = new EspositoriAdapter(getActivity(),
					R.layout.espositori_list_item, map, domParser);
			adapter.setSorting(orderby);
			// getLong returns 0 when "idCat" is missing, so the list then keeps only category "0".
			adapter.setFilter("_ID_CATEGORIA",Long.toString(getArguments().getLong("idCat")));
			if (visibleHeader==null){
				visibleHeader=true;
			}
			adapter.setHeaderVisibility(visibleHeader);
			adapter.setIniziale(true);
			// The category filter runs first, the parser's category-and-type filter next, and the
			// sort last, so only the remaining rows are sorted.
			adapter.filter();
			// the section's type, where one is given, as the list page filters on it
			if (tipo != null) {
				adapter.getParser().filterList(new ArrayList<String>(Arrays.asList("_ID_CATEGORIA", "_ID_TIPO")),
						new ArrayList<String>(Arrays.asList(Long.toString(getArguments().getLong("idCat")), tipo)));
			}
			adapter.sort();
			Log.i(EspositoriBookCaseFragment.class.getName(), "setto listener");
			adapter.setListener(this);
			setListAdapter(adapter);
		}
		
		private void caricaDati() {
			
			// Without tabs the list is built directly. With "S", tabs are added and selecting one
			// builds the list.
			if (!"S".equals(ordinamento)) {
				ordinaEspositori(ordinamento);
			} else{
				String[] ordini = { "Nome", "Categoria" };
				setNavigationTab();

				tabListener = new ActionBar.TabListener() {
			
					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						// The tab's custom view background must be a GradientDrawable. The
						// selected tab gets verdino text on a verdone fill, and onTabUnselected
						// reverses this.
						TextView tv = (TextView) tab.getCustomView();
						tv.setTextColor(verdino);
						GradientDrawable dw = (GradientDrawable) tv.getBackground();
						dw.setColor(verdone);
						// The tab text is passed on as the choice: "Categoria" sorts by category,
						// and "Nome" falls through to the title sort.
						String scelta=(String) tab.getText();
						ordinaEspositori(scelta);
					}
					
					@Override
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						TextView tv = (TextView) tab.getCustomView();
						tv.setTextColor(verdone);
						GradientDrawable dw = (GradientDrawable) tv.getBackground();
						dw.setColor(verdino);
						
					}
					
					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
						
					}
			
				};
				ActionBar actionbar = getActivity().getActionBar();
				// Tabs are added only when the bar has at most one tab. onPause removes all tabs,
				// so each resume adds the two again.
				if (actionbar.getTabCount()==0 || actionbar.getTabCount()==1){
					for (int i = 0; i < ordini.length; i++) {
			
							TextView tv = new TextView(getActivity());
							tv.setTextColor(verdone);
							tv.setBackgroundResource(R.drawable.empty_rounded_corners);
							// empty_rounded_corners must inflate to a GradientDrawable, or this
							// cast fails. mutate() gives each tab its own, so the tab colours do
							// not change the other tab.
							GradientDrawable drawable = (GradientDrawable) tv.getBackground().mutate();
							drawable.setStroke(2, verdone);
							tv.setGravity(Gravity.CENTER);
							tv.setPadding(5, 5, 5, 5);
							// The tab view fills its slot, with 10-pixel top and bottom margins.
							android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							params.setMargins(0, 10, 0, 10);
							tv.setLayoutParams(params);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							ActionBar.Tab t=actionbar.newTab();
								t.setCustomView(tv);
							
							tv.setText(Html.fromHtml(ordini[i]).toString());
							actionbar.addTab(t.setText(Html.fromHtml(ordini[i]).toString()).setTabListener(tabListener));
							}
					ColorDrawable color = new ColorDrawable(verdino);
					actionbar.setStackedBackgroundDrawable(color);
					// Selecting the second tab, "Categoria", runs its listener, so the list starts
					// sorted by category.
					actionbar.getTabAt(1).select();
				}
		
			}
			
		}

		/**
		 * Tab navigation only in "S" mode; otherwise standard mode, and only when the activity has
		 * an action bar.
		 */
		private void setNavigationTab(){
			if("S".equals(ordinamento)){
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}else{
				ActionBar actionbar = getActivity().getActionBar();
				if(actionbar != null){
					actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				}
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();
			if (adapter!=null){
				EspositoriListaFragment.FragAndExtras fe = EspositoriListaFragment.preparaAperturaEspositore(
						position, adapter, null, getActivity());
				if (fe!=null){
					Bundle extras = fe.getExtras();
					Fragment new_frag = fe.getFrag();
					extras.putInt("altezza", getArguments().getInt("altezza"));
					new_frag.setArguments(extras);
					mCallback.onFragmentItemSelected(new_frag, getId(), null);
				}
			}
		}

		@Override
		public void onRiempite() {
			ListView lista =getListView();
			Log.i("LISTA", lista==null?"vuota":"lunga: "+lista.getChildCount()); 
		}


		@Override
		public void onPause() {
			super.onPause();
			// Tabs are removed here so they do not stay on the shared action bar after this
			// fragment leaves.
			getActivity().getActionBar().removeAllTabs();
			hideTabs();
		}

		@Override
		public void hideTabs() {
			getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		@Override
		public void showTabs() {
			// With an order set, the mode follows setNavigationTab. With none, tab mode is forced.
			if(ordinamento!=null){
				setNavigationTab();
			}else{
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}
		}
		
	}
