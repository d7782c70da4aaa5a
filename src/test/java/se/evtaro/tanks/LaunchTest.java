/*
 * Checks the app's start: the splash screen hands over to the main menu after its delay, and the
 * menu reflects a refused licence. Leaving either screen early must stop its pending timer.
 */
package se.evtaro.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import se.evtaro.tanks.config.LocalConfig;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void leaveApp() {
		Phone.closeAll();
	}

	/** Starts the app from its launcher and returns the main menu that the splash hands over to. */
	static ProTanks launch() {
		EvtaroActivity splash = Phone.start(EvtaroActivity.class, new Intent()).get();
		// 2300 ms of looper time covers the splash delay, after which the splash has finished and
		// started the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		assertTrue(splash.isFinishing());
		ProTanks menu = Phone.next(splash, ProTanks.class);
		// Runs what the menu posted while starting, before its views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void splashHandsOverToMainMenuWithRefusedLicence() {
		ProTanks menu = launch();
		ImageView logo = menu.findViewById(R.id.logo);
		// With the licence refused, the menu shows the pirate logo and turns ads on, yet both game
		// buttons stay usable.
		assertEquals(R.drawable.logo_pirate, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertTrue(LocalConfig.showAds);
		assertTrue(menu.findViewById(R.id.start_gl_btn).isEnabled());
		assertTrue(menu.findViewById(R.id.start_multiplayer_btn).isEnabled());

		menu.findViewById(R.id.start_multiplayer_btn).performClick();
		MPDataMenuActivity mpMenu = Phone.next(menu, MPDataMenuActivity.class);
		assertTrue(mpMenu.findViewById(R.id.start_wifi_btn).isShown());
		assertTrue(mpMenu.findViewById(R.id.start_bluetooth_btn).isShown());
	}

	@Test
	public void leavingTheSplashOrTheMainMenuEndsTheirTimers() {
		EvtaroActivity splash = Phone.start(EvtaroActivity.class, new Intent()).get();
		// The splash is left after 1000 ms, before its delay ends; the later 2000 ms pass the
		// point where it would have handed over, and nothing may start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		splash.onBackPressed();
		Phone.closeAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash).getNextStartedActivity());

		ProTanks menu = launch();
		Phone.closeAll();
		// Once closed, the menu's handler must hold no pending message with what 0.
		assertFalse(Phone.<Handler>field(menu, "mHandler").hasMessages(0));
	}
}
