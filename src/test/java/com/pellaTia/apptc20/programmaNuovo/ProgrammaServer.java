package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Event 101 opened as a user does, the programme imported by the app, and what the screens show. */
public abstract class ProgrammaServer extends ConServer {

	/** Opens event 101 and its section PROGRAMMA_CARTACEO (the programme menu). */
	protected static ContainerActivity programma() throws Exception {
		evento("101");
		ContainerActivity a = apri(ContainerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class));
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		return a;
	}

	/** Picks the section of this type in the drawer menu. */
	protected static void sezione(Activity a, Sezione.TipoSezione tipo) throws Exception {
		ListView lv = ((ListFragment) a.getFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((Sezione) lv.getAdapter().getItem(i)).getTipoSezione() == tipo) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				finisci();
				return;
			}
		}
		throw new AssertionError(tipo);
	}

	/** Taps the programme menu button with this tag. */
	protected static void bottone(Activity a, String tag) throws Exception {
		for (View v : viste(a.findViewById(R.id.button_container))) {
			if (tag.equals(v.getTag()) && v.hasOnClickListeners()) {
				v.performClick();
				finisci();
				return;
			}
		}
		throw new AssertionError(tag);
	}

	protected static Fragment frammento(Activity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.fragment_container);
		return f != null ? f : a.getFragmentManager().findFragmentById(R.id.contain);
	}

	protected static ListView lista(Activity a) {
		return (ListView) frammento(a).getView().findViewById(android.R.id.list);
	}

	/** The rows of the shown list, each as its texts joined by " / ". */
	protected static List<String> righe(Activity a) {
		return testi(lista(a));
	}

	/** The position of the first row that shows this text. */
	protected static int indice(Activity a, String testo) {
		List<String> righe = righe(a);
		for (int i = 0; i < righe.size(); i++) {
			if (righe.get(i).contains(testo)) {
				return i;
			}
		}
		throw new AssertionError(testo + " in " + righe);
	}

	/** A fresh view of the first row that shows this text, with its listeners. */
	protected static View riga(Activity a, String testo) {
		return lista(a).getAdapter().getView(indice(a, testo), null, lista(a));
	}

	/** Taps the first row that shows this text. */
	protected static void tocca(Activity a, String testo) throws Exception {
		int i = indice(a, testo);
		lista(a).performItemClick(riga(a, testo), i, lista(a).getAdapter().getItemId(i));
		finisci();
	}

	/** The first text view of the shown screen that contains this text. */
	protected static TextView testo(Activity a, String testo) {
		for (View v : viste(frammento(a).getView())) {
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(testo)) {
				return (TextView) v;
			}
		}
		throw new AssertionError(testo);
	}

	/** The first of the started activities with this action or class (simple name), null if none. */
	protected static Intent avviata(Activity a, String cosa) {
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			if (cosa.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().endsWith("." + cosa)) {
				return i;
			}
		}
		return null;
	}

	/** Types the text in the field of the dialog shown last, and returns the dialog. */
	protected static AlertDialog scriviNelDialogo(String testo) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (View v : viste(d.getWindow().getDecorView())) {
			if (v instanceof EditText) {
				((EditText) v).setText(testo);
			}
		}
		return d;
	}

	/** Picks the day in the action-bar spinner. */
	protected static void giorno(Activity a, int indice) throws Exception {
		((Spinner) a.getActionBar().getCustomView()).setSelection(indice);
		finisci();
	}

	/** Moves a session of the imported programme to today, from/to minutes from now. */
	protected static void sessioneAdesso(Context c, String idSessione, int da, int a) {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		long ora = System.currentTimeMillis();
		TCDBHelper.getInstance(c).getWritableDatabase().execSQL("update Sessioni set D_ORA_INIZIO=?, D_ORA_FINE=? where ID_SESSIONE=?",
				new Object[]{f.format(new Date(ora + da * 60000L)), f.format(new Date(ora + a * 60000L)), idSessione});
	}

	protected static List<View> viste(View v) {
		List<View> l = new ArrayList<>();
		l.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l.addAll(viste(((ViewGroup) v).getChildAt(i)));
		}
		return l;
	}

	/** The visible texts of a view tree, list rows taken from their adapters. */
	protected static List<String> testi(View v) {
		List<String> l = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < ad.getCount(); i++) {
				l.add(String.join(" / ", testi(ad.getView(i, null, (ViewGroup) v))));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				l.addAll(testi(((ViewGroup) v).getChildAt(i)));
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			l.add(((TextView) v).getText().toString().trim());
		}
		return l;
	}
}
