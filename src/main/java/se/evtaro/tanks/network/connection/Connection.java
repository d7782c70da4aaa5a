package se.evtaro.tanks.network.connection;

import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.evtaro.tanks.network.connection.bluetooth.Bluetooth;
import se.evtaro.tanks.network.connection.wifi.WiFi;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.Log;

public class Connection {

    /**
     * These are message codes posted to the UI handler with sendEmptyMessage, and all of their
     * values differ.
     */
    public static final int CONNECTION_TIMED_OUT = 17;
    public static final int CONNECTION_CLOSED = 14;
    public static final int STOPPED_SEARCHING = 16;
    public static final int START_SEARCHING = 15;
    public static final int DEVICE_CONNECTED = 11;
    public static final int DEVICE_LIST_UPDATED = 10;
    public static final int GOT_CONNECTION = 12;
    public static final int SW_VERSION_TO_LOW = 120;
    public static final int OPPONENT_SW_VERSION_TO_LOW = 121;
    public static final int BT_NOT_DISCOVERABLE = 130;
    public static final int NETWORK_ERROR = 101;
    public static final int CONNECTION_LOST = 102;
    public static final int CONNECTION_FAILED = 106;
    public static final int START_GAME = 5;
    /**
     * These are connection types, a separate set from the message codes. Only 0, 1 and 2 create a
     * transport in the constructor.
     */
    public static final int BLUETOOTH = 0;
    public static final int WIFI = 1;
    public static final int BLUETOOTH_DIRECT = 2;
    public static final int WIFI_DIRECT = 4;

    private static final boolean DEBUG = true;

    /**
     * These statics are shared by every instance, and each new Connection overwrites them.
     */
    private static NetworkConnection sConnection = null;
    private static DeviceList sDeviceList = null;
    private static Handler sHandler = null;
    private int mMode = -1;
    private ConnectionManager sConnectionManager;
    private final MessagePacket start = new MessagePacket("start");
    private static PlayerInfoPacket sMyInfo;

    public Connection(Context c, int type, DeviceList deviceList, Handler handler) {
        mMode = type;
        sDeviceList = deviceList;
        sHandler = handler;
        sConnectionManager = ConnectionManager.getInstance(c);

        PTSettings settings = new PTSettings(c);
        sMyInfo = settings.getMyInfoPacket();

        // Any other type, WIFI_DIRECT included, leaves sConnection as it was before, possibly
        // null.
        if (mMode == WIFI) {
            log("Creating wifi connection");
            sConnection = new WiFi(c, sDeviceList, handler, this);
        } else if (mMode == BLUETOOTH) {
            log("Creating BT connection");
            sConnection = new Bluetooth(c, sDeviceList, handler, this);
        } else if (mMode == BLUETOOTH_DIRECT) {
            log("Creating direct BT connection");
            sConnection = new Bluetooth(sDeviceList, handler, this);
        }
    }

    public void setUI(Handler mHandler) {
        sHandler = mHandler;
        // This needs a transport to have been created, since sConnection is not null-checked here.
        sConnection.setUI(sHandler);
        log("Connection: Updated UI handler");
    }

    public static void sendMessageToUi(int message) {
        // This does nothing after closeConnection has cleared the handler.
        if (sHandler != null)
            sHandler.sendEmptyMessage(message);
    }

    /**
     * Starts a connection with the given device.
     *
     * @param device The device to start the connection with
     */
    public void setupConnection(Device device) {
        // Devices that are already connected are skipped, so a repeated call opens no second link.
        if (!device.isConnected()) {
            sConnection.setupConnection(device);
        }
    }

    /**
     * Closes the connection and the connections of all connected devices.
     */
    public void closeConnection() {
        // A second call is a no-op because sConnection is null after the first.
        if (sConnection != null) {
            // The handler is cleared first, so nothing posted to the UI after this point is
            // delivered.
            sHandler = null;
            // Unregistering lets the next createConnection build a fresh Connection.
            sConnectionManager.removeConnection();
            ArrayList<Device> connectedDevices = sDeviceList.getConnectedDevices();
            for (Device d : connectedDevices) {
                d.closeConnection();
            }
            sDeviceList.clearList();
            // This must come before sConnection is nulled, because stopBroadcasting checks it.
            stopBroadcasting();
            sConnection.close();
            sConnection = null;
            log("Connection closed");
        }
    }

    /**
     * Send the start message to all connected devices
     */
    public void sendStartGame() {
        ArrayList<Device> connectedDevices = sDeviceList.getConnectedDevices();
        for (Device d : connectedDevices) {
            log("sending start to " + d.toString());
            // The same MessagePacket instance is sent to every device.
            d.sendObject(start);
        }
    }

    /**
     * Get my info from sMyInfo
     *
     * @return my info object
     */
    public static PlayerInfoPacket getMyInfo() {
        return sMyInfo;
    }

    public void stopBroadcasting() {
        if (sConnection != null) {
            sConnection.stopListen();
            sConnection.stopSearch();
        }
    }

    public void startBroadcasting() {
        if (sConnection != null) {
            sConnection.searchForDevices();
        }
    }

    public void startListen() {
        if (sConnection != null) {
            sConnection.startListen();
        }
    }

    /**
     * Remove this device from the list and tell the UI thread the connection was lost
     */
    public static void removeDevice(Device d) {
        // This relies on the static sDeviceList that a constructed Connection set.
        sDeviceList.removeDevice(d);
        sendMessageToUi(Connection.CONNECTION_LOST);
    }

    /**
     * Callback method that starts after a successful connection establishment
     *
     * @param in      Inputstream
     * @param out     Outputstream
     * @param d       Device to be added
     * @param name    the remote name
     * @param address the remote address
     * @param type    the connection method
     */
    public synchronized void connectionEstablished(InputStream in, OutputStream out, Device d, String name, String address, int type) {
        log("public synchronized void connectionEstablished(Socket s, Device d) ");

        // A known device is reused by address, so a reconnect does not add a duplicate entry.
        if (d != null) {
            d.gotConnection(in, out);
        } else {
            //check if the device exists
            Device dev = sDeviceList.findDeviceWithAddres(address);
            if (dev != null) {
                dev.gotConnection(in, out);
            } else {
                Device newDevice = null;
                //BT
                if (type == BLUETOOTH) {
                    // For Bluetooth the remote name goes in the second constructor argument; for
                    // WiFi it goes in the first.
                    newDevice = new Device("", name, address, type);
                    //WIFI
                } else if (type == WIFI) {
                    newDevice = new Device(name, "", address, type);
                }
                sDeviceList.addDevice(newDevice);
                newDevice.gotConnection(in, out);
            }
        }
    }


    private static void log(String msg) {
        Log.v(msg);
    }

    /**
     * Interface class for the different connection models
     */
    public interface NetworkConnection {

        /**
         * Close the network connection
         */
        void close();

        /**
         * Start a search for devices
         */
        void searchForDevices();

        /**
         * Starts listening for connection requests.
         */
        void startListen();

        /**
         * Check if there is a connection available.
         *
         * @return True if available, false otherwise.
         */
        boolean connectionAvailable();

        /**
         * Makes a connection available again.
         */
        void makeConnectionAvailable();

        /**
         * Starts a connection with the given device.
         *
         * @param device The device to start the connection with
         */
        void setupConnection(Device device);

        /**
         * Stops listening for connection requests.
         */
        void stopListen();

        /**
         * Stop a search for devices
         */
        void stopSearch();

        void setUI(Handler handler);
    }
}
