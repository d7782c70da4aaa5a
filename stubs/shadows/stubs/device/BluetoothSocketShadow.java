/*
 * Stand-in for the phone's Bluetooth sockets: Robolectric's own, which also keep the socket this
 * phone last connected with, so that a test can play the other phone at its far end.
 */
package stubs.device;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class BluetoothSocketShadow extends ShadowBluetoothSocket {

	private static volatile BluetoothSocket sLastConnected;

	@RealObject
	private BluetoothSocket mSocket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		sLastConnected = mSocket;
	}

	public static BluetoothSocket lastConnected() {
		return sLastConnected;
	}

	/** Forgets the socket, as when the phone starts. */
	public static void forget() {
		sLastConnected = null;
	}
}
