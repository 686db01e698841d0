/*
 * Boots to the splash canvas and checks that the first key press keeps that same canvas shown
 * while the second leads on to the main menu.
 */
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void splashPagesGiveWayToTheMainMenu() {
        SplashCanvas splash = Game.boot();
        splash.keyPressed(Canvas.KEY_NUM1); // studio logo -> game logo
        Game.pause(500);
        assertSame(splash, Game.current());
        splash.keyPressed(Canvas.KEY_NUM1); // -> credit line, then the menu
        Game.waitFor(OptionsMenu.class);
    }
}
