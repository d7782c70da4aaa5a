/*
 * Stand-in for the License Verification Library in its old package com.android.vending.licensing,
 * which no registry serves. Only the members the app calls. The licence server behind it always
 * refuses: see LicenseChecker.
 */
package com.android.vending.licensing;

/**
 * Decides from the licence server's answers whether the app may run.
 */
public interface Policy {

	enum LicenseResponse {
		LICENSED, NOT_LICENSED, RETRY
	}

	void processServerResponse(LicenseResponse response, ResponseData rawData);

	boolean allowAccess();
}
