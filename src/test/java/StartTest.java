import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1 and 2: the intro, the sound prompt, the logo animation, then the main menu. */
public class StartTest
{
    @Test
    public void introLeadsToMainMenu() throws Exception
    {
        // boot() answers "no" to the sound prompt and fails unless the main menu (scene 2) follows;
        // other tests may have left the menu since, so the scene is not asserted here
        GameHarness.boot();
        // The game canvas must be the displayed screen after boot.
        assertSame(CMIDlet.gameState, GameHarness.current());
        assertFalse("no sound after answering no", World.soundOn);
    }

    /** Continue opens the load screen, more games and exit open their confirm screens; back returns. */
    @Test
    public void mainMenuEntriesOpenAndComeBack() throws Exception
    {
        GameHarness.boot();
        // Another test may have left the menu, so the game is cleared and scene 2 is entered
        // again.
        if (World.state != 2)
        {
            World.clearGame();
            World.switchScene((byte)2);
        }
        // Second entry, 继续游戏.
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitFor("the load screen", () -> Dialog.menuOpen && Dialog.currentScreen == 8, 2000);
        GameHarness.press(-7);
        GameHarness.waitFor("the menu again", () -> !Dialog.menuOpen && World.state == 2, 2000);
        // 更多游戏 (third entry), then 退出游戏 (fourth): each shows ExitCanvas; left soft (否) goes back.
        for (int downs = 2; downs <= 3; downs++)
        {
            // The presses count from the first entry, which holds only because the scene switch
            // below resets the cursor.
            for (int i = 0; i < downs; i++)
                GameHarness.press(-2);
            GameHarness.press(-5);
            GameHarness.waitFor("the confirm screen", () -> GameHarness.current() instanceof ExitCanvas, 2000);
            GameHarness.press(-6);
            GameHarness.waitFor("the game canvas", () -> GameHarness.current() == CMIDlet.gameState, 2000);
            assertEquals(2, World.state);
            // back from ExitCanvas leaves the cursor where it was: reset it through the scene switch
            World.switchScene((byte)2);
        }
        assertNotNull("the game is still running", CMIDlet.gameState);
    }
}
