package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

/**
 * listener of bottom panel.
 */
public abstract class BottomPanelClickListener implements View.OnClickListener {
	/**
	 * informations about preferences.
	 */
	SharedPreferences prefs;
	/**
	 * id event.
	 */
	String idEvento;
	/**
	 * code app.
	 */
	String codApp;
	/**
	 * main color.
	 */
	int coloreP;
	/**
	 * parent Activity.
	 */
	protected Activity activity;

	/**
	 * current panel.
	 */
	Fragment panelFragment;

	/**
	 * final fragment.
	 */
	Fragment finalFragment;

	/**
	 * costruttore.
	 * 
	 * @param ac
	 *        activity
	 * @param panel
	 *        current panel
	 */
	public BottomPanelClickListener(Activity ac, Fragment panel) {
		// ac must be non-null. Preferences are read once here, so later changes are not seen by
		// this listener.
		this.activity = ac;
		prefs = ac.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// A missing id becomes "", and "appMULTI" maps to "0" as in the panels.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
		// Falls back from the per-event key to the appMULTI key, then to R.color.neretto.
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", ac.getResources().getColor(R.color.neretto)));
		panelFragment = panel;
	}

	@Override
	public void onClick(View view) {
		// Every click is delegated to the subclass.
		cliccaView(view);
	}

	/**
	 * sets position clicked.
	 * 
	 * @param view
	 *        view clicked
	 */
	abstract void cliccaView(View view);

	/**
	 * clicks.
	 */
	public abstract void faiIlCLick();

}
