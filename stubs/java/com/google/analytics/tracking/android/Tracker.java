// Stand-in for Tracker of the Google Analytics v2 SDK, written from its callers in this project:
// every hit is logged with android.util.Log instead of being sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	private String appVersion;

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value + " app " + appVersion);
	}

	public void sendView(String screen) {
		Log.d(TAG, "view " + screen + " app " + appVersion);
	}

	public void sendTiming(String category, long intervalMillis, String name, String label) {
		Log.d(TAG, "timing " + category + "/" + name + "/" + label + " " + intervalMillis + " ms app " + appVersion);
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setCustomDimension(int index, String value) {
		Log.d(TAG, "dimension " + index + "=" + value);
	}
}
