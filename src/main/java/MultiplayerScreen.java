/*
 * Keeps every player's name, position and score for one shared maze round, refreshed from
 * Bluetooth messages. The constructor starts one listener thread per connection, and each listener
 * reads messages into the shared players table. The server relays each message it receives to its
 * other connections. Local moves go out as 'P' after every key press. The end method broadcasts
 * 'W' and closes the connections. Paint and status read the same table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One round over Bluetooth: every device plays the same maze, sends its moves
 * to the others (the host passes them on), and the first into the gate wins.
 */
public final class MultiplayerScreen extends PlayScreen {
    private final BluetoothHost host;
    /**
     * Keyed by playerName and holding self too; listener threads write it while paint and status
     * read it.
     */
    final Hashtable players=new Hashtable();
    private final BluetoothHost.PlayerSettings self;
    
    public MultiplayerScreen(int level,Epos epos,BluetoothHost host) {
        super(level,epos);
        this.host=host;
        self=host.createSettings();
        self.playerName=host.friendlyName;
        players.put(self.playerName,self);
        // Each connection gets its own thread because readByte blocks until data arrives.
        for (int i=0;i<host.connections.size();i++) {
            final BluetoothHost.ConnectionHelper from=(BluetoothHost.ConnectionHelper)host.connections.elementAt(i);
            new Thread() {
                public final void run() {
                    listen(from);
                }
            }.start();
        }
        // Announces the start position so others can draw this player before its first key press.
        sendSelf('P');
    }
    
    private void listen(BluetoothHost.ConnectionHelper from) {
        try {
            DataInputStream input=new DataInputStream(from.input);
            while (true) {
                // Fields are read in the order send writes them: type, name, x, y, score.
                byte type=input.readByte();
                String name=input.readUTF();
                BluetoothHost.PlayerSettings player=(BluetoothHost.PlayerSettings)players.get(name);
                // An unknown name gets a new entry, so relayed messages introduce players this
                // device has no direct link to.
                if (player==null) {
                    player=host.createSettings();
                    player.playerName=name;
                    players.put(name,player);
                }
                player.x=input.readShort();
                player.y=input.readShort();
                player.score=input.readInt();
                // The message goes back out on every connection except the one it came from.
                if (host.isServer) send(type,player,from);
                // A received 'W' arrives as outcome 1, so end closes without sending its own 'W'.
                if (type=='W') end(1);
                repaint();
            }
        }
        catch (IOException err) {
            // the connection is closed
        }
    }
    
    private void sendSelf(int type) {
        // Self is refreshed from the live position and score just before sending.
        self.x=px;
        self.y=py;
        self.score=stats.score;
        send(type,self,null);
    }
    
    /**
     * Synchronized so the key thread and relaying listeners never interleave bytes on one stream;
     * except null means every connection.
     */
    private synchronized void send(int type,BluetoothHost.PlayerSettings player,BluetoothHost.ConnectionHelper except) {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream data=new DataOutputStream(bytes);
        try {
            data.writeByte(type);
            data.writeUTF(player.playerName);
            data.writeShort(player.x);
            data.writeShort(player.y);
            data.writeInt(player.score);
        }
        catch (IOException err) {
            // a byte array takes every write
        }
        byte[] message=bytes.toByteArray();
        for (int i=0;i<host.connections.size();i++) {
            BluetoothHost.ConnectionHelper to=(BluetoothHost.ConnectionHelper)host.connections.elementAt(i);
            if (to==except) continue;
            try {
                to.output.write(message);
                to.output.flush();
            }
            catch (IOException err) {
                // that player has left: the others still get the message
            }
        }
    }
    
    protected final synchronized void end(int outcome) {
        // Listeners and local play may both call end; only the first call acts.
        if (over) return;
        // Outcome 0 comes from this device. It is broadcast as 'W' and then passed to the super
        // class as 1.
        if (outcome==0) {
            sendSelf('W');
            outcome=1;
        }
        // Closed only after the 'W' has been written.
        host.closeConnections();
        super.end(outcome);
    }
    
    public final void keyPressed(int key) {
        super.keyPressed(key);
        // Shares the lock with end, so no 'P' follows the close.
        synchronized (this) {
            if (!over) sendSelf('P');
        }
    }
    
    protected final String[] status() {
        // One heading line plus one line per player.
        String[] lines=new String[players.size()+1];
        lines[0]="Người chơi";
        self.score=stats.score;
        Enumeration all=players.elements();
        for (int i=1;i<lines.length;i++) {
            BluetoothHost.PlayerSettings player=(BluetoothHost.PlayerSettings)all.nextElement();
            lines[i]=player.playerName+": "+player.score;
        }
        return lines;
    }
    
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (showStatus) return;
        for (Enumeration all=players.elements();all.hasMoreElements();) {
            BluetoothHost.PlayerSettings player=(BluetoothHost.PlayerSettings)all.nextElement();
            // Other players are drawn in magenta; self is drawn last in white from px and py, so
            // it sits on top.
            if (player!=self) dot(graphics,player.x,player.y,0xFF00FF);
        }
        dot(graphics,px,py,0xFFFFFF);
    }
    
}
