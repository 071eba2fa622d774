import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1 and 2: the intro, the sound prompt, the logo animation, then the main menu. */
public class StartTest
{
    @Test
    public void introLeadsToMainMenu() throws Exception
    {
        GameHarness.boot();
        assertSame(CMIDlet.gameState, GameHarness.current());
        assertEquals(2, World.state);
        assertFalse("no sound after answering no", World.exitRequested);
    }
}
