import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/**
 * Job 13: the game's music and effect players exist, and the pause menu's volume entry turns the
 * music on and off. Without a sound device the players cannot start; their states are then only
 * checked where a device opens.
 */
public class SoundTest
{
    @Test
    public void volumeEntrySwitchesMusicAndEffects() throws Exception
    {
        GameHarness.newGame();
        Player music = (Player)GameHarness.field(World.class, "music");
        assertNotNull("bgm.mid gives a player", music);
        assertNotNull("hit.mid gives a player", GameHarness.field(World.class, "effect"));
        // Probed first; without a device the player states are never asserted.
        boolean device = soundDevice();
        GameHarness.press(-7);
        GameHarness.press(-2);                                  // 声音: left/right set the volume
        int volume = World.soundVolume;
        GameHarness.press(-4);
        // Each right press raises the volume by 10, capped at 100.
        assertEquals(Math.min(100, volume + 10), World.soundVolume);
        assertTrue("sound on", World.soundOn);
        if (device)
            assertEquals(Player.STARTED, music.getState());
        GameHarness.press(-7);                                  // back to play: each strike plays the effect
        assertEquals("the closed menu's entry resets", 0, ((Number)GameHarness.field(Dialog.class, "pauseMenuIndex")).intValue());
        // Each strike waits until the earlier effect has stopped, so STARTED can only come from
        // the new strike.
        for (int strike = 0; device && strike < 2; strike++)    // the second after the first has played out
        {
            GameHarness.waitFor("the effect to end", () -> ((Player)GameHarness.field(World.class, "effect")).getState() != Player.STARTED, 3000);
            GameHarness.press(-5);
            GameHarness.waitFor("the hit effect", () -> ((Player)GameHarness.field(World.class, "effect")).getState() == Player.STARTED, 3000);
        }

        GameHarness.press(-7);
        GameHarness.press(-2);
        // Eleven presses take any volume of at most 110 down to 0 in steps of 10.
        for (int i = 0; i < 11; i++)
            GameHarness.press(-3);
        assertEquals(0, World.soundVolume);
        assertFalse("volume 0 turns the sound off", World.soundOn);
        if (device)
            assertTrue(music.getState() != Player.STARTED);
        GameHarness.press(-7);
        // Restores the volume so later tests start where this one began.
        World.soundVolume = volume;
    }

    private static boolean soundDevice()
    {
        try
        {
            // Opening a MIDI sequencer shows that a device exists; any exception counts as no
            // device.
            Sequencer s = MidiSystem.getSequencer();
            s.open();
            s.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
