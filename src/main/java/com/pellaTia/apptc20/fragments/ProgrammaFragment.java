/*
 * Shows the event programme as a list of sessions, with one action-bar tab per day, and opens a
 * session's online act in AttoCartaceoActivity. onResume reads the PROGRAMMA file through
 * FileFinder, and a pull-to-refresh reads it through OnlineFinder. Both hand it to mostra, which
 * groups sessions into giorni and builds the tabs. Selecting a tab runs mostraGiorno, which fills
 * sessioniGiorno and the list from it, so list positions index that list in onListItemClick.
 * onPause removes the tabs so they don't linger on other screens.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.programmaNuovo.AttoCartaceoActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

import org.w3c.dom.Node;

/**
 * The PROGRAMMA section (programma.do): the event's sessions, one action-bar tab per day. A
 * session with an online act opens it.
 */
public class ProgrammaFragment extends SectionFragment implements TabbedFragmentInterface {

	private boolean mostraHelp = false;
	private WauXMLDomParser parser;
	/**
	 * Days in the order they first appear in the file, which is also the tab order.
	 */
	private final LinkedHashMap<String, ArrayList<Node>> giorni = new LinkedHashMap<String, ArrayList<Node>>();
	/**
	 * Sessions of the selected day in display order; row position i is element i.
	 */
	private ArrayList<Node> sessioniGiorno = new ArrayList<Node>();

	public void setMostraHelp(boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Help appears only on a fresh creation, not when the fragment is rebuilt from saved
		// state.
		if (mostraHelp && savedInstanceState == null) {
			GestoreHelp.creaDialogHelp(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
					.getString("com.pellaTia.apptc20.ID_EVENTO", ""), getActivity(), "PROGRAMMA", "1");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				mostra(result);
			}
		}.execute("PROGRAMMA");
	}

	@Override
	public void onPause() {
		super.onPause();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void hideTabs() {
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void showTabs() {
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The refresh spinner stops whatever the result, even when mostra then skips it.
				mSwipeRefreshLayout.setRefreshing(false);
				mostra(result);
			}
		}.execute("PROGRAMMA");
	}

	/**
	 * Groups the sessions by _D_SESSIONE (dd/MM/yyyy) in file order, each day by _ORA_INIZIO, and
	 * makes one tab per day; today's tab is selected when there is one.
	 */
	private void mostra(File file) {
		// The file may arrive after the fragment was paused; building tabs then would leave them
		// on the action bar after onPause removed them.
		if (getActivity() == null || !isResumed()) {
			return;
		}
		giorni.clear();
		try {
			// A null or unreadable file ends in handleException, leaving giorni empty or partly
			// filled.
			parser = new WauXMLDomParser(new FileInputStream(file));
			for (int i = 0; i < parser.getItemsLength(); i++) {
				Node n = parser.getItems().item(i);
				// Sessions without _D_SESSIONE read as an empty string and go together under one
				// empty day.
				String giorno = testo(n, "_D_SESSIONE");
				if (!giorni.containsKey(giorno)) {
					giorni.put(giorno, new ArrayList<Node>());
				}
				giorni.get(giorno).add(n);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String oggi = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		ActionBar.TabListener listener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mostraGiorno((String) tab.getTag());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		ActionBar.Tab daScegliere = null;
		for (String giorno : giorni.keySet()) {
			ActionBar.Tab tab = actionBar.newTab().setText(giorno).setTag(giorno).setTabListener(listener);
			actionBar.addTab(tab, false);
			// The first day is the default; a day starting with today's date in dd/MM/yyyy form
			// replaces it, and if several do, the last one wins.
			if (daScegliere == null || giorno.startsWith(oggi)) {
				daScegliere = tab;
			}
		}
		if (daScegliere != null) {
			daScegliere.select();
		} else {
			// With no days the list is set empty, so sessions from an earlier load don't stay
			// visible.
			mostraGiorno(null);
		}
	}

	private void mostraGiorno(String giorno) {
		// Works on a copy so that sorting doesn't reorder the lists kept in giorni.
		sessioniGiorno = giorno != null ? new ArrayList<Node>(giorni.get(giorno)) : new ArrayList<Node>();
		Collections.sort(sessioniGiorno, new Comparator<Node>() {
			@Override
			public int compare(Node a, Node b) {
				// Start times compare as plain strings, so the order is lexicographic.
				return testo(a, "_ORA_INIZIO").compareTo(testo(b, "_ORA_INIZIO"));
			}
		});
		ArrayList<CharSequence> righe = new ArrayList<CharSequence>();
		for (Node n : sessioniGiorno) {
			righe.add(Html.fromHtml("<b>" + testo(n, "_ORA_INIZIO") + "-" + testo(n, "_ORA_FINE") + "</b> "
					+ testo(n, "_TITOLO") + "<br/>" + testo(n, "_V_NOME_SALA")));
		}
		setListAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, righe));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Node sessione = sessioniGiorno.get(position);
		String atto = testo(sessione, "_URL_ATTIONLINE");
		// An empty _URL_ATTIONLINE, which is also what an absent field reads as, means the session
		// has no act and the tap does nothing.
		if (!"".equals(atto)) {
			Intent intent = new Intent(getActivity(), AttoCartaceoActivity.class);
			intent.putExtra("urlBase", Html.fromHtml(atto).toString());
			intent.putExtra("titolo", testo(sessione, "_TITOLO"));
			startActivity(intent);
		}
	}

	private String testo(Node item, String campo) {
		Node n = parser.getChildWithName(item, campo);
		// An absent field reads as an empty string, never null.
		return n != null ? n.getTextContent() : "";
	}

	/**
	 * Every view of class (or subclass) clazz inside viewGroup, at any depth.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> findChildrenByClass(ViewGroup viewGroup, Class<T> clazz) {
		// Depth-first: a matching ViewGroup is added and then searched too, so a parent comes
		// before its children in the result.
		ArrayList<T> trovati = new ArrayList<T>();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (clazz.isInstance(child)) {
				trovati.add((T) child);
			}
			if (child instanceof ViewGroup) {
				trovati.addAll(findChildrenByClass((ViewGroup) child, clazz));
			}
		}
		return trovati;
	}
}
