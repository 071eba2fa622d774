import static org.junit.Assert.*;

import org.junit.Test;

/** The key latch World's ticks read, and the key bits of the phone's raw key codes. */
public class InputTest
{
    interface Body
    {
        void run() throws Exception;
    }

    /**
     * Input is shared with a game the harness may have booted in this JVM. Its loop blocks in
     * Input.endFrame() while this holds Input's lock, so the game sees none of these keys.
     */
    private static void isolated(Body body) throws Exception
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
        for (int code : new int[] { -1, -2, -3, -4, -5, -6, -7, -8, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' })
            Input.keyReleased(code);
        Input.endFrame();
        Input.endFrame();
    }

    @Test
    public void pressIsSeenByExactlyOneTick() throws Exception
    {
        isolated(() -> {
            Input.keyPressed(-2);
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
            Input.consume();
            assertFalse(Input.isKeyPressed(16384));
            assertTrue(Input.isKeyHeld(16384));
        });
    }

    @Test
    public void rawCodesGiveTheirKeyBits() throws Exception
    {
        int[][] codeBits = {
            { -1, 1 }, { '2', 1 }, { -2, 2 }, { '8', 2 }, { -3, 4 }, { '4', 4 }, { -4, 8 }, { '6', 8 },
            { '0', 16 }, { '1', 32 }, { '3', 64 }, { '5', 128 | 16384 }, { '7', 256 }, { '9', 512 },
            { '*', 1024 }, { '#', 2048 }, { -6, 4096 }, { -7, 8192 }, { -5, 16384 }, { -8, 32768 },
        };
        isolated(() -> {
            for (int[] cb : codeBits)
            {
                Input.keyPressed(cb[0]);
                Input.endFrame();
                assertTrue("code " + cb[0], Input.isKeyDown(cb[1]));
                assertFalse("code " + cb[0] + " only", Input.isKeyHeld(~cb[1]));
                boolean confirm = cb[0] == -6 || cb[0] == -5 || cb[0] == '5';
                boolean back = cb[0] == -7 || cb[0] == -8;
                assertEquals("confirm " + cb[0], confirm, Input.isKeyPressed(20480));
                assertEquals("back " + cb[0], back, Input.isKeyPressed(40960));
                Input.keyReleased(cb[0]);
                Input.endFrame();
            }
            Input.keyPressed('a');
            Input.endFrame();
            assertFalse("unused keys set no bit", Input.isKeyHeld(-1) || Input.isKeyPressed(-1));
            Input.keyPressed(-1);
            Input.keyPressed(-3);
            assertTrue("diagonal: up and left together", Input.isKeyDown(5));
        });
    }
}
