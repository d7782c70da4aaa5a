/*
 * Loads the title and info typefaces from assets on the first getter call and caches both
 * statically. A font that fails to load is replaced by the default normal typeface.
 */
package se.evtaro.tanks.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
	private static Typeface thf, charis;
	private static boolean mFontsLoaded = false;

	private static void loadFonts(Context context){
		try {
			thf = Typeface.createFromAsset(context.getAssets(), "fonts/TrashHand.TTF");
		} catch (RuntimeException e) {
			Log.e("Unable to title load font. Using default.");
			thf = Typeface.defaultFromStyle(Typeface.NORMAL);
		}

		try {
			charis = Typeface.createFromAsset(context.getAssets(), "fonts/CharisSILBI.ttf");
		} catch (RuntimeException e) {
			Log.e("Unable to load info text font. Using default.");
			charis = Typeface.defaultFromStyle(Typeface.NORMAL);
		}
		// The flag is set even after a fallback, so a failed asset is not retried.
		mFontsLoaded = true;
	}

	public static Typeface getTitleFont(Context context){
		if (!mFontsLoaded)
			loadFonts(context);
		return thf;
	}

	public static Typeface getInfoTextFont(Context context){
		if (!mFontsLoaded)
			loadFonts(context);
		return charis;
	}
}
