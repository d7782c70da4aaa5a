/*
 * Finds other devices running the game with UDP multicast. A Searcher thread sends
 * "ProTanks:<name>:<version>" to the group on port 4444 once a second. A Listener thread joins the
 * same group, parses packets from other addresses and posts each as a Device to the DeviceList on
 * the handler thread. Both loops poll the volatile mSearch and mListen flags, which
 * startBroadcasting sets and stopBroadcaster clears.
 */
package se.evtaro.tanks.network.connection.wifi;

import android.text.format.Formatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.connection.DeviceList;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.util.Log;

/**Used to find other devices running the game using udp multicast messages*/
public class Broadcaster {
	
	private static final boolean DEBUG = false;

	private Thread mSearcher = null;
	private Thread mListener = null;
	/**
	 * Written on the caller's thread and read by the worker loops, hence volatile.
	 */
	private volatile boolean mSearch = true;
	private volatile boolean mListen = true;
	/**
	 * Set by startBroadcasting and cleared by Searcher when its loop exits; while it is true,
	 * startBroadcasting starts no new threads.
	 */
	private boolean mIsBroadcasting = false;
	private WiFi mWiFi;
	private DeviceList mDeviceList;
	private String myName = "";
	private String mOwnIp = "";
	
	
	public Broadcaster(WiFi w, DeviceList list, int myIp){
		mWiFi = w;
		mDeviceList = list;
		// Dotted form of the Wi-Fi address, compared in Listener with each sender's address to
		// drop this device's own packets.
		mOwnIp = Formatter.formatIpAddress(myIp);
		
		PlayerInfoPacket p = Connection.getMyInfo();
		// Read once, so the name sent stays fixed for this Broadcaster's lifetime.
		myName = p.playerName;
	}
	
	
	protected void startBroadcasting(){
		log("Attempting to start wifi broadcaster...");
		// Resetting both flags lets new loops run after an earlier stopBroadcaster.
		mSearch = true;
		mListen = true;
		if(mSearcher == null && !mIsBroadcasting){
			mSearcher = new Thread(new Searcher());
			mSearcher.start();
			log("Starting broadcast searcher thread...");
		}
		if(mListener == null && !mIsBroadcasting){
			mListener = new Thread(new Listener());
			mListener.start();
			log("Starting broadcast listener thread...");
		}
		mIsBroadcasting = true;
	}
	
	protected void stopBroadcaster(){
		mSearch = false;
		mListen = false;
		if(mSearcher != null){
			mSearcher = null;
		}
		if(mListener != null){
			mListener = null;
		}
	}
	
	
	
	private class Searcher implements Runnable{

		@Override
		public void run(){
			MulticastSocket socket = null;
			DatagramPacket packet;
			InetAddress group = null;
			try{
				socket = new MulticastSocket();
				socket.setReuseAddress(true);
				group = InetAddress.getByName(LocalConfig.MULTICAST_GROUP);
				log("Created smulticast socket for sending");
			}catch(IOException e){
				e.printStackTrace();
			}
		
			
			try{
				// Listener reads the name from index 9 up to the next colon, so a name containing
				// a colon is cut there.
				String broadcastMessage = "ProTanks:"+myName + ":" + LocalConfig.GAME_VERSION;
				byte[] buf = broadcastMessage.getBytes();
				// Port 4444 must match the port Listener binds.
				packet = new DatagramPacket(buf, buf.length, group, 4444);
				
				mWiFi.searchStarted();
				
				while(mSearch){
					socket.send(packet);
					try{
						// mSearch is rechecked only after this sleep, so a stop can take up to a
						// second.
						Thread.sleep(1000);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					
				}
				if(!mSearch){
					log("Stopped sending multicast packages");
					mWiFi.stoppedSearching();
				}
				
			}catch(IOException e){
				e.printStackTrace();
			}
			socket.close();
			mIsBroadcasting = false;
		}
	}
	
	

	private class Listener implements Runnable{
		

		@Override
		public void run() {
			MulticastSocket socket = null;
			InetAddress address = null;
			try {
				socket = new MulticastSocket(4444);
				socket.setSoTimeout(2000);
				socket.setReuseAddress(true);
				log("Created socket for multicast listener");
			} catch (IOException e) {
				e.printStackTrace();
			}
			try{
				address = InetAddress.getByName(LocalConfig.MULTICAST_GROUP);
			}catch(UnknownHostException e){
				e.printStackTrace();
			}
			try{
				socket.joinGroup(address);			
			}catch(IOException e){
				e.printStackTrace();
			}

			while(mListen){
				byte[] buf = new byte[256];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try{
					socket.receive(packet);
				}catch(IOException e){
					// Any receive failure, including the 2-second timeout passing without a
					// packet, ends the loop.
					mListen = false;
				}
				// After a failed receive the fresh packet has no address, so parsing is skipped.
				if(packet != null && packet.getAddress() != null){
					String packetAddress = packet.getAddress().getHostAddress();

					log("ownIP: " + mOwnIp + " packetIP: " + packetAddress);
					if(packetAddress != null && !mOwnIp.equals(packetAddress)){
						String content = new String( packet.getData(), 0, packet.getLength() );
						if( content.contains("ProTanks") ) {
							// Message format: "ProTanks:<name>:<game version>"
							String name = "";
							// Index 9 is just past "ProTanks:"; for "ProTanks:Ann:3" nameEnd is 12
							// and name is "Ann".
							int nameEnd = content.indexOf(":", 9);
							if(nameEnd > 0){
								name = content.substring(9, nameEnd);
							}
							int gameVersion = -1;
							// Starting at nameEnd finds that same colon, so the version is the
							// text after it, "3" in the example; with nameEnd -1 the search starts
							// at 0 and finds the prefix colon at 8.
							int gameVersionPosition = content.indexOf(":", nameEnd);
							if(gameVersionPosition > 0){
								try{
									gameVersion = Integer.parseInt(content.substring(gameVersionPosition+1, content.length()).trim());
								}catch(NumberFormatException e){
									// Text that is not an integer leaves the version at -1.
									gameVersion = -1;
								}
							}
							
							final Device device = new Device(name,"", packet.getAddress().getHostAddress(), Device.WIFI);
							device.setGameVersion(gameVersion);
							// The list backs the screen's list view, so it only changes on the UI
							// thread.
							WiFi.mHandler.post(new Runnable() {
								@Override
								public void run() {
									mDeviceList.addDevice(device);
								}
							});

						}
					} 
				}
			}			
			if(!mListen){
				log("Stopped listening for multicast packages");
			}
			socket.close();
		}
	}
	
	
	private static final void log(String msg){
		if(DEBUG){
			Log.v(msg);
		}
	}
}
