/*
 * Sets up a direct Bluetooth game link between two devices, where one side reads the peer's
 * address from an NFC NDEF message and the other listens under its own adapter address. An
 * NDEF-discovered launch takes the address from the first record of the first message, if it is a
 * MIME record, and runs a ClientTask; any other launch runs a ServerTask that waits up to TIMEOUT
 * ms for one caller. Either task, once it has a socket and is not cancelled, calls
 * createConnection, which hands the streams to a Connection that reports back through mHandler.
 * mHandler compares game versions on DEVICE_CONNECTED, and START_GAME opens the level screen once.
 * A task runs only with Bluetooth enabled; otherwise the user is asked first and onActivityResult
 * starts it.
 */
package se.evtaro.tanks.network.connection.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Closeable;
import java.io.IOException;

import se.evtaro.tanks.MPLevelActivity;
import se.evtaro.tanks.R;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.licensing.LicensingManager;
import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.ConnectionManager;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.util.Log;

public class BluetoothNfcConnectActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
	/**
	 * Request code that onActivityResult matches for the enable-Bluetooth prompt.
	 */
	private static final int REQ_BT_ENABLE = 42;
	/**
	 * Milliseconds the server waits in accept, here 12 seconds.
	 */
	private static final int TIMEOUT = 12000;
	private BluetoothAdapter mAdapter;
	/**
	 * Holds the peer's address on the client side and this adapter's own address on the server
	 * side.
	 */
	private String mMAC;
	/**
	 * Stays null when the NDEF message yields no MIME record; then no task runs and the progress
	 * screen stays up until back is pressed.
	 */
	private AsyncTask<Void, Void, BluetoothSocket> mTask;
	/**
	 * Assigned on the task's background thread in createConnection and used on the main thread by
	 * mHandler.
	 */
	private Connection mCon;
	/**
	 * Set once the level screen is launched, so a repeated START_GAME does nothing.
	 */
	private boolean mStartingGame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		if(!LocalConfig.isFreeVersion)
			LicensingManager.getInstance().checkLicense(getApplicationContext());
		

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_progressbar);

		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without a Bluetooth adapter the screen closes at once.
		if (mAdapter != null) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				NdefMessage[] msgs = null;
				Parcelable[] rawMsgs = intent
						.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// The extra arrives as Parcelables and is cast to NdefMessage one by one.
				if (rawMsgs != null) {
					msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++) {
						msgs[i] = (NdefMessage) rawMsgs[i];
					}
				}
				if (msgs != null && msgs.length > 0) {
					NdefRecord[] rcs = msgs[0].getRecords();
					if (rcs != null && rcs.length > 0) {
						NdefRecord rc = rcs[0];
						if (rc.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
							byte[] mac = rc.getPayload();
							// The payload bytes are turned into the address string with the
							// platform default charset.
							mMAC = new String(mac);
							mTask = new ClientTask();
						}
					}
				}
			} else {
				// The server names its service record with its own address; the connection is
				// given the address at the far end of the socket, as on the client side.
				mMAC = mAdapter.getAddress();
				mTask = new ServerTask();
			}
			if (mTask != null) {
				if (mAdapter.isEnabled()) {
					mTask.execute();
				} else {
					// The user's answer comes back to onActivityResult under REQ_BT_ENABLE.
					String action2 = "android.bluetooth.adapter.action.REQUEST_ENABLE";
					Intent discoverableIntent = new Intent(action2);
					startActivityForResult(discoverableIntent, REQ_BT_ENABLE);
				}
			}
		} else {
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_BT_ENABLE) {
			// A declined prompt, or no task to run, closes the screen.
			if (resultCode == RESULT_OK && mTask != null) {
				mTask.execute();
			} else {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	@Override
	public void onBackPressed() {
		if(mTask != null) {
			// Interrupts the background work; a socket the task returns is then closed in
			// onCancelled.
			mTask.cancel(true);
			mTask = null;
		}
		super.onBackPressed();
	}

	/**
	 * Created on the main thread with the activity, so every message is handled on the UI thread.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Connection.START_GAME:
				startGame();
				break;
			case Connection.NETWORK_ERROR:
				Toast.makeText(getApplicationContext(), "Network error",
						Toast.LENGTH_SHORT).show();
				break;
			case Connection.CONNECTION_TIMED_OUT:
				Toast.makeText(getApplicationContext(),
						"Connection timed out..", Toast.LENGTH_SHORT).show();
				
				break;
			case Connection.CONNECTION_LOST:
				Toast.makeText(getApplicationContext(), "Connection lost",
						Toast.LENGTH_SHORT).show();
				break;
			case Connection.CONNECTION_CLOSED:
				Toast.makeText(getApplicationContext(), "Connection closed",
						Toast.LENGTH_SHORT).show();
				break;
			case Connection.CONNECTION_FAILED:
				Toast.makeText(getApplicationContext(),
						"Connection failed!", Toast.LENGTH_SHORT).show();
				break;
			//Another player / app is found
			case Connection.DEVICE_CONNECTED:
				// Versions must match exactly: with a local version of 5, a peer at 4 gets the
				// opponent-too-old dialog, a peer at 6 the update dialog, and only 5 sends the
				// start signal.
				Device d = ConnectionManager.getRemoteConnection().getConnectedDevice();
				if (d.getGameVersion() < LocalConfig.GAME_VERSION) {
					showDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION); //Show that you have a player with a too old app version
					mCon.closeConnection();
				} else{ //make sure that no other version is higher then your
					if (d.getGameVersion() > LocalConfig.GAME_VERSION) {
						showDialog(SHOW_TOO_LOW_GAME_VERSION); //Show that you have too low app version
						mCon.closeConnection();
					} else
						mCon.sendStartGame();
				}
				break;
			}
		}
	};

	private class ClientTask extends AsyncTask<Void, Void, BluetoothSocket> {
		protected BluetoothSocket doInBackground(Void... args) {
			// Discovery is stopped before the connect attempt.
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}
			BluetoothDevice remote = mAdapter.getRemoteDevice(mMAC);
			BluetoothSocket bs = null;
			try {
				bs = remote
						.createInsecureRfcommSocketToServiceRecord(Bluetooth.MY_UUID);
				bs.connect();
				// A task cancelled during connect still returns the socket but builds no
				// connection; onCancelled closes it.
				if (!isCancelled()) {
					createConnection(bs);
					
				}
				
			} catch (IOException e) {
				Log.d("Error when connecting with NFC-bluetooth");
				// A failed attempt closes its socket and returns null, which closes the screen.
				close(bs);
				bs = null;
			}
			return bs;
		}

		protected void onCancelled(BluetoothSocket result) {
			close(result);
		}

		protected void onPostExecute(BluetoothSocket result) {
			// A successful task keeps the screen open, waiting for messages from the Connection.
			if (result == null || isCancelled()) {
				finish();
			}
		}
	}

	private class ServerTask extends AsyncTask<Void, Void, BluetoothSocket> {
		protected BluetoothSocket doInBackground(Void... args) {
			BluetoothSocket bs = null;
			BluetoothServerSocket socket = null;
			try {
				if (mAdapter.isDiscovering()) {
					mAdapter.cancelDiscovery();
				}
				// Insecure RFCOMM listener under the shared service UUID, named with this device's
				// own address.
				socket = mAdapter
						.listenUsingInsecureRfcommWithServiceRecord(mMAC,
								Bluetooth.MY_UUID);
				// Returns one socket or throws after the time-out; the listener is closed right
				// away, so only one caller is taken.
				bs = socket.accept(TIMEOUT);
				socket.close();
				if (bs != null && !isCancelled()) {
					createConnection(bs);
				}
			} catch (IOException e) {
				Log.d("Time-out or error when waiting for NFC-bluetooth");
				// A time-out skips the close above, so the listening socket is closed here.
				close(socket);
			}
			return bs;
		}

		/**
		 * Once cancelled, this runs instead of onPostExecute, so a socket taken meanwhile is closed
		 * here.
		 */
		protected void onCancelled(BluetoothSocket result) {
			close(result);
		}

		protected void onPostExecute(BluetoothSocket result) {
			if (result == null || isCancelled()) {
				finish();
			}
		}
	}

	/**
	 * Closes a socket of the tasks, if there is one. A failing close is ignored.
	 */
	private static void close(Closeable socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	protected void createConnection(BluetoothSocket bs) {
		if (bs != null) {
			// Called for its side effect before the static createConnection below.
			ConnectionManager.getInstance(this);
			mCon = ConnectionManager.createConnection(this,
					Connection.BLUETOOTH_DIRECT,
					mHandler);
			try {
				// No device object or name is given; the peer is identified only by the socket's
				// remote address.
				mCon.connectionEstablished(bs.getInputStream(),
						bs.getOutputStream(), null, null, bs.getRemoteDevice().getAddress(), Connection.BLUETOOTH);
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any unknown id gets this empty plain dialog.
		Dialog d = new Dialog(this);
		switch (id) {
		
			case SHOW_TOO_LOW_GAME_VERSION:
				AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothNfcConnectActivity.this);
				builder.setMessage("You have an older version than your opponent.")
						.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Opens the store page for an update and closes this screen.
								intent.setData(Uri.parse(LocalConfig.MARKET_UPDATE_APP_LINK));
								startActivity(intent);
								finish();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// Removing the dialog makes the next showDialog build it again.
								removeDialog(SHOW_TOO_LOW_GAME_VERSION);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								if (dialog != null) {
									removeDialog(SHOW_TOO_LOW_GAME_VERSION);
								}
							}
						});

				d = builder.create();
				break;

			case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(BluetoothNfcConnectActivity.this);
				builder2.setMessage("Your opponent has a too old version.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								if (dialog != null) {
									removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
								}
							}
						});

				d = builder2.create();
				break;
		}
		return d;
	}
	
	/**
	 * Start game
	 */
	private synchronized void startGame() {
		if (!mStartingGame) {
			// Outside debug builds one analytics session records two page views, sends them and
			// ends.
			if(!LocalConfig.debug){
				GoogleAnalyticsTracker mTracker;
				mTracker = GoogleAnalyticsTracker.getInstance();

				mTracker.startNewSession(LocalConfig.ANALYTICS_UA, this);

				mTracker.trackPageView("Bluetooth game");
				mTracker.trackPageView("NFC Bluetooth");

				mTracker.dispatch();
				mTracker.stopSession();
			}
			mStartingGame = true;
			Intent intent = new Intent(this, MPLevelActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	
}
