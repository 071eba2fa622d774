import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Quest states (0 new, 2 in progress, 99 goal reached, 100 reported) and the script variables' reset. */
public class QuestTest
{
    interface Body
    {
        void run() throws Exception;
    }

    /** In a new game, with the pause menu open so the world (and its QuestLog.update) stands still. */
    private static void paused(Body body) throws Exception
    {
        GameHarness.newGame();
        GameHarness.press(-7);
        GameHarness.waitFor("the pause menu", () -> Dialog.menuOpen && Dialog.currentScreen == 9, 3000);
        try
        {
            Flags.reset(-1);
            body.run();
        }
        finally
        {
            Dialog.popScreen();
        }
    }

    private static boolean holds(Vector log, int id)
    {
        for (int i = 0; i < log.size(); i++)
            if (((int[])log.elementAt(i))[0] == id)
                return true;
        return false;
    }

    @Test
    public void questRunsFromTakenToReported() throws Exception
    {
        paused(() -> {
            Quest herbs = QuestLog.getQuest(64);
            assertEquals(0, herbs.state);
            assertFalse(holds(QuestLog.quests, 64));
            QuestLog.start(64);
            assertEquals(2, Flags.values[64]);
            assertTrue(holds(QuestLog.active, 64) && holds(QuestLog.quests, 64));
            Flags.values[70] = 2;
            QuestLog.update();
            assertEquals("2 of 3 herbs", 2, herbs.state);
            Flags.values[70] = 3;
            QuestLog.update();
            assertEquals("goal reached", 99, Flags.values[64]);
            assertTrue(holds(QuestLog.completed, 64));
            assertFalse(holds(QuestLog.active, 64));
            assertEquals("another quest is untouched", 0, Flags.values[65]);
            int exp = World.player.counters[10], gold = World.player.counters[11];
            QuestLog.report(64);
            assertEquals(100, herbs.state);
            assertEquals("experience reward", exp + 50, World.player.counters[10]);
            assertEquals("gold reward", gold + 100, World.player.counters[11]);
            assertTrue(holds(QuestLog.quests, 64) && holds(QuestLog.completed, 64));
            assertEquals("one log entry per quest", 1, QuestLog.quests.size());
        });
    }

    @Test
    public void levelChangeClearsOnlyLevelVariables() throws Exception
    {
        paused(() -> {
            Flags.values[5] = 7;
            Flags.values[60] = 1;
            QuestLog.start(65);
            Flags.values[71] = 0;
            Flags.values[127] = 9;
            Flags.reset(1);
            assertEquals(0, Flags.values[5]);
            assertEquals("saving is allowed again", 0, Flags.values[60]);
            assertEquals(2, Flags.values[65]);
            assertEquals(9, Flags.values[127]);
            assertTrue(holds(QuestLog.active, 65));
            Flags.reset(-1);
            for (int i = 0; i < Flags.values.length; i++)
                assertEquals("variable " + i, 0, Flags.values[i]);
            assertEquals(0, QuestLog.quests.size() + QuestLog.active.size() + QuestLog.completed.size());
            assertEquals(0, QuestLog.getQuest(65).state);
        });
    }
}
