/*
 * Plays a two-player round over BlueCove's emulated Bluetooth stack. @BeforeClass launches the
 * emulator server as a child JVM and polls its port 8090 until it accepts. It then sets the
 * emulator properties in this JVM before Game.start. The test hosts from the menu and launches a
 * second JVM running Game, whose printed "EPOS ..." lines serve as the other player's reports. It
 * checks that each side sees the other's position and that reaching the gate ends both games.
 * Every child process is recorded in processes and killed in @AfterClass.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Two players through BlueCove's emulated radio: this JVM hosts, a second JVM (Game.main) joins. */
public class MultiplayerTest {
    private static final List<Process> processes = new ArrayList<>();

    private static Process java(String main) throws IOException {
        // Each child reuses this JVM's java binary, classpath and user.home, runs headless, and
        // gets the emulator stack settings on its command line.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Duser.home=" + System.getProperty("user.home"), main));
        // Merging stderr into stdout lets expect read everything the child prints from a single
        // stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        return process;
    }

    @BeforeClass
    public static void start() throws Exception {
        java("com.intel.bluetooth.emu.EmuServer");
        // Tries a connection, then pauses 100 ms, and rethrows at i = 101, which gives 102
        // attempts over roughly ten seconds of waiting.
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", 8090).close();
                break;
            } catch (IOException notYet) {
                if (i > 100) throw notYet;
                Game.pause(100);
            }
        }
        // Set only after the server answers, and before Game.start, so this JVM uses the same
        // emulator as the children.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Game.start();
    }

    @AfterClass
    public static void stop() {
        for (Process process : processes) process.destroyForcibly();
    }

    /**
     * Skips lines until one starts with the prefix; if the child's output ends first, the test
     * fails, and the return after fail is never reached.
     */
    private static String expect(BufferedReader output, String start) throws IOException {
        for (String line; (line = output.readLine()) != null; ) {
            if (line.startsWith(start)) return line;
        }
        fail("the other player never printed " + start);
        return null;
    }

    /**
     * Polls every 50 ms and fails once the deadline passes without done becoming true.
     */
    private static void until(long millis, java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Game.pause(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    @Test(timeout = 180000)
    public void hostAndPlayerMeetSeeEachOtherMoveAndEndTogether() throws Exception {
        Game.choose(Game.menu(), "Tạo trò chơi");
        GameCanvas lobby = Game.waitFor(GameCanvas.class);
        // Waits for the host's notifier before launching the joining JVM, so the host is already
        // offering its game.
        until(10000, () -> lobby.host.notifier != null);
        BufferedReader player = new BufferedReader(new InputStreamReader(java("Game").getInputStream()));
        assertEquals("EPOS left 0", expect(player, "EPOS left"));
        until(120000, () -> lobby.host.connections.size() == 1);
        lobby.keyPressed(Canvas.KEY_NUM5);
        MultiplayerScreen play = Game.waitFor(MultiplayerScreen.class);
        // Removes the enemies so only the two players act in the maze.
        play.enemies = 0;

        // Splits the line into "EPOS", "moved", x and y, so indexes 2 and 3 are the other player's
        // coordinates to wait for.
        String[] moved = expect(player, "EPOS moved").split(" ");
        until(10000, () -> {
            BluetoothHost.PlayerSettings other = (BluetoothHost.PlayerSettings) play.players.get(lobby.host.connectedDevices.elementAt(0));
            return other != null && other.x == Integer.parseInt(moved[2]) && other.y == Integer.parseInt(moved[3]);
        });

        // Presses 6, then 8, only while the prince is still on (1,1), so he leaves the start cell
        // by whichever way is open and the joiner must report the host's name with the new cell.
        for (int key : new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM8}) {
            if (play.px == 1 && play.py == 1) play.keyPressed(key);
        }
        expect(player, "EPOS sees " + lobby.host.friendlyName + " " + play.px + " " + play.py);

        // Opens the gate by hand so that stepping on it ends the round; the child is expected to
        // print "EPOS over", and this side to show a Form and put its score in high-score slot 0.
        play.gateOpen = true;
        int[] gate = Game.find(play, PlayScreen.GATE);
        Game.walkOnto(play, gate[0], gate[1]);
        expect(player, "EPOS over");
        assertNotNull(Game.waitFor(Form.class));
        assertEquals(play.stats.score, Epos.instance.options.highScores[0]);
    }
}
