/*
 * Adds a stored piracy flag to the server-managed licence policy: a licensed response clears it,
 * and when the parent denies access after a retry response, access depends on that flag.
 */
package com.android.vending.licensing;

import android.content.Context;

import se.evtaro.tanks.settings.PTSettings;

public class ProLicencePolicy extends ServerManagedPolicy {

	private PTSettings mSettings;
	private LicenseResponse mLastReponse;
	
	public ProLicencePolicy(Context context, Obfuscator obfuscator) {
		super(context, obfuscator);
		
		mSettings = new PTSettings(context);
	}
	
	@Override
	public void processServerResponse(LicenseResponse response, ResponseData rawData) {
		
		// Kept so allowAccess can tell a denial after a retry response from any other denial.
		mLastReponse = response;
		
		super.processServerResponse(response, rawData);
		
		if(response == LicenseResponse.LICENSED) {
			
			if( mSettings.getPiracyMode() ) {
				mSettings.setPiracyMode(false);
			}
		}
	}
	
	@Override
	public boolean allowAccess() {
		
		boolean ret = super.allowAccess();
		
		// A retry denial is overridden only while the piracy flag is unset.
		if( !ret && mLastReponse == LicenseResponse.RETRY ) {
			
			ret = !mSettings.getPiracyMode();
		}
		
		return ret;
	}
}
