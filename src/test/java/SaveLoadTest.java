/*
 * Tests saving and loading through the game's own screens and keys. The first test plays into
 * level 1's save screen and saves there. It then changes the hero, goes back to the main menu and
 * loads slot 1, checking that the saved snapshot returns. The second test writes slot 1 with
 * saveGame and blanks record 2 so that slot 2 reads as empty. It then checks that choosing slot 2
 * only shows a notice, while slot 1 starts play on level 0.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: save and load, two slots in the record store ST_RMS_GAME (in memory in the harness). */
public class SaveLoadTest
{
    /** Walks the hero into level 0's portal; arriving on level 1 opens the save screen (6). */
    private static void arriveBySaveScreen() throws Exception
    {
        GameHarness.newGame();
        World.player.setPosition((short)592, (short)416);
        GameHarness.waitFor("the save screen", () -> World.state == 6 && Dialog.currentScreen == 6, 20000);
    }

    /** Pause menu, its last entry "返回主菜单", confirmed with the left soft key. */
    private static void backToMainMenu() throws Exception
    {
        // Waits for any open notice to close before the pause-menu keys are sent.
        GameHarness.waitFor("the notice to close", () -> !Dialog.messageBoxVisible, 5000);
        GameHarness.press(-7);
        GameHarness.press(-1);
        GameHarness.press(-5);
        GameHarness.press(-6);
        // A null player marks the game as cleared, not just paused.
        GameHarness.waitFor("the main menu", () -> World.state == 2 && World.player == null, 3000);
    }

    /** Main menu "继续游戏": the load screen (8), on slot 1 until right chooses slot 2. */
    private static void openLoadScreen() throws Exception
    {
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitFor("the load screen", () -> Dialog.currentScreen == 8, 3000);
    }

    @Test
    public void continueFromSlotOneRestoresTheSavedGame() throws Exception
    {
        arriveBySaveScreen();
        PlayerHero p = World.player;
        p.counters[11] = 4321;
        p.counters[5] -= 40;
        p.obtainItem(4);
        QuestLog.start(64);
        Flags.values[70] = 1;
        // The snapshot is taken after the edits and before saving, so it holds exactly what the
        // save should restore.
        int[] counters = (int[])p.counters.clone();
        short[] attributes = (short[])p.attributes.clone();
        int items = p.getItemList(p.equipSlots[0]).size();
        GameHarness.press(-5);
        GameHarness.waitFor("play after saving", () -> World.state == 4 && World.saveExists[0], 3000);

        Thread.sleep(200);                      // a tick on level 1 sets the hero's bounds
        // These are the offsets from the hero's position to its bounds, read after the first tick
        // on level 1.
        int left = p.attributes[10] - p.attributes[8], bottom = p.attributes[13] - p.attributes[9];
        // Using a potion and walking right change the hero after the save, so the equality checks
        // below show the load restored the data rather than keeping the live state.
        GameHarness.press(35);                  // '#': a red potion
        GameHarness.hold(-4, 400);
        assertEquals(counters[98] - 1, p.counters[98]);
        assertTrue(p.attributes[8] > attributes[8]);
        backToMainMenu();
        openLoadScreen();
        GameHarness.press(-5);
        GameHarness.waitFor("play on the saved level", () -> World.state == 4 && World.player != null, 20000);
        Thread.sleep(300);

        PlayerHero q = World.player;
        assertEquals(1, World.level);
        assertEquals(attributes[8], q.attributes[8]);
        assertEquals(attributes[9], q.attributes[9]);
        // the bounds move with the hero, the box around it keeps its size
        assertEquals(left, q.attributes[10] - q.attributes[8]);
        assertEquals(bottom, q.attributes[13] - q.attributes[9]);
        for (int i : new int[] { 5, 10, 11, 98 })
            assertEquals("hp, experience, gold, potions: counter " + i, counters[i], q.counters[i]);
        assertEquals(items, q.getItemList(q.equipSlots[0]).size());
        // The equipped weapon must come back as the same item by serial, not just the same count.
        assertEquals(p.equipSlots[0].getSerial(), q.equipSlots[0].getSerial());
        assertEquals(2, Flags.values[64]);
        assertEquals(1, Flags.values[70]);
        assertEquals(2, QuestLog.getQuest(64).state);
        // Exactly one active quest means loading added quest 64 once, not twice.
        assertEquals(1, QuestLog.active.size());
    }

    @Test
    public void emptySlotTwoShowsNoSaveAndSlotOneLoads() throws Exception
    {
        GameHarness.newGame();
        assertTrue(World.saveGame("ST_RMS_GAME", 1));
        RecordStore rs = RecordStore.openRecordStore("ST_RMS_GAME", true);
        // Pads the store until record 2 exists, then blanks it; the test expects this to show slot
        // 2 as having no save.
        while (rs.getNextRecordID() <= 2)
            rs.addRecord(new byte[0], 0, 0);
        rs.setRecord(2, new byte[0], 0, 0);
        rs.closeRecordStore();
        // Clearing the game and switching to scene 2 reaches the main menu without the pause menu.
        World.clearGame();
        World.switchScene((byte)2);

        openLoadScreen();
        assertTrue(World.saveExists[0]);
        assertFalse(World.saveExists[1]);
        GameHarness.press(-4);                  // slot 2
        GameHarness.press(-5);
        GameHarness.waitFor("the notice \"无存档！\"", () -> Dialog.messageBoxVisible, 3000);
        GameHarness.waitFor("the main menu", () -> World.state == 2 && !Dialog.menuOpen, 5000);
        // The notice returns to the menu without starting a game.
        assertNull("no game was started", World.player);

        openLoadScreen();
        GameHarness.press(-4);
        // Moving right then left checks that the cursor comes back to slot 1.
        GameHarness.press(-3);                  // back to slot 1
        GameHarness.press(-5);
        GameHarness.waitFor("play", () -> World.state == 4 && World.player != null, 20000);
        // The save was made right after a new game, so play resumes on level 0.
        assertEquals(0, World.level);
    }
}
