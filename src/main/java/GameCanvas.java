/*
 * Runs the Bluetooth lobby on a background thread while the canvas shows its progress. The
 * constructor starts `run` unless the shared host already has an error. As host, `run` opens a
 * server notifier and accepts connections until enough players join. As a player, it runs a device
 * inquiry, then a service search on each device found, then connects to the first match. The
 * host's `running` flag is shared between the UI thread and the worker: clearing it stops the
 * worker's loops, and any failure after that is not reported. Discovery callbacks fill
 * `host.foundDevices` and `url`, then wake the waiting worker with `notify` on this canvas. The
 * host starts the game by sending 'S', the player count and the mode to every connection; the
 * player reads those bytes and starts the same game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Bluetooth lobby: the host waits for players, a player looks for the host.
 */
public final class GameCanvas extends Canvas implements CommandListener, DiscoveryListener, Runnable {
    /**
     * Holds all lobby state shared with the worker thread: connections, device lists, the
     * discovery agent, the flags and the error text that `paint` shows.
     */
    public final BluetoothHost host;
    private final Epos epos;
    private final Command backCommand=new Command("Menu",Command.BACK,1);
    private final Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private String status="";
    /**
     * Set by `servicesDiscovered` on the discovery thread and read by `join` after its `wait`
     * returns; null means no game has been found yet.
     */
    private String url=null;
    
    public GameCanvas(Epos epos,BluetoothHost host) {
        this.epos=epos;
        this.host=host;
        addCommand(backCommand);
        setCommandListener(this);
        // With an error already set, no search starts, the error line is drawn instead, and key 5
        // cannot retry because `keyPressed` also checks `hasError`.
        if (!host.hasError) search();
    }
    
    private void search() {
        // The flag is set before the thread starts, so the worker's loops see it as true from
        // their first check.
        host.running=true;
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            if (host.isServer) serve();
            else join();
        }
        catch (Exception err) {
            // An exception raised after `running` was cleared, for example by leaving to the menu,
            // is dropped instead of being shown as the lobby error.
            if (host.running) {
                host.hasError=true;
                host.errorMessage=err.toString();
            }
        }
        // Reached after success, failure or return alike, so a player can press 5 again to start a
        // new search.
        host.running=false;
        repaint();
    }
    
    private void serve() throws IOException {
        host.notifier=(StreamConnectionNotifier)Connector.open("btspp://localhost:"+host.serviceUuid+";name=Epos");
        setStatus("Đang chờ người chơi...");
        // Accepts until there are as many connections as the smaller of the chosen player count
        // and `host.maxConnections`; for example, a player count of 4 with a maximum of 7 stops
        // after 4 connections.
        while (host.running&&host.connections.size()<Math.min(epos.options.playerCount,host.maxConnections)) {
            StreamConnection connection=host.notifier.acceptAndOpen();
            // `acceptAndOpen` blocks, so a connection can arrive after the lobby was stopped; it
            // is closed instead of being added.
            if (!host.running) {
                connection.close();
                break;
            }
            add(connection);
        }
    }
    
    private void join() throws IOException, InterruptedException {
        setStatus("Đang tìm thiết bị...");
        // Cleared so a retry does not carry over devices from an earlier inquiry.
        host.foundDevices.removeAllElements();
        // Both the inquiry start and the `wait` happen while holding this object's lock, and
        // `inquiryCompleted` is synchronized on the same object. Its `notify` therefore waits
        // until `wait` has released the lock, so a fast inquiry cannot wake the thread too early.
        synchronized (this) {
            host.discoveryAgent.startInquiry(DiscoveryAgent.GIAC,this);
            wait();
        }
        setStatus("Đang tìm trò chơi...");
        for (int i=0;i<host.foundDevices.size();i++) host.pendingDevices.addElement(host.foundDevices.elementAt(i));
        url=null;
        // Devices are checked one at a time, in discovery order, until one yields a URL, the lobby
        // stops, or the queue is empty.
        while (url==null&&host.running&&!host.pendingDevices.isEmpty()) {
            RemoteDevice device=(RemoteDevice)host.pendingDevices.elementAt(0);
            host.pendingDevices.removeElementAt(0);
            synchronized (this) {
                // Searches only for this game's service UUID; a match lands in `url` through
                // `servicesDiscovered`, and `serviceSearchCompleted` wakes this thread.
                host.discoveryAgent.searchServices(null,new UUID[] {host.serviceUuid},device,this);
                wait();
            }
        }
        if (!host.running) return;
        if (url==null) {
            setStatus("Không tìm thấy. Nhấn 5 để tìm lại");
            return;
        }
        // Connects to the first game found; the returned connection goes through `add` like a
        // server-side one.
        add((StreamConnection)Connector.open(url));
        // If the player left while the connection was opening, the new connection is closed again.
        if (!host.running) {
            host.closeConnections();
            return;
        }
        // A player has only the host connection, at index 0; this read blocks until the host sends
        // its start message, and any first byte other than 'S' ends the join without starting.
        DataInputStream input=new DataInputStream(((BluetoothHost.ConnectionHelper)host.connections.elementAt(0)).input);
        if (input.readByte()=='S') {
            // The read order matches the write order in `keyPressed`: 'S', then the player count,
            // then the mode.
            epos.options.playerCount=input.readByte();
            epos.options.mode=input.readByte();
            epos.startMultiplayer();
        }
    }
    
    /**
     * Wraps the stream in a helper from the host, opens it, and records the helper and its device
     * name; `paint` lists those names.
     */
    private void add(StreamConnection connection) {
        BluetoothHost.ConnectionHelper helper=host.createConnection();
        helper.connection=connection;
        helper.open();
        host.connections.addElement(helper);
        host.connectedDevices.addElement(helper.deviceName);
        setStatus(host.isServer?"Nhấn 5 để bắt đầu":"Chờ chủ trò bắt đầu...");
    }
    
    private void setStatus(String text) {
        status=text;
        repaint();
    }
    
    public final void keyPressed(int key) {
        // Only key 5 or the fire action does anything here.
        if (key!=KEY_NUM5&&getGameAction(key)!=FIRE) return;
        if (!host.isServer) {
            // A player may retry only when no search is running and no error is set.
            if (!host.running&&!host.hasError) search();
            return;
        }
        if (host.connections.isEmpty()) return;
        // Cleared first, so the accept loop closes any late connection and exits, and the worker
        // reports none of its failures.
        host.running=false;
        for (int i=0;i<host.connections.size();i++) {
            try {
                DataOutputStream output=new DataOutputStream(((BluetoothHost.ConnectionHelper)host.connections.elementAt(i)).output);
                output.writeByte('S');
                output.writeByte(epos.options.playerCount);
                output.writeByte(epos.options.mode);
                output.flush();
            }
            catch (IOException err) {
                err.printStackTrace();
            }
        }
        epos.startMultiplayer();
    }
    
    /**
     * Menu is the only command added, so any command stops the lobby, closes its connections and
     * returns to the main menu.
     */
    public final void commandAction(Command command,Displayable displayable) {
        host.running=false;
        host.closeConnections();
        epos.gotoMainMenu();
    }
    
    public final void paint(Graphics graphics) {
        int lineHeight=font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,getWidth(),getHeight());
        graphics.setColor(0xFF8000);
        graphics.drawString(host.isServer?"Tạo trò chơi":"Tham gia trò chơi",0,0,0);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Máy: "+host.friendlyName,0,lineHeight,0);
        if (host.hasError) graphics.setColor(0xFF0000);
        // When an error is set, the red error text replaces the status line.
        graphics.drawString(host.hasError?host.errorMessage:status,0,2*lineHeight,0);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Người chơi: "+host.connectedDevices.size(),0,3*lineHeight,0);
        for (int i=0;i<host.connectedDevices.size();i++) {
            graphics.drawString((String)host.connectedDevices.elementAt(i),8,(4+i)*lineHeight,0);
        }
    }
    
    public final void deviceDiscovered(RemoteDevice device,DeviceClass type) {
        host.foundDevices.addElement(device);
    }
    
    public final void servicesDiscovered(int transaction,ServiceRecord[] records) {
        // Only the first record is used, and each call overwrites `url`.
        url=records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
    }
    
    public final synchronized void serviceSearchCompleted(int transaction,int response) {
        notify();
    }
    
    public final synchronized void inquiryCompleted(int type) {
        notify();
    }
    
}
