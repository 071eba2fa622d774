/*
 * Drives the character menu through key presses on a fresh game, the way a player would, and
 * checks the hero's state afterwards. The tests cover equipping a weapon, moving between tabs,
 * enhancing, disassembling and selling from the bag. The helpers carry the shared sequence:
 * `openWeaponList` goes from play to the weapon list, and `act` reopens that list and runs one
 * action on one row. `screen` waits on `Dialog.currentScreen` after each step, so each press lands
 * on the screen it was meant for.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the character menu (left soft): attributes, equipment (equip, enhance, disassemble), quests, bag (sell). */
public class CharacterMenuTest
{
    @Test
    public void equippingAWeaponFromTheMenuChangesTheAttack() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        Equipment sword = p.obtainItem(4);
        openWeaponList();
        // The second row of the weapon list holds the sword just obtained, below the equipped one.
        GameHarness.press(-2);
        GameHarness.press(-5);          // the action menu
        GameHarness.press(-5);          // equip
        screen(11);
        assertSame(sword, p.equipSlots[0]);
        // Equipping copies the sword's stat 4 into attack counter 19 and sets counter 51 to 4, the
        // item type just obtained.
        assertEquals(sword.getStat(4), p.counters[19]);
        assertEquals(4, p.counters[51]);
    }

    @Test
    public void tabsFollowLeftAndRight() throws Exception
    {
        GameHarness.newGame();
        GameHarness.press(-6);
        screen(10);
        // Each -4 press moves one tab on, from 10 through 11, 12 and 14, and wraps back to 10; the
        // -3 press then goes back one, from 10 to 14.
        int[] tabs = { 11, 12, 14, 10 };
        for (int t : tabs)
        {
            GameHarness.press(-4);
            screen(t);
        }
        GameHarness.press(-3);
        screen(14);
        GameHarness.press(-7);
    }

    @Test
    public void enhanceNeedsMaterialsAndSpendsThemOnSuccess() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = openWeaponList();
        Equipment sword = p.equipSlots[0];
        // With every material counter from 89 to 97 at zero, the enhance attempt must leave the
        // sword at level 1.
        for (int i = 89; i <= 97; i++)
            p.counters[i] = 0;
        act(0, 1);
        assertEquals("1级", sword.getLevelText());
        for (int i = 89; i <= 97; i++)
            p.counters[i] = 100;
        // An attempt can fail even with enough materials, so it is retried up to 20 times until
        // the level text changes.
        for (int tries = 0; tries < 20 && sword.getLevelText().equals("1级"); tries++)
            act(0, 1);
        assertEquals("2级", sword.getLevelText());
        // One successful level costs 20 of counter 89 and 5 of counter 92.
        assertEquals(100 - 20, p.counters[89]);
        assertEquals(100 - 5, p.counters[92]);
        assertEquals(3 + 5, p.counters[19]);   // the equipped sword is applied again
        act(0, 1);                              // at its top level: nothing more is spent
        assertEquals("2级", sword.getLevelText());
        assertEquals(100 - 20, p.counters[89]);
    }

    @Test
    public void disassemblingGivesSoulCrystalsButNotForTheEquippedItem() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        Equipment spare = p.obtainItem(4);
        openWeaponList();
        int crystals = p.counters[89];
        act(0, 2);                              // the equipped sword stays
        assertEquals(2, p.getItemList(p.equipSlots[0]).size());
        act(1, 2);
        assertEquals(1, p.getItemList(p.equipSlots[0]).size());
        assertFalse(p.getItemList(p.equipSlots[0]).contains(spare));
        int got = p.counters[89] - crystals;
        // 25 >> 4 is 1, so the disassembled spare must give between 1 and 4 crystals.
        assertTrue("crystals " + got, got >= (25 >> 4) && got <= (25 >> 4) + 3);
    }

    @Test
    public void sellingFromTheBagGivesGold() throws Exception
    {
        GameHarness.newGame();
        PlayerHero p = World.player;
        p.counters[Item.counterSlots[4]] = 5;      // iron ore, the bag's third row
        int gold = p.counters[11];
        GameHarness.press(-6);
        screen(10);
        GameHarness.press(-3);
        screen(14);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);                  // how many
        // Seven up-presses are asked for, but the amount stops at the 5 owned, so all 5 are sold.
        for (int i = 0; i < 7; i++)
            GameHarness.press(-1);              // at most the 5 owned
        GameHarness.press(-5);
        GameHarness.press(-5);                  // confirm
        GameHarness.waitFor("the sale", () -> p.counters[Item.counterSlots[4]] == 0, 2000);
        // Each unit sold pays the item's stat 8, so 5 units add 5 × `Item.stats[4][8]` gold.
        assertEquals(gold + 5 * Item.stats[4][8], p.counters[11]);
        GameHarness.press(-7);
    }

    /** From play: the character menu, its equipment tab, the weapon list (screen 4). */
    static PlayerHero openWeaponList() throws Exception
    {
        GameHarness.press(-6);
        screen(10);
        GameHarness.press(-4);
        screen(11);
        GameHarness.press(-5);
        screen(4);
        return World.player;
    }

    /** Opens the weapon list afresh (the action cursor back on 装备), then runs action 1 or 2 on a row and confirms it. */
    private static void act(int row, int action) throws Exception
    {
        // Closing the list and opening it again puts the action cursor back on its first entry, so
        // `action` down-presses always reach the same entry.
        GameHarness.press(-7);
        screen(11);
        GameHarness.press(-5);
        screen(4);
        // The row is counted from the top of the list; row 0 is the equipped weapon.
        for (int i = 0; i < row; i++)
            GameHarness.press(-2);
        GameHarness.press(-5);
        for (int i = 0; i < action; i++)
            GameHarness.press(-2);
        // The first of these two presses picks the action and the second confirms it.
        GameHarness.press(-5);
        GameHarness.press(-5);
        // The test goes on only once the result's message box has closed.
        GameHarness.waitFor("the notice", () -> !Dialog.messageBoxVisible, 3000);
    }

    static void screen(int id) throws Exception
    {
        // Polls for up to 2000 ms and fails with the screen id in its message if the screen never
        // shows.
        GameHarness.waitFor("screen " + id, () -> Dialog.currentScreen == id, 2000);
    }
}
