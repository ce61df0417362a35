// Stand-in for Google Play services GCM (not served by any registry), written from the app's
// callers: only the instance and the token scope are used.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";

	private static GoogleCloudMessaging istanza;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (istanza == null)
			istanza = new GoogleCloudMessaging();
		return istanza;
	}
}
