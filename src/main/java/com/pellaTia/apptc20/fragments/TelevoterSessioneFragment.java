/*
 * Reads the session code the user typed and, when it is not blank, hands a
 * TelevoterDomandeFragment carrying that code to the host activity.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

/**
 * The TELEVOTER section: the user types the code of the session (shown in the room) and gets its
 * questions.
 */
public class TelevoterSessioneFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.televoter_sessione, container, false);
		view.findViewById(R.id.televoter_entra).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that a code made only of spaces counts as empty and the tap does
				// nothing.
				String sessione = ((EditText) view.findViewById(R.id.televoter_codice)).getText().toString().trim();
				if (sessione.length() > 0) {
					// The host activity must implement OnRowSelectedListener, or the cast below
					// throws ClassCastException.
					TelevoterDomandeFragment frag = new TelevoterDomandeFragment();
					Bundle args = new Bundle();
					// The code travels under the key "sessione", which the receiving fragment has
					// to read.
					args.putString("sessione", sessione);
					frag.setArguments(args);
					((OnRowSelectedListener) getActivity()).onFragmentItemSelected(frag, getId(), null);
				}
			}
		});
		return view;
	}
}
