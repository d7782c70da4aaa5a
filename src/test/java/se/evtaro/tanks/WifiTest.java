package se.evtaro.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.game.Game;
import se.evtaro.tanks.level.LevelLoader;
import se.evtaro.tanks.entities.LocalTank;
import se.evtaro.tanks.entities.RemoteTank;
import se.evtaro.tanks.network.protocol.GameConfigPacket;
import se.evtaro.tanks.network.protocol.GameEndedPacket;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.HitPacket;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.ProjectilePacket;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.network.protocol.TimeSyncPacket;
import se.evtaro.tanks.util.PTPoint;
import se.evtaro.tanks.network.connection.wifi.WiFiActivity;
import se.evtaro.tanks.settings.PTSettings;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/** This phone's address; the other players announce themselves from other loopback ones. */
	static final String OWN_ADDRESS = "127.0.0.1";

	/**
	 * Bob's listening socket. Only playWithBob sets it, and JUnit makes a new instance for each
	 * test, so it stays null in tests that never reach the lobby.
	 */
	private ServerSocket mPeerServer;
	/**
	 * The connection the phone opens to mPeerServer. Bob reads and writes through its streams.
	 */
	private Socket mPeerSocket;

	@Before
	public void announceOnThisMachine() {
		// MULTICAST_GROUP is static, so it would outlive a test. Setting it before each one keeps
		// every test on the loopback address that announce() sends to.
		LocalConfig.MULTICAST_GROUP = OWN_ADDRESS;
		Phone.newConnectionManager();
	}

	@After
	public void leaveApp() throws IOException {
		// @After runs even when a test fails midway. Closing the sockets here frees port 4747 for
		// the next test's bind.
		Phone.closeAll();
		if (mPeerSocket != null) {
			mPeerSocket.close();
		}
		if (mPeerServer != null) {
			mPeerServer.close();
		}
	}

	/** The phone is on a WiFi network with this machine's address. */
	static void onWifi() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The phone counts as being on WiFi through a CONNECTED network of TYPE_WIFI. The first
		// test skips this call and gets the "not connected" dialog instead.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The WiFi connection's own address is set to OWN_ADDRESS, the same address
		// MULTICAST_GROUP and announce() use.
		shadowOf(info).setInetAddress(InetAddress.getByName(OWN_ADDRESS));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static WiFiActivity openWifiScreen() {
		// Clicks the same buttons a player would: start screen, then multiplayer menu, then WiFi
		// screen. Each Phone.next hands back the activity of the given class that follows the one
		// before it.
		ProTanks start = LaunchTest.launch();
		start.findViewById(R.id.start_multiplayer_btn).performClick();
		MPDataMenuActivity menu = Phone.next(start, MPDataMenuActivity.class);
		menu.findViewById(R.id.start_wifi_btn).performClick();
		return Phone.next(menu, WiFiActivity.class);
	}

	/**
	 * Another player announces itself, as the game does, from the given address. A negative
	 * version leaves the name's end and the version out.
	 */
	static void announce(String from, String name, int version) throws IOException {
		// For example, announce(from, "Bob", 2) sends "ProTanks:Bob:2", while a version of -2
		// sends just "ProTanks:Eve".
		byte[] message = ("ProTanks:" + name + (version < 0 ? "" : ":" + version)).getBytes(StandardCharsets.UTF_8);
		// Binding to the given address with port 0 picks any free port and makes that loopback
		// address the datagram's source, so each fake player shows up under its own address. The
		// socket closes after its single send.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(OWN_ADDRESS), 4444));
		}
	}

	static ListView players(WiFiActivity wifi) {
		return wifi.findViewById(R.id.WifiSearchResult);
	}

	static View row(WiFiActivity wifi, int position) {
		ListView list = players(wifi);
		// Passes no view to reuse, so every call builds a fresh row whose look comes only from the
		// adapter's data.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(WiFiActivity wifi, int position) {
		return ((TextView) row(wifi, position).findViewById(R.id.device_name)).getText().toString();
	}

	@Test
	public void withoutWifiTheScreenSaysSoAndOffersTheSettings() {
		// onWifi() is not called here, so the screen opens with the no-WiFi dialog.
		WiFiActivity wifi = openWifiScreen();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The device is not connected to a wifi network"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button opens the wireless settings but leaves the WiFi screen open, and
		// even after 3000 ms of run time no player is listed.
		Phone.run(10);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());
		Phone.run(3000);
		assertEquals(0, players(wifi).getAdapter().getCount());

		// The same dialog is clicked a second time, and its negative button closes the WiFi
		// screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.run(10);
		assertTrue(wifi.isFinishing());
	}

	@Test
	public void announcedPlayersAreListedAndOtherVersionsGetTheVersionDialogs() throws IOException {
		onWifi();
		WiFiActivity wifi = openWifiScreen();
		// These rows show version 2 as this phone's own: Bob's row keeps its plain background,
		// while version 1, version 3 and the announcement with no version get the tint or the
		// version dialogs below.
		announce("127.0.0.2", "Bob", 2);
		announce("127.0.0.3", "Old", 1);
		announce("127.0.0.4", "New", 3);
		announce("127.0.0.5", "Eve", -2);
		// The rows follow the order the announcements were sent in. The extra 2500 ms shows that
		// listed players stay listed.
		Phone.runUntil(5000, "four players", () -> players(wifi).getAdapter().getCount() == 4);
		Phone.run(2500);
		assertEquals(4, players(wifi).getAdapter().getCount());
		assertEquals(" - Bob", rowText(wifi, 0));
		assertEquals(" - Old", rowText(wifi, 1));
		assertFalse(row(wifi, 0).getBackground() instanceof ColorDrawable);
		assertEquals(0x50ff0000, ((ColorDrawable) row(wifi, 1).getBackground()).getColor());
		// The announcement with no version shows "Unknown" in place of its name and carries the
		// same tint as the too-old row.
		assertEquals(" - Unknown", rowText(wifi, 3));
		assertEquals(0x50ff0000, ((ColorDrawable) row(wifi, 3).getBackground()).getColor());
		// Row 1's tinted view is handed back as the view to reuse for row 0, and it returns
		// untinted. So the adapter resets the background on reuse instead of only setting it for
		// flagged rows.
		View recycled = players(wifi).getAdapter().getView(0, row(wifi, 1), players(wifi));
		assertFalse(recycled.getBackground() instanceof ColorDrawable);

		// Tapping the player with version 1 shows only an explanation, which the positive button
		// dismisses.
		shadowOf(players(wifi)).performItemClick(1);
		assertEquals("Your opponent has a too old version.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(10);

		// Tapping the player with version 3 offers an update. Accepting it opens
		// MARKET_UPDATE_APP_LINK and closes the WiFi screen.
		shadowOf(players(wifi)).performItemClick(2);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(update).getMessage().toString().startsWith("You have an older version"));
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(10);
		assertEquals(Uri.parse(LocalConfig.MARKET_UPDATE_APP_LINK), shadowOf(wifi).getNextStartedActivity().getData());
		assertTrue(wifi.isFinishing());
	}

	/** Announces until the screen lists the player. */
	static void announceUntilListed(WiFiActivity wifi, String from, String name, int version) {
		// The list's starting size, so the wait ends as soon as one more row appears.
		int before = players(wifi).getAdapter().getCount();
		Phone.runUntil(5000, name + " in the list", () -> {
			try {
				// The announcement is re-sent every round with 200 ms of run time in between, so
				// one datagram that goes unseen cannot fail the wait. The IOException is rethrown
				// unchecked because it is raised inside the lambda.
				announce(from, name, version);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Phone.run(200);
			return players(wifi).getAdapter().getCount() > before;
		});
	}

	/**
	 * Bob, at 127.0.0.2, waits for a connection on the game's port; this phone taps him in the
	 * WiFi list and he answers the handshake. Returns the lobby this phone then opens.
	 */
	MPLevelActivity playWithBob(Peer bob) throws IOException {
		mPeerServer = new ServerSocket();
		mPeerServer.setReuseAddress(true);
		mPeerServer.bind(new InetSocketAddress("127.0.0.2", 4747));
		mPeerServer.setSoTimeout(5000);
		onWifi();
		WiFiActivity wifi = openWifiScreen();
		announceUntilListed(wifi, "127.0.0.2", bob.name, 2);
		// Bob is the only announced player here, so he is row 0.
		shadowOf(players(wifi)).performItemClick(0);
		mPeerSocket = mPeerServer.accept();
		// The WiFi screen closes and the lobby opens only after Bob answers the handshake over the
		// accepted socket.
		bob.connect(mPeerSocket.getOutputStream(), mPeerSocket.getInputStream());
		bob.handshake();
		Phone.runUntil(5000, "the lobby to open", wifi::isFinishing);
		return Phone.next(wifi, MPLevelActivity.class);
	}

	static int blackDirt() {
		Context app = RuntimeEnvironment.getApplication();
		// The id of the first level the loader returns for "multiplayer" with "paid". Both sides
		// put this id in their level lists below.
		return new LevelLoader(app).findCompatibleLevels(app, "multiplayer", "paid").get(0).getId();
	}

	static ImageView frame(MPLevelActivity lobby) {
		HorizontalScrollView scroll = lobby.findViewById(R.id.level_scrollview);
		// The frame image of the first entry in the level strip. Its drawable shows whether the
		// opponent has that level.
		return ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).findViewById(R.id.level_frame);
	}

	@Test
	public void tappingAPlayerConnectsAndBothOpenTheLobbyWhereTheChooserStartsAGame() throws IOException {
		// With 0 as Peer's second argument this phone becomes the chooser, and the game's intent
		// has master true. The quitting test passes Integer.MAX_VALUE and gets the other role.
		Peer bob = new Peer("Bob", 0);
		MPLevelActivity lobby = playWithBob(bob);
		assertEquals("Bob", new PTSettings(lobby).getRemotePlayerNameFromAddress("127.0.0.2"));
		// The phone sends its level list as message 30, with each id followed by ';', and then
		// message 40.
		MessagePacket levels = (MessagePacket) bob.expect("the level list", Peer.message(30));
		assertEquals(blackDirt() + ";", levels.message);
		bob.expect("ready", Peer.message(40));
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.multi_chooser_levels_screen).getVisibility());
		SinglePlayerTest.assertStackedInside((View) frame(lobby).getParent(), R.id.level_name, R.id.level_frame);

		// Bob's list "1;2;" lacks blackDirt's id, so the frame shows the not-available drawable
		// and tapping it only explains why.
		bob.send(new MessagePacket("1;2;", 30));
		Phone.run(100);
		assertEquals(R.drawable.level_frame_not_available_selector, Phone.imageOf(frame(lobby)));
		frame(lobby).performClick();
		assertEquals("Your opponent does not have the selected level installed.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(10);

		// Once Bob's list holds the id, the frame turns available. Tapping it shows a progress
		// dialog until Bob's message 40 arrives. The phone then sends message 20 with the bare id,
		// drops the dialog and starts the game as master with that level.
		bob.send(new MessagePacket(blackDirt() + ";", 30));
		Phone.runUntil(2000, "the level to be available", () -> Phone.imageOf(frame(lobby))
				== R.drawable.level_frame_available_selector);
		frame(lobby).performClick();
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		bob.send(new MessagePacket(40));
		MessagePacket start = (MessagePacket) bob.expect("the chosen level", Peer.message(20));
		assertEquals(String.valueOf(blackDirt()), start.message);
		assertFalse(waiting.isShowing());
		MPGameActivity game = Phone.next(lobby, MPGameActivity.class);
		assertEquals(blackDirt(), game.getIntent().getIntExtra("level_id", 0));
		assertTrue(game.getIntent().getBooleanExtra("master", false));
	}

	/** From the lobby, as the one who chooses: picks the level Bob also has, and the game starts. */
	static MPGameActivity chooseLevel(MPLevelActivity lobby, Peer bob) throws IOException {
		// Bob's list and his ready message both go out before the level is tapped.
		bob.send(new MessagePacket(blackDirt() + ";", 30));
		bob.send(new MessagePacket(40));
		Phone.runUntil(2000, "the level to be available", () -> Phone.imageOf(frame(lobby))
				== R.drawable.level_frame_available_selector);
		frame(lobby).performClick();
		bob.expect("the chosen level", Peer.message(20));
		final MPGameActivity game = Phone.next(lobby, MPGameActivity.class);
		// Waits up to 10 s of run time for the game's loading view to hide before the game is
		// handed back.
		Phone.runUntil(10000, "the loading screen to go",
				() -> game.findViewById(R.id.single_game_loading).getVisibility() == View.INVISIBLE);
		return game;
	}

	@Test
	public void networkedGameIsPlayedOnBothSidesUntilOneTankIsOutOfLives() throws IOException {
		Peer bob = new Peer("Bob", 0);
		MPLevelActivity lobby = playWithBob(bob);
		MPGameActivity game = chooseLevel(lobby, bob);
		// The phone proposes 6 lives, and Bob answers with the same 6 and power-ups on.
		GameConfigPacket config = (GameConfigPacket) bob.expect("the game config", Peer.type(GamePacket.TYPE_GAME_CONFIG));
		assertEquals(6, config.numberOfLifes);
		GameConfigPacket bobsConfig = new GameConfigPacket();
		bobsConfig.numberOfLifes = 6;
		bobsConfig.canUsePowerUps = true;
		bob.send(bobsConfig);

		// Phone.field reads the named private fields, which reaches the two tanks inside the game
		// loop.
		Object loop = Phone.field(Phone.field(game, "mGame"), "mLoop");
		LocalTank mine = Phone.field(loop, "mLocalTank");
		RemoteTank bobs = Phone.field(loop, "mRemoteTank");
		// This phone's tank starts at x 110 and Bob's at x 744.
		assertEquals(110, mine.getX(), 0);
		assertEquals(744, bobs.getX(), 0);

		// Bob turns the phone's time-sync request into a reply and returns it. The later check
		// that mSamples is above 0 shows the phone took the reply in.
		TimeSyncPacket sync = (TimeSyncPacket) bob.expect("a time sync", Peer.type(GamePacket.TYPE_TIMESYNC_REQ));
		sync.convertToReply();
		bob.send(sync);

		// Bob drives left from (744, 380) to (600, 380), then fires at (110, 200) with projectile
		// id 1001.
		TankPathPacket path = new TankPathPacket();
		path.startPoint = new PTPoint(744, 380, true);
		path.pointList.add(new PTPoint(744, 380, true));
		path.pointList.add(new PTPoint(600, 380));
		bob.send(path);
		ProjectilePacket shot = new ProjectilePacket();
		shot.x = 110;
		shot.y = 200;
		shot.angle = 180;
		shot.projectileId = 1001;
		bob.send(shot);
		// The phone reports the hit on its own tank with Bob's projectile id 1001 and localTank
		// false.
		HitPacket onMine = (HitPacket) bob.expect("the hit on my tank", Peer.type(GamePacket.TYPE_HIT));
		assertEquals(1001, onMine.projectileId);
		assertFalse(onMine.localTank);
		Phone.runUntil(5000, "Bob's tank to drive", () -> bobs.getX() < 700);
		assertTrue(Phone.<Integer>field(Phone.field(Phone.field(Phone.field(game, "mGame"), "mWorld"), "mTimeKeeper"), "mSamples") > 0);

		View surface = game.findViewById(R.id.game_surface);
		// A path drawn from this phone's tank makes the phone send a non-empty TankPathPacket and
		// then a heartbeat.
		Phone.drawPath(surface, 110, 260, 100);
		bob.expect("my path", p -> p instanceof TankPathPacket && !((TankPathPacket) p).empty);
		bob.expect("my heartbeat", Peer.type(GamePacket.TYPE_TANK_HEARTBEAT));

		boolean aimSent = false;
		// Runs at most 80 rounds of 400 ms, about 32 s of run time, tapping Bob's tank in each
		// round. It stops early once the game-over screen shows or the game closes.
		for (int i = 0; i < 80 && !game.isFinishing() && game.findViewById(R.id.game_over_screen).getVisibility() != View.VISIBLE; i++) {
			SinglePlayerTest.tap(surface, bobs.getX(), bobs.getY());
			Phone.run(400);
			for (GamePacket p : bob.drain()) {
				// Bob confirms each hit the phone reports on his tank by echoing its projectile id
				// and power flag.
				if (p instanceof HitPacket && ((HitPacket) p).localTank) {
					HitPacket confirm = new HitPacket();
					confirm.projectileId = ((HitPacket) p).projectileId;
					confirm.powerProjectile = ((HitPacket) p).powerProjectile;
					bob.send(confirm);
				} else if (p instanceof GameEndedPacket) {
					assertEquals(0, ((GameEndedPacket) p).remoteLife);
				} else if (p instanceof TankAimPacket) {
					// aimSent becomes true once some aim packet targets exactly Bob's current x.
					aimSent |= ((TankAimPacket) p).aimX == bobs.getX();
				}
			}
		}
		assertTrue(aimSent);
		assertEquals(0, bobs.getLife());
		// Bob never agreed that his shot hit, so it cost nothing.
		assertEquals(6, mine.getLife());
		assertEquals("You won!", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
		assertEquals("6 - 0", ((TextView) game.findViewById(R.id.game_over_score)).getText().toString());

		Phone.run(1100);
		game.findViewById(R.id.play_again_button).performClick();
		// "Play again" returns to the lobby below, now on the other screen, with the round counted
		// as won.
		MPLevelActivity back = (MPLevelActivity) Phone.back(game);
		assertEquals(View.VISIBLE, back.findViewById(R.id.multi_chooser_other_screen).getVisibility());
		assertEquals("Rounds played: 1\nwon: 1 lost: 0",
				((TextView) back.findViewById(R.id.multilevel_otherscreen_stats)).getText().toString());
	}

	@Test
	public void quittingTheGameSaysByeAndReturnsToTheMultiplayerMenu() throws IOException {
		// With Integer.MAX_VALUE this phone does not choose. Its lobby opens on the other screen,
		// and Bob's message 20 with the bare level id starts the game with master false.
		Peer bob = new Peer("Bob", Integer.MAX_VALUE);
		MPLevelActivity lobby = playWithBob(bob);
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.multi_chooser_other_screen).getVisibility());
		assertEquals("Rounds played: 0\nwon: 0 lost: 0",
				((TextView) lobby.findViewById(R.id.multilevel_otherscreen_stats)).getText().toString());
		bob.send(new MessagePacket(String.valueOf(blackDirt()), 20));
		Phone.run(100);
		MPGameActivity game = Phone.next(lobby, MPGameActivity.class);
		assertFalse(game.getIntent().getBooleanExtra("master", true));

		// Back asks for confirmation, and the positive button leaves the game.
		game.onBackPressed();
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(10);
		Activity below = Phone.back(game);
		// What the game had asked for before it was left still arrives, and is let go.
		game.mHandler.sendEmptyMessage(Game.GAME_SHOW_LEVELS_MSG);
		game.mHandler.sendEmptyMessage(Game.GAME_READY_MSG);
		Phone.run(10);
		// The lobby below closes as well, so going back from it reaches the multiplayer menu, and
		// Bob receives "bye".
		assertTrue(below.isFinishing());
		assertTrue(Phone.back(below) instanceof MPDataMenuActivity);
		bob.expect("bye", Peer.message("bye"));
	}

	@Test
	public void whenTheOpponentQuitsTheLobbySaysSoAndLeaves() throws IOException {
		// After the phone is ready, Bob's "bye" closes the lobby within 5 s and shows a toast.
		Peer bob = new Peer("Bob", 0);
		MPLevelActivity lobby = playWithBob(bob);
		bob.expect("ready", Peer.message(40));
		bob.send(new MessagePacket("bye"));
		Phone.runUntil(5000, "the lobby to close", lobby::isFinishing);
		assertEquals("Your opponent quit.", ShadowToast.getTextOfLatestToast());
	}
}
