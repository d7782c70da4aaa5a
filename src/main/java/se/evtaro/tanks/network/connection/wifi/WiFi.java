package se.evtaro.tanks.network.connection.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;

import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.connection.DeviceList;
import se.evtaro.tanks.util.Log;

/**Handles all the wifi functionality*/
public class WiFi implements Connection.NetworkConnection{
	
	
	/**
	 * Logging here is unconditional.
	 */
	private static final boolean DEBUG = true;
	private DeviceList mDeviceList = null;
	private Connection mConnection;
	private Context mContext = null;
	private WifiManager mWifiManager;
	private WifiManager.MulticastLock mMulticastLock;
	/**
	 * Static and replaced by setUI, so the callbacks from Broadcaster, Connector and
	 * ConnectionListener always go to the most recently attached handler.
	 */
	public static Handler mHandler;
	private ConnectionListener mConnectionListener;
	private Broadcaster mBroadcaster;

	
	public WiFi(Context cx, DeviceList list, Handler h, Connection c){
		mContext = cx;
		mDeviceList = list;
		mHandler = h;
		mConnection = c;
	
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);		
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// Android discards incoming multicast on wifi unless a MulticastLock is held, so the
		// Listener would see no announcements without it.
		mMulticastLock = mWifiManager.createMulticastLock("Protanks");

		// The IP is read once here. The Broadcaster keeps it for filtering out its own packets
		// even if the address changes later.
		mBroadcaster = new Broadcaster(this, list, wifiInfo.getIpAddress());
	}
	
	/**Attaches to a new handler*/
	@Override
	public void setUI(Handler ui){
		log("Changing UI handler");
		mHandler = ui;
	}
	
	/**Checks if wifi is available*/
	@Override
	public boolean connectionAvailable(){		
		return mWifiManager.isWifiEnabled();  //Single wifi card so only have to check if its enabled
	}
	
	@Override
	public void makeConnectionAvailable(){
		
	}
	
	/**When a connection to another device have been established*/
	protected void connectionEstablished(InputStream in, OutputStream out, Device device, String name, String address){
		mConnection.connectionEstablished(in, out, device, name, address, Connection.WIFI);
	}
	
	/**When search for other devices have been started*/
	protected void searchStarted(){
		mHandler.sendEmptyMessage(Connection.START_SEARCHING);
	}
	
	/**When the search for other devices have been stopped*/
	protected void stoppedSearching(){
		mHandler.sendEmptyMessage(Connection.STOPPED_SEARCHING);
	}

	/**Triggered if a connection attempt to another device fails*/
	protected void connectionFailed(Device d){
		mHandler.sendEmptyMessage(Connection.CONNECTION_FAILED);
		mDeviceList.removeDevice(d);
	}

	/**Triggered if the connection-listener/connector closes or is closed.*/
	protected void connectionClosed(){
		mHandler.sendEmptyMessage(Connection.CONNECTION_CLOSED);
	}
	
	/**Nothing to close for wifi*/
	@Override
	public void close() {

	}
	
	/**Starts listening for connections from other devices*/
	@Override
	public void startListen() {
		// Only one listener at a time. stopListen clears the field so a later call can start a new
		// one.
		if(mConnectionListener == null)
			mConnectionListener = new ConnectionListener(this);
	}
	
	/**Stops listening for connections from other devices*/
	@Override
	public void stopListen() {
		if(mConnectionListener != null){
			mConnectionListener.stopListening();
			mConnectionListener = null;
		}
	}
	
	@Override
	public void searchForDevices(){
		// Acquired before the Listener joins the group, so early announcements are not filtered
		// out.
		if(!mMulticastLock.isHeld()){
			mMulticastLock.acquire();
		}
		mBroadcaster.startBroadcasting();
	}
	
	@Override
	public void stopSearch(){
		mBroadcaster.stopBroadcaster();
		// Releasing a lock that is not held throws, so a stop without a prior search must be
		// checked first.
		if(mMulticastLock.isHeld()){
			mMulticastLock.release();
		}

	}
	
	@Override
	public void setupConnection(Device d){
		// The Connector is not kept. Its thread reports back through connectionEstablished or
		// connectionFailed.
		new Connector(d, this);
	}
	
	
	private static void log(String msg){
		if( DEBUG ){
			Log.v("Wifi:"+msg);
		}
	}
}
