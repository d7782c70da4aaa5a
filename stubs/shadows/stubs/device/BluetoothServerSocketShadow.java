/*
 * Stand-in for the phone's Bluetooth server sockets: Robolectric's own, which also keep the one
 * this phone last waited on, so that a test can connect to it as the other phone.
 */
package stubs.device;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

@Implements(BluetoothServerSocket.class)
public class BluetoothServerSocketShadow extends ShadowBluetoothServerSocket {

	private static volatile BluetoothServerSocket sWaiting;

	@RealObject
	private BluetoothServerSocket mServerSocket;

	@Implementation
	@Override
	protected BluetoothSocket accept(int timeout) throws IOException {
		sWaiting = mServerSocket;
		return super.accept(timeout);
	}

	public static BluetoothServerSocket waiting() {
		return sWaiting;
	}

	/** Forgets the socket, as when the phone starts. */
	public static void forget() {
		sWaiting = null;
	}
}
