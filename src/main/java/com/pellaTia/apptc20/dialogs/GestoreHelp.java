package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.pellaTia.apptc20.commons.R;

/**
 * The help dialog of the start screens: "START_APP" for the app, "START" for an event.
 */
public class GestoreHelp {

	/**
	 * Shown when fHelp is "1". The callers decide whether it was already seen, and idEvento is
	 * not used by the text.
	 */
	public static void creaDialogHelp(String idEvento, Context context, String codice, String fHelp) {
		if (!"1".equals(fHelp)) {
			return;
		}
		int testo;
		if ("START_APP".equals(codice)) {
			testo = R.string.help_start_app;
		} else if ("START".equals(codice)) {
			testo = R.string.help_start;
		} else {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.help_titolo)
				.setMessage(testo)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
