/*
 * Base for world objects whose whole state lives in a short attribute array and an int counter
 * array. load takes the array, registers the sprite with Flags and calls initFrame, which derives
 * the behavior state from the current image. Each update, updateState handles the trigger bits of
 * the current animation cell, moves the bounds with the position and sends state 0 to onIdle and
 * state 1 to onActive. setState and setFrameAndApply both go through applyFrame, which maps the
 * state row and frame index to an image. advanceAnimation then steps frameOffset through that
 * image.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base sprite class with world position, collision, animation, and multi-state behavior.
 */
public abstract class Sprite
{
    public static SpriteObject sharedEffect = null;

    /**
     * Each initializer below post-increments this counter in textual order, so each FLAG takes the
     * next bit: FLAG_0 is 1, FLAG_1 is 2, up to FLAG_8 at 256.
     */
    public static byte flagCounter = 0;
    private static int FLAG_0 = 1 << flagCounter++;
    public static final int  FLAG_1  = 1 << flagCounter++;
    public static final int  FLAG_2  = 1 << flagCounter++;
    public static final int  FLAG_3  = 1 << flagCounter++;
    public static final int  FLAG_4  = 1 << flagCounter++;
    public static final int  FLAG_5  = 1 << flagCounter++;
    public static final int  FLAG_6  = 1 << flagCounter++;
    public static final int  FLAG_7  = 1 << flagCounter++;
    public static final int  FLAG_8  = 1 << flagCounter++;

    /**
     * This static block runs between the two groups of initializers, so FLAG_DYING is bit 10 and
     * FLAG_DEAD is bit 11.
     */
    static
    {
        // Bit 9 is skipped.
        flagCounter++;
    }

    public static final int  FLAG_DYING  = 1 << flagCounter++;
    public static final int FLAG_DEAD = 1 << flagCounter++;
    /** One-shot "already triggered" guard; a literal so PlayerHero's buff bits stay at 12..15. */
    public static final int FLAG_2000 = 0x2000;
    /** Set on actors that are active and can be targeted. */
    public static final int FLAG_ACTIVE = FLAG_3;

    /**
     * Set by a subclass constructor through setFrames: one row per behavior state (attributes[3]),
     * one column per frame index (attributes[15]); while null, applyFrame does nothing and
     * initFrame falls back to state -1.
     */
    private short[][] frames = null;
    /**
     * state and lastType mirror the new and previous state after setState; checkRemoval sets both
     * to -1.
     */
    public int state;
    public int lastType;
    protected short previousFrame;
    public short[] attributes;
    public int[] counters;
    public int loopCount = 0;
    public boolean visible = true;
    public short posX;
    public short posY;
    /**
     * Origin and bounds as read at load; updateState shifts these bounds by the distance the
     * position has moved from this origin.
     */
    protected short originX = 0;
    protected short originY = 0;
    protected short boundLeft = 0;
    protected short boundTop = 0;
    protected short boundRight = 0;
    protected short boundBottom = 0;
    public short prevState;
    /**
     * Reset by setState and incremented on each update that gets past the delay, so isTick counts
     * from state entry.
     */
    public short tickCount = 0;
    public short cooldown = 0;
    /**
     * [0] is the cell within the current image's animation and [1] the tick within that cell; both
     * zero means the animation is at its start (isIdle).
     */
    public short[] frameOffset = new short[2];
    /**
     * Copy of frameOffset from the last advanceAnimation; setImage sets it to -1 until the next
     * advance.
     */
    private short[] cachedOffset = new short[2];
    /**
     * getBounds refills and returns this same array on each call, so a caller must not keep it
     * across calls.
     */
    private short[] boundsBuffer = new short[4];
    private int overlayIndex = -1;
    /**
     * While positive, updateState counts it down and skips the state logic, and advanceAnimation
     * does not move.
     */
    public int moveDelay = 0;
    public byte[][] collisionMap;
    public byte[][] collisionTypes;
    public short speed;
    public short stepCount = 0;
    public byte[] pathData;
    public boolean moving;
    public Vector messages = new Vector();
    private SpriteAnimation activeAnimation = null;
    /**
     * Route selected in World.routes for the current level; followPath sets it to -1 when a route
     * point has move bit 8.
     */
    int pathIndex;
    int pathStep = 0;
    private boolean blinking;
    private short[] blinkOffsets = new short[2];
    private short[] boundsCache;
    public boolean flagged;

    public void onCreate()
    {
    }

    /** Called when the sprite is taken out of the world. */
    public void onRemoved()
    {
    }

    /** Per-frame hook run by TileMap.paint for every sprite: advances the animation. */
    public void onFrame()
    {
        advanceAnimation();
    }

    /** Registers this sprite by assigning the attribute buffer. */
    public final void load(short[] buffer)
    {
        // The buffer is kept by reference, so the state written here and later lives in the
        // caller's array.
        attributes = buffer;
        // Cleared before registering; initFrame then overwrites it with the state found in the
        // frame table.
        attributes[3] = 0;
        Flags.registerSprite(this);
        initFrame();
        // Origin and bounds are captured after initFrame, from the values the attribute array
        // holds at load.
        originX = attributes[8];
        originY = attributes[9];
        boundLeft = attributes[10];
        boundTop = attributes[11];
        boundRight = attributes[12];
        boundBottom = attributes[13];
    }

    public final void clearMessages()
    {
        messages.removeAllElements();
    }

    /** Persists attribute and counter state to the given stream. */
    public void save(DataOutputStream stream) throws IOException
    {
        // Attributes are written before counters; restore reads them back in the same order.
        GameUtil.writeShorts(attributes, stream);
        GameUtil.writeInts(counters, stream);
    }

    /** Restores attribute and counter state from the given stream. */
    public void restore(DataInputStream stream) throws IOException
    {
        attributes = GameUtil.readShorts(stream);
        counters = GameUtil.readInts(stream);
    }

    public final void setFlag(int value)
    {
        // Flags live in attributes[2], a short, so the compound assignment narrows and any bit
        // above 15 is dropped.
        attributes[2] |= value;
    }

    public final void clearFlag(int value)
    {
        attributes[2] &= ~value;
    }

    public final boolean hasFlag(int value)
    {
        return (attributes[2] & value) != 0;
    }

    public final boolean hasTypeFlag(int flag)
    {
        // Type flags are shared per sprite type, indexed by attributes[0], not per instance.
        return (World.typeFlags[attributes[0]] & flag) != 0;
    }

    public final short[] getBounds()
    {
        // Slots 10 to 13 hold left, top, right and bottom in world coordinates.
        boundsBuffer[0] = attributes[10];
        boundsBuffer[1] = attributes[11];
        boundsBuffer[2] = attributes[12];
        boundsBuffer[3] = attributes[13];
        return boundsBuffer;
    }

    /** Unregisters the sprite when it is marked for removal and not moving; returns true if it is moving afterwards. */
    public final boolean checkRemoval()
    {
        // A non-negative attributes[5] marks the sprite for removal; it is unregistered only once
        // it has stopped moving.
        if (attributes[5] >= 0 && !moving)
        {
            Flags.unregisterSprite(this);
            state = lastType = -1;
            if (moving)
                return true;
        }
        return false;
    }

    public final void setSpeed(short speed)
    {
        attributes[4] = speed;
    }

    /** Handles the trigger flags of the current animation frame, then runs the per-state update. */
    public boolean updateState()
    {
        // Each of the three trigger bits (2, 4, 8) counts only on the first tick of a cell
        // (frameOffset[1] == 0), so each fires once per cell visit. Bit 2 shakes the screen, and
        // bit 4 gathers actors and starts a fade unless one is running.
        boolean frameFlag2 = false;
        if (attributes[6] >= 0 && ResourceLoader.shapes[attributes[6]] != null)
        {
            int frameFlags = ResourceLoader.shapes[attributes[6]].getFrameFlags(attributes[7], frameOffset[0]);
            frameFlag2 = frameOffset[1] == 0 && (frameFlags & 2) != 0;
        }
        if (frameFlag2)
            SpriteObject.setShake(4, 300);
        boolean frameFlag4 = false;
        if (attributes[6] >= 0 && ResourceLoader.shapes[attributes[6]] != null)
        {
            int frameFlags = ResourceLoader.shapes[attributes[6]].getFrameFlags(attributes[7], frameOffset[0]);
            frameFlag4 = frameOffset[1] == 0 && (frameFlags & 4) != 0;
        }
        if (frameFlag4 && !SpriteObject.isFading(24))
        {
            SpriteObject.collectActors();
            SpriteObject.startFade(8, 0, 1);
        }
        boolean frameFlag8 = false;
        if (attributes[6] >= 0 && ResourceLoader.shapes[attributes[6]] != null)
        {
            int frameFlags = ResourceLoader.shapes[attributes[6]].getFrameFlags(attributes[7], frameOffset[0]);
            frameFlag8 = frameOffset[1] == 0 && (frameFlags & 8) != 0;
        }
        // Assigned on every call, so the hit-sound request is true only for the update that starts
        // a cell with bit 8 set.
        World.hitSoundDue = frameFlag8;
        // The post-decrement skips exactly moveDelay updates: with 2, the first call leaves 1, the
        // second leaves 0, and the third runs the state logic. checkRemoval is evaluated only when
        // the delay has run out.
        if (moveDelay-- <= 0 && !checkRemoval())
        {
            moveDelay = 0;
            tickCount++;
            // Bounds follow the position: origin (100, 50), boundLeft 90 and position (110, 50)
            // give dx 10 and left 100.
            int dx = attributes[8] - originX;
            int dy = attributes[9] - originY;
            attributes[10] = (short)(boundLeft + dx);
            attributes[12] = (short)(boundRight + dx);
            attributes[11] = (short)(boundTop + dy);
            attributes[13] = (short)(boundBottom + dy);
            // True for states 0 to 2 tells the subclass the update was taken; false leaves other
            // states to the subclass.
            switch (attributes[3])
            {
                case 0:
                    onIdle();
                    return true;
                case 1:
                    onActive();
                    return true;
                case 2:
                    return true;
                default:
                    return false;
            }
        }
        else
            return true;
    }

    public void checkContact()
    {
        // Removal is tried only while FLAG_3 is clear and the sprite is on screen; setting FLAG_3
        // turns this check off.
        if (!hasFlag(FLAG_3) && isOnScreen())
        {
            if (checkRemoval())
                return;
        }
    }

    public void onIdle()
    {
    }

    public void onActive()
    {
    }

    /**
     * Moves the sprite along its route according to the world progress, interpolating the position
     * between two route points. Each route point takes 9 bytes.
     */
    final void followPath()
    {
        byte[] curPath;
        // A route point is 9 bytes: bytes 0 and 1 give its progress coordinate, byte 2 an image,
        // bytes 4 to 7 the x and y, and byte 8 the move bits.
        int numSteps = (curPath = World.routes[World.level][pathIndex]).length / 9;
        int curStep;
        while (true)
        {
            curStep = pathStep * 9;
            byte moveVars = curPath[curStep + 8];
            // On the exact progress of a point, the point's effects apply only on ticks divisible
            // by 3. Move bit 2 or 4 clears FLAG_4 and FLAG_3, else FLAG_4 is set. Bit 1 picks
            // frame 1, else frame 3, and bit 8 ends the route.
            if (World.progress == World.coordAt(curPath[curStep], curPath[curStep + 1]))
            {
                if (World.tick % 3 == 0)
                {
                    if ((moveVars & 2) == 2 || (moveVars & 4) == 4)
                    {
                        clearFlag(FLAG_4);
                        clearFlag(FLAG_3);
                    }
                    else
                    {
                        setFlag(FLAG_4);
                    }
                    if ((moveVars & 1) == 1)
                        setFrameAndApply((short)1);
                    else
                        setFrameAndApply((short)3);
                    if ((moveVars & 8) == 8)
                    {
                        pathIndex = -1;
                        return;
                    }
                    int nextType = curPath[curStep + 2] & 255;
                    attributes[8] = World.coordAt(curPath[curStep + 4], curPath[curStep + 5]);
                    attributes[9] = World.coordAt(curPath[curStep + 6], curPath[curStep + 7]);
                    setImage((short)nextType);
                }
                break;
            }
            // The search stops when progress is past the last point or strictly between this point
            // and the next. The last-point test comes first, so the next point is only read while
            // one exists.
            if (World.progress > World.coordAt(curPath[curPath.length - 9], curPath[curPath.length - 8])
                || World.progress > World.coordAt(curPath[curStep], curPath[curStep + 1])
                && World.progress < World.coordAt(curPath[curStep + 9], curPath[curStep + 10]))
            {
                break;
            }
            // Progress before this point walks the index back; running off the start clears FLAG_4
            // and leaves the sprite in place.
            if (World.progress < World.coordAt(curPath[curStep], curPath[curStep + 1]))
            {
                pathStep--;
                if (pathStep < 0)
                {
                    clearFlag(FLAG_4);
                    pathStep = 0;
                    return;
                }
                continue;
            }
            if (World.progress >= World.coordAt(curPath[curStep + 9], curPath[curStep + 10]))
                pathStep++;
        }
        // Interpolates between this point and the next, with 3 ticks per progress unit. Example:
        // points at 10 and 20, x from 0 to 60, tick 45: total 30, elapsed 15, x = 0 + 60 * 15 / 30
        // = 30.
        if (pathStep < numSteps - 1)
        {
            short srcX = World.coordAt(curPath[curStep + 4], curPath[curStep + 5]);
            short srcY = World.coordAt(curPath[curStep + 6], curPath[curStep + 7]);
            short dstX = World.coordAt(curPath[curStep + 9 + 4], curPath[curStep + 9 + 5]);
            short dstY = World.coordAt(curPath[curStep + 9 + 6], curPath[curStep + 9 + 7]);
            int total = (World.coordAt(curPath[curStep + 9], curPath[curStep + 10]) 
                - World.coordAt(curPath[curStep], curPath[curStep + 1])) * 3;
            int elapsed = World.tick - World.coordAt(curPath[curStep], curPath[curStep + 1]) * 3;
            attributes[8] = (short)(srcX + (dstX - srcX) * elapsed / total);
            attributes[9] = (short)(srcY + (dstY - srcY) * elapsed / total);
        }
    }

    /** Draws the sprite at the given screen position. */
    public SpriteAnimation drawSprite(Graphics g, int vx, int vy)
    {
        SpriteAnimation ts = null;
        try
        {
            short shape;
            // A negative shape or a missing animation draws nothing and returns null.
            if ((shape = attributes[6]) < 0)
                return null;
            if ((ts = ResourceLoader.shapes[shape]) == null)
                return ts;
            // Type flag 32 selects drawCellAt over drawCellOffset; the final argument mirrors the
            // cell for frame indices 1, 5, 7, 9, 11, 13 and 14.
            if (!hasTypeFlag(32))
            {
                ts.drawCellOffset(g, attributes[7], frameOffset[0], vx, vy, 
                    attributes[15] == 1 || attributes[15] == 7 
                        || attributes[15] == 5 || attributes[15] == 11 
                        || attributes[15] == 13 || attributes[15] == 9 
                        || attributes[15] == 14);
                return ts;
            }
            ts.drawCellAt(g, attributes[7], frameOffset[0], vx, vy, 
                attributes[15] == 1 || attributes[15] == 7 
                    || attributes[15] == 5 || attributes[15] == 11 
                    || attributes[15] == 13 || attributes[15] == 9 
                    || attributes[15] == 14);
        }
        catch (Exception e)
        {
            // A drawing exception is printed and the animation is still returned, so one bad cell
            // does not stop the frame.
            e.printStackTrace();
        }
        return ts;
    }

    /** Sets the overlay tile index drawn on top of this sprite. */
    public final void setOverlay(int tileIndex)
    {
        if (overlayIndex != tileIndex)
            overlayIndex = tileIndex;
    }

    /** Draws the overlay tile if one is set. */
    public final void drawOverlay(Graphics g, int vx, int vy)
    {
        // -1 means no overlay.
        if (overlayIndex != -1)
            World.drawTileAt(g, overlayIndex, vx, vy);
    }

    /** Starts a one-shot blink overlay effect. */
    public final void startBlink()
    {
        blinking = true;
        blinkOffsets[0] = blinkOffsets[1] = 0;
    }

    /** Draws the blink overlay if active and clears it once complete. */
    public final void drawBlink(Graphics g, int vx, int vy)
    {
        if (!blinking)
            return;
        // The blink uses animation 0 of shape 0 with its own offsets; the end test comes after
        // advancing, so it stops when that animation has wrapped back to its start.
        SpriteAnimation hb = ResourceLoader.shapes[0];
        hb.advance((short)0, blinkOffsets);
        hb.drawCellOffset(g, 0, blinkOffsets[0], vx, vy, false);
        if (blinkOffsets[0] == 0 && blinkOffsets[1] == 0)
            blinking = false;
    }

    public void initFrame()
    {
        short type = -1;
        short sid = attributes[7];
        // First search: the row whose entries contain the current image becomes the behavior
        // state, or -1 if no row does.
        if (frames != null)
        {
            search:
            for (int row = 0; row < frames.length; row++)
            {
                for (int col = 0; col < frames[row].length; col++)
                {
                    if (frames[row][col] == sid)
                    {
                        type = (short)row;
                        break search;
                    }
                }
            }
        }
        attributes[3] = type;
        short sid2 = attributes[7];
        short frame = 0;
        if (frames != null)
        {                                        
            // Second search: the column of that image becomes the frame index, shifted by one when
            // FLAG_0 is set. Example with Pickup's table: image 2 is found in row 4, column 0,
            // giving state 4 and frame 0.
            for (int row = 0; row < frames.length; row++)
            {
                for (int col = 0; col < frames[row].length; col++)
                {
                    if (frames[row][col] == sid2)
                    {
                        frame = (hasFlag(FLAG_0)
                              ? (short)(col + 1)
                              : (short)col);
                        setFrameAndApply(frame);
                        return;
                    }
                }
            }                
        }
        setFrameAndApply(frame);
    }

    /** Returns true if current behavior state equals the given value. */
    public final boolean isState(short state)
    {
        return attributes[3] == state;
    }

    /** Transitions to a new behavior state and reapplies frame animation. */
    public void setState(short type)
    {
        // A state change of the hero drops any actors gathered by SpriteObject.
        if (SpriteObject.actorCount > 0 && this instanceof PlayerHero)
            SpriteObject.clearActors();
        // prevState keeps the state being left, which lastType then records.
        if (prevState != attributes[3])
            prevState = attributes[3];
        attributes[3] = type;
        // Runs after the new state is stored so the image is taken from the new state's row.
        applyFrame();
        state = type;
        lastType = prevState;
        tickCount = 0;
    }

    public final void setFrameIndex(short i)
    {
        // The old frame index is kept in previousFrame before it is replaced.
        previousFrame = attributes[15];
        attributes[15] = i;
    }

    public final void setFrameAndApply(short frame)
    {
        setFrameIndex(frame);
        applyFrame();
    }

    public final short getFrame()
    {
        return attributes[15];
    }

    public void applyFrame()
    {
        if (frames == null)
            return;
        // With no state row, the current image is set again, which only restarts its animation.
        if (attributes[3] < 0)
        {
            setImage(attributes[7]);
            return;
        }
        short[] array = frames[attributes[3]];
        int i = frames[attributes[3]].length;
        // A frame index past the row wraps: with a row of 4 entries, frame 13 selects column 1.
        setImage(array[attributes[15] >= i
                           ? attributes[15] % i
                           : attributes[15]]);
    }

    /** Sets the displayed tile sub-index resetting animation offset. */
    public final void setImage(short image)
    {
        // Clearing FLAG_8 releases a hold set by holdLastFrame, so the new image animates.
        if (hasFlag(FLAG_8))
            clearFlag(FLAG_8);
        attributes[7] = image;
        // A new image restarts the animation and clears the hold set by holdLastFrame.
        frameOffset[1] = frameOffset[0] = 0;
        cachedOffset[1] = cachedOffset[0] = -1;
    }

    /** Jumps to the last frame of the current animation and holds it there. */
    public final void holdLastFrame(boolean reversed)
    {
        SpriteAnimation hb;
        // Example: an animation of 5 cells whose last cell lasts 3 ticks leaves frameOffset at (4,
        // 2).
        int count = (hb = getAnimation()).getCount(attributes[7]);
        // The offset is set to the last tick of the last frame, and FLAG_8 stops advanceAnimation from
        // moving the animation on.
        short finalFrameDelay = (short)(hb.getDuration(attributes[7], count - 1) - 1);
        short frameToProcess = (short)(count - 1);
        frameOffset[0] = frameToProcess;
        frameOffset[1] = finalFrameDelay;
        setFlag(FLAG_8);
    }

    /** Returns the SpriteAnimation for the current shape, or null if unavailable. */
    public final SpriteAnimation getAnimation()
    {
        SpriteAnimation hb = null;
        try
        {
            short shape;
            if ((shape = attributes[6]) < 0)
                return null;
            if ((hb = ResourceLoader.shapes[shape]) != null)
                return hb;
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hb;
    }

    public final boolean isIdle()
    {
        // Also true right after setImage and after the animation wraps to its first cell, which
        // the state machines use to wait for one full play.
        return frameOffset[0] == 0 && frameOffset[1] == 0;
    }

    public final boolean isAnimationEnd()
    {
        return ResourceLoader.shapes[attributes[6]]
                    .isAtLast(attributes[7], frameOffset);
    }

    public final void setPosition(short x, short y)
    {
        attributes[8] = x;
        attributes[9] = y;
    }

    public final short getX()
    {
        return attributes[8];
    }

    public final short getY()
    {
        return attributes[9];
    }

    /** Advances the animation of the current frame and remembers the resulting offset. */
    public void advanceAnimation()
    {
        // The animation is frozen while a move delay runs or FLAG_8 holds the last frame.
        if (moveDelay > 0 || hasFlag(FLAG_8))
            return;
        short shape = attributes[6];
        short frame = attributes[7];
        if (shape < 0 || frame < 0)
            return;
        activeAnimation = ResourceLoader.shapes[shape];
        if (activeAnimation == null)
            return;
        activeAnimation.advance(frame, frameOffset);
        cachedOffset[0] = frameOffset[0];
        cachedOffset[1] = frameOffset[1];
    }

    public final byte directionTo(int x, int y, int mode)
    {
        // Direction from this sprite's position toward the given point, as indexed by
        // DirectionTable; mode is passed through.
        return DirectionTable.directionIndex(x - attributes[0x8], y - attributes[0x9], mode);
    }

    public final byte directionTo(Sprite other, int mode)
    {
        // A null target yields direction 0.
        if (other == null)
            return 0;
        return directionTo(other.attributes[0x8], other.attributes[0x9], mode);
    }

    public final byte backDirection()
    {
        return DirectionTable.oppositeDirection(attributes[0xF]);
    }

    /** Returns box for current animation frame, used for collision and rendering. */
    public final short[] getBoundingBox()
    {
        if (attributes[6] < 0)
            return null;
        SpriteAnimation hb;
        if ((hb = ResourceLoader.shapes[attributes[6]]) == null)
            return null;
        short[] array;
        // Box kind 1 of the current cell; a box whose left edge is 0 and equals its right edge is
        // not mirrored. For the mirrored frame indices, the x edges are negated and swapped: left
        // -4, right 10 becomes left -10, right 4.
        if ((array = hb.getBox((byte)1, attributes[7], frameOffset[0]))[0] != 0
            || array[0] != array[2])
        {
            if (attributes[15] == 1 || attributes[15] == 7
                || attributes[15] == 11 || attributes[15] == 13
                || attributes[15] == 5 || attributes[15] == 9
                || attributes[15] == 14)
            {
                short x1 = (short)(-array[0]);
                array[0] = (short)(-array[2]);
                array[2] = x1;
            }
        }
        // The box is then moved from sprite-relative to world coordinates.
        GameUtil.offsetBox(array, attributes[8], attributes[9]);
        return array;
    }

    public final boolean isActionFrame()
    {
        boolean actionFrame = ResourceLoader.shapes[attributes[6]]
                     .isFlagSet(attributes[7],
                                frameOffset[0]);
        // Counts only on the first tick of the flagged cell, so it is true once per visit to that
        // cell.
        if (frameOffset[1] == 0 && actionFrame)
            actionFrame = true;
        else
            actionFrame = false;
        return actionFrame;
    }

    public final boolean checkTileFlag()
    {
        return ResourceLoader.shapes[attributes[6]]
            .hasAnyFlag(attributes[7]);
    }

    public final void resolveTile()
    {
        ResourceLoader.shapes[attributes[6]]
            .setFlag(attributes[7],
                        frameOffset[0]);
    }

    public final boolean overlaps(Sprite other)
    {
        short[] array = getBounds();
        // Tests only whether the other sprite's position point lies inside these bounds, so
        // a.overlaps(b) can differ from b.overlaps(a).
        return GameUtil.pointInRect(other.attributes[0x8], other.attributes[0x9],
                              array[0], array[1], array[2], array[3]);
    }

    public final boolean isOnScreen()
    {
        short[] boundsCamera = Camera.getViewBounds();
        short[] bounds = getBounds();
        return GameUtil.boxesOverlap(boundsCamera, bounds);
    }

    public final SpriteAnimation getActiveAnimation()
    {
        return activeAnimation;
    }

    public final void setFrames(short[][] frameData)
    {
        frames = frameData;
    }

    public final boolean isTick(int stepSize)
    {
        // Example: stepSize 2 is true every 30 ticks, starting at tick 0 right after a state
        // change.
        return tickCount % (stepSize * 15) == 0;
    }

    /** Recomputes the bounding box relative to the sprite position and stores its height. */
    public final void updateBounds()
    {
        if (attributes[6] < 0)
            return;
        if (boundsCache == null)
            boundsCache = new short[4];
        short[] box;
        if ((box = getBoundingBox()) == null)
            return;
        // The box is stored relative to the position, and its height goes to counters[4]. A box
        // that is a single point discards the cache.
        System.arraycopy(box, 0, boundsCache, 0, box.length);
        boundsCache[0] -= attributes[0x8];
        boundsCache[1] -= attributes[0x9];
        boundsCache[2] -= attributes[0x8];
        boundsCache[3] -= attributes[0x9];
        if (boundsCache[0] != boundsCache[2] || boundsCache[1] != boundsCache[3])
            counters[4] = (short)(boundsCache[3] - boundsCache[1]);
        else
            boundsCache = null;
        advanceAnimation();
        // A height of zero or less becomes 50, so counters[4] is always positive afterwards.
        counters[4] = (0 >= counters[4])
                                   ? 50
                                   : counters[4];
    }
}
