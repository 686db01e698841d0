/*
 * Tests PlayScreen's rules inside a level by starting games from the menu and steering the prince
 * with Game's helpers. Runs cover collecting keys until the gate opens and leads to the next
 * level, replaying practice, the bonus extra life, fighting, spending lives and leaving to the
 * menu. One test builds screens for levels -7 to 14 directly and flood-fills from (1,1) to check
 * that every key can be reached without crossing the gate. play clears all enemies so each test
 * controls them, and cornered traps one enemy behind the prince.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    @BeforeClass
    public static void start() {
        Game.start();
        // Turns the story off so menu entries lead straight to a PlayScreen.
        Epos.instance.options.storyOn = false;
    }

    /** A new game from the menu, with no enemy in the maze unless the test puts one there. */
    private static PlayScreen play(String item) {
        Game.choose(Game.menu(), item);
        PlayScreen play = Game.waitFor(PlayScreen.class);
        play.enemies = 0;
        return play;
    }

    /** Puts an enemy in a dead end and the prince in its only way out, where the enemy can't move away. */
    private static void cornered(PlayScreen play) {
        int[] end = Game.deadEnd(play);
        play.enemyX[0] = end[0];
        play.enemyY[0] = end[1];
        play.enemies = 1;
        play.px = end[2];
        play.py = end[3];
    }

    @Test
    public void everyKeyOpensTheGateThatLeadsToTheNextLevel() {
        PlayScreen play = play("Trò chơi mới");
        // The prince starts at (1,1), so moving left runs into the border wall and px stays 1.
        play.keyPressed(Canvas.KEY_NUM4); // the wall at the maze's edge
        assertEquals(1, play.px);
        int[] gate = Game.find(play, PlayScreen.GATE);
        // In each round the gate is still closed, so walking to it must stop short of it; the next
        // key then raises keysFound by one and the score by 10, so after three keys the score is
        // 30.
        for (int found = 1; found <= play.keys; found++) {
            Game.walkOnto(play, gate[0], gate[1]);
            assertFalse(play.px == gate[0] && play.py == gate[1]);
            int[] key = Game.find(play, PlayScreen.KEY);
            Game.walkOnto(play, key[0], key[1]);
            assertEquals(found, play.keysFound);
            assertEquals(10 * found, play.stats.score);
        }
        assertTrue(play.gateOpen);
        Game.walkOnto(play, gate[0], gate[1]);
        // Gives the screen change time to happen before waiting for a new PlayScreen.
        Game.pause(300);
        PlayScreen next = Game.waitFor(PlayScreen.class);
        assertNotSame(play, next);
        assertEquals(2, Epos.getLevel(Epos.instance));
        // Reaching level 2 is expected to store that level and the score, and the next screen
        // starts with the same score.
        assertEquals(2, Epos.instance.options.levelReached);
        assertEquals(play.stats.score, Epos.instance.options.savedScore);
        assertEquals(play.stats.score, next.stats.score);
    }

    @Test
    public void theClosedGateNeverCutsTheWayToAKey() {
        for (int level = -7; level <= 14; level++) {
            PlayScreen play = new PlayScreen(level, Epos.instance);
            play.over = true;
            boolean[][] seen = new boolean[play.size][play.size];
            int keys = 0;
            java.util.ArrayDeque<int[]> next = new java.util.ArrayDeque<>();
            next.add(new int[] {1, 1});
            seen[1][1] = true;
            // Breadth-first search in which walls and the gate block the way; neighbours aren't
            // bounds-checked, so this also relies on the maze's border being wall.
            while (!next.isEmpty()) {
                int[] at = next.poll();
                if (play.maze[at[0]][at[1]] == PlayScreen.KEY) keys++;
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int x = at[0] + d[0], y = at[1] + d[1];
                    if (!seen[x][y] && play.maze[x][y] != PlayScreen.WALL && play.maze[x][y] != PlayScreen.GATE) {
                        seen[x][y] = true;
                        next.add(new int[] {x, y});
                    }
                }
            }
            // Every key placed on the level must be counted among the reachable cells.
            assertEquals("level " + level, play.keys, keys);
        }
    }

    @Test
    public void practiceLevelIsPlayedAgainWithItsStats() {
        PlayScreen play = play("Luyện tập");
        // The next practice screen at level 0 is expected to start at 140, so finishing the level
        // adds 100 to the 40 set here.
        play.stats.score = 40;
        play.gateOpen = true;
        int[] gate = Game.find(play, PlayScreen.GATE);
        Game.walkOnto(play, gate[0], gate[1]);
        Game.pause(300);
        PlayScreen next = Game.waitFor(PlayScreen.class);
        assertNotSame(play, next);
        assertEquals(0, Epos.getLevel(Epos.instance));
        assertEquals(140, next.stats.score);
    }

    @Test
    public void everyTenthBonusGivesAnExtraLife() {
        PlayScreen play = play("Trò chơi mới");
        // At 9 bonuses, one more reaches 10, which is expected to give one extra life and 5
        // points.
        play.stats.bonus = 9;
        int[] bonus = Game.find(play, PlayScreen.BONUS);
        Game.walkOnto(play, bonus[0], bonus[1]);
        assertEquals(10, play.stats.bonus);
        assertEquals(1, play.stats.extra);
        assertEquals(5, play.stats.score);
    }

    @Test
    public void fightingDefeatsTheEnemyNextToThePrince() {
        PlayScreen play = play("Trò chơi mới");
        cornered(play);
        // KEY_NUM5 fights; the trapped enemy is expected to be gone, with one defeat counted and
        // 20 points.
        play.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, play.enemies);
        assertEquals(1, play.stats.count);
        assertEquals(20, play.stats.score);
    }

    @Test
    public void anExtraLifeIsSpentThenTheLastLifeEndsInTheHighScoreForm() {
        PlayScreen play = play("Trò chơi mới");
        play.stats.score = 300;
        // With a limit of 1, the trapped enemy should soon cost a life; the loop waits up to about
        // two seconds for the extra life to be spent.
        play.stats.limit = 1;
        play.stats.extra = 1;
        cornered(play);
        for (int i = 0; i < 100 && play.stats.extra > 0; i++) Game.pause(20);
        assertEquals(25, play.stats.limit);
        // After the extra life, limit is back at 25; setting it to 1 again makes the last life end
        // quickly in the high-score Form with 300 on top.
        play.stats.limit = 1;
        Game.waitFor(Form.class);
        assertEquals(300, Epos.instance.options.highScores[0]);
    }

    @Test
    public void leavingTheLevelReturnsToTheMenu() {
        PlayScreen play = play("Trò chơi mới");
        // A null command is enough to leave; the level is expected to be marked over and the menu
        // shown.
        play.commandAction(null, play);
        Game.waitFor(OptionsMenu.class);
        assertTrue(play.over);
    }
}
