/*
 * JUnit tests that boot the game once in the headless emulator and drive the help pages, the story
 * and record saving through the `Game` helper. All tests share one running MIDlet; the first two
 * return to the main menu through `Game.menu` before choosing an item.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EposTest {

    /**
     * Runs once for the whole class, so every test uses the same booted game.
     */
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void helpPagesGoForwardAndBackThenToTheMenu() {
        Game.choose(Game.menu(), "Hướng dẫn");
        HelpScreen help = Game.waitFor(HelpScreen.class);
        assertTrue(Game.shown(help).contains("Hoàn thành 1 màn chơi"));
        // Key 6 moves forward a page and key 2 moves back.
        help.keyPressed(Canvas.KEY_NUM6);
        assertTrue(Game.shown(help).contains("Phím điều khiển"));
        help.keyPressed(Canvas.KEY_NUM2);
        assertTrue(Game.shown(help).contains("Hoàn thành 1 màn chơi"));
        help.keyPressed(Canvas.KEY_NUM6);
        help.keyPressed(Canvas.KEY_NUM6);
        assertTrue(Game.shown(help).contains("Nhiều người chơi"));
        // Pressing 6 on the last help page leaves to the main menu.
        help.keyPressed(Canvas.KEY_NUM6);
        Game.waitFor(OptionsMenu.class);
    }

    @Test
    public void storyDialogueAdvancesAndSkipStartsTheLevel() throws Exception {
        // With the story on, a new game shows the story before the level.
        Epos.instance.options.storyOn = true;
        Game.choose(Game.menu(), "Trò chơi mới");
        StoryCanvas story = Game.waitFor(StoryCanvas.class);
        assertTrue(Game.shown(story).contains("Prince Bodeas tensely sleeps"));
        story.keyPressed(Canvas.KEY_NUM5); // the whole line at once
        story.keyPressed(Canvas.KEY_NUM5); // the next line
        assertTrue(Game.shown(story).contains("Athena comes into his dreams"));
        // The skip command is private, so it is fetched by reflection.
        Field skip = StoryCanvas.class.getDeclaredField("skipCommand");
        skip.setAccessible(true);
        story.commandAction((Command) skip.get(story), story);
        Game.waitFor(PlayScreen.class);
        assertEquals(1, Epos.getLevel(Epos.instance));
    }

    @Test
    public void recordsSavedOnExitAreReadAtTheNextStart() throws Exception {
        Epos.Options options = Epos.instance.options;
        options.levelReached = 7;
        options.savedScore = 1234;
        options.highScoreNames[0] = "Hoa";
        options.highScores[0] = 999;
        // Checks that an empty name survives a save and reload.
        options.highScoreNames[1] = ""; // the form's name field emptied
        // `destroyApp` saves the records, and `Game.load` reads them into fresh options.
        Epos.instance.destroyApp(false);
        options = Game.load();
        assertEquals(7, options.levelReached);
        assertEquals(1234, options.savedScore);
        assertEquals("Hoa", options.highScoreNames[0]);
        assertEquals(999, options.highScores[0]);
        assertEquals("", options.highScoreNames[1]);
    }
}
