import static org.junit.Assert.*;

import org.junit.Test;

/** The script variables' reset on a level change and on a new game. */
public class QuestTest
{
    /** In a new game, with the pause menu open so the world (and its QuestLog.update) stands still. */
    @Test
    public void levelChangeClearsOnlyLevelVariables() throws Exception
    {
        GameHarness.newGame();
        GameHarness.press(-7);
        GameHarness.waitFor("the pause menu", () -> Dialog.menuOpen && Dialog.currentScreen == 9, 3000);
        try
        {
            // A full reset first, so the test starts with every variable at 0.
            Flags.reset(-1);
            Flags.values[5] = 7;
            Flags.values[60] = 1;
            // Starting quest 65 sets its variable to 2, which the level change must keep.
            QuestLog.start(65);
            Flags.values[71] = 0;
            Flags.values[127] = 9;
            // A level change clears level variables 5 and 60 but keeps quest 65, variable 127 and
            // the active list.
            Flags.reset(1);
            assertEquals(0, Flags.values[5]);
            assertEquals("saving is allowed again", 0, Flags.values[60]);
            assertEquals(2, Flags.values[65]);
            assertEquals(9, Flags.values[127]);
            assertTrue(QuestLog.active.size() == 1 && ((int[])QuestLog.active.elementAt(0))[0] == 65);
            // A new game clears every variable and all quest lists.
            Flags.reset(-1);
            for (int i = 0; i < Flags.values.length; i++)
                assertEquals("variable " + i, 0, Flags.values[i]);
            assertEquals(0, QuestLog.quests.size() + QuestLog.active.size() + QuestLog.completed.size());
            assertEquals(0, QuestLog.getQuest(65).state);
        }
        finally
        {
            // Pops the pause menu opened by the press above.
            Dialog.popScreen();
        }
    }
}
