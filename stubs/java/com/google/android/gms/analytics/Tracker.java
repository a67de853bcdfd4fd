package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: each hit is written to the log with the screen name
 * set last, instead of being sent.
 */
public class Tracker {

	static final String TAG = "GoogleAnalytics";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new HashMap<String, String>(hit);
		if (screenName != null) {
			params.put("screen", screenName);
		}
		Log.d(TAG, trackingId + " " + params);
	}
}
