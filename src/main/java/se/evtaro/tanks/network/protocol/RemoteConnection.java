package se.evtaro.tanks.network.protocol;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.util.FlipableList;
import se.evtaro.tanks.util.GamePacketPool;

/**
 * A link to at most one remote device. Outgoing packets go straight to the device, while incoming
 * ones are buffered until the game collects them.
 */
public class RemoteConnection {
	private static final String TAG = "RemoteConnection";
	
	private Device mDevice;
	private Handler mUI;
	
	private FlipableList<GamePacket> mEvents = null;
	
	private GamePacketPool mPool;
	
	public RemoteConnection(){
		mEvents = new FlipableList<GamePacket>();
		mEvents.setStatisticName("RecievedObjects");
		mPool = GamePacketPool.getInstance();
	}
	
	/**
	 * Send an object to the remote player.
	 */
	public void sendObject(GamePacket o) {
		// With no device attached, the packet is dropped without notice.
		if ( mDevice != null ){
			mDevice.sendObject(o);
		}
	}
	
	public void sendPath(List<TankPathPacket> packets) {
		if ( mDevice != null ){
			// Path packets are sent one at a time in list order.
			for (GamePacket p : packets) {
				mDevice.sendObject(p);
			}
		}
	}
	
	/**
	 * Free a packet, i.e return it to the packet pool.
	 * @param obj - The object we want to free, it will be converted to a game packet
	 * before any action takes place.
	 */
	public void freePacket(Object obj) {
		// Objects that are not GamePackets are ignored and never reach the pool.
		if ( obj instanceof GamePacket ) {
			mPool.freePacket((GamePacket) obj);
		}
	}
	
	public Device getConnectedDevice() {
		return mDevice;
	}
	
	/**
	 * Receive an object
	 * @param o - The object received.
	 */
	public void onReceive(GamePacket o) {
			mEvents.add(o);
	}

	/**
	 * Get the objects received from the remote player.
	 */
	public ArrayList<GamePacket> getReceivedObjects() {
		return mEvents.flipAndRetrieve();
	}

	/**
	 * Add a remote device
	 */
	public void addConnectedDevice(Device d) {
		mDevice = d;
	}

	/**
	 * Remove a remote device
	 */
	public void removeDevice(Device d) {
		// The argument is not checked. Any call detaches the single device.
		mDevice = null;
	}
	
	/**
	 * Get the number of remote connected device.
	 * @return the number of connected devices.
	 */
	public int getNbrOfConnections() {
		// The result is only ever 0 or 1.
		return (mDevice != null) ? 1 : 0;
	}
	
	/**
	 * Set the UI-handler which lets us communicate with the user interface thread.
	 * @param handler
	 */
	public void setUI(Handler handler) {
		mUI = handler;
	}

	/**
	 * Send the message's what and text to the user interface handler, if one is set.
	 * @param mp
	 */
	public void onReceiveUiEvent(MessagePacket mp) {
		if (mUI != null) {
			// A new Message is built on each call, with what and the text copied from the packet.
			Message m = new Message();
			m.what = mp.what;
			m.obj = mp.message;
			mUI.sendMessage(m);
		}
		
	}

	/**
	 * Get the remote player information.
	 * @return - The remote player information in the form of a 
	 * PlayerInfoPacket.
	 */
	public PlayerInfoPacket getRemotePlayerInfo() {
		// Call only while a device is attached. mDevice is dereferenced here without a check.
		return mDevice.getPlayerInfo();
	}

	public void clear() {
		// This does the same flip as getReceivedObjects but drops the result, so pending packets
		// are never handed to the game.
		mEvents.flipAndRetrieve();
	}
}
