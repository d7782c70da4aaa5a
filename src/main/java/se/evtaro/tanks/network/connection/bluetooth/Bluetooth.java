/*
 * Bluetooth transport behind Connection.NetworkConnection. It fills a shared DeviceList from
 * bonded devices and discovery results, and starts searching, listening (through
 * ConnectionListener) and outgoing connects (through Connector). Progress goes to a UI Handler as
 * Connection message codes. A BroadcastReceiver, registered only by the constructor that takes a
 * Context, drives deferred work: a search asked for while the adapter is off runs once a
 * state-change broadcast shows it enabled, and leaving discoverable mode is reported as
 * BT_NOT_DISCOVERABLE. close must be called to unregister that receiver; connectionEstablished
 * passes finished streams to the owning Connection.
 */
package se.evtaro.tanks.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.connection.DeviceList;
import se.evtaro.tanks.util.Log;

public class Bluetooth implements Connection.NetworkConnection {
	private static final boolean DEBUG = true;
	
    /**
     * Protected constants shared with the package's socket classes; a client socket and a
     * listening socket only match when both use the same UUID.
     */
    protected static final UUID MY_UUID = UUID.fromString( "fa87c0d0-afac-11de-8a39-0800200c9a66" );
    protected static final String NAME = "ProTanks";

    /**
     * Static, so each constructor call and each setUI replace the handler for every instance; all
     * UI messages go to whichever handler was set last.
     */
    private static Handler mHandler;

	private Context mContext;
	private BluetoothAdapter mBtAdapter;
	private DeviceList mDeviceList = null;
	private boolean mStartSearch = false, mStartListen = false;
	private Connector mConnector;
	private Connection mConnection;
	private ConnectionListener mListener;
	/**
	 * Last scan mode seen by the receiver; -2 differs from the discoverable constant, so the first
	 * scan-mode broadcast can never count as leaving discoverable mode.
	 */
	private int mBtScanMode = -2;
	

	/**
	 * Keeps no Context, so no receivers are registered, no bonded devices are loaded and close
	 * does nothing; searches and listens deferred to broadcasts never resume.
	 */
	public Bluetooth( DeviceList devices, Handler handler, Connection connection ) {
		mDeviceList = devices;
		mHandler = handler;
		mConnection = connection;

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public Bluetooth( Context context, DeviceList devices, Handler handler, Connection connection ) {
		mContext = context;

		mDeviceList = devices;
		mHandler = handler;
		mConnection = connection;

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// register receivers
		if ( mContext != null ) {
			// Four filters register the same receiver object, so the single unregisterReceiver in
			// close removes all of them.
			log( "Registering receiver" );
			IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
			mContext.registerReceiver( mReceiver, filter );
			filter = new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
			mContext.registerReceiver( mReceiver, filter );
			filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
			mContext.registerReceiver( mReceiver, filter );
			filter = new IntentFilter( BluetoothAdapter.ACTION_SCAN_MODE_CHANGED );
			mContext.registerReceiver( mReceiver, filter );
		}
		
		// Seeds the list with bonded devices before any search has run.
		getPairedDevices();
	}
	
	/**
	 * Adds each bonded device whose class is smartphone or desktop computer; devices with no class
	 * are skipped and a null name becomes "". Does nothing when the device has no Bluetooth
	 * adapter.
	 */
	public void getPairedDevices() {
		// get paired devices
		if ( mBtAdapter != null ) {
			Set< BluetoothDevice > pairedDevices = mBtAdapter.getBondedDevices();
			for ( BluetoothDevice d : pairedDevices ) {
				BluetoothClass btClass = d.getBluetoothClass();
				if ( ( btClass != null ) && ( ( btClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART ) ||
					 ( btClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP ) ) ) {
					String name = d.getName();
					if ( name == null ) {
						name = "";
					}
					Device deviceListDevice = new Device( "", name, d.getAddress(), Device.BLUETOOTH );
					if ( d.getBondState() == BluetoothDevice.BOND_BONDED ) {
						deviceListDevice.setPaired( true );
					}
					mDeviceList.addDevice( deviceListDevice );
				}
			}
		}
	}

	@Override
	public void setUI( Handler ui ) {
		log( "Changing UI handler" );
		mHandler = ui;
	}

	@Override
	public boolean connectionAvailable() {
		// False both when the device has no adapter and when Bluetooth is switched off.
		if ( ( mBtAdapter != null ) && ( mBtAdapter.isEnabled() ) ) {
			return true;
		}
		return false;
	}
	
	@Override
	public void makeConnectionAvailable() {
		// nothing to do in the BT case
	}
	
	// got connection
	protected void connectionEstablished( InputStream is, OutputStream os, Device d, String myName, String myBTName ) {
	    // A running discovery scan is stopped before the streams and both names are handed to the
	    // owning Connection, tagged as BLUETOOTH, since an ongoing scan slows the new link.
	    if ( mBtAdapter.isDiscovering() ) {
	        mBtAdapter.cancelDiscovery();
	    }
		mConnection.connectionEstablished( is, os, d, myName, myBTName, Connection.BLUETOOTH );
	}
	
	// discover started
	protected void searchStarted() {
		mHandler.sendEmptyMessage( Connection.START_SEARCHING );
	}

	// discover finished
	protected void stoppedSearching() {
		mHandler.sendEmptyMessage( Connection.STOPPED_SEARCHING );
	}

	// connection failed
	protected void connectionFailed( Device d ) {
		// The device argument is not used; the UI only learns that some attempt failed.
		mHandler.sendEmptyMessage( Connection.CONNECTION_FAILED );
	}

	// connection closed
	protected void connectionClosed() {
		mHandler.sendEmptyMessage( Connection.CONNECTION_CLOSED );
	}

	private void discoveryModeStopped() {
		mHandler.sendEmptyMessage( Connection.BT_NOT_DISCOVERABLE );
	}

	@Override
	public void close() {
		// Receivers exist only when a context was given, so unregistering is limited to that case.
		if ( mContext != null ) {
			log( "Unregister receiver" );
			mContext.unregisterReceiver( mReceiver );
		}
	}

	@Override
	public void startListen() {
		// Cancels any earlier listener first so at most one ConnectionListener runs.
		if ( mListener != null ) {
			mListener.cancel();
			mListener = null;
		}

		mListener = new ConnectionListener( this );
		mListener.start();
		
		mStartListen = false;
	}
	
	@Override
	public void stopListen() {
		if ( mListener != null ) {
			mListener.cancel();
			mListener = null;
		}
	}

	@Override
	public void searchForDevices() {
		// When Bluetooth is off, only mStartSearch is set; the STATE_CHANGED branch of mReceiver
		// calls this method again once the adapter reports enabled. A discovery already in
		// progress is cancelled and restarted so results come from a fresh scan.
		if ( mBtAdapter.isEnabled() ) {
			if ( mBtAdapter.isDiscovering() ) {
				mBtAdapter.cancelDiscovery();
			}
			mBtAdapter.startDiscovery();
			
			searchStarted();
            mStartSearch = false;

			log( "BT search started" );
		} else {
			// Wait for bt on callback to fire
			mStartSearch = true;
			log( "search waiting for BT to turn on..." );
		}
	}
	
	@Override
	public void stopSearch() {
		if ( mBtAdapter.isDiscovering() ) {
			mBtAdapter.cancelDiscovery();
		}
		// STOPPED_SEARCHING is sent even if no discovery was running, so the UI returns to its
		// idle state either way.
		stoppedSearching();
	}

	@Override
	public void setupConnection( Device device ) {		
		// A pending Connector is cancelled so a new request replaces the earlier attempt instead
		// of running beside it.
		if ( mConnector != null ) {
			mConnector.cancel();
			mConnector = null;
		}
			
		mConnector = new Connector( this, device );
		mConnector.start();
	}

	// broadcast receiver
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Handles the four registered actions. Discovery results accept only smartphones, a
		// narrower filter than getPairedDevices, which also accepts desktop computers.
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			// When discovery finds a device
			if ( BluetoothDevice.ACTION_FOUND.equals( action ) ) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = ( BluetoothDevice ) intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				log( "Device found: " + device.getName() );
    			BluetoothClass btClass = device.getBluetoothClass();
				if ( btClass != null && btClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART ) {
					String name = device.getName();
					if ( name == null ) {
						name = "";
					}
					Device deviceListDevice = new Device( "", name, device.getAddress(), Device.BLUETOOTH );
					if ( device.getBondState() == BluetoothDevice.BOND_BONDED ) {
						deviceListDevice.setPaired( true );
					}
					// add to list
					mDeviceList.addDevice( deviceListDevice );
				}

				// When discovery is finished
			} else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) ) {
				log( "Discovery finished" );
				stoppedSearching();
			// bluetooth state changed
			} else if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) ) {
				log( "BT state changed" );
				// A pending search takes priority; otherwise, once the adapter is on, bonded
				// devices are loaded again.
				if ( ( mStartSearch ) && ( mBtAdapter.isEnabled() ) ) {
					searchForDevices();
				} else if ( BluetoothAdapter.STATE_ON == BluetoothAdapter.getDefaultAdapter().getState() ) {
					getPairedDevices();
				}	
				// discovery mode changed
			} else if ( BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals( action ) ) {
				log( "BT scan mode changed" );
				
				// Starts the listener only if a listen was requested and the adapter is now
				// discoverable.
				if ( ( mStartListen ) && ( mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) ) {
					startListen();
				}
				
				// Fires only on a transition from discoverable to not discoverable. Example: the
				// 300-second window asked for by the activity ends, the mode drops,
				// BT_NOT_DISCOVERABLE is sent and the activity asks for discoverability again.
				if ( ( mBtScanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) &&
					 ( mBtAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) ) {
					discoveryModeStopped();
				}
				mBtScanMode = mBtAdapter.getScanMode();
			}
		}
	};

	/**
	 * DEBUG is a constant true, so every call logs with a "BT: " prefix.
	 */
	private static void log( String s ) {
		if ( DEBUG ) {
			Log.v( "BT: " + s );
		}
	}
}
