/*
 * Background thread that keeps accepting incoming secure RFCOMM connections under the shared
 * service UUID, passing each socket's streams, name and address to the Bluetooth object. The
 * listening socket is opened once in the constructor; if that fails, run only logs and returns.
 * cancel clears the loop flag and closes the server socket, so the blocking accept throws and the
 * loop ends.
 */
package se.evtaro.tanks.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import se.evtaro.tanks.util.Log;

public class ConnectionListener extends Thread {
	private static final boolean DEBUG = true;
	private final BluetoothServerSocket mmServerSocket;
	private Bluetooth mBluetooth;
	private BluetoothAdapter mAdapter;
	
	/**
	 * Volatile so a cancel from another thread is seen by the loop.
	 */
	private volatile boolean mListen = true;

	public ConnectionListener(Bluetooth b) {
		mBluetooth = b;
		BluetoothServerSocket tmp = null;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Create a new listening server socket
		try {
			tmp = mAdapter
					.listenUsingRfcommWithServiceRecord("ProTanks", Bluetooth.MY_UUID);
		} catch (IOException e) {
			log("listen() failed");
		}
		mmServerSocket = tmp;
	}

	public void run() {
		BluetoothSocket socket = null;
		if (mmServerSocket != null) {
			// Listen to the server socket always
			log("started listen for connections");
			while (mListen) {
				try {
					// Accept the connection
					// socket.accept() blocks until a connection occurs or
					// an exception is thrown
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// After cancel the closed socket makes accept fail, which is expected and so
					// not logged.
					if(mListen)
						log("accept() failed");
					socket = null;
				}

				if (socket != null) {
					log("Got connection");
					try {
						String name = socket.getRemoteDevice().getName();
						String address = socket.getRemoteDevice().getAddress();
						// A peer without a readable name is passed on with an empty string.
						if (name == null)
							name = "";
						mBluetooth.connectionEstablished(socket.getInputStream(), socket.getOutputStream(), null, name, address);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			log("stopped listen for connections");
		} else
			log("Unable to listen for BT connections. mmServerSocket is null.");

	}

	public void cancel() {
		if (DEBUG)
			log("cancel " + this);
		mListen = false;
		if(mmServerSocket != null) {
			try {
				mmServerSocket.close();
			} catch (IOException e) {
				log("close() of server failed");
			}
		}
		
	}
	
	private static void log(String s) {
		Log.v("BT listener: " + s);
	}
}
