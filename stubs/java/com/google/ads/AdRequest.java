/*
 * Stand-in for the legacy AdMob SDK (com.google.ads, 4.x to 6.x), which no registry serves and
 * which needs Google's ad service. Only the members the app calls.
 */
package com.google.ads;

import java.util.Set;

/**
 * What an AdView asks the ad service for.
 */
public class AdRequest {

	private Set<String> mTestDevices;

	/**
	 * The devices, by id, that get test ads.
	 */
	public AdRequest setTestDevices(Set<String> testDevices) {
		mTestDevices = testDevices;
		return this;
	}

	boolean isTest() {
		return mTestDevices != null && !mTestDevices.isEmpty();
	}
}
