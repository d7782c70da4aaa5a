package se.evtaro.tanks.network.connection;

import android.content.Context;
import android.os.Handler;

import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.util.Log;

/**
 * Class ConnectionManager
 * <p/>
 * Singleton class for managing the connection and the remote connection
 */
public class ConnectionManager {

    private static final boolean DEBUG = true;
    private static Connection sConnection;

    private static ConnectionManager sINSTANCE = null;
    private static RemoteConnection sRemoteConnection = null;
    private static DeviceList sDeviceList = null;

    /**
     * Private constructor for singleton
     */
    private ConnectionManager() {
        // The single RemoteConnection lives as long as the singleton.
        sRemoteConnection = new RemoteConnection();
    }

    /**
     * Gets the default ConnectionManager.
     *
     * @param c the context to use
     * @return the default ConnectionManager
     */
    public static ConnectionManager getInstance(Context c) {
        // The device list is created once, with the first context passed in. Later contexts are
        // ignored.
        if (sINSTANCE == null) {
            sINSTANCE = new ConnectionManager();
            sDeviceList = new DeviceList(c);
        }
        return sINSTANCE;
    }

    /**
     * @param c              the application context
     * @param connectionType the type of connection to make
     * @param handler        the handler to use
     * @return a new connection. If a connection already exists that connection will be returned
     * (note that handler will not be set in that case)
     */
    public static Connection createConnection(Context c, int connectionType, Handler handler) {
        // sDeviceList is null until getInstance has run. The list is cleared even when an existing
        // connection is returned.
        sDeviceList.clearList();
        // An existing connection keeps its original type and handler, whatever connectionType is
        // passed.
        if (sConnection == null) {
            sConnection = new Connection(c, connectionType, sDeviceList, handler);
        }
        return sConnection;
    }

    /**
     * Set the connection to null
     */
    public void removeConnection() {
        // Called from Connection.closeConnection, so that the next createConnection builds a new
        // instance.
        sConnection = null;
    }

    /**
     * Get the current connection
     *
     * @return the current connection, or null if there is none
     */
    public static Connection getConnection() {
        return sConnection;
    }

    /**
     * Get the RemoteConnection.
     *
     * @return the remote connection
     */
    public static RemoteConnection getRemoteConnection() {
        return sRemoteConnection;
    }

    /**
     * Get the current device list
     *
     * @return the device list
     */
    public static DeviceList getDeviceList() {
        return sDeviceList;
    }

    public static void updateDeviceName(Device d) {
        sDeviceList.updateName(d);
    }

    private static void log(String msg) {
        Log.v(msg);
    }

}
