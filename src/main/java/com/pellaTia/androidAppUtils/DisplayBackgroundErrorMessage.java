package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.widget.Toast;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.Constants;

public class DisplayBackgroundErrorMessage {

	/**
	 * Only a Toast, since the context may be a BroadcastReceiver's. NO_ERROR shows nothing.
	 */
	public static void displayErrorMessage(Context context, Constants.Status status) {
		if (status == Constants.Status.CONNECTION_ERROR) {
			Toast.makeText(context, R.string.errore_connessione, Toast.LENGTH_LONG).show();
		}
	}
}
