/*
 * Drives the herbalist's quest end to end with hero moves and fire presses: a talk takes the
 * quest, picking up each herb Pickup raises Flags.values[70], the goal turns the quest to 99, and
 * a second talk reports it as 100 and pays. talkTo stands the hero beside the NPC, waits for
 * contact, then opens and pages the talk screen; arrowShows reads the private questActive of the
 * Helper matching a quest and state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: talking to the herbalist starts her quest, the herbs count, reporting back pays the reward. */
public class NpcQuestTest
{
    /** Whether the quest arrow (a Helper at the NPC) for this quest state shows. */
    static boolean arrowShows(int quest, int state) throws Exception
    {
        // The loop keeps the last Helper whose attributes[16] and [17] match the quest and state.
        Sprite helper = null;
        for (int i = 2; i < World.spriteTable.length; i++)
        {
            Sprite s = World.spriteTable[i];
            if (s instanceof Helper && s.attributes[16] == quest && s.attributes[17] == state)
                helper = s;
        }
        java.lang.reflect.Field f = Helper.class.getDeclaredField("questActive");
        f.setAccessible(true);
        return f.getBoolean(helper);
    }

    /** Stands on the herbalist and talks: fire opens screen 1, fire pages through the lines. */
    private static void talkTo(Sprite npc, int lines) throws Exception
    {
        // 10 px below the NPC; FLAG_2000 on the NPC shows that contact has happened.
        World.player.setPosition(npc.attributes[8], (short)(npc.attributes[9] + 10));
        GameHarness.waitFor("contact", () -> npc.hasFlag(Sprite.FLAG_2000), 2000);
        GameHarness.press(-5);
        GameHarness.waitFor("the talk screen", () -> Dialog.currentScreen == 1, 2000);
        // One fire press per line of speech; the talk's end is seen as screen 1 closing.
        for (int i = 0; i < lines; i++)
            GameHarness.press(-5);
        GameHarness.waitFor("the talk's end", () -> Dialog.currentScreen != 1, 2000);
    }

    @Test
    public void herbQuestFromTalkToReward() throws Exception
    {
        GameHarness.newGame();
        // The herbalist is the ChaserSprite whose attributes[18] is 0.
        Sprite herbalist = GameHarness.find(ChaserSprite.class, 18, 0);
        talkTo(herbalist, 3);
        assertEquals("quest taken", 2, Flags.values[64]);
        assertEquals(2, QuestLog.getQuest(64).state);
        // The active list holds int[] entries, with the quest id at [0]; here it holds only quest
        // 64.
        assertTrue(QuestLog.active.size() == 1 && ((int[])QuestLog.active.elementAt(0))[0] == 64);
        GameHarness.press(-5);
        GameHarness.waitFor("the 'follow me' arrow", () -> arrowShows(64, 2), 1000);
        assertFalse(arrowShows(64, 99));

        for (int i = 2; i < World.spriteTable.length; i++)
        {
            Sprite herb = World.spriteTable[i];
            // Herbs are the Pickups whose attributes[18] is 70, the variable they count into; each
            // pickup must raise it by one.
            if (herb instanceof Pickup && herb.attributes[18] == 70)
            {
                int before = Flags.values[70];
                World.player.setPosition(herb.attributes[8], herb.attributes[9]);
                GameHarness.waitFor("the herb counted", () -> Flags.values[70] == before + 1, 2000);
            }
        }
        GameHarness.waitFor("goal reached", () -> Flags.values[64] == 99, 1000);
        assertEquals(99, QuestLog.getQuest(64).state);
        GameHarness.waitFor("the 'report back' arrow", () -> arrowShows(64, 99) && !arrowShows(64, 2), 1000);

        // The rewards are checked as differences: 50 experience and 100 gold.
        int exp = World.player.counters[10], gold = World.player.counters[11];
        talkTo(herbalist, 2);
        assertEquals("reported", 100, Flags.values[64]);
        assertEquals("experience reward", exp + 50, World.player.counters[10]);
        assertEquals("gold reward", gold + 100, World.player.counters[11]);
        assertTrue(Dialog.messageBoxVisible);
        // Closes the reward message box.
        GameHarness.press(-5);
    }
}
