package com.pellaTia.androidAppUtils;

import android.app.Fragment;

/**
 * Implemented by the host activities: shows the fragment a list row opened. oldId is the id of
 * the container of the fragment that asked, or null.
 */
public interface OnRowSelectedListener {

	void onFragmentItemSelected(Fragment fragment, Integer oldId, String tipoVisualizzazione);
}
