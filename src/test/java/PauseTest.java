/*
 * Walks the pause menu by keys in a single test: -7 opens it, -2 moves down, -5 picks an entry and
 * -6 confirms. Dialog's private helpShowing and helpScrollY are read through GameHarness.field.
 * The test ends on the main menu, where World.player is null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the pause menu (right soft in play): continue, help, back to the main menu. */
public class PauseTest
{
    @Test
    public void pauseMenuContinuesShowsHelpAndLeaves() throws Exception
    {
        GameHarness.newGame();
        GameHarness.press(-7);
        GameHarness.waitFor("the pause menu", () -> Dialog.menuOpen && Dialog.currentScreen == 9, 2000);
        int x = World.player.attributes[8];
        // Holding -4 for 400 ms while the menu is open must leave the hero's x unchanged.
        GameHarness.hold(-4, 400);
        assertEquals("play stands still under the menu", x, World.player.attributes[8]);
        GameHarness.press(-5);                                  // 继续游戏
        GameHarness.waitFor("play again", () -> !Dialog.menuOpen && World.state == 4, 2000);

        GameHarness.press(-7);
        // Two steps down reach the help entry.
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);                                  // 帮助
        GameHarness.waitFor("the help text", () -> (Boolean)GameHarness.field(Dialog.class, "helpShowing"), 2000);
        int scroll = (Integer)GameHarness.field(Dialog.class, "helpScrollY");
        // The help text shows that it scrolls by helpScrollY falling below its first value.
        GameHarness.waitFor("the help text to scroll", () -> (Integer)GameHarness.field(Dialog.class, "helpScrollY") < scroll, 2000);
        GameHarness.press(-7);
        GameHarness.waitFor("the menu again", () -> !(Boolean)GameHarness.field(Dialog.class, "helpShowing"), 2000);
        assertTrue(Dialog.menuOpen && Dialog.currentScreen == 9);

        // One step down from help reaches the last entry; after it the confirm box opens and -6
        // accepts.
        GameHarness.press(-2);
        GameHarness.press(-5);                                  // 返回主菜单, then 确定
        GameHarness.waitFor("the confirm box", () -> Dialog.messageBoxVisible, 2000);
        GameHarness.press(-6);
        GameHarness.waitFor("the main menu", () -> World.state == 2 && !Dialog.menuOpen, 2000);
        assertNull("the game in memory is dropped", World.player);
    }
}
