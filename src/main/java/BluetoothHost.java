/*
 * Wraps the local Bluetooth device and its stream connections. The constructor fetches the local
 * device and its friendly name, makes it discoverable, caps the connection count and gets the
 * discovery agent. If any of these fails, it sets hasError and errorMessage instead of throwing.
 * Each ConnectionHelper wraps one StreamConnection and reports open() failures through the same
 * host fields. closeConnections shuts the notifier and every helper held in connections.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Manages the local Bluetooth device and its connections.
 */
public final class BluetoothHost {

    /**
     * Non-static so open() can set the enclosing host's hasError and errorMessage, meaning all
     * helpers of one host share a single error flag. The connection field must be assigned before
     * open() is called, because open() resolves the remote device from it and opens its streams.
     */
    public final class ConnectionHelper {
        public StreamConnection connection;
        public RemoteDevice remoteDevice;
        public String deviceName;
        public InputStream input;
        public OutputStream output;
        public boolean connected;

        {
            deviceName = "";
            connected = false;
            connection = null;
            remoteDevice = null;
        }

        /**
         * Constructor ConnectionHelper()
         */
        public ConnectionHelper() {
        }

        /**
         * open Input/Output Stream
         */
        public void open() {
            try {
                remoteDevice = RemoteDevice.getRemoteDevice(connection);
                // The false argument asks for the name without forcing a new query of the remote
                // device; a null name falls back to the Bluetooth address.
                deviceName = remoteDevice.getFriendlyName(false);
                if (deviceName == null) {
                    deviceName = remoteDevice.getBluetoothAddress();
                }
                input = connection.openInputStream();
                output = connection.openOutputStream();
                // Set only after both streams open, so any IOException earlier in the block leaves
                // connected false.
                connected = true;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                hasError = true;
                errorMessage = "Connection Fill Error";
            }
        }
    }
    
    /**
     * Static, unlike ConnectionHelper, so it needs no host instance; x and y keep the default 0.
     */
    public static final class PlayerSettings {
        public int minPlayers;
        public int score;
        public String playerName;
        public int retries;
        public int x;
        public int y;

        PlayerSettings() {
            minPlayers = 1;
            score = 0;
            playerName = "Unnamed";
            retries = 0;
        }
    }
	
    public LocalDevice localDevice = null;
    public DiscoveryAgent discoveryAgent = null;
    public String friendlyName;
    public int maxConnections = 1;
    public boolean isServer = false;
    public UUID serviceUuid;
    public StreamConnectionNotifier notifier = null;
    public ConnectionHelper connectionHelper;
    public Vector pendingDevices;
    public Vector connectedDevices;
    public Vector connections;
    public Vector foundDevices;
    public int state;
    public String errorMessage;
    public boolean hasError;
    public boolean running;

    /**
     * Constructor BluetoothHost(boolean)
     * @param isServer
     */
    public BluetoothHost(boolean isServer) {
        // The false flag selects the full 128-bit form of the UUID rather than a short one.
        serviceUuid = new UUID("72894dc4b94f453e97593a3faa3f7a9f", false);
        connectionHelper = new ConnectionHelper();
        pendingDevices = new Vector();
        connectedDevices = new Vector();
        connections = new Vector();
        foundDevices = new Vector();
        state = 0;
        errorMessage = "";
        hasError = false;
        running = false;
        this.isServer = isServer;
        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.getBluetoothAddress();
            friendlyName = localDevice.getFriendlyName();
            // GIAC makes the device visible to any general inquiry.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            // The device's reported maximum is capped at 8: a property of "7" gives 7 and "10"
            // gives 8.
            maxConnections = Math.min(8, Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max")));
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (BluetoothStateException bluetoothStateException) {
            errorMessage = "Could not retrieve LocalDevice";
            hasError = true;
        }
    }

    public final PlayerSettings createSettings() {
        return new PlayerSettings();
    }

    public final ConnectionHelper createConnection() {
        return new ConnectionHelper();
    }

    public final void closeConnections() {
        if (notifier != null) {
            try {
                notifier.close();
            } catch (IOException ioException) {
                // do nothing
            }
            // Nulling the notifier makes a repeated call skip this block.
            notifier = null;
        }
        // Each helper has its own try, so a failure on one does not stop the others. Within one
        // helper, a failing input close skips its output and connection closes. Helpers are not
        // removed from the vector.
        for (int i = 0; i < connections.size(); i++) {
            try {
                ConnectionHelper connectionHelper = (ConnectionHelper) connections.elementAt(i);
                connectionHelper.input.close();
                connectionHelper.output.close();
                connectionHelper.connection.close();
            } catch (IOException ioException) {
                // do nothing
            }
        }
    }
}
