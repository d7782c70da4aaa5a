package se.evtaro.tanks.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.util.Log;

/**
 * Makes one outgoing connection to the device's address. It reports to Bluetooth either
 * connectionFailed or connectionEstablished, never both.
 */
public class Connector extends Thread {
	private static final boolean DEBUG = true;
	private final BluetoothSocket mmSocket;
	private BluetoothAdapter mAdapter;
	private Bluetooth mBluetooth;
	private Device mDevice;
	
	

	public Connector(Bluetooth b, Device device) {
		mBluetooth = b;
		mDevice = device;
		BluetoothSocket tmp = null;
		// Get a BluetoothSocket for a connection with the
		// given BluetoothDevice

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice BtDevice = mAdapter.getRemoteDevice(device.getAdress());
		try {
			tmp = BtDevice
					.createRfcommSocketToServiceRecord(Bluetooth.MY_UUID);
		} catch (IOException e) {
			log("create() failed");
		}
		mmSocket = tmp;
		// An ongoing discovery scan slows connecting, so it is stopped first.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
	}

	public void run() {
		// Make a connection to the BluetoothSocket
		log("trying to connect");
		// Without a socket the attempt has failed already
		if (mmSocket == null) {
			mBluetooth.connectionFailed(mDevice);
			return;
		}
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			mmSocket.connect();
		} catch (IOException e) {
			// The owner is told first, then the socket is closed; run returns without reporting an
			// established connection.
			log("Connection failed");
			mBluetooth.connectionFailed(mDevice);
			try {
				mmSocket.close();
			} catch (IOException e2) {
				log("unable to close() socket during connection failure");
			}
			return;
		}
		try {
			mBluetooth.connectionEstablished(mmSocket.getInputStream(), mmSocket.getOutputStream(), mDevice, null, null);
		} catch (IOException e) {
			if(DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Closing from another thread makes a blocking connect throw, which leads into the failure
	 * path in run.
	 */
	public void cancel() {
		try {
			mmSocket.close();
		} catch (IOException e) {
			log("close() of connect socket failed");
		}
	}
	private static void log(String s) {
		Log.v("BT connector: " + s);
	}
}
