/*
 * Stand-in for the legacy AdMob SDK (com.google.ads, 4.x to 6.x), which no registry serves and
 * which needs Google's ad service. A banner that layouts hold; loading an ad shows a plain
 * placeholder.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText(request.isTest() ? "Test ad" : "Ad");
	}
}
