/*
 * Selects Exit with `levelReached` set to 5, then resets it in memory so the reload shows 5 was
 * saved.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest {

    @Test
    public void exitFromTheMenuSavesTheRecords() throws Exception {
        OptionsMenu menu = Game.start();
        Epos.instance.options.levelReached = 5;
        Game.choose(menu, "Thoát");
        Epos.instance.options.levelReached = 1;
        assertEquals(5, Game.load().levelReached);
    }
}
