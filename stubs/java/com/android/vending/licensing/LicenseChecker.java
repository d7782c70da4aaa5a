/*
 * Stand-in for the License Verification Library in its old package com.android.vending.licensing,
 * which no registry serves. Only the members the app calls. The licence server behind it always
 * refuses: see LicenseChecker.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server about this app and lets the policy decide. The stand-in server answers
 * every check with NOT_LICENSED.
 */
public class LicenseChecker {

	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		mPolicy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, new ResponseData());
		if (mPolicy.allowAccess()) {
			callback.allow();
		} else {
			callback.dontAllow();
		}
	}

	public synchronized void onDestroy() {
	}
}
