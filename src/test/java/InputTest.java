import static org.junit.Assert.*;

import org.junit.Test;

/** The key latch World's ticks read. */
public class InputTest
{
    interface Steps
    {
        void run() throws Exception;
    }

    /**
     * Input is shared with a game the harness may have booted in this JVM. Its loop blocks in
     * Input.endFrame() while this holds Input's lock, so the game sees none of these keys.
     */
    private static void isolated(Steps body) throws Exception
    {
        synchronized (Input.class)
        {
            Thread.sleep(200);
            clear();
            try
            {
                body.run();
            }
            finally
            {
                clear();
            }
        }
    }

    private static void clear()
    {
        // Releases every code the tests press, so nothing an earlier test or the game left down
        // stays held.
        for (int code : new int[] { -1, -2, -3, -4, -5, -6, -7, -8, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' })
            Input.keyReleased(code);
        // Two ticks: the first latches the releases, the second ends any one-tick press, so each
        // test starts with nothing pressed or down.
        Input.endFrame();
        Input.endFrame();
    }

    @Test
    public void pressIsSeenByExactlyOneTick() throws Exception
    {
        isolated(() -> {
            Input.keyPressed(-2);
            // The press uses code -2, and the queries read it back as 2.
            assertFalse("not before the tick it arrived in has ended", Input.isKeyPressed(2));
            assertTrue(Input.isKeyHeld(2));
            Input.endFrame();
            assertTrue(Input.isKeyPressed(2));
            Input.endFrame();
            assertFalse("a held key is one press", Input.isKeyPressed(2));
            assertTrue(Input.isKeyHeld(2));
            Input.keyReleased(-2);
            assertFalse(Input.isKeyHeld(2));
            // pressed and released within one tick: still seen by the next
            Input.keyPressed('4');
            Input.keyReleased('4');
            Input.endFrame();
            assertTrue(Input.isKeyPressed(4));
            assertTrue(Input.isKeyDown(4));
            assertFalse(Input.isKeyHeld(4));
        });
    }

    @Test
    public void consumeDropsThePressButNotTheHeldKey() throws Exception
    {
        isolated(() -> {
            Input.keyPressed(-5);
            Input.endFrame();
            assertTrue(Input.isKeyPressed(16384));
            // Clears only this tick's press. A later check in the same tick sees no press while
            // the key still counts as held.
            Input.consume();
            assertFalse(Input.isKeyPressed(16384));
            assertTrue(Input.isKeyHeld(16384));
        });
    }
}
