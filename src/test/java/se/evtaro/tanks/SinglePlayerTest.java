/*
 * Tests the single-player level chooser and game by driving the activities and touching the game
 * surface under Robolectric. Static helpers open the chooser, play a level by its shown name and
 * reach the world, both tanks and the entities through private fields. Touches are given in world
 * coordinates and flipped to view coordinates. The tests cover the chooser list, driving, firing,
 * power-ups, mines, winning, losing, stars, the menu, the debug view and the free build. Tests
 * that set static LocalConfig flags reset them in finally blocks, and SettingsTest reuses the
 * chooser, play and world helpers.
 */
package se.evtaro.tanks;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.entities.AiTank;
import se.evtaro.tanks.entities.Aim;
import se.evtaro.tanks.entities.DestroyableMapObject;
import se.evtaro.tanks.entities.Entity;
import se.evtaro.tanks.entities.InventoryMine;
import se.evtaro.tanks.entities.LocalTank;
import se.evtaro.tanks.entities.MapObject;
import se.evtaro.tanks.entities.Mine;
import se.evtaro.tanks.entities.PowerUp;
import se.evtaro.tanks.entities.Projectile;
import se.evtaro.tanks.entities.SprayCan;
import se.evtaro.tanks.game.Game;
import se.evtaro.tanks.game.GameResult;
import se.evtaro.tanks.game.World;

@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

	@After
	public void leaveApp() {
		Phone.closeAll();
	}

	/** The game's world is 854 x 480 with y up; the view's y runs down. */
	static void tap(View surface, float x, float y) {
		// The flip maps world y to view y; for example, a world y of 300 becomes view y 180.
		Phone.touch(surface, ACTION_DOWN, x, 480 - y);
		Phone.touch(surface, ACTION_UP, x, 480 - y);
	}

	static SPLevelActivity chooser() {
		return Phone.start(SPLevelActivity.class, new Intent()).get();
	}

	/**
	 * The scroll view's first child is taken as the row holding one item per level, and the items
	 * are returned in the row's order.
	 */
	static List<View> levelItems(SPLevelActivity chooser) {
		ViewGroup row = (ViewGroup) ((HorizontalScrollView) chooser.findViewById(R.id.level_scrollview)).getChildAt(0);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < row.getChildCount(); i++) {
			items.add(row.getChildAt(i));
		}
		return items;
	}

	/**
	 * Matches the item's level_name text exactly and throws an AssertionError naming the level, so
	 * a missing level fails the test rather than returning null.
	 */
	static View levelItem(SPLevelActivity chooser, String name) {
		for (View item : levelItems(chooser)) {
			if (name.equals(((TextView) item.findViewById(R.id.level_name)).getText().toString())) {
				return item;
			}
		}
		throw new AssertionError("no level " + name);
	}

	/** Taps the level in the chooser and waits until the game has loaded it. */
	static SPGameActivity play(SPLevelActivity chooser, String level) {
		// The click goes to the item's level_frame view; the game counts as loaded once
		// activity_background is GONE, within 10 seconds.
		levelItem(chooser, level).findViewById(R.id.level_frame).performClick();
		final SPGameActivity game = Phone.next(chooser, SPGameActivity.class);
		Phone.runUntil(10000, "the loading screen to go",
				() -> game.findViewById(R.id.activity_background).getVisibility() == View.GONE);
		return game;
	}

	/**
	 * This helper and the two below read private fields by name through Phone.field, so renaming
	 * mGame, mLoop, mWorld, mLocalTank or mAiTank breaks them.
	 */
	static World world(SPGameActivity game) {
		return Phone.field(Phone.field(game, "mGame"), "mWorld");
	}

	static LocalTank player(SPGameActivity game) {
		return Phone.field(Phone.field(Phone.field(game, "mGame"), "mLoop"), "mLocalTank");
	}

	static AiTank opponent(SPGameActivity game) {
		return Phone.field(Phone.field(Phone.field(game, "mGame"), "mLoop"), "mAiTank");
	}

	/**
	 * Scans a copy of the world's entity list and keeps those of the type or its subclasses, in
	 * list order; an empty result means none are in the world.
	 */
	static <T extends Entity> List<T> entities(SPGameActivity game, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Entity e : new ArrayList<Entity>(world(game).getWorldEntites())) {
			if (type.isInstance(e)) {
				found.add(type.cast(e));
			}
		}
		return found;
	}

	/** Fails unless each of the views lies whole inside the level's item, one below the other. */
	static void assertStackedInside(View item, int... ids) {
		// Each view must start at or below the previous view's bottom and have a height above
		// zero. For example, a name at 0 to 20 and a frame at 20 to 120 pass, but a frame starting
		// at 15 fails.
		int top = 0;
		for (int id : ids) {
			View view = item.findViewById(id);
			String name = item.getResources().getResourceEntryName(id);
			assertTrue(name + " starts at " + view.getTop(), view.getTop() >= top && view.getHeight() > 0);
			top = view.getBottom();
		}
		// The last view's bottom must also fit inside the item's height.
		assertTrue("the item ends at " + item.getHeight(), top <= item.getHeight());
	}

	@Test
	public void chooserListsLevelsByDifficultyWithPreviewFrameAndStars() {
		// Grass is given 2 stars before the menu starts, so the chooser must show stars_2 for it.
		Phone.prefs().edit().putInt("Grass", 2).commit();
		ProTanks menu = LaunchTest.launch();
		assertTrue(LocalConfig.showAds);
		menu.findViewById(R.id.start_gl_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_show_tut_no).performClick();
		SPLevelActivity chooser = Phone.next(menu, SPLevelActivity.class);
		Phone.run(100);

		List<String> names = new ArrayList<String>();
		for (View item : levelItems(chooser)) {
			names.add(((TextView) item.findViewById(R.id.level_name)).getText().toString());
			assertTrue(((ImageView) item.findViewById(R.id.level_preview)).getDrawable() instanceof BitmapDrawable);
			assertStackedInside(item, R.id.level_name, R.id.level_frame, R.id.level_score);
		}
		// The chooser must list exactly these three levels in this order.
		assertEquals(List.of("Practice", "Grass", "Gravel"), names);
		View grass = levelItem(chooser, "Grass");
		// Grass gets the easy frame and Gravel the hard one; Practice has no stored key, so it
		// shows stars_0.
		assertEquals(R.drawable.level_frame_easy_selector, Phone.imageOf((ImageView) grass.findViewById(R.id.level_frame)));
		assertEquals(R.drawable.level_frame_hard_selector,
				Phone.imageOf((ImageView) levelItem(chooser, "Gravel").findViewById(R.id.level_frame)));
		assertEquals(R.drawable.stars_2, Phone.imageOf((ImageView) grass.findViewById(R.id.level_score)));
		assertEquals(R.drawable.stars_0,
				Phone.imageOf((ImageView) levelItem(chooser, "Practice").findViewById(R.id.level_score)));
	}

	@Test
	public void dragFromTankDrawsPathThatTankFollowsAndTapOnTankStopsIt() {
		SPGameActivity game = play(chooser(), "Grass");
		LocalTank tank = player(game);
		View surface = game.findViewById(R.id.game_surface);

		// The checks below expect this path to take the tank from x 110 along y 240 past x 280.
		Phone.drawPath(surface, 110, 320, 240);
		Phone.runUntil(6000, "the tank to drive along the path", () -> tank.getX() > 280);
		assertEquals(240, tank.getY(), 10);
		// Driving must also have laid at least one track mark.
		assertTrue((Integer) Phone.field(Phone.field(tank, "mTracks"), "mNextAvailableTrack") > 0);

		// A tap on the tank's own spot stops it; 200 ms lets the stop land, and the x read after
		// that must not change over the next 500 ms.
		tap(surface, tank.getX(), tank.getY());
		Phone.run(200);
		float stoppedAt = tank.getX();
		Phone.run(500);
		assertTrue(tank.getPathFollower().isEmpty());
		assertEquals(stoppedAt, tank.getX(), 0.01);
	}

	@Test
	public void tapAimsAndFiresAtMostThreeShotsWithSound() {
		// Every sound source gets a 150 ms duration with no preparation delay, so the shot sound
		// can be prepared and started under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		SPGameActivity game = play(chooser(), "Grass");
		LocalTank tank = player(game);
		View surface = game.findViewById(R.id.game_surface);
		MediaPlayer pew = Phone.field(Phone.field(game, "mEffects"), "mPewPlayer");

		tap(surface, 400, 300);
		// A tap places an Aim at that point, and the shot follows, dropping shots left from 3 to
		// 2.
		Aim aim = entities(game, Aim.class).get(0);
		Phone.run(50);
		assertEquals(400, aim.getX(), 0.01);
		Phone.runUntil(2000, "a shot", () -> tank.getShotsLeft() == 2);
		Phone.run(20);
		assertEquals(1, entities(game, Projectile.class).size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(pew).getState());

		int most = 0;
		// Twelve taps 150 ms apart cycle x through 400, 430 and 460; at most three projectiles may
		// be in the world at any check.
		for (int i = 0; i < 12; i++) {
			tap(surface, 400 + 30 * (i % 3), 300);
			Phone.run(150);
			most = Math.max(most, entities(game, Projectile.class).size());
		}
		assertEquals(3, most);
		// Shots left must return to 3 once all the shots have left the world.
		Phone.runUntil(8000, "the shots to leave the world", () -> tank.getShotsLeft() == 3);
	}

	/**
	 * Returns the first power-up whose getType matches and fails the test if none does.
	 */
	static PowerUp powerUp(SPGameActivity game, int type) {
		for (PowerUp p : entities(game, PowerUp.class)) {
			if (p.getType() == type) {
				return p;
			}
		}
		throw new AssertionError("no power-up of type " + type);
	}

	/** Shoots the power-up's box open, then draws a path from the tank onto it. */
	static void shootOpenAndDriveInto(SPGameActivity game, PowerUp powerUp) {
		View surface = game.findViewById(R.id.game_surface);
		LocalTank tank = player(game);
		// Two shots one second apart at the box, then a wait of up to 3 seconds for isAvailable to
		// turn true.
		for (int shot = 0; shot < 2; shot++) {
			tap(surface, powerUp.getX(), powerUp.getY());
			Phone.run(1000);
		}
		Phone.runUntil(3000, "the box to break", powerUp::isAvailable);
		// The drag starts on the tank and moves toward the power-up at fractions 0.25, 0.375 and
		// so on up to 1.0, which is seven moves, then lifts on the power-up itself.
		float dx = powerUp.getX() - tank.getX(), dy = powerUp.getY() - tank.getY();
		Phone.touch(surface, ACTION_DOWN, tank.getX(), 480 - tank.getY());
		for (float f = 0.25f; f <= 1.0f; f += 0.125f) {
			Phone.touch(surface, ACTION_MOVE, tank.getX() + f * dx, 480 - (tank.getY() + f * dy));
		}
		Phone.touch(surface, ACTION_UP, powerUp.getX(), 480 - powerUp.getY());
	}

	@Test
	public void shootingOpenAPowerUpBoxAndDrivingIntoItGivesFourPowerShots() {
		SPGameActivity game = play(chooser(), "Grass");
		LocalTank tank = player(game);
		// Type 2 must add four power shots, and the power-up must then leave the world.
		PowerUp powerUp = powerUp(game, 2);
		shootOpenAndDriveInto(game, powerUp);
		Phone.runUntil(6000, "the power-up to be taken", () -> tank.getPowerBulletsLeft() == 4);
		Phone.run(500);
		assertFalse(entities(game, PowerUp.class).contains(powerUp));
	}

	@Test
	public void lifePowerUpGivesTwoLivesBack() {
		SPGameActivity game = play(chooser(), "Grass");
		LocalTank tank = player(game);
		// Life is lowered to 4, so taking type 1 must bring it to 6.
		tank.setLife(4);
		shootOpenAndDriveInto(game, powerUp(game, 1));
		Phone.runUntil(6000, "the life power-up to be taken", () -> tank.getLife() == 6);
	}

	@Test
	public void minePowerUpGoesToInventoryAndIsPlacedWhereItIsDropped() {
		SPGameActivity game = play(chooser(), "Grass");
		View surface = game.findViewById(R.id.game_surface);
		// Type 3 must turn into an InventoryMine icon, which then moves above y 400.
		shootOpenAndDriveInto(game, powerUp(game, 3));
		Phone.runUntil(8000, "the mine in the inventory", () -> !entities(game, InventoryMine.class).isEmpty());
		InventoryMine icon = entities(game, InventoryMine.class).get(0);
		Phone.runUntil(2000, "the mine in the inventory row", () -> icon.getY() > 400);

		// Dropped on open ground, away from the tanks and the boxes.
		Phone.touch(surface, ACTION_DOWN, icon.getX(), 480 - icon.getY());
		// Dragging the icon to world point (200, 200) and lifting there must place a Mine exactly
		// at that point and empty the inventory.
		Phone.touch(surface, ACTION_MOVE, 300, 480 - 300);
		Phone.touch(surface, ACTION_MOVE, 200, 480 - 200);
		Phone.touch(surface, ACTION_UP, 200, 480 - 200);
		Phone.runUntil(2000, "the mine on the ground", () -> !entities(game, Mine.class).isEmpty());
		Mine mine = entities(game, Mine.class).get(0);
		assertEquals(200, mine.getX(), 0.01);
		assertEquals(200, mine.getY(), 0.01);
		assertTrue(entities(game, InventoryMine.class).isEmpty());
	}

	/**
	 * Indexed by star count, 0 to 4, so a drawable id found in the array gives back its count.
	 */
	static final int[] STARS = {R.drawable.stars_0, R.drawable.stars_1, R.drawable.stars_2,
			R.drawable.stars_3, R.drawable.stars_4};

	static boolean over(SPGameActivity game) {
		return game.findViewById(R.id.game_over_screen).getVisibility() == View.VISIBLE;
	}

	/** Taps at the opponent, as a player aiming at it would, until the game is over. */
	static void shootAtOpponentUntilOver(SPGameActivity game) {
		View surface = game.findViewById(R.id.game_surface);
		AiTank ai = opponent(game);
		// At most 80 taps 500 ms apart; the loop stops early as soon as the game-over screen
		// shows.
		for (int i = 0; i < 80 && !over(game); i++) {
			tap(surface, ai.getX(), ai.getY());
			Phone.run(500);
		}
	}

	@Test
	public void winningShowsAndSavesStarsThatTheChooserShowsAfterBack() {
		SPLevelActivity chooser = chooser();
		SPGameActivity game = play(chooser, "Practice");
		shootAtOpponentUntilOver(game);
		assertTrue(opponent(game).getLife() <= 0);
		assertEquals("You won!", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
		// After 2.5 seconds the stars and the play-again button must be showing.
		Phone.run(2500);
		ImageView stars = game.findViewById(R.id.game_over_score_stars);
		assertEquals(View.VISIBLE, stars.getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.play_again_button).getVisibility());
		// The saved count indexes STARS, so it must be 1 to 4, and the screen must show that
		// drawable.
		int saved = Phone.prefs().getInt("Practice", 0);
		assertTrue(saved > 0);
		assertEquals(STARS[saved], Phone.imageOf(stars));

		// Back must return to the chooser, which then shows the new stars for Practice while Grass
		// stays unset.
		game.findViewById(R.id.back_button).performClick();
		SPLevelActivity back = (SPLevelActivity) Phone.back(game);
		assertEquals(STARS[saved], Phone.imageOf((ImageView) levelItem(back, "Practice").findViewById(R.id.level_score)));
		assertEquals(0, Phone.prefs().getInt("Grass", 0));
	}

	@Test
	public void losingSavesNothingAndPlayAgainRestartsTheLevel() {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		SPGameActivity game = play(chooser(), "Gravel");
		// With one life left, a single hit from the opponent ends the game.
		player(game).setLife(1);
		AiTank ai = opponent(game);
		float x = ai.getX(), y = ai.getY();
		// The opponent must not move during the first two seconds, and the player must not be hit.
		Phone.run(2000);
		assertEquals(x, ai.getX(), 0);
		assertEquals(y, ai.getY(), 0);
		assertEquals(1, player(game).getLife());
		// A shot wakes the opponent up.
		tap(game.findViewById(R.id.game_surface), 110, 300);
		Phone.runUntil(30000, "the game to end", () -> over(game));
		assertEquals("You lost.", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
		// A lost game must have vibrated and must store nothing for Gravel.
		assertNotNull(shadowOf(vibrator).getPattern());
		assertFalse(Phone.prefs().contains("Gravel"));

		Phone.run(2500);
		game.findViewById(R.id.play_again_button).performClick();
		SPGameActivity again = Phone.next(game, SPGameActivity.class);
		// The restarted game must carry the same level_id. The defaults differ, 0 against -1, so a
		// missing extra fails the check.
		assertEquals(game.getIntent().getIntExtra("level_id", 0), again.getIntent().getIntExtra("level_id", -1));
		Phone.runUntil(5000, "the level to load again",
				() -> again.findViewById(R.id.activity_background).getVisibility() == View.GONE);
		// The new game starts the player with 6 lives again.
		assertEquals(6, player(again).getLife());
	}

	@Test
	public void backDuringPlayStopsTheGameAndReturnsToTheChooser() {
		SPGameActivity game = play(chooser(), "Grass");
		// The game loop's private thread is alive while playing, and it must no longer be alive
		// once back has returned to the chooser.
		Thread loop = Phone.field(Phone.field(Phone.field(game, "mGame"), "mLoop"), "mThread");
		assertTrue(loop.isAlive());
		game.onBackPressed();
		assertTrue(Phone.back(game) instanceof SPLevelActivity);
		assertFalse(loop.isAlive());
	}

	@Test
	public void menuTurnsSoundAndVibrationOffAtOnce() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		SPGameActivity game = play(chooser(), "Practice");
		Menu menu = new RoboMenu(game);
		// Item 0 is hidden outside debug, and items 1 and 2 toggle sound and vibration; both prefs
		// must turn false at once.
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isVisible());
		assertEquals("Turn sound off", menu.getItem(1).getTitle().toString());
		game.onOptionsItemSelected(menu.getItem(1));
		game.onPrepareOptionsMenu(menu);
		game.onOptionsItemSelected(menu.getItem(2));
		game.onPrepareOptionsMenu(menu);
		assertEquals("Turn sound on", menu.getItem(1).getTitle().toString());
		assertEquals("Turn vibration on", menu.getItem(2).getTitle().toString());
		assertFalse(Phone.prefs().getBoolean("sound_mode", true));
		assertFalse(Phone.prefs().getBoolean("vibration_mode", true));

		AiTank ai = opponent(game);
		View surface = game.findViewById(R.id.game_surface);
		// Up to 30 taps until the opponent loses a life; after that, the shot player must never
		// have started, and no vibration pattern may have been set.
		for (int i = 0; i < 30 && ai.getLife() == 6; i++) {
			tap(surface, ai.getX(), ai.getY());
			Phone.run(500);
		}
		assertTrue(ai.getLife() < 6);
		MediaPlayer pew = Phone.field(Phone.field(game, "mEffects"), "mPewPlayer");
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(pew).getState());
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertNull(shadowOf(vibrator).getPattern());
	}

	@Test
	public void debugMenuFreezesTheWorldAndShowsTheDebugView() {
		// The debug flag is static, so the finally block resets it for the tests that follow.
		LocalConfig.debug = true;
		try {
			SPGameActivity game = play(chooser(), "Grass");
			World world = world(game);
			Menu menu = new RoboMenu(game);
			game.onPrepareOptionsMenu(menu);
			assertTrue(menu.getItem(0).isVisible());
			// Item 0 turns the debug view on; while it is on, a drawn path must leave the tank at
			// x 110.
			game.onOptionsItemSelected(menu.getItem(0));
			Phone.runUntil(2000, "the debug view", () -> world.getDebugSurface() != null);
			LocalTank tank = player(game);
			View surface = game.findViewById(R.id.game_surface);
			Phone.drawPath(surface, 110, 320, 240);
			Phone.run(1500);
			assertEquals(110, tank.getX(), 0.01);

			game.onPrepareOptionsMenu(menu);
			// Item 3 is picked, then item 0 turns the debug view off, after which the tank must
			// drive again.
			game.onOptionsItemSelected(menu.getItem(3));
			Phone.run(200);
			game.onOptionsItemSelected(menu.getItem(0));
			assertNull(world.getDebugSurface());
			Phone.runUntil(6000, "the tank to drive again", () -> tank.getX() > 200);
			// Closes the activities while the flag is still true, before the finally block resets
			// it.
			Phone.closeAll();
		} finally {
			LocalConfig.debug = false;
		}
	}

	@Test
	public void freeBuildOffersTheFullVersionAndShowsTheAdScreenBetweenGames() {
		// The free-version flag is static, so the finally block resets it for later tests.
		LocalConfig.isFreeVersion = true;
		try {
			ProTanks menu = Phone.start(ProTanks.class, new Intent()).get();
			Button buy = menu.findViewById(R.id.buy_btn);
			assertEquals(View.VISIBLE, buy.getVisibility());
			buy.performClick();
			// The buy button on the menu must open the market link.
			assertEquals(Uri.parse(LocalConfig.MARKET_APP_LINK), shadowOf(menu).getNextStartedActivity().getData());

			SPLevelActivity chooser = chooser();
			List<View> items = levelItems(chooser);
			// The free build adds a last chooser item, "Get full version", that opens the same
			// link and finishes the chooser.
			View market = items.get(items.size() - 1);
			assertEquals("Get full version", ((TextView) market.findViewById(R.id.level_name)).getText().toString());
			market.findViewById(R.id.level_frame).performClick();
			assertEquals(Uri.parse(LocalConfig.MARKET_APP_LINK), shadowOf(chooser).getNextStartedActivity().getData());
			assertTrue(chooser.isFinishing());

			SPGameActivity game = play(chooser(), "Practice");
			// The opponent's life is set to 1 so the game ends after one hit.
			opponent(game).setLife(1);
			shootAtOpponentUntilOver(game);
			Phone.run(2500);
			// In the free build, play again shows the ad screen first. Its dismiss button starts
			// disabled and must be enabled after 2.1 seconds.
			game.findViewById(R.id.play_again_button).performClick();
			Button dismiss = game.findViewById(R.id.single_player_game_pt_ad_dismiss_button);
			assertFalse(dismiss.isEnabled());
			Phone.run(2100);
			assertEquals(View.VISIBLE, game.findViewById(R.id.single_player_game_pt_ad_layout).getVisibility());
			assertTrue(dismiss.isEnabled());
			game.findViewById(R.id.single_player_game_pt_ad_market_button).performClick();
			assertEquals(Uri.parse(LocalConfig.MARKET_APP_LINK), shadowOf(game).getNextStartedActivity().getData());
			// Dismissing the ad must start the next game.
			dismiss.performClick();
			Phone.next(game, SPGameActivity.class);
		} finally {
			LocalConfig.isFreeVersion = false;
		}
	}

	/** Ends the game as the game loop does, with the given lives left and shots fired. */
	static int starsFor(SPGameActivity game, int livesLeft, int opponentLivesLeft, int shots) {
		// Posts GAME_ENDED_MSG with a GameResult straight to the activity's handler, and 20 ms
		// lets it be handled.
		game.mHandler.obtainMessage(Game.GAME_ENDED_MSG, new GameResult(livesLeft, opponentLivesLeft, shots)).sendToTarget();
		Phone.run(20);
		ImageView stars = game.findViewById(R.id.game_over_score_stars);
		// Turns the shown drawable back into a star count and returns -1 if it matches none.
		for (int n = 0; n < STARS.length; n++) {
			if (STARS[n] == Phone.imageOf(stars)) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void starsFollowLivesLeftAndShotsFiredAndOnlyABetterScoreIsKept() {
		SPGameActivity game = play(chooser(), "Grass");
		// Worked cases: (5 lives, 3 shots) gives 3 stars, (6, 11) gives 4, (6, 12) gives 3, (3,
		// 20) gives 2 and (2, 2) gives 1.
		assertEquals(3, starsFor(game, 5, 0, 3));
		assertEquals(3, Phone.prefs().getInt("Grass", 0));
		assertEquals(4, starsFor(game, 6, 0, 11));
		assertEquals(3, starsFor(game, 6, 0, 12));
		assertEquals(2, starsFor(game, 3, 0, 20));
		assertEquals(1, starsFor(game, 2, 0, 2));
		// Only a better count is kept: the 4 stars stay stored after the worse results that
		// follow.
		assertEquals(4, Phone.prefs().getInt("Grass", 0));
		// With the opponent left at 3 lives, the result counts as a loss.
		starsFor(game, 3, 3, 1);
		assertEquals("You lost.", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
	}

	@Test
	public void shotBouncesOffAnObstacle() {
		SPGameActivity game = play(chooser(), "Grass");
		// The shot's y is tracked each 10 ms for up to 400 steps. It passes once y falls 30 below
		// its highest point, and it fails if the shot leaves the world or time runs out first.
		tap(game.findViewById(R.id.game_surface), 427, 400);
		Phone.runUntil(2000, "a shot", () -> !entities(game, Projectile.class).isEmpty());
		Projectile shot = entities(game, Projectile.class).get(0);
		float highest = shot.getY();
		for (int i = 0; i < 400 && entities(game, Projectile.class).contains(shot); i++) {
			highest = Math.max(highest, shot.getY());
			if (shot.getY() < highest - 30) {
				return;
			}
			Phone.run(10);
		}
		throw new AssertionError("the shot did not come back from the stone");
	}

	@Test
	public void shotStraightUpEndsItsPathAtTheBoxInItsWay() {
		SPGameActivity game = play(chooser(), "Grass");
		// A tap straight above the tank at x 110; the entries at 5 and 7 of the shot's trajectory
		// vertex array must both be 400.
		tap(game.findViewById(R.id.game_surface), 110, 330);
		Phone.runUntil(2000, "a shot", () -> !entities(game, Projectile.class).isEmpty());
		float[] band = entities(game, Projectile.class).get(0).getTrajectory().vertices;
		assertEquals(400, band[5], 0.001);
		assertEquals(400, band[7], 0.001);
	}

	@Test
	public void objectsWithoutTheirTexturesOrShapesLoadDrawAndBreak() {
		SPGameActivity game = play(chooser(), "Gravel");
		// The objects are built or hit with null arguments; each call must return without
		// throwing, and the plain destroyable must end up destroyed.
		new MapObject().init(null, 854, 480, 854, 480);
		SprayCan can = new SprayCan();
		can.init(null, 854, 480, 854, 480);
		can.render(null);

		DestroyableMapObject plain = new DestroyableMapObject();
		plain.setWorld(world(game));
		plain.hitByProjectile(null);
		assertTrue(plain.isDestroyed());

		AiTank opponent = opponent(game);
		// The opponent's heartbeat x must equal its own x.
		assertEquals(opponent.getX(), opponent.getHeartBeat().x, 0);
	}

	@Test
	public void gameLeftWhileItLoadsLetsItsLateMessagesGo() {
		SPLevelActivity chooser = chooser();
		levelItem(chooser, "Grass").findViewById(R.id.level_frame).performClick();
		SPGameActivity game = Phone.next(chooser, SPGameActivity.class);
		// Back is pressed at once after starting the game; the handler then gets the loading
		// messages late, and the test passes if handling them throws nothing.
		game.onBackPressed();
		assertTrue(Phone.back(game) instanceof SPLevelActivity);
		game.mHandler.sendEmptyMessage(Game.GAME_SHOW_LEVELS_MSG);
		game.mHandler.sendEmptyMessage(Game.GAME_READY_MSG);
		Phone.run(10);
	}
}
