/*
 * Tests pairing by NFC. The push this phone offers carries its Bluetooth address under the game's
 * MIME type. A completed push makes this phone wait as the Bluetooth server, and a received push
 * makes it connect as client to the address inside. Both ways end in the lobby, with Peer playing
 * the other phone. The NFC icon's dialog text is checked for each mix of NFC and Bluetooth being
 * on or off, and the connect screen must close when there is no Bluetooth or no one connects.
 */
package se.evtaro.tanks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import se.evtaro.tanks.network.connection.bluetooth.BluetoothNfcConnectActivity;
import se.evtaro.tanks.nfc.NDEFCreator;
import se.evtaro.tanks.settings.PTSettings;
import stubs.device.BluetoothServerSocketShadow;
import stubs.device.BluetoothSocketShadow;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	static final String MY_ADDRESS = "AA:BB:CC:DD:EE:01";
	static final String MIME = "application/se.evtaro.tanks.nfc.bt";

	BluetoothAdapter mBluetooth;
	NfcAdapter mNfc;

	@Before
	public void nfcPhone() {
		// Reuses the Bluetooth test's phone setup, so the static sockets and connection manager
		// start empty here too.
		mBluetooth = BluetoothTest.bluetoothPhone(MY_ADDRESS);
		shadowOf(mBluetooth).setEnabled(true);
		// Both the NFC hardware and the system feature are set before the adapter is asked for, so
		// the app sees a phone with NFC.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		mNfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		shadowOf(mNfc).setEnabled(true);
	}

	@After
	public void leaveApp() {
		Phone.closeAll();
	}

	/** Taps the NFC icon and returns the text of the dialog it opens, which it then closes. */
	static String nfcInfo(Activity menu) {
		menu.findViewById(R.id.nfc_icon).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
		// The yes button closes the dialog, which the last check of the icon test relies on.
		dialog.findViewById(R.id.dialog_show_tut_yes).performClick();
		return text;
	}

	@Test
	public void nfcIconTellsWhatTheNfcAndBluetoothStateAllows() {
		ProTanks menu = Phone.start(ProTanks.class, new Intent()).get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.nfc_icon).getVisibility());
		assertTrue(nfcInfo(menu).startsWith("NFC is enabled, please hold your phones together"));
		// The icon is tapped again after each change, so each text reflects the states at the time
		// of that tap.
		shadowOf(mBluetooth).setEnabled(false);
		assertTrue(nfcInfo(menu).startsWith("NFC is enabled but Bluetooth is not"));
		shadowOf(mNfc).setEnabled(false);
		assertTrue(nfcInfo(menu).startsWith("Enable NFC and Bluetooth in settings"));
		shadowOf(mBluetooth).setEnabled(true);
		// The multiplayer menu starts while NFC is still off and Bluetooth is on again.
		MPDataMenuActivity multiplayer = Phone.start(MPDataMenuActivity.class, new Intent()).get();
		assertTrue(nfcInfo(multiplayer).startsWith("Enable NFC in settings"));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** Plays the other phone over the Bluetooth socket until both open the lobby. */
	static void playUntilTheLobby(BluetoothNfcConnectActivity screen, BluetoothSocket socket) throws IOException {
		Peer other = new Peer("Dana", 0);
		other.connect(shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
		other.handshake();
		Phone.runUntil(5000, "the lobby to open", screen::isFinishing);
		Phone.next(screen, MPLevelActivity.class);
		other.expect("the level list", Peer.message(30));
	}

	@Test
	public void whenThisPhonesPushCompletesItWaitsForTheOtherAsServer() throws IOException {
		ProTanks menu = Phone.start(ProTanks.class, new Intent()).get();
		// The app's push callback builds the message; its first record is what the other phone
		// would read.
		NdefRecord pushed = shadowOf(mNfc).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
		assertEquals(MIME, new String(pushed.getType(), StandardCharsets.US_ASCII));
		assertArrayEquals(MY_ADDRESS.getBytes(), pushed.getPayload());

		// Telling the app its push went through makes the main menu start the NFC connect screen,
		// which opens a server socket.
		shadowOf(mNfc).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		BluetoothNfcConnectActivity screen = Phone.next(menu, BluetoothNfcConnectActivity.class);
		Phone.runUntil(3000, "the server to wait", () -> BluetoothServerSocketShadow.waiting() != null);
		BluetoothServerSocket server = BluetoothServerSocketShadow.waiting();
		// An incoming connection from another device is handed to the waiting server, giving the
		// socket the peer plays over.
		BluetoothSocket socket = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:88"));
		playUntilTheLobby(screen, socket);
		// The remote player's name is saved in the settings, keyed by that device's Bluetooth
		// address.
		assertEquals("Dana", new PTSettings(menu).getRemotePlayerNameFromAddress("00:11:22:33:44:88"));
	}

	@Test
	public void aReceivedPushMakesThisPhoneConnectToTheAddressInIt() throws IOException {
		// Builds the intent the system would deliver when the other phone's push arrives: one
		// record of the game's MIME type holding that phone's address.
		NdefMessage message = new NdefMessage(new NdefRecord[] {
				NDEFCreator.createMimeRecord(MIME, "00:11:22:33:44:99".getBytes())});
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
		BluetoothNfcConnectActivity screen = Phone.start(BluetoothNfcConnectActivity.class, discovered).get();
		Phone.runUntil(3000, "the connection", () -> BluetoothSocketShadow.lastConnected() != null);
		BluetoothSocket socket = BluetoothSocketShadow.lastConnected();
		// The screen connects to exactly the address the record carried.
		assertEquals("00:11:22:33:44:99", socket.getRemoteDevice().getAddress());
		playUntilTheLobby(screen, socket);
	}

	@Test
	public void withoutBluetoothOrWhenNobodyConnectsTheScreenCloses() {
		BluetoothNfcConnectActivity waiting = Phone.start(BluetoothNfcConnectActivity.class, new Intent()).get();
		// Started with no NFC data and with nobody connecting, the screen gives up within 15
		// seconds and closes its server socket.
		Phone.runUntil(15000, "the wait to time out", waiting::isFinishing);
		assertTrue(Phone.<Boolean>field(Shadow.extract(BluetoothServerSocketShadow.waiting()), "closed"));

		// Without Bluetooth support the screen finishes already during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(Phone.start(BluetoothNfcConnectActivity.class, new Intent()).get().isFinishing());
	}
}
