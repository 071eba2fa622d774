import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless phone (record stores in memory)
 * and drives it through the screen that is current, as the phone's keys would.
 */
final class GameHarness
{
    /**
     * Static for the whole JVM, so every test class shares one running MIDlet and whatever state
     * earlier tests left in it.
     */
    private static boolean booted;

    static synchronized void boot() throws Exception
    {
        if (booted)
            return;
        // Set before starting, so a boot that throws is not tried again by later tests.
        booted = true;
        // The 320x240 screen set here is what PlayTest's on-screen and HUD pixel checks assume.
        // With record stores in memory, no save outlives the JVM.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "--rms", "memory", "CMIDlet" });
        waitFor("the intro", () -> current() instanceof IntroCanvas, 10000);
        // The sound prompt shows after the logo: answer "no" until the intro takes it.
        waitFor("the main menu", () -> {
            if (current() instanceof IntroCanvas)
                press(-7);
            // Done only once the game's World is the current screen and in state 2.
            return current() == CMIDlet.gameState && World.state == 2;
        }, 30000);
    }

    static Displayable current()
    {
        return CMIDlet.instance == null ? null : Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key on the current screen, holding it for two game ticks. */
    static void press(int keyCode) throws Exception
    {
        Canvas c = (Canvas)current();
        if (c instanceof World)
        {
            ((World)c).keyPressed(keyCode);
            Thread.sleep(150);
            ((World)c).keyReleased(keyCode);
        }
        else if (c instanceof IntroCanvas)
            ((IntroCanvas)c).keyPressed(keyCode);
        else if (c instanceof ExitCanvas)
            ((ExitCanvas)c).keyPressed(keyCode);
        // Gives the game time to react before the caller checks state. Screens other than World
        // get a press but no release.
        Thread.sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, int millis) throws Exception
    {
        // Goes straight to the game's World, whatever screen is current.
        World w = CMIDlet.gameState;
        w.keyPressed(keyCode);
        Thread.sleep(millis);
        w.keyReleased(keyCode);
        Thread.sleep(150);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c, int millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            // The condition is checked before each deadline test, so it gets one last check after
            // the time has run out.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** From the main menu: new game, then waits until play (scene 4) shows the level. */
    static void newGame() throws Exception
    {
        boot();
        synchronized (World.class) // the game's lock: no tick or paint runs meanwhile
        {
            // a menu or notice an earlier test left open would hold the main menu
            while (Dialog.currentScreen >= 0)
                Dialog.popScreen();
            Dialog.messageBoxVisible = false;
            if (World.state != 2)
            {
                // back to the main menu, as the pause menu's last entry does
                World.clearGame();
                World.switchScene((byte)2);
            }
        }
        // Key -5 on the main menu starts the new game.
        press(-5);
        // the pet links itself to the hero on its own first tick
        waitFor("play", () -> World.state == 4 && World.player != null && World.player.pet != null, 20000);
    }

    /** The first level sprite of the given class. */
    static <T> T find(Class<T> kind)
    {
        // Starts at slot 2, as every spriteTable scan in these tests does. Gives null when no
        // sprite of the class is loaded.
        for (int i = 2; i < World.spriteTable.length; i++)
            if (kind.isInstance(World.spriteTable[i]))
                return kind.cast(World.spriteTable[i]);
        return null;
    }

    /** The level sprite of the given class whose attributes[index] is value. */
    static Sprite find(Class<?> kind, int index, int value)
    {
        for (int i = 2; i < World.spriteTable.length; i++)
        {
            Sprite s = World.spriteTable[i];
            if (kind.isInstance(s) && s.attributes[index] == value)
                return s;
        }
        return null;
    }

    /** A private static field of the game's. */
    static Object field(Class<?> owner, String name) throws Exception
    {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        // Needed for private fields. get(null) means only static fields can be read this way.
        f.setAccessible(true);
        return f.get(null);
    }
}
