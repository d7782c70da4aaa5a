/*
 * Drives the Bluetooth connect screen the way a user would, opening it from the multiplayer menu,
 * while Robolectric stands in for the adapter, the remote devices and the sockets. Each test
 * starts from a fresh phone. It then checks what the screen asks the system for, which devices it
 * lists and what it sends once a connection is up. Peer plays the other phone over the socket the
 * app connects. Phone moves between activities and lets time pass for both the main looper and the
 * app's threads.
 */
package se.evtaro.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import se.evtaro.tanks.network.connection.bluetooth.BluetoothActivity;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import stubs.device.BluetoothServerSocketShadow;
import stubs.device.BluetoothSocketShadow;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	static final UUID GAME_SERVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

	BluetoothAdapter mAdapter;

	/**
	 * A phone with Bluetooth at the given address, as it starts. The app targets an SDK level
	 * where Bluetooth needs no runtime permission, which the phone grants as such.
	 */
	static BluetoothAdapter bluetoothPhone(String address) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(address);
		// Devices, sockets and the connection manager are held in static state, so each is reset
		// here; that way the waits on lastConnected and waiting only see what this test makes.
		ShadowBluetoothDevice.reset();
		BluetoothSocketShadow.forget();
		BluetoothServerSocketShadow.forget();
		Phone.newConnectionManager();
		return adapter;
	}

	@Before
	public void startPhone() {
		mAdapter = bluetoothPhone("AA:BB:CC:DD:EE:01");
	}

	@After
	public void leaveApp() {
		Phone.closeAll();
	}

	/**
	 * The class decides the listing: in the test below the smartphone gets a row and the
	 * headphones do not, though both are paired.
	 */
	static BluetoothDevice phone(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	/**
	 * Phone.next fails unless the menu started BluetoothActivity, and it pauses and stops the menu
	 * as a phone would.
	 */
	static BluetoothActivity openBluetoothScreen() {
		MPDataMenuActivity menu = Phone.start(MPDataMenuActivity.class, new Intent()).get();
		menu.findViewById(R.id.start_bluetooth_btn).performClick();
		return Phone.next(menu, BluetoothActivity.class);
	}

	/** Waits for the activity to ask for the given action's result. */
	static ShadowActivity.IntentForResult asksFor(Activity activity, String action) {
		// The request is only peeked while waiting, so it is still there to be taken and checked
		// on the next line.
		Phone.runUntil(3000, action, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		return request;
	}

	static String row(BluetoothActivity screen, int position) {
		ListView list = screen.findViewById(R.id.BtSearchResult);
		// A null convert view makes the adapter build a fresh row, so the text read is the one for
		// this position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.device_name)).getText().toString();
	}

	static int rows(BluetoothActivity screen) {
		return ((ListView) screen.findViewById(R.id.BtSearchResult)).getAdapter().getCount();
	}

	@Test
	public void withBluetoothOffTheAppAsksToTurnItOnAndDecliningLeaves() {
		// With the adapter off, the screen must first ask for it to be turned on; cancelling that
		// request finishes the screen.
		shadowOf(mAdapter).setEnabled(false);
		BluetoothActivity screen = openBluetoothScreen();
		ShadowActivity.IntentForResult request = asksFor(screen, BluetoothAdapter.ACTION_REQUEST_ENABLE);
		shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pairedPhonesAreListedSearchFindsMoreAndTappingOneConnectsAndOpensTheLobby() throws IOException {
		shadowOf(mAdapter).setEnabled(true);
		BluetoothDevice bobs = phone("00:11:22:33:44:55", "Bob's phone", BluetoothClass.Device.PHONE_SMART);
		shadowOf(bobs).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothDevice headset = phone("00:11:22:33:44:66", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
		shadowOf(mAdapter).setBondedDevices(Set.of(bobs, headset));
		BluetoothActivity screen = openBluetoothScreen();
		// Of the two paired devices only the smartphone gives a row, shown with its name in
		// brackets.
		assertEquals(1, rows(screen));
		assertEquals(" - Unknown (Bob's phone)", row(screen, 0));
		// Once open, the screen also listens for incoming connections, which shows up as a waiting
		// server socket.
		Phone.runUntil(3000, "listening", () -> BluetoothServerSocketShadow.waiting() != null);

		screen.findViewById(R.id.bt_search_again_btn).performClick();
		AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The device you are searching for must also be in search mode.", shadowOf(explain).getMessage().toString());
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's click is handled on the looper, so a short run is needed before the
		// discoverable request appears.
		Phone.run(10);
		ShadowActivity.IntentForResult visible = asksFor(screen, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		assertEquals(300, visible.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// A discoverable request answers with its duration as the result code, so 300 is an
		// accept, after which the screen starts discovery and shows its progress bar.
		shadowOf(screen).callOnActivityResult(visible.requestCode, 300, null);
		Phone.run(10);
		assertTrue(mAdapter.isDiscovering());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.simple_progressbar).getVisibility());
		BluetoothDevice classless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
		// A found device with no class is sent before the smartphone; the list must still end with
		// the smartphone found after it.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classless));
		BluetoothDevice carols = phone("00:11:22:33:44:77", "Carol's phone", BluetoothClass.Device.PHONE_SMART);
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, carols));
		Phone.run(10);
		assertEquals(" - Unknown (Carol's phone)", row(screen, rows(screen) - 1));

		shadowOf((ListView) screen.findViewById(R.id.BtSearchResult)).performItemClick(rows(screen) - 1);
		// Tapping the row shows a progress dialog and connects on another thread, so the test
		// waits for the socket.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Phone.runUntil(3000, "the connection", () -> BluetoothSocketShadow.lastConnected() != null);
		BluetoothSocket socket = BluetoothSocketShadow.lastConnected();
		Peer carol = new Peer("Carol", 0);
		// The peer writes into what the app reads from the socket, and reads what the app writes
		// to it.
		carol.connect(shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
		carol.handshake();
		Phone.runUntil(5000, "the lobby to open", screen::isFinishing);
		MPLevelActivity lobby = Phone.next(screen, MPLevelActivity.class);
		// After the handshake the lobby's first message is awaited, and the lobby must hold the
		// opponent under the name the peer sent.
		carol.expect("the level list", Peer.message(30));
		assertEquals("Carol", ((se.evtaro.tanks.network.connection.Device) Phone.field(lobby, "mOpponent")).getName());
	}

	@Test
	public void aPhoneWithAnOlderGameGetsTheVersionDialogAndTheConnectionCloses() throws IOException {
		shadowOf(mAdapter).setEnabled(true);
		BluetoothDevice bobs = phone("00:11:22:33:44:55", "Bob's phone", BluetoothClass.Device.PHONE_SMART);
		shadowOf(mAdapter).setBondedDevices(Set.of(bobs));
		BluetoothActivity screen = openBluetoothScreen();
		shadowOf((ListView) screen.findViewById(R.id.BtSearchResult)).performItemClick(0);
		Phone.runUntil(3000, "the connection", () -> BluetoothSocketShadow.lastConnected() != null);
		BluetoothSocket socket = BluetoothSocketShadow.lastConnected();
		Peer bob = new Peer("Bob", 0);
		bob.connect(shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
		bob.send(new MessagePacket("connected"));
		bob.expect("connected", Peer.message("connected"));
		PlayerInfoPacket old = new PlayerInfoPacket();
		old.playerName = "Bob";
		// Version 1 is below the 2 that Peer.handshake sends, so the app answers with bye and
		// shows the version dialog instead of starting.
		old.gameVersion = 1;
		bob.send(old);
		bob.expect("bye", Peer.message("bye"));
		assertEquals("Your opponent has a too old version.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The screen stays open behind the dialog rather than finishing.
		assertTrue(!screen.isFinishing());
	}
}
