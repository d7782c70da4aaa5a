/*
 * Stand-in for the License Verification Library in its old package com.android.vending.licensing,
 * which no registry serves. Only the members the app calls. The licence server behind it always
 * refuses: see LicenseChecker.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Allows access only after the server has answered LICENSED.
 */
public class ServerManagedPolicy implements Policy {

	private LicenseResponse mLastResponse = LicenseResponse.RETRY;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}

	@Override
	public void processServerResponse(LicenseResponse response, ResponseData rawData) {
		mLastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LicenseResponse.LICENSED;
	}
}
