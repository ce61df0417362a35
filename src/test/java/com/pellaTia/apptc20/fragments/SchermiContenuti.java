package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the content screens' tests: start as the launcher does, pick a menu entry, tap a row. */
public abstract class SchermiContenuti extends ConServer {

	/** The app home (idEvento null) or an event, opened by the launcher; the event's ad is accepted. */
	@SuppressWarnings("unchecked")
	protected static Activity avvia(String idEvento) throws Exception {
		Activity pre = apri(PreLoginActivity.class, new Intent().putExtra("idEvento", idEvento));
		Intent prossima = shadowOf(pre).getNextStartedActivity();
		Activity a = apri((Class<? extends Activity>) Class.forName(prossima.getComponent().getClassName()), prossima);
		Intent ads = shadowOf(a).getNextStartedActivity();
		if (ads != null) {
			shadowOf(a).receiveResult(ads, Activity.RESULT_OK, null);
			finisci();
		}
		Dialog aiuto = ShadowDialog.getLatestDialog();
		if (aiuto != null) aiuto.dismiss();
		return a;
	}

	protected static Fragment schermo(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Picks the drawer entry of the event menu named nome. */
	protected static void sezione(Activity a, String nome) throws Exception {
		ListView lv = ((ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (nome.equals(((Sezione) lv.getAdapter().getItem(i)).getNomeSezione())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				finisci();
				return;
			}
		}
		throw new AssertionError("voce assente: " + nome);
	}

	/** The texts of view idTesto in the rows the list on screen shows. */
	protected static List<String> righe(Activity a, int idTesto) {
		ListView lv = ((ListFragment) schermo(a)).getListView();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			l.add(((TextView) lv.getChildAt(i).findViewById(idTesto)).getText().toString());
		}
		return l;
	}

	/** Taps the row of the list on screen that shows testo (a row out of sight is drawn for it). */
	protected static void tocca(Activity a, String testo) throws Exception {
		ListView lv = ((ListFragment) schermo(a)).getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			View riga = lv.getChildAt(i - lv.getFirstVisiblePosition());
			riga = riga != null ? riga : lv.getAdapter().getView(i, null, lv);
			ArrayList<View> trovate = new ArrayList<View>();
			riga.findViewsWithText(trovate, testo, View.FIND_VIEWS_WITH_TEXT);
			if (!trovate.isEmpty()) {
				lv.performItemClick(riga, i, lv.getItemIdAtPosition(i));
				finisci();
				return;
			}
		}
		throw new AssertionError("riga assente: " + testo);
	}

	protected static void indietro(Activity a) throws Exception {
		a.getFragmentManager().popBackStackImmediate();
		finisci();
	}
}
