package se.evtaro.tanks.network.connection.wifi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.util.Log;

/**Used when trying to connect to another device over wifi*/
public class Connector {
	
	private static final boolean DEBUG = true;
	
	private WiFi mWiFi = null;
	private Device mDevice = null;
	private Thread mConnect = null;
	private Socket mConnectSocket = null;
	private SocketAddress address = null;
	

	/** A object for connecting to a device
	 * 
	 * @param d - The device that we want to connect to
	 * @param wifi - The class that will handle an established connection*/
	protected Connector(Device d, WiFi wifi){
		mDevice = d;
		mWiFi = wifi;
		mConnect = new Thread(new ConnectThread());
		mConnect.start();
	}
	
	/**
	 * Only drops the reference. A running attempt is not interrupted and still reports its result.
	 */
	protected void stopConnect(){
		mConnect = null;
	}
	
	private class ConnectThread implements Runnable{
		
		
		public ConnectThread(){
			try{
				mConnectSocket = new Socket();
				mConnectSocket.setReuseAddress(true);
				
				// Port 4747 must match the port ConnectionListener accepts on.
				address = new InetSocketAddress(mDevice.getAdress(), 4747);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				log("Trying to connect to device: " + address.toString());
				if(mConnectSocket.isConnected()){
					log("ERROR: Already connected to a device.");
				}
				// Gives up after one second and reports through connectionFailed.
				mConnectSocket.connect(address, 1000); 
				if(mConnectSocket.isConnected()){
					log("Connected to another device!!!");
					mWiFi.connectionEstablished(mConnectSocket.getInputStream(), mConnectSocket.getOutputStream (), mDevice, null, null);	
				}
			} catch (IOException e ) {
				log("Unable to connect to " + mDevice.toString());
				try {
					mConnectSocket.close();
				} catch (IOException e1) {
					//do nothing
				}
				// WiFi removes the device from the list, so it reappears only after another
				// broadcast is received.
				mWiFi.connectionFailed(mDevice);
				e.printStackTrace();
			}
		}
	}
	
	private static void log(String msg){
		if(DEBUG){
			Log.v(msg);
		}
	}

}
