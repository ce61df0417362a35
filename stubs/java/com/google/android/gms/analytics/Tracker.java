// Stand-in for Google Play services Analytics (not served by any registry), written from the
// app's callers: a hit is written to the log instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i("GoogleAnalytics", "hit " + trackingId + " " + hit);
	}
}
