import java.awt.Graphics2D;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/** Runs the game in MicroEmulator's Headless inside the test JVM and drives its screens as a player does. */
public final class Game {

    /** Starts the MIDlet as the phone does; its first screen is the splash. */
    static SplashCanvas boot() {
        // The system class loader lets the tests and the MIDlet share one Epos class and its
        // instance field.
        Headless.main(new String[] {"--usesystemclassloader", "Epos"});
        return waitFor(SplashCanvas.class, 10000);
    }

    /** Starts the game and keys through the splash pages to the main menu. */
    static OptionsMenu start() {
        SplashCanvas splash = boot();
        // The splash has two pages.
        splash.keyPressed(Canvas.KEY_NUM5);
        splash.keyPressed(Canvas.KEY_NUM5);
        return waitFor(OptionsMenu.class, 5000);
    }

    static Displayable current() {
        return Display.getDisplay(Epos.instance).getCurrent();
    }

    /**
     * Polls every 20 ms and fails on timeout; the return after fail is never reached.
     */
    static <T> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable shown = current();
            if (type.isInstance(shown)) return type.cast(shown);
            pause(20);
        }
        fail("no " + type.getName() + " shown, but " + current());
        return null;
    }

    static <T> T waitFor(Class<T> type) {
        return waitFor(type, 5000);
    }

    /** Back to the main menu the way each screen leaves to it, once no screen change is pending. */
    static OptionsMenu menu() {
        Displayable shown = current();
        // A null command ends the play screen with outcome 2, the same as Menu.
        if (shown instanceof PlayScreen) ((PlayScreen) shown).commandAction(null, shown);
        else if (!(shown instanceof OptionsMenu)) Epos.instance.gotoMainMenu();
        // Lets a pending screen change happen first, so the wait does not catch the old menu.
        pause(300);
        return waitFor(OptionsMenu.class);
    }

    /** Moves down the menu to the item whose label starts with the text and chooses it. */
    static MenuItem choose(OptionsMenu menu, String label) {
        // At most one full turn from the current selection, so a missing label fails instead of
        // cycling forever.
        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.elementAt(menu.selected);
            if (item.label.startsWith(label)) {
                menu.keyPressed(Canvas.KEY_NUM5);
                return item;
            }
            menu.keyPressed(Canvas.KEY_NUM8);
        }
        fail("no menu item " + label);
        return null;
    }

    /** The text a screen draws. */
    static String shown(Canvas canvas) {
        final StringBuffer text = new StringBuffer();
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        try {
            // Canvas.paint is protected, so the public override is called by reflection on the
            // runtime class.
            canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas,
                    new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
                // Records each line instead of drawing it.
                public void drawString(String line, int x, int y, int anchor) {
                    text.append(line).append('\n');
                }
            });
        } catch (Exception err) {
            throw new AssertionError(err);
        }
        return text.toString();
    }

    /** Puts the prince on an open tile beside (x,y) and walks him onto it with the keypad. */
    static void walkOnto(PlayScreen play, int x, int y) {
        // Each step gives the start offset from (x,y) and the key that walks back onto it; {-1, 0,
        // KEY_NUM6} starts on the left and presses 6.
        int[][] steps = {{-1, 0, Canvas.KEY_NUM6}, {1, 0, Canvas.KEY_NUM4}, {0, -1, Canvas.KEY_NUM8}, {0, 1, Canvas.KEY_NUM2}};
        for (int[] step : steps) {
            byte from = play.maze[x + step[0]][y + step[1]];
            // The start tile is checked only for walls and gates, not for enemies.
            if (from != PlayScreen.WALL && from != PlayScreen.GATE) {
                play.px = x + step[0];
                play.py = y + step[1];
                play.keyPressed(step[2]);
                return;
            }
        }
        fail("no way onto " + x + "," + y);
    }

    /** A floor tile with a single way out, and that way: {x, y, wayX, wayY}. */
    static int[] deadEnd(PlayScreen play) {
        for (int x = 1; x < play.size - 1; x++)
            for (int y = 1; y < play.size - 1; y++) {
                int ways = 0, wayX = 0, wayY = 0;
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    if (play.maze[x + d[0]][y + d[1]] != PlayScreen.WALL) {
                        ways++;
                        wayX = x + d[0];
                        wayY = y + d[1];
                    }
                }
                // A dead end whose only way out is plain floor.
                if (ways == 1 && play.maze[x][y] == PlayScreen.FLOOR && play.maze[wayX][wayY] == PlayScreen.FLOOR)
                    return new int[] {x, y, wayX, wayY};
            }
        return null;
    }

    /** Reads the saved records into fresh options, as a new start does. */
    static Epos.Options load() throws Exception {
        Epos epos = Epos.instance;
        epos.options = epos.new Options();
        // loadRecords is private.
        Method load = Epos.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(epos);
        return epos.options;
    }

    static int[] find(PlayScreen play, byte tile) {
        for (int x = 0; x < play.size; x++)
            for (int y = 0; y < play.size; y++)
                if (play.maze[x][y] == tile) return new int[] {x, y};
        return null;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException err) {
            throw new AssertionError(err);
        }
    }

    /**
     * A GameCanvas.run frame on any thread means a search or wait is still running.
     */
    private static boolean searching() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) return true;
        return false;
    }

    /** The second player of MultiplayerTest, in its own JVM: leaves one search, joins, makes a move, reports what it sees. */
    public static void main(String[] args) {
        PrintStream out = System.out;
        choose(start(), "Tham gia");
        GameCanvas left = waitFor(GameCanvas.class);
        // Leaving during the search must keep a connection made late from being kept.
        left.commandAction(null, left); // Menu while the radio still searches
        while (left.host.connections.isEmpty() && searching()) pause(50);
        out.println("EPOS left " + left.host.connections.size());
        choose(menu(), "Tham gia");
        // Allows up to two minutes for the host to start the game.
        MultiplayerScreen play = waitFor(MultiplayerScreen.class, 120000);
        for (int key : new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM2}) {
            // Tries each key only while the prince is still at (1,1), so at most one move is made.
            if (play.px == 1 && play.py == 1) play.keyPressed(key);
        }
        out.println("EPOS moved " + play.px + " " + play.py);
        while (!play.over) {
            for (Enumeration all = play.players.elements(); all.hasMoreElements();) {
                BluetoothHost.PlayerSettings player = (BluetoothHost.PlayerSettings) all.nextElement();
                out.println("EPOS sees " + player.playerName + " " + player.x + " " + player.y);
            }
            pause(200);
        }
        out.println("EPOS over");
        System.exit(0);
    }
}
