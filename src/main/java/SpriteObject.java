import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for every entity that uses the sprite-animation system.
 *
 * <h2>Resource file  ("e")</h2>
 * <pre>
 *   short bankCount;
 *   short sectionCount;
 * </pre>
 *
 * @see SpriteAnimation
 * @see SpriteSheet
 */
public class SpriteObject {

    // ------------------------------------------------------------------ //
    //  Per-instance state
    // ------------------------------------------------------------------ //

    /** Current sprite-bank index (-1 = none). */
    public int bankIndex    = -1;

    /** Current frame/entry index within the bank (-1 = none). */
    public int frameIndex   = -1;

    /**
     * -1 draws the animated frame; any other value is passed to
     * SpriteAnimation.drawCellOffset.
     */
    public int fixedFrame = -1;

    private int posX     = 0;
    private int posY     = 0;
    public  boolean mirrored = false;

    // ------------------------------------------------------------------ //
    //  Shared resources (loaded from "e" at class-init)
    // ------------------------------------------------------------------ //

    private static SpriteAnimation[] banks;
    private static SpriteSheet[]     sprites;

    /**
     * Per-bank, per-frame animation state (two values per frame).
     */
    private static short[][][] layouts;

    /**
     * These defaults apply only if reading resource "e" fails, and then the arrays stay null.
     */
    private static short bankTotal   = 1;
    private static short spriteTotal = 10;

    private static Graphics graphics;

    // ------------------------------------------------------------------ //
    //  Static initialiser: open and parse resource "e"
    // ------------------------------------------------------------------ //

    static {
        try {
            DataInputStream src = GameUtil.openStream("e");
            bankTotal   = src.readShort();
            spriteTotal = src.readShort();
            banks    = new SpriteAnimation[bankTotal];
            sprites  = new SpriteSheet[spriteTotal];
            layouts  = new short[bankTotal][][];
            src.close();
        } catch (Exception e) {
            // A failed load is only logged, so later use of banks, sprites or layouts throws
            // NullPointerException.
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ //
    //  Reset all global visual-state variables.
    // ------------------------------------------------------------------ //

    public static void reset() {
        flags           = 0;
        shakeStep       = 0;
        shakeRemaining  = 0;
        fadeAlpha       = 0;
    }

    /**
     * Returns true while a fade-in or fade-out is in progress.
     *
     * @param flags unused
     */
    public static boolean isFading(int flags) {
        // 0x18 covers both fade bits, 0x08 and 0x10.
        if ((SpriteObject.flags & 0x18) != 0) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ //
    //  Instance drawing  (setPos / renderAtPosition and direct variant)
    // ------------------------------------------------------------------ //

    /** Update the stored world position without drawing. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Stores the given position and draws the sprite there.
     */
    public final void renderAt(int x, int y) {
        posX = x;
        posY = y;
        ensureLoaded();
        // The shared sprite array of SpriteAnimation is swapped in for this draw and restored
        // afterwards, so other users keep their own sheets.
        SpriteSheet[] saved = SpriteAnimation.getSprites();
        SpriteAnimation.setSprites(sprites);
        if (bankIndex >= 0 && frameIndex >= 0) {
            if (fixedFrame == -1) {
                banks[bankIndex].drawFrame(
                    graphics,
                    frameIndex,
                    layouts[bankIndex][frameIndex],
                    posX, posY,
                    mirrored);
            } else {
                banks[bankIndex].drawCellOffset(
                    graphics,
                    frameIndex,
                    fixedFrame,
                    posX, posY,
                    mirrored);
            }
        }
        SpriteAnimation.setSprites(saved);
    }

    /** Draw at the stored position. */
    public final void renderAtPosition() {
        renderAt(posX, posY);
    }

    public final boolean isFinished() {
        boolean isLastAnimFrame =
            banks[this.bankIndex].isFlagSet(frameIndex, getFrameData()[0]);
        // Finished needs both the bank's flag test on state value 0 and state value 1 equal to
        // zero.
        if ((getFrameData()[1] == 0) && isLastAnimFrame) {
            return true;
        }
        return false;
    }

    public final short[] getHitBox() {
        // Read the type-1 box for the current entry.
        short[] box = banks[bankIndex].getBox(
            (byte) 1, frameIndex, getFrameData()[0]);
        // getBox's array is modified in place, both by the mirroring and by offsetBox.
        if (box[0] != 0 || box[0] != box[2]) {
            if (mirrored) {
                // Flip the rectangle around x = 0.
                short tmp = (short)(-box[0]);
                // Mirroring negates and swaps the x edges, so (left 3, right 10) becomes (left
                // -10, right -3).
                box[0]    = (short)(-box[2]);
                box[2]    = tmp;
            }
        }
        GameUtil.offsetBox(box, posX, posY);
        return box;
    }

    public final short[] getHurtBox() {
        // Read the type-2 box for the current entry.
        short[] box = banks[bankIndex].getBox(
            (byte) 2, frameIndex, getFrameData()[0]);
        if (box[0] != 0 || box[0] != box[2]) {
            if (mirrored) {
                // Flip the rectangle around x = 0.
                short tmp = (short)(-box[0]);
                box[0]    = (short)(-box[2]);
                box[2]    = tmp;
            }
        }
        GameUtil.offsetBox(box, posX, posY);
        return box;
    }

    public final boolean isAnimationEnd() {
        return banks[bankIndex].isAtLast(frameIndex, getFrameData());
    }

    public final short[] getFrameData() {
        ensureLoaded();
        return layouts[bankIndex][frameIndex];
    }

    /** Reset a frame's animation state. */
    public static void resetFrame(short[] data) {
        // The second store overwrites the first, so the net effect only sets data[0] to 0.
        data[0] = 1;
        data[0] = 0;
    }

    public final void clearState() {
        resetFrame(getFrameData());
        getBank().resetDefault();
    }

    public final SpriteAnimation getBank() {
        return banks[bankIndex];
    }

    // ------------------------------------------------------------------ //
    //  Private helpers
    // ------------------------------------------------------------------ //

    /**
     * Lazy-load a SpriteAnimation bank if it has not been loaded yet.
     */
    public final void ensureLoaded() {
        if (bankIndex >= 0 && banks[bankIndex] == null) {
            // Loading fills banks and sprites for this index, then a two-value state is made per
            // entry.
            ResourceLoader.loadSection("e", new int[]{bankIndex}, banks, sprites);
            layouts[bankIndex] = new short[banks[bankIndex].entryCount][2];
            for (int i = 0; i < layouts[bankIndex].length; i++) {
                layouts[bankIndex][i][0] = 0;
                layouts[bankIndex][i][1] = 0;
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Static utilities
    // ------------------------------------------------------------------ //

    /** Set the graphics context used for all drawing. */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    // Global state bits:
    //   0x02  letterbox bars growing
    //   0x04  letterbox bars shrinking
    //   0x08  fade towards fadeColor
    //   0x10  fade back from fadeColor
    public static int flags;

    // Private screen-shake state
    private static int     shakeStep = 5;      // vertical offset per shake step
    private static int     shakeRemaining = 0; // shake steps remaining
    private static boolean shakeDirection = false; // false = shift by +shakeStep first

    // Letterbox height
    public static int letterboxSize;

    // Fade alpha 0-255
    public static int fadeAlpha;

    // Fade speed per tick
    private static int fadeStep;
    private static int fadeColor; // black

    /** Sets the given flag bits. */
    public static final void addFlags(int mask) {
        flags |= mask;
    }

    public static void startFade(int direction, int color, int speed) {
        fadeColor = 0;
        // 16320 is 64 * 255, so the step scales with 64/speed; a speed of 0 throws
        // ArithmeticException.
        fadeStep  = 16320 / speed;
        // Direction 8 fades in from transparent, any other starts fully opaque; fadeColor is
        // always forced to 0 whatever colour is passed.
        fadeAlpha = (direction == 8) ? 0 : 255;
        // Clear the opposing direction flag then set the requested one.
        flags &= ~((direction == 8) ? 0x10 : 0x8); // clear opposing bit
        flags |=  direction;                        // set requested bit
    }

    // ------------------------------------------------------------------ //
    //  Fade tick
    // ------------------------------------------------------------------ //

    /**
     * Advance the screen fade by one step and return true when complete.
     * The fadeAlpha is incremented/decremented by fadeStep each tick.
     */
    public static boolean updateFade(int color) {
        boolean complete = false;

        // Advance alpha:
        //   flag 0x8:  increase overlay alpha
        //   flag 0x10: decrease overlay alpha
        if ((flags & 0x8) != 0) {
            if (fadeAlpha < 255)
                fadeAlpha += fadeStep;
            // Clamp and check completion.
            if (fadeAlpha >= 255) {
                // On completion the screen is filled solid, and bit 0x8 stays set until
                // clearActors clears it.
                GameUtil.fillRect(graphics, 0, 0, 320, 240, fadeColor);
                fadeAlpha = 255;
                complete  = true;
            }
        } else if ((flags & 0x10) != 0) {
            if (fadeAlpha > 0) {
                fadeAlpha -= fadeStep;
                // Check completion.
                if (fadeAlpha <= 0) {
                    flags    &= ~0x10; // clear fade-out bit
                    complete  = true;
                }
            }
        }

        // Partial alpha is drawn as an ARGB colour with fadeAlpha in the top byte.
        if (fadeAlpha > 0 && fadeAlpha < 255)
            GameUtil.fillRectAlpha(graphics, 0, 0, 320, 240, (fadeAlpha << 24) | fadeColor);

        // Draw collected actors flagged with FLAG_4 over the fade.
        Sprite obj = null;
        if (SpriteObject.actorCount > 0 && actors != null) {
            for (int i = SpriteObject.actorCount - 1; i >= 0; i--) {
                if ((obj = SpriteObject.actors[i]) != null) {
                    if (!obj.hasFlag(Sprite.FLAG_4))
                        continue;
                    obj.drawSprite(
                        graphics,
                        obj.attributes[8] - Camera.getCameraX(),
                        obj.attributes[9] - Camera.getCameraY());
                }
            }
        }

        if (complete && SpriteObject.actorCount > 0)
            SpriteObject.clearActors();

        return complete;
    }

    // ------------------------------------------------------------------ //
    //  Screen shake
    // ------------------------------------------------------------------ //

    /**
     * Sets the shake offset and duration; a zero argument leaves the
     * current value unchanged.
     */
    public static void setShake(int step, int duration) {
        if (step != 0)
        	shakeStep = step;
        if (duration != 0)
        	shakeRemaining = duration / 64;
    }
    
    private static final int MAX_ACTORS = 30;

    private static Sprite[] actors = new Sprite[MAX_ACTORS];
    
    public static int actorCount = 0;
    
    public static void collectActors() {
        if (actorCount <= 0) {
            // Collection runs only when the list is empty; slot 0 is always the player, and
            // type-flag 38 actors fill the rest without a bound check against MAX_ACTORS.
            actors[0] = World.player;
            actorCount = 1;
            for (int i = 0; i < World.spriteLimit; i++) {
            	Sprite actor;
                if ((actor = World.spriteTable[World.spriteIndex[i]]) != null
                        && actor.hasTypeFlag(38)) {
                    actors[actorCount++] = actor;
                }
            }
        }
    }
    
    public static void clearActors() {
        actorCount = 0;
        flags &= ~0x8;
        fadeAlpha = 0;
    }
    
    /**
     * Per-frame shake tick: moves the camera by shakeStep up or down,
     * alternating each call, while shake steps remain.
     */
    public static void updateShake() {
        if (shakeRemaining > 0) {
            int savedY = Camera.getCameraY();
            // Alternating +step and -step leaves the camera offset back where it started after an
            // even number of steps.
            int delta  = shakeDirection ? -shakeStep : shakeStep;
            Camera.setViewPosition(
                (short) Camera.getCameraX(),
                (short) (savedY + delta));
            shakeDirection = !shakeDirection;
            shakeRemaining--;
        }
    }
    
    // ------------------------------------------------------------------ //
    //  Letterbox bar drawing
    // ------------------------------------------------------------------ //

    /**
     * Tick and draw the cinematic letterbox bars (top-and-bottom black bars).
     * The bars grow while flag 0x2 is set and shrink while flag 0x4 is set.
     */
    public static void drawLetterbox() {
        if ((flags & 0x2) != 0 || (flags & 0x4) != 0) {
            if ((flags & 0x2) != 0) {
                letterboxSize += 2;
                // Growing stops at 26 or more pixels; shrinking stops at 0 or below, and the bars
                // are drawn only while positive.
                if (letterboxSize >= 26) flags &= ~0x2;
            } else {
                letterboxSize -= 2;
                if (letterboxSize <= 0)  flags &= ~0x4;
            }
        }
        if (letterboxSize > 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, letterboxSize);
            graphics.fillRect(0, 240 - letterboxSize, 320, letterboxSize);
        }
    }
    
    public static boolean isComplete() {
        return false;
    }
    
    // ------------------------------------------------------------------ //
    //  Tile-wipe transition
    //
    //  wipeOffsets[] holds the tile size of each column; a column's tiles
    //  are drawn once its size is positive.  The wipe ends when
    //  wipeOffsets[0] (mode 0) or wipeOffsets[7] (mode 1) reaches 48.
    // ------------------------------------------------------------------ //
    
    private static final int  TRANSITION_ANIMATE_SPEED = 4;  // growth per tick
    private static final int  TILE_COLS = 16;

    public static boolean   wipeActive;
    public static byte      wipeMode;

    /** Per-column tile size.  Value > 0 = the tile is drawn. */
    private static short[] wipeOffsets = new short[TILE_COLS];
    
    public static void startWipe(byte mode) {
        wipeMode   = mode;
        wipeActive = true;
        // Initialise offsets: columns with a larger start value appear sooner.
        for (int i = 0; i < TILE_COLS; i++) {
            // Mode 0 starts column 0 at -32 and column 8 at 0, so columns above 8 are already
            // positive; mode 1 starts column i at -4i.
            wipeOffsets[i] = (short) (mode == 0
                ? -((8 - i) << 2)
                : -( i       << 2));
        }
    }
    
    public static void drawWipe(Graphics ug) {
        if (!wipeActive)
            return;

        // Draw tiles that are still animating.
        graphics.setColor(0x000000); // black
        int drawX = 0, drawY = 0, w = 0, h = 0;
        for (int col = 0; col < TILE_COLS; col++) {
            // Each tick grows every column by 4, so a column starting at -32 first draws after 9
            // ticks.
            short sz = (short)(wipeOffsets[col] + TRANSITION_ANIMATE_SPEED);
            wipeOffsets[col] = sz;
            if (sz <= 0) continue;

            w = (sz >> 1);
            h = (sz >> 1);
            int slotW = 32, slotH = 32;
            for (int row = 0; row < 20; row++) {
                // Squares are centred in 32-pixel slots: size sz is offset by sz/2 from the slot
                // centre.
                drawX = (col * slotW - w) + (slotW >> 1);
                drawY = (row * slotH - h) + (slotH >> 1);
                ug.fillRect(drawX, drawY, sz, sz);
            }
        }

        // The wipe stays active until the watched column is large enough.
        wipeActive = (wipeMode != 0 || wipeOffsets[0] < 48)
                && (wipeMode != 1 || wipeOffsets[7] < 48);
    }
}
