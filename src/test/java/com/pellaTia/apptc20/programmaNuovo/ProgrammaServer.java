package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.ConServer;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/** Event 101 opened as a user does, the programme imported by the app, and what the screens show. */
public abstract class ProgrammaServer extends ConServer {

	/** Opens event 101 and its section PROGRAMMA_CARTACEO (the programme menu). */
	protected static ContainerActivity programma() throws Exception {
		ContainerActivity a = apriEvento("101");
		sezione(a, Sezione.TipoSezione.PROGRAMMA_CARTACEO);
		return a;
	}

	/** Taps the programme menu button with this tag. */
	protected static void bottone(Activity a, String tag) throws Exception {
		for (View v : bottoni(a.findViewById(R.id.button_container))) {
			if (tag.equals(v.getTag())) {
				v.performClick();
				finisci();
				return;
			}
		}
		throw new AssertionError(tag);
	}

	/** The sessions by time, of that day. */
	protected static void orario(Activity a, int giorno) throws Exception {
		bottone(a, "ORARIO");
		giorno(a, giorno);
	}

	/** A fresh view of the first row that shows this text, with its listeners. */
	protected static View riga(Activity a, String testo) {
		return lista(a).getAdapter().getView(indice(a, testo), null, lista(a));
	}

	/** The first text view of the shown screen that contains this text. */
	protected static TextView testo(Activity a, String testo) {
		for (View v : viste(schermo(a).getView())) {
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
}
