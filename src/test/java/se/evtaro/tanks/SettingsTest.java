/*
 * Tests the settings screen and the tutorial flow by driving real activities under Robolectric.
 * They seed or read the shared preferences through Phone.prefs, and they open settings from the
 * main menu or from the multiplayer data menu. Check-box clicks, name edits and dialog answers are
 * checked against what is stored, and the tutorial's pages lead into the practice level. Two
 * static helpers here are shared by the tests, and the single-player flow comes from
 * SinglePlayerTest's chooser and play helpers.
 */
package se.evtaro.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtaro.tanks.game.input.SingleTouch;
import se.evtaro.tanks.settings.PTSettingsActivity;
import se.evtaro.tanks.tutorial.TutorialActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit runs this after every test, failed ones included, so each test ends by handing the app
	 * to Phone.closeAll.
	 */
	@After
	public void leaveApp() {
		Phone.closeAll();
	}

	/**
	 * Clicks the start_settings options item on the given activity's shadow, then takes the
	 * activity that click started as a PTSettingsActivity; the main menu and the multiplayer data
	 * menu both use it.
	 */
	static PTSettingsActivity openSettings(android.app.Activity menu) {
		shadowOf(menu).clickMenuItem(R.id.start_settings);
		return Phone.next(menu, PTSettingsActivity.class);
	}

	@Test
	public void settingsAreShownStoredAndUsedByTheNextGame() {
		// Stored before the menu starts, so the screen must show name Ada and vibration off; sound
		// and multitouch have no stored value, and the checks below expect both ticked.
		Phone.prefs().edit().putString("player_name", "Ada").putBoolean("vibration_mode", false).commit();
		ProTanks menu = Phone.start(ProTanks.class, new Intent()).get();
		PTSettingsActivity settings = openSettings(menu);
		EditText name = settings.findViewById(R.id.settings_playername);
		CheckBox multitouch = settings.findViewById(R.id.settings_new_touch_enabled);
		assertEquals("Ada", name.getText().toString());
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_sound_enabled)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.settings_vibration_enabled)).isChecked());
		assertTrue(multitouch.isChecked());

		// Both clicks flip a box: multitouch goes from ticked to clear and vibration from clear to
		// ticked.
		multitouch.performClick();
		((CheckBox) settings.findViewById(R.id.settings_vibration_enabled)).performClick();
		// These checks run while settings is still open, so the boxes must write on click; each
		// default is the opposite of the expected value, so a missing key fails.
		assertFalse(Phone.prefs().getBoolean("multitouch_mode", true));
		assertTrue(Phone.prefs().getBoolean("vibration_mode", false));
		// The padded "  Grace " must be saved trimmed as "Grace" once the screen is finished and
		// the menu is back.
		name.setText("  Grace ");
		settings.finish();
		Phone.back(settings);
		assertEquals("Grace", Phone.prefs().getString("player_name", null));

		// A name of only spaces, entered from the multiplayer menu's settings, must leave the
		// stored "Grace" in place.
		PTSettingsActivity fromMultiplayerMenu = openSettings(Phone.start(MPDataMenuActivity.class, new Intent()).get());
		((EditText) fromMultiplayerMenu.findViewById(R.id.settings_playername)).setText("   ");
		fromMultiplayerMenu.finish();
		Phone.back(fromMultiplayerMenu);
		assertEquals("Grace", Phone.prefs().getString("player_name", null));

		// Multitouch was turned off above, so the next single-player game's loop must use
		// SingleTouch input.
		SPGameActivity game = SinglePlayerTest.play(SinglePlayerTest.chooser(), "Grass");
		Object loop = Phone.field(Phone.field(game, "mGame"), "mLoop");
		assertTrue(Phone.field(loop, "mInput") instanceof SingleTouch);
	}

	@Test
	public void tutorialPromptLeadsToSettingsOrChooserAndCanBeTurnedOff() {
		ProTanks menu = Phone.start(ProTanks.class, new Intent()).get();
		View single = menu.findViewById(R.id.start_gl_btn);
		single.performClick();
		// Tapping the single-player button with no stored show_tutorial value must raise the
		// tutorial prompt first.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Start tutorial?", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// The dialog is dark grey, so "Don't ask again" is only read in a light colour.
		assertTrue(Color.luminance(((CheckBox) dialog.findViewById(R.id.dialog_show_tut_checkbox)).getCurrentTextColor()) > 0.5f);
		// "Yes" opens the settings screen, not the tutorial; it is finished and the menu brought
		// back before the next tap.
		dialog.findViewById(R.id.dialog_show_tut_yes).performClick();
		Phone.back(finish(Phone.next(menu, PTSettingsActivity.class)));

		single.performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.dialog_show_tut_checkbox)).performClick();
		assertFalse(Phone.prefs().getBoolean("show_tutorial", true));
		dialog.findViewById(R.id.dialog_show_tut_no).performClick();
		Phone.back(finish(Phone.next(menu, SPLevelActivity.class)));

		// With show_tutorial false, the tap must open the chooser with no new dialog; the last
		// dialog stays closed.
		single.performClick();
		assertFalse(dialog.isShowing());
		Phone.next(menu, SPLevelActivity.class);
	}

	/**
	 * Finishes the activity and returns it, so the call can sit inside Phone.back as on the lines
	 * above.
	 */
	static <T extends android.app.Activity> T finish(T activity) {
		activity.finish();
		return activity;
	}

	@Test
	public void tutorialShowsTwoPagesAndPlayStartsThePracticeLevel() {
		PTSettingsActivity settings = Phone.start(PTSettingsActivity.class, new Intent()).get();
		// The start-tutorial button must finish settings as it opens the tutorial.
		settings.findViewById(R.id.settings_start_tutorial).performClick();
		assertTrue(settings.isFinishing());
		TutorialActivity tutorial = Phone.next(settings, TutorialActivity.class);
		Phone.focus(tutorial);
		TextView text = tutorial.findViewById(R.id.tutorial_description);
		ImageView animation = tutorial.findViewById(R.id.tutorial_image_holder);
		assertEquals("Drag the tank to move, tap to stop.", text.getText().toString());
		// Page one shows only the right arrow, and its animation must already be running after
		// focus.
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_right_arrow).getVisibility());
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_play_btn).getVisibility());
		assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());

		// Page two swaps in the aim animation, identified by the resource it was created from, and
		// shows both the play button and the left arrow.
		tutorial.findViewById(R.id.tutorial_right_arrow).performClick();
		assertEquals("Tap to shoot.", text.getText().toString());
		assertEquals(R.drawable.tutorial_aim_animation, shadowOf(animation.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_play_btn).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_left_arrow).getVisibility());
		// A step back and forward again, so play is pressed from page two after a round trip.
		tutorial.findViewById(R.id.tutorial_left_arrow).performClick();
		assertEquals("Drag the tank to move, tap to stop.", text.getText().toString());
		tutorial.findViewById(R.id.tutorial_right_arrow).performClick();

		tutorial.findViewById(R.id.tutorial_play_btn).performClick();
		SPLevelActivity chooser = Phone.next(tutorial, SPLevelActivity.class);
		// The chooser opened from the tutorial keeps its level list hidden and starts the game
		// itself.
		assertEquals(View.INVISIBLE, chooser.findViewById(R.id.level_scrollview).getVisibility());
		SPGameActivity game = Phone.next(chooser, SPGameActivity.class);
		Phone.runUntil(5000, "the practice level", () -> game.findViewById(R.id.activity_background).getVisibility() == View.GONE);
		// The loaded level's difficulty must be 255.
		assertEquals(255, SinglePlayerTest.world(game).getLevelDifficulty());
	}

	@Test
	public void tutorialTakenAgainStillHasItsAnimationFrames() {
		// Two full visits, closed in between, so the second start must still find unrecycled frame
		// bitmaps on both pages.
		for (int visit = 0; visit < 2; visit++) {
			TutorialActivity tutorial = Phone.start(TutorialActivity.class, new Intent()).get();
			Phone.focus(tutorial);
			ImageView holder = tutorial.findViewById(R.id.tutorial_image_holder);
			AnimationDrawable moving = (AnimationDrawable) holder.getDrawable();
			assertFalse(((BitmapDrawable) moving.getFrame(0)).getBitmap().isRecycled());
			tutorial.findViewById(R.id.tutorial_right_arrow).performClick();
			AnimationDrawable aiming = (AnimationDrawable) holder.getDrawable();
			assertFalse(((BitmapDrawable) aiming.getFrame(0)).getBitmap().isRecycled());
			tutorial.findViewById(R.id.tutorial_play_btn).performClick();
			Phone.closeAll();
		}
	}
}
