/*
 * Drives the options menu of one shared Epos.instance, started once in @BeforeClass, through
 * Game's helpers. It checks that choosing entries changes both the option fields and the item
 * labels, and that destroyApp(false) keeps them so Game.load reads them back. It also checks that
 * the new-game and continue entries open a PlayScreen with the expected level and stats, that the
 * high-score page holds until a key, and that hosting reports the LocalDevice error. Each test
 * sets the option fields it depends on, because state carries over between tests.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void settingsChangeTheirOptionAndLabelAndAreSaved() throws Exception {
        Epos.Options options = Epos.instance.options;
        // Sets a known starting value so that choosing the story entry can be checked as a toggle
        // to false.
        options.storyOn = true;
        OptionsMenu menu = Game.menu();
        MenuItem mode = Game.choose(menu, "Độ khó");
        // Once chosen, the entry shows mode 2, and one KEY_NUM5 is expected to give 0 with a
        // matching label, so the setting goes from its highest value back to 0.
        assertEquals(2, options.mode);
        assertEquals("Độ khó: Khó", mode.label);
        menu.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, options.mode);
        assertEquals("Độ khó: Dễ", mode.label);
        MenuItem story = Game.choose(menu, "Cốt truyện");
        assertFalse(options.storyOn);
        assertEquals("Cốt truyện: Tắt", story.label);
        // destroyApp(false) is where the options are expected to be stored, because the values
        // loaded back must equal the ones just set.
        Epos.instance.destroyApp(false);
        options = Game.load();
        assertEquals(0, options.mode);
        assertFalse(options.storyOn);
    }

    @Test
    public void newGameWithoutStoryStartsLevelOneAfresh() {
        Epos.Options options = Epos.instance.options;
        options.storyOn = false;
        // A saved score is left in place to show that a new game ignores it, starting at score 0
        // with limit 25.
        options.savedScore = 500;
        Game.choose(Game.menu(), "Trò chơi mới");
        PlayScreen play = Game.waitFor(PlayScreen.class);
        assertEquals(1, Epos.getLevel(Epos.instance));
        assertEquals(0, play.stats.score);
        assertEquals(25, play.stats.limit);
    }

    @Test
    public void continueStartsAtTheSavedLevelWithTheSavedStats() {
        Epos.Options options = Epos.instance.options;
        options.storyOn = false;
        // Continue is expected to take all three saved values: level 4, score 120 and limit 9.
        options.levelReached = 4;
        options.savedScore = 120;
        options.savedLimit = 9;
        Game.choose(Game.menu(), "Chơi tiếp");
        PlayScreen play = Game.waitFor(PlayScreen.class);
        assertEquals(4, Epos.getLevel(Epos.instance));
        assertEquals(120, play.stats.score);
        assertEquals(9, play.stats.limit);
    }

    @Test
    public void highScorePageShowsTheTableUntilAKey() {
        // Fills slot 0 so the first row of the table reads as its rank, name and score on separate
        // lines.
        Epos.instance.options.highScoreNames[0] = "Hoa";
        Epos.instance.options.highScores[0] = 500;
        OptionsMenu menu = Game.menu();
        Game.choose(menu, "Điểm cao");
        String shown = Game.shown(menu);
        assertTrue(shown, shown.contains("1. Hoa\n500\n"));
        // Any key, here KEY_NUM1, is expected to bring back the menu list.
        menu.keyPressed(Canvas.KEY_NUM1);
        assertTrue(Game.shown(menu).contains("Trò chơi mới"));
    }

    @Test
    public void hostingWithoutARadioShowsTheError() {
        Game.choose(Game.menu(), "Tạo trò chơi");
        GameCanvas lobby = Game.waitFor(GameCanvas.class);
        assertTrue(lobby.host.hasError);
        assertTrue(Game.shown(lobby).contains("Could not retrieve LocalDevice"));
    }
}
