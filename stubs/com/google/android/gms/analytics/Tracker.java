/*
 * Plain stand-in for a Google Analytics tracker (see GoogleAnalytics): a hit is written to the
 * log with the screen name, not sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "hit " + hit + " screen " + screenName);
	}
}
