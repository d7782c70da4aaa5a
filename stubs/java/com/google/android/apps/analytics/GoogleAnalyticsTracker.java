/*
 * Stand-in for the Google Analytics for Android SDK v1 (libGoogleAnalytics.jar), which no
 * registry serves and which needs Google's analytics service. The page views of the open session
 * go to the app's log on dispatch.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.util.Log;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;
	private final List<String> mPageViews = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	/**
	 * Page views are then kept until dispatch.
	 */
	public synchronized void startNewSession(String accountId, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		if (mAccountId != null) {
			mPageViews.add(page);
		}
	}

	/**
	 * Returns false when there was nothing to send.
	 */
	public synchronized boolean dispatch() {
		if (mPageViews.isEmpty()) {
			return false;
		}
		for (String page : mPageViews) {
			Log.i("Analytics " + mAccountId + ": " + page);
		}
		mPageViews.clear();
		return true;
	}

	public synchronized void stopSession() {
		mAccountId = null;
	}
}
