/*
 * Keeps the app's in-memory list of known Devices, fills in missing names from PTSettings by
 * address, and posts DEVICE_LIST_UPDATED to the UI on add, remove and clear.
 */
package se.evtaro.tanks.network.connection;

import android.content.Context;

import java.util.ArrayList;

import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.Log;

public class DeviceList {
	private ArrayList<Device> mDeviceList = null;
	private static final boolean DEBUG = true;
	private PTSettings mSettings;

	public DeviceList(Context context) {
		mDeviceList = new ArrayList<Device>();
		mSettings = new PTSettings(context);
	}

	public int getNbrOfDevices() {
		return mDeviceList.size();
	}

	public void addDevice(Device d) {
		// contains uses Device.equals, so a second device with the same address is not added.
		if (!mDeviceList.contains(d)) {
			updateName(d);
			mDeviceList.add(d);
			Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
		}
	}
	
	/**
	 * An empty name is filled from the name stored for that address, or "Unknown"; a non-empty
	 * name is saved under the address instead.
	 */
	public void updateName(Device d) {
		if (d.getName().equals("")) {
			String address = d.getAdress();
			String storedName = mSettings.getRemotePlayerNameFromAddress(address);
			if (!storedName.equals("")) {
				d.setName(storedName);	
			} else {
				d.setName("Unknown");
			}
		} else {
			mSettings.setRemotePlayerName(d.getName(), d.getAdress());
		}
	}

	public void removeDevice(Device d) {
		mDeviceList.remove(d);
		Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
	}

	/**
	 * A position outside 0 to size-1 throws IndexOutOfBoundsException.
	 */
	public Device getDevice(int pos) {
		return mDeviceList.get(pos);
	}

	public ArrayList<Device> getConnectedDevices() {
		ArrayList<Device> result = new ArrayList<Device>();
		for (Device d : mDeviceList) {
			if (d.isConnected()) {
				result.add(d);
			}
		}
		return result;
	}

	/**
	 * Returns the first device with that address, or null when none matches.
	 */
	public Device findDeviceWithAddres(String adress) {
		Device d = null;
		log("Trying to find device: " + adress);
		for (Device device : mDeviceList) {
			log("Device: " + device.getAdress());
			if (device.getAdress().equals(adress)) {
				d = device;
				break;
			}
		}
		return d;
	}

	public void clearList() {
		log("Clering device list");
		mDeviceList.clear();
		Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
	}
	
	public boolean anyDeviceConnected() {
		boolean result = false;
		for (Device d : mDeviceList) {
			if (d.isConnected()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Prefix and message are joined with no separator.
	 */
	private static void log(String s) {
		if (DEBUG)
			Log.v("DeviceList" + s);
	}
}
