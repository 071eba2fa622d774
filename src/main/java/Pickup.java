/**
 * Collectible item that counts pickups when the hero touches it.
 * Becomes available again after a delay while charges remain.
 */
public final class Pickup extends Sprite
{
    /**
     * Rows are behavior states: states 0 to 2 show image 0, and states 3, 4 and 5 show images 1, 2
     * and 3; initFrame finds the starting state by locating the current image here.
     */
    private static short[][] frameTable =
    {
        {0},
        {0},
        {0},
        {1},
        {2},
        {3}
    };

    public Pickup()
    {
        setFrames(frameTable);
    }

    /** Sets up pickup counters and visibility. */
    public final void initFrame()
    {
        counters = new int[10];
        super.initFrame();
        int maxCount;
        // A negative attributes[16] means 60000 charges.
        if ((maxCount = attributes[16]) < 0)
            maxCount = 60000;
        // counters[5] holds the remaining charges, decremented per pickup; at zero the cooldown
        // never advances.
        counters[5] = maxCount;
        // counters[6] is the cooldown length, loaded into cooldown on entering state 4.
        counters[6] = attributes[17];
        // counters[7] and counters[8] index Flags.values slots raised on each pickup; a negative
        // index skips that slot.
        counters[7] = attributes[18];
        counters[8] = attributes[19];
        counters[9] = attributes[20];
        visible = counters[9] == 1;
    }

    public final void checkContact()
    {
        super.checkContact();
        // The base check runs first, so removal is still tried on the first on-screen call before
        // FLAG_3 turns it off.
        if (!hasFlag(FLAG_4) && isOnScreen())
        {
            setFlag(FLAG_3);
            setFlag(FLAG_4);
        }
    }

    /** Advances pickup state machine; becomes available again after the cooldown expires. */
    public final boolean updateState()
    {
        if (!super.updateState())
        {
            switch (attributes[3])
            {
            case 3:
                // State 3 waits for its animation to wrap, then starts the cooldown.
                if (isIdle())
                {
                    setState((short)4);
                    cooldown = (short)counters[6];
                }
                break;
            case 4:
                // The count stalls while no charges remain, the hero still overlaps, or the
                // animation is mid-cycle; counters[6] = 30 gives 30 counted ticks, then state 5.
                if (counters[5] <= 0 || overlaps(World.player) || !isIdle())
                    break;
                if (cooldown > 0)
                    cooldown--;
                else
                    setState((short)5);
                break;
            case 5:
                // State 5 plays once, then returns to 0, where onIdle can collect again.
                if (isIdle())
                    setState((short)0);
                break;
            }
        }
        return false;
    }

    public final void onIdle()
    {
        if (counters[5] > 0 && overlaps(World.player))
        {
            // Excluding state 3 stops one touch from being counted on consecutive updates; a hero
            // in state 9 cannot collect.
            if (World.player.attributes[3] != 9 && attributes[3] != 3)
            {
                setState((short)3);
                counters[5]--;
                if (counters[7] >= 0)
                    Flags.values[counters[7]]++;
                if (counters[8] >= 0)
                    Flags.values[counters[8]]++;
            }
        }
    }
}
