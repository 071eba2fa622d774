import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: a new game loads the level, the hero walks in 8 directions, the camera follows, the HUD draws. */
public class PlayTest
{
    @Test
    public void heroWalksAndCameraFollows() throws Exception
    {
        GameHarness.newGame();
        // Loading reports 100 once play shows.
        assertEquals(100, World.getProgress());
        int x = World.player.attributes[8], y = World.player.attributes[9];
        // Number keys move diagonally: '9' down-right, '1' up-left.
        GameHarness.hold('9', 400);                 // down-right
        assertTrue(World.player.attributes[8] > x && World.player.attributes[9] > y);
        x = World.player.attributes[8];
        y = World.player.attributes[9];
        GameHarness.hold('1', 400);                 // up-left
        assertTrue(World.player.attributes[8] < x && World.player.attributes[9] < y);
        // a long walk down, then right (below the NPCs' row) takes the hero past the middle of the
        // view: the camera follows
        GameHarness.hold(-2, 5000);
        GameHarness.hold(-4, 4000);
        int sx = World.player.attributes[8] - Camera.getCameraX();
        int sy = World.player.attributes[9] - Camera.getCameraY();
        assertTrue("camera moved: " + Camera.getCameraX() + "," + Camera.getCameraY() + " hero " + World.player.attributes[8] + "," + World.player.attributes[9], Camera.getCameraX() > 0 && Camera.getCameraY() > 0);
        // The hero must lie inside the 320x240 view set at boot.
        assertTrue("hero on screen at " + sx + "," + sy, sx > 0 && sx < 320 && sy > 0 && sy < 240);
    }

    /** A new game on the level still loaded keeps that level's tile sheet. */
    @Test
    public void newGameOnTheLoadedLevelKeepsItsTileSheet() throws Exception
    {
        GameHarness.newGame();
        // The second new game reuses the loaded level, and its tile sheet must still be there.
        GameHarness.newGame();
        assertNotNull(TileMap.objects[0]);
    }

    /** The HUD's HP bar is clipped to the hero's share of his maximum HP. */
    @Test
    public void hudHpBarFollowsHp() throws Exception
    {
        GameHarness.newGame();
        int max = World.player.getMaxHp();
        World.player.counters[5] = max;
        assertTrue(hpBarAt(0.9));
        World.player.counters[5] = max / 2;
        // At half HP the bar covers 40% of its width but not 60%.
        assertTrue(hpBarAt(0.4));
        assertFalse(hpBarAt(0.6));
        World.player.counters[5] = max;
    }

    /** The finisher's combo cell takes the gauge's place until its animation has played. */
    @Test
    public void comboCellPlaysBeforeTheGaugeReturns() throws Exception
    {
        GameHarness.newGame();
        Image screen = Image.createImage(320, 240);
        synchronized (World.class)
        {
            PlayerHero.comboReady = true;
            Dialog.paintHud(screen.getGraphics());
            // One paint must not clear the flag. It is cleared only after later paints have played
            // the cell's animation.
            assertTrue("the combo cell plays on after its first frame", PlayerHero.comboReady);
        }
        GameHarness.waitFor("the gauge again", () -> !PlayerHero.comboReady, 2000);
    }

    /** Whether the HUD draws the bar's pixel at this share of its width. */
    private static boolean hpBarAt(double share) throws Exception
    {
        // The reference pixel comes from the bar image itself, at the sampled point.
        Image bar = GameUtil.loadImage("red");
        int[] barPx = new int[1];
        bar.getRGB(barPx, 0, 1, (int)(bar.getWidth() * share), bar.getHeight() / 2, 1, 1);
        Image screen = Image.createImage(320, 240);
        synchronized (World.class) // the game's lock: no tick or paint runs meanwhile
        {
            Dialog.paintHud(screen.getGraphics());
        }
        int[] px = new int[1];
        // The bar is drawn from (58, 29). For a bar 100 wide at share 0.4, x = 58 + 40 = 98, y =
        // 29 + half the bar's height.
        screen.getRGB(px, 0, 1, 58 + (int)(bar.getWidth() * share), 29 + bar.getHeight() / 2, 1, 1);
        // An exact match, so the bar must be drawn at its own size with unchanged pixels.
        return px[0] == barPx[0];
    }
}
