package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Event 101 opened as the launcher leaves it; a section chosen from the drawer, its ads closed with OK. */
public abstract class ConSezione extends ConServer {

	protected ContainerActivity activity;

	protected void apriEvento() throws Exception {
		evento("101");
		activity = apri(ContainerActivity.class, new Intent());
		chiudiAds();
	}

	protected void scegli(String sezione) throws Exception {
		ListView menu = lista(activity.findViewById(R.id.left_drawer));
		for (int i = 0; i < menu.getCount(); i++) {
			if (sezione.equals(((Sezione) menu.getItemAtPosition(i)).getNomeSezione())) {
				clicca(menu, i);
				chiudiAds();
				return;
			}
		}
		fail(sezione);
	}

	protected void apriSezione(String sezione) throws Exception {
		apriEvento();
		scegli(sezione);
	}

	private void chiudiAds() throws Exception {
		Intent ads;
		while ((ads = shadowOf(activity).getNextStartedActivity()) != null) {
			shadowOf(activity).receiveResult(ads, android.app.Activity.RESULT_OK, null);
			finisci();
		}
	}

	protected Fragment schermo() {
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected void tocca(int riga) throws Exception {
		clicca(lista(schermo().getView()), riga);
	}

	protected void indietro() throws Exception {
		activity.getFragmentManager().popBackStackImmediate();
		finisci();
	}

	/** The rows of the list shown, each as its visible texts joined by " / ". */
	protected List<String> righe() {
		ListView l = lista(schermo().getView());
		List<String> righe = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			righe.add(testo(l.getAdapter().getView(i, null, l)));
		}
		return righe;
	}

	protected static String testo(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = testo(((ViewGroup) v).getChildAt(i));
			if (t.length() > 0) s.append(s.length() > 0 ? " / " : "").append(t);
		}
		return s.toString();
	}

	/** Replaces a text in a data file of the server. */
	protected void cambia(String percorso, String da, String a) throws Exception {
		String s = new String(Files.readAllBytes(new File(server.getLavoro(), percorso).toPath()), StandardCharsets.UTF_8);
		assertTrue(da, s.contains(da));
		server.scrivi(percorso, s.replace(da, a));
	}

	private static void clicca(ListView l, int i) throws Exception {
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		finisci();
	}

	private static ListView lista(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = lista(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}
}
