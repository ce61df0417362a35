// Stand-in for Google Play services Analytics (not served by any registry), written from the
// app's callers: hands out Trackers that write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics istanza;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (istanza == null)
			istanza = new GoogleAnalytics();
		return istanza;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
