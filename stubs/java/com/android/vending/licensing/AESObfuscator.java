/*
 * Stand-in for the License Verification Library in its old package com.android.vending.licensing,
 * which no registry serves. Only the members the app calls. The licence server behind it always
 * refuses: see LicenseChecker.
 */
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
