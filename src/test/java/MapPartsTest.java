/*
 * Tests the level's map parts in the running game by placing the hero and waiting for the ticks to
 * react: a pushed block and its plate, a pivot, the portal and a spawner ambush. toLevel1 and
 * heroIntoMiddle are chained by toAmbush, which starts a new game, crosses to level 1, sets
 * Flags.values[65] to 2 and returns the level's spawner. The timed-ambush test instead pushes
 * screen 9 so the world stands still, and calls updateState by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: push block onto its plate, the portal to the other level, the ambush arena and its screen shake. */
public class MapPartsTest
{
    /** Steps on level 0's portal and declines the save offered on arrival. */
    static void toLevel1() throws Exception
    {
        // The hero is set down in the middle of the portal's bounds; state 6 then shows the save
        // offer, and -7 declines it.
        heroIntoMiddle(GameHarness.find(Portal.class).getBounds());
        GameHarness.waitFor("level 1 and the save offer", () -> World.level == 1 && World.state == 6, 10000);
        GameHarness.press(-7);
        GameHarness.waitFor("play", () -> World.state == 4, 2000);
    }

    /** Puts the hero in the middle of an area. */
    static void heroIntoMiddle(short[] area)
    {
        // area holds the corners {x1, y1, x2, y2}: {100, 40, 140, 80} gives the point (120, 60).
        World.player.setPosition((short)((area[0] + area[2]) / 2), (short)((area[1] + area[3]) / 2));
    }

    /** A new game taken to level 1 with the guard's quest at the ambush: the ambush's spawner. */
    static Spawner toAmbush() throws Exception
    {
        GameHarness.newGame();
        toLevel1();
        // The ambush waits on this quest value; the ambush test later expects it to reach 99.
        Flags.values[65] = 2;
        return (Spawner)GameHarness.find(Spawner.class);
    }

    @Test
    public void blockPushedOntoPlateSetsItsVariable() throws Exception
    {
        GameHarness.newGame();
        Sprite block = GameHarness.find(Tile.class), plate = GameHarness.find(Trigger.class);
        // The hero stands 20 px above the block, and holding -2 walks him down into it for 1.5 s.
        World.player.setPosition(block.attributes[8], (short)(block.attributes[9] - 20));
        GameHarness.hold(-2, 1500);
        GameHarness.waitFor("the plate's variable", () -> Flags.values[10] == 1, 2000);
        assertEquals("block snapped onto the plate", plate.attributes[9], block.attributes[9]);
        assertEquals(plate.attributes[8], block.attributes[8]);
        // With the block on the plate, the camera is expected to stop at (320, 240).
        GameHarness.waitFor("the camera held in its zone", () -> Camera.getCameraX() == 320 && Camera.getCameraY() == 240, 3000);
    }

    @Test
    public void pivotTurnsToTheHerosSide() throws Exception
    {
        GameHarness.newGame();
        Pivot pivot = GameHarness.find(Pivot.class);
        // 40 px left of the pivot shows image 4; 40 px right shows image 3.
        World.player.setPosition((short)(pivot.attributes[8] - 40), pivot.attributes[9]);
        GameHarness.waitFor("image 4 with the hero on the left", () -> pivot.attributes[7] == 4, 2000);
        World.player.setPosition((short)(pivot.attributes[8] + 40), pivot.attributes[9]);
        GameHarness.waitFor("image 3 with the hero on the right", () -> pivot.attributes[7] == 3, 2000);
    }

    @Test
    public void portalLoadsTheOtherLevelAndClearsOnlyItsVariables() throws Exception
    {
        GameHarness.newGame();
        // Variable 10 is set alongside quest 64 so that the checks below can tell the two apart
        // across the level change.
        Flags.values[10] = 1;
        Flags.values[64] = 2;
        toLevel1();
        assertEquals(1, World.level);
        // The guard is the ChaserSprite whose attributes[18] is 1; level 0's herbalist has 0
        // there.
        assertNotNull("level 1's guard", GameHarness.find(ChaserSprite.class, 18, 1));
        assertEquals("level variable cleared", 0, Flags.values[10]);
        assertEquals("quest kept", 2, Flags.values[64]);
    }

    @Test
    public void ambushEndsWhenItsEnemiesDie() throws Exception
    {
        Spawner ambush = toAmbush();
        // For 300 ms the hero stands outside the spawner's bounds, and it stays inactive.
        Thread.sleep(300);
        assertFalse("waits for the hero", ambush.isActive());
        heroIntoMiddle(ambush.getBounds());
        GameHarness.waitFor("the ambush", () -> ambush.isActive(), 2000);
        Warrior[] foes = new Warrior[2];
        int n = 0;
        for (int i = 2; i < World.spriteTable.length; i++)
            if (World.spriteTable[i] instanceof Warrior && World.spriteTable[i].visible)
                foes[n++] = (Warrior)World.spriteTable[i];
        assertEquals("two enemies spawned", 2, n);
        assertSame("the hero is held in the arena", ambush, World.player.blocker);
        // shakeRemaining is a private static counter, read through reflection.
        java.lang.reflect.Field shake = SpriteObject.class.getDeclaredField("shakeRemaining");
        shake.setAccessible(true);
        for (int i = 0; i < n; i++)
        {
            // One HP left, so each hit kills.
            foes[i].counters[5] = 1;
            foes[i].onHitBy(World.player);
        }
        GameHarness.waitFor("the screen shaking as they fall", () -> shake.getInt(null) > 0, 3000);
        GameHarness.waitFor("the shake's end", () -> shake.getInt(null) == 0, 3000);
        // Flags.values[71] becoming 1 marks the ambush as finished.
        GameHarness.waitFor("the ambush's end", () -> Flags.values[71] == 1 && !ambush.isActive(), 5000);
        assertEquals("the guard's quest goal", 99, Flags.values[65]);
        assertNull(World.player.blocker);
        // After another half second the flag is still 1 and no new shake has begun.
        Thread.sleep(500);
        assertEquals("no second ambush", 1, Flags.values[71]);
        assertEquals("the fallen do not shake it again", 0, shake.getInt(null));
    }

    /** A round larger than the ambush's two kinds takes one of them again, and the ambush still ends. */
    @Test
    public void ambushRoundLargerThanItsKindsStillEnds() throws Exception
    {
        Spawner ambush = toAmbush();
        // A round of three enemies, one more than the ambush has kinds.
        ambush.counters[14] = 3;
        heroIntoMiddle(ambush.getBounds());
        GameHarness.waitFor("the ambush", () -> ambush.isActive(), 2000);
        // Gives the spawned enemies time to show before each visible Warrior is killed.
        Thread.sleep(300);
        for (int i = 2; i < World.spriteTable.length; i++)
            if (World.spriteTable[i] instanceof Warrior && World.spriteTable[i].visible)
            {
                World.spriteTable[i].counters[5] = 1;
                ((Warrior)World.spriteTable[i]).onHitBy(World.player);
            }
        GameHarness.waitFor("the ambush's end", () -> Flags.values[71] == 1 && !ambush.isActive(), 5000);
    }

    /** A timed ambush armed again runs its whole time again. */
    @Test
    public void timedAmbushArmedAgainRunsItsTimeAgain() throws Exception
    {
        Spawner ambush = toAmbush();
        Dialog.pushScreen(9);                   // the world held: the ticks below are the only ones
        heroIntoMiddle(ambush.getBounds());
        ambush.counters[6] = 4;                 // ends after counters[7] seconds of 15 ticks
        ambush.counters[7] = 1;
        // Fifteen ticks make up the one second set in counters[7], so the ambush is over after
        // them.
        for (int i = 0; i < 15; i++)
            ambush.updateState();
        assertFalse("over after a second", ambush.isActive());
        // FLAG_4 arms it again; one tick later it is active for a further second.
        ambush.setFlag(Sprite.FLAG_4);
        ambush.updateState();
        assertTrue("armed again for another second", ambush.isActive());
        // Removes screen 9 so that later tests find the world running.
        Dialog.popScreen();
    }
}
