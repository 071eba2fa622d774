/**
 * Idle NPC behavior with configurable wandering area and speed.
 * Can be triggered by switch states and respond to player proximity.
 */
public final class WanderAi extends MovingSprite {

    /**
     * Each state row holds blocks of four facing images. State 11's row has ten blocks, chosen by
     * counters[60]. Rows 5 to 8 are empty, and applyFrame's length check leaves the image
     * unchanged for them.
     */
    private static short[][] frameTable =
    {
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {3, 3, 4, 5},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29,
         30, 30, 31, 32, 33, 33, 34, 35, 36, 36, 37, 38}
    };

    /**
     * Wander ticks since the last idle entry, and the randomly chosen count at which the next
     * retarget is due.
     */
    private int retargetCounter = 0;
    private int nextRetargetTime = 0;
    private int direction = 0;
    /**
     * Counts direction retries in onAiTick; it is reset only after the retry limit is hit, so
     * retries add up across calls.
     */
    private int stuckCounter = 0;

    public WanderAi()
    {
        setFrames(frameTable);
    }

    public final void initFrame()
    {
        counters = new int[63];
        super.initFrame();
        counters[5] = counters[6] = 10;
        // counters[16] > 0 enables wandering in onIdle and onAiTick.
        counters[15] = counters[16] = attributes[25];
        // Slot 57 is the direction mode and 58 the wander range. Slot 59 set to 1 enables reacting
        // to the player, 60 is the image block for state 11, 25 is a Flags index and 61 to 62
        // bound the retarget time.
        counters[57] = attributes[26];
        counters[58] = attributes[27];
        counters[59] = attributes[28];
        counters[60] = attributes[29];
        counters[12] = attributes[31];
        counters[25] = attributes[30];
        counters[61] = attributes[32];
        counters[62] = attributes[33];
        counters[56] = attributes[24];
        // The spawn position is the centre of the wander area.
        targetX = attributes[8];
        targetY = attributes[9];
    }

    /**
     * Sets frame image based on movement direction.
     */
    public final void applyFrame()
    {
        int block = 0;
        short facing = attributes[15];
        switch (attributes[3])
        {
        case 11:
            block = counters[60];
            break;
        default:
            break;
        }
        // Facing codes fold to four columns: facing 13 becomes 1, so in state 11 with block 2 the
        // index is 9, which is image 15.
        if (facing == 4 || facing == 6 || facing == 12 || facing == 8)
        {
            facing = 0;
        }
        else if (facing == 5 || facing == 7 || facing == 13 || facing == 9)
        {
            facing = 1;
        }
        else if (facing == 15 || facing == 11)
        {
            facing = 3;
        }
        else if (facing == 10 || facing == 14)
        {
            facing = 2;
        }
        if ((block << 2) + facing < frameTable[attributes[3]].length)
        {
            setImage(frameTable[attributes[3]][(block << 2) + facing]);
        }
    }

    public final void checkContact()
    {
        super.checkContact();
    }

    public final boolean updateState()
    {
        boolean handled = false;
        // Overlay from the switch value: 0 or 1 gives tile 1, 2 to 98 gives 4, 99 gives 3, and
        // anything else removes it.
        if (counters[25] >= 0)
        {
            short switchValue = Flags.values[counters[25]];
            if (switchValue == 0 || switchValue == 1)
            {
                setOverlay(1);
            }
            else if (switchValue > 1 && switchValue < 99)
            {
                setOverlay(4);
            }
            else if (switchValue == 99)
            {
                setOverlay(3);
            }
            else
            {
                setOverlay(-1);
            }
        }
        if (!super.updateState())
        {
            switch (attributes[3])
            {
            case 10:
                if (isIdle())
                {
                    // State 10 ends when its animation wraps, moving to 11 in player-reacting
                    // mode, otherwise back to idle.
                    if (counters[59] == 1)
                    {
                        setState((short)11);
                    }
                    else
                    {
                        setState((short)0);
                    }
                }
                handled = true;
                break;
            case 11:
                if (isIdle())
                {
                    // State 11 turns to face the player each time its animation wraps, and goes
                    // idle once the player leaves the bounds.
                    if (overlaps(World.player))
                    {
                        short dir = directionTo(World.player, 0);
                        setFrameAndApply((short)dir);
                    }
                    else
                    {
                        setState((short)0);
                    }
                }
                handled = true;
                break;
            default:
                break;
            }
        }
        if (counters[25] >= 0 && isOnScreen())
        {
            // onScreen is only ever set here, not cleared.
            onScreen = true;
        }
        return handled;
    }

    public final void onIdle()
    {
        // The return happens only when state 10 is entered; if already in 10, the idle countdown
        // continues.
        if (counters[59] == 1)
        {
            if (overlaps(World.player))
            {
                setFrameAndApply(directionTo(World.player, 0));
                if (attributes[3] != 10)
                {
                    setState((short)10);
                    return;
                }
            }
        }
        // setState(0) sets cooldown to 12, so wandering starts after 12 idle updates.
        if (cooldown > 0)
        {
            cooldown--;
            return;
        }
        if (counters[16] > 0 && attributes[3] != 3)
        {
            setState((short)3);
        }
    }

    /**
     * Wanders to random positions then returns to idle state.
     */
    public final void onAiTick()
    {
        // Wandering stops when disabled or when the player is inside the bounds in player-reacting
        // mode.
        if (counters[16] <= 0 || counters[59] == 1 && overlaps(World.player))
        {
            setState((short)0);
            return;
        }
        direction = getFrame();
        stepInDirection(direction);
        // Outside the range a new direction is drawn: range 32 and target x 100 put posX 132 out
        // of range.
        if (Math.abs(posX - targetX) >= counters[58]
            || Math.abs(posY - targetY) >= counters[58])
        {
            do
            {
                // Modes 0 to 2 allow all four directions, mode 3 only 0 or 1, mode 4 only 2 or 3,
                // and other modes only 0.
                switch (counters[57])
                {
                case 0:
                case 1:
                case 2:
                    direction = GameUtil.randomInt(4);
                    break;
                case 3:
                    direction = GameUtil.randomRange(0, 1);
                    break;
                case 4:
                    direction = GameUtil.randomRange(2, 3);
                    break;
                default:
                    direction = 0;
                }
                stepInDirection(direction);
                // The post-increment breaks out when the count was already 11 before this try.
                if (stuckCounter++ > 10)
                {
                    // Too many tries: recentre on the current position and turn around.
                    targetX = attributes[8];
                    targetY = attributes[9];
                    direction = backDirection();
                    stuckCounter = 0;
                    break;
                }
            }
            while (Math.abs(posX - targetX) >= counters[58]
                   || Math.abs(posY - targetY) >= counters[58]);
            // After re-aiming the sprite goes idle, though the move below still runs this tick.
            setState((short)0);
        }
        setFrameIndex((short)direction);
        tryMove(getFrame());
        // nextRetargetTime starts at 0, so the first check passes as soon as the animation is at
        // its start; each pass picks a new wait from counters[61] to counters[62].
        if (retargetCounter++ >= nextRetargetTime && isIdle())
        {
            nextRetargetTime = GameUtil.randomRange(counters[61], counters[62]);
            setState((short)0);
        }
    }

    public final void setState(short state)
    {
        super.setState(state);
        if (state == 0)
        {
            // Entering idle restarts the 12-tick wait before wandering and the retarget count.
            cooldown = 12;
            retargetCounter = 0;
        }
    }
}
