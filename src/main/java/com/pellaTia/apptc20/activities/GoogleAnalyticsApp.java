package com.pellaTia.apptc20.activities;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands out one analytics Tracker per name, made on first use.
 */
public class GoogleAnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName nome) {
		if (!trackers.containsKey(nome)) {
			trackers.put(nome, GoogleAnalytics.getInstance(this).newTracker(nome.name()));
		}
		return trackers.get(nome);
	}
}
