package se.evtaro.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import se.evtaro.tanks.config.LocalConfig;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashHandsOverToMainMenuWithRefusedLicence() {
		EvtaroActivity splash = Robolectric.buildActivity(EvtaroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ProTanks.class.getName(), next.getComponent().getClassName());

		ProTanks menu = Robolectric.buildActivity(ProTanks.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView logo = menu.findViewById(R.id.logo);
		assertEquals(R.drawable.logo_pirate, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(LocalConfig.showAds);
		assertTrue(menu.findViewById(R.id.start_gl_btn).isEnabled());
		assertTrue(menu.findViewById(R.id.start_multiplayer_btn).isEnabled());

		menu.findViewById(R.id.start_multiplayer_btn).performClick();
		Intent multiplayer = shadowOf(menu).getNextStartedActivity();
		MPDataMenuActivity mpMenu = Robolectric.buildActivity(MPDataMenuActivity.class, multiplayer).setup().get();
		assertTrue(mpMenu.findViewById(R.id.start_wifi_btn).isShown());
		assertTrue(mpMenu.findViewById(R.id.start_bluetooth_btn).isShown());
	}
}
