import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Map cell records, text labels and sprite caches shared by all callers; every member is static,
 * so any instance affects the same state.
 */
public final class MapRenderer {

    // --- Static Configuration ---
    private static int offsetX = 0;   // Map renderer global offset X
    private static int offsetY = -0;  // Map renderer global offset Y

    /**
     * Per frame record layout: [2] sheet, [3] frame, [4] sequence, [5] fill color index, [6]
     * outline color index, [8] text index, [9..12] x, y, width, height, [13] anchor index, [14]
     * scroll flag.
     */
    private static short[][][] cells;   // Cell records, 18 shorts per frame
    private static String[] texts;      // Text labels
    /**
     * textCodes[i] belongs to texts[i]; both arrays always have the same length.
     */
    private static short[][] textCodes; // Code list read with each text label

    // --- Preset rectangles selected by preset ids 1000-1003 ---
    private static short[] preset1000Rect = { 0, 200, 40, 40 };
    private static short[] preset1001Rect = { 140, 200, 40, 40 };
    private static short[] preset1002Rect = { 270, 180, 40, 20 };
    private static short[] preset1003Rect = { 45, 21, 40, 40 };

    // --- Sprite Management ---
    private static SpriteAnimation[] animations;  // Loaded sprite animations
    private static SpriteSheet[] sprites;         // Raw sprite data
    private static short currentSheet;            // Current cell sprite sheet index
    private static short currentFrame;            // Current cell sprite frame index
    private static short currentSequence;         // Current cell animation sequence index

    private static short animationCount;          // Number of sprite animations
    private static short sheetCount;              // Number of sprite sheets

    // --- State Tracking ---
    private static short[][][] animationStates; // Animation state pairs per loaded animation entry
    private static int lastTextHeight;       // Last text block height returned by drawWrappedText
    private static int scrollY;              // Vertical scroll offset for scrolling text

    // --- Static Initializer ---
    static {
        // These defaults are overwritten by the "ur" header; if reading fails, the arrays below
        // stay null and drawSprite cannot run.
        animationCount = 35;
        sheetCount = 35;
        try {
            // Read animation and sprite sheet counts from resource
            DataInputStream dis = GameUtil.openStream("ur");
            // Reading order matters: the animation count comes before the sheet count in the "ur"
            // stream.
            animationCount = dis.readShort();
            sheetCount = dis.readShort();
            animationStates = new short[animationCount][][];
            animations = new SpriteAnimation[animationCount];
            sprites = new SpriteSheet[sheetCount];
            
			// Close current data stream
			dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructing an instance resets the shared static offsets and reloads all texts and cells
     * from "uf".
     */
    public MapRenderer() {        
        // Set default coordinate offsets
        MapRenderer.offsetX = 40;
        // With these offsets, a stored rect origin of (10, 60) is drawn at (50, 20).
        MapRenderer.offsetY = -40;
        
        // Load map cell data from resource
        try {
            // Open a data input stream from the map resource
            DataInputStream dis = GameUtil.openStream("uf");
            
            // Read text and cell definitions
            MapRenderer.loadTexts(dis);
            // The stream holds the text block first and the cell block second, so this call must
            // follow loadTexts.
            MapRenderer.loadCells(dis);
            
            // Close current data stream
            dis.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads text labels and the code list stored with each of them.
     */
    private static void loadTexts(final DataInputStream dis) throws IOException {
        // Read all texts
        short totalTexts = dis.readShort();
        MapRenderer.texts = new String[totalTexts];
        MapRenderer.textCodes = new short[totalTexts][];

        // Each entry is a count, then that many shorts, then a modified UTF-8 string. A count of
        // zero gives an empty code array.
        for (int i = 0; i < totalTexts; i++) {
            // Read the code list of each text
            short codeCount = dis.readShort();
            MapRenderer.textCodes[i] = new short[codeCount];
            for (int j = 0; j < codeCount; j++) {
                MapRenderer.textCodes[i][j] = dis.readShort();
            }
            String str = dis.readUTF();
            MapRenderer.texts[i] = str;
        }
    }
    
    private static void loadCells(final DataInputStream dis) throws IOException {
        // Read all cells
        short totalCells = dis.readShort();
        // Cells may have different frame counts, so the inner arrays are ragged.
        MapRenderer.cells = new short[totalCells][][];

        // Read 2-dimensional array of cells
        for (int i = 0; i < totalCells; i++) {
        
            // Read the number of frames for this cell
            short frames = dis.readShort();
            MapRenderer.cells[i] = new short[frames][];
            for (int j = 0; j < frames; j++) {
                // Every frame record is a fixed 18 shorts; any other length would shift every
                // later record in the stream.
                MapRenderer.cells[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    MapRenderer.cells[i][j][k] = dis.readShort();
                }
            }
        }
    }

    private static short getSheet(final int cellIdx, final int frameIdx) {
        return MapRenderer.cells[cellIdx][frameIdx][2];
    }

    private static short getFrame(final int cellIdx, final int frameIdx) {
        return MapRenderer.cells[cellIdx][frameIdx][3];
    }

    private static short getSequence(final int cellIdx, final int frameIdx) {
        return MapRenderer.cells[cellIdx][frameIdx][4];
    }

    private static short getTextIndex(final int cellIdx, final int frameIdx) {
        return MapRenderer.cells[cellIdx][frameIdx][8];
    }
    
    /**
     * Returns a fresh copy of x, y, width and height with the global offset added, so callers may
     * change it without touching the cell data.
     */
    public static short[] getBounds(final int cellIdx, final int frameIdx) {
        final short[] rect = new short[4];
        System.arraycopy(MapRenderer.cells[cellIdx][frameIdx], 9, rect, 0, rect.length);
        rect[0] += MapRenderer.offsetX;
        rect[1] += MapRenderer.offsetY;
        return rect;
    }

    /** Maps stored anchor index to Graphics anchor constant. */
    private static final int[] anchors = {
        20, 6, 36, 17, 3, 65, 33, 24, 10, 40
    };

    private static short getAnchor(final int cellIdx, final int frameIdx) {
        // The stored index must lie within 0..9, or the lookup throws.
        final short anchorIdx = MapRenderer.cells[cellIdx][frameIdx][13];
        return (short) MapRenderer.anchors[anchorIdx];
    }

    /**
     * Draws a cell's text label centered within its bounds.
     */
    public static void drawText(final Graphics g, final int cellIdx, final int frameIdx,
            String text) {
        final short[] bounds = MapRenderer.getBounds(cellIdx, frameIdx);
        final short textIdx = MapRenderer.getTextIndex(cellIdx, frameIdx);
        final short anchor = MapRenderer.getAnchor(cellIdx, frameIdx);

        // A negative text index means the cell has no label, even when text is passed in.
        if (textIdx < 0) {
            return;
        }

        String str;
        
        // If cell's text content is defined
        if (text != null) {
            str = text;
        } else {
            str = MapRenderer.texts[textIdx];
        }
        // anchors holds no zero entry, so this fallback only applies if the table changes.
        final int textAnchor = (anchor != 0) ? anchor : (Graphics.BOTTOM | Graphics.LEFT);
        
        // Draw cell's text content
        g.setColor(0);
        // x is the horizontal middle of the bounds: x 50 with width 40 gives 70.
        g.drawString(str, bounds[0] + (bounds[2] >> 1), bounds[1], textAnchor);
    }
    
    public static void drawCellWithFlags(final Graphics g, final int unused, final int frameIdx,
            final int presetIdx) {
        drawCellFull(g, 2, frameIdx, -1, -1, null, false, presetIdx);
    }

    public static void drawCell(final Graphics g, final int cellIdx, final int frameIdx) {
        drawCellFull(g, cellIdx, frameIdx, -1, -1, null, false, -1);
    }
    
    private static void drawCellFull(final Graphics g, final int cellIdx, final int frameIdx,
            final int clipX, final int clipY, final String text, final boolean useOffscreen,
            final int presetIdx) {
        
        if (frameIdx == -1) {
            return;
        }
        
        final int backgroundColor = -1;
        final short[] bounds = getBounds(cellIdx, frameIdx);
        // A negative color index in field 5 means no fill; otherwise it selects a color from
        // Flags.colors.
        final int bgColor = (backgroundColor == -1) 
            ? ((MapRenderer.cells[cellIdx][frameIdx][5] < 0) 
                ? -1 
                : Flags.colors[MapRenderer.cells[cellIdx][frameIdx][5]])
            : backgroundColor;

        if (bgColor != -1) {
            if (useOffscreen) {
                GameUtil.fillRect(g, bounds, bgColor);
            } else {
                g.setColor(bgColor);
                g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }
        
        // If cell has graphics to be painted
        if (MapRenderer.getSheet(cellIdx, frameIdx) >= 0) {
            // Use preset area rectangles
            if (presetIdx != -1) {
                // The preset ids replace the cell's own bounds with a fixed rectangle. Any other
                // id keeps the cell's own bounds.
                switch (presetIdx) {
                    case 1000:
                        MapRenderer.drawSprite(g, cellIdx, frameIdx, preset1000Rect);
                        break;
                    case 1001:
                        MapRenderer.drawSprite(g, cellIdx, frameIdx, preset1001Rect);
                        break;
                    case 1002:
                        MapRenderer.drawSprite(g, cellIdx, frameIdx, preset1002Rect);
                        break;
                    case 1003:
                        MapRenderer.drawSprite(g, cellIdx, frameIdx, preset1003Rect);
                        break;
                    default:
                        MapRenderer.drawSprite(g, cellIdx, frameIdx, bounds);
                        break;
                }
            } else {
                // Use original cell's size
                MapRenderer.drawCellInBounds(g, cellIdx, frameIdx);
            }
        }

        // The label is drawn after the sprite so that it appears on top.
        if (MapRenderer.getTextIndex(cellIdx, frameIdx) != -1) {
            MapRenderer.drawText(g, cellIdx, frameIdx, null);
        }

        final int outlineColor = -1;
        if (outlineColor != -1) {
            final short[] rect = getBounds(cellIdx, frameIdx);
            final int outcol = (outlineColor == -1)
                ? ((MapRenderer.cells[cellIdx][frameIdx][6] < 0)
                    ? -1
                    : Flags.colors[MapRenderer.cells[cellIdx][frameIdx][6]])
                : outlineColor;

            g.setColor(outcol);
            g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
        }
    }
    
    /**
     * Renders a cell's image using its own bounds.
     */
    public static void drawCellInBounds(final Graphics g, final int cellIdx, final int frameIdx) {
        final short[] bounds = MapRenderer.getBounds(cellIdx, frameIdx);
        MapRenderer.drawSprite(g, cellIdx, frameIdx, bounds);
    }
    
    /**
     * Loads the sheet's animation on first use, then draws at the middle of rect, so rect must not
     * be null.
     */
    public static void drawSprite(final Graphics g, final int cellIdx, final int frameIdx,
            final short[] rect) {

        MapRenderer.currentSheet = getSheet(cellIdx, frameIdx);
        MapRenderer.currentFrame = getFrame(cellIdx, frameIdx);
        MapRenderer.currentSequence = getSequence(cellIdx, frameIdx);

        // Cell has sprite animation index assigned
        if (MapRenderer.currentSheet >= 0) {
        
            // Cell-specific sprite is not loaded yet
            if (MapRenderer.animations[MapRenderer.currentSheet] == null) {
            
                // Load current cell's sprite sheet/animation from binaries
                ResourceLoader.loadSection("ur", 
                        new int[] { MapRenderer.currentSheet }, 
                        animations, sprites);
                
                // Reset the animation's state pairs
                MapRenderer.animationStates[MapRenderer.currentSheet] = 
                        new short[MapRenderer.animations[MapRenderer.currentSheet].entryCount][2];
                
                for (int i = 0; i < MapRenderer.animationStates[MapRenderer.currentSheet].length; i++) {
                    MapRenderer.animationStates[MapRenderer.currentSheet][i][0] = 0;
                    MapRenderer.animationStates[MapRenderer.currentSheet][i][1] = 0;
                }
            }

            // Cell has valid current spritesheet index
            if (MapRenderer.currentSheet >= 0) {
            
                // The sprite is centered in rect: {0, 200, 40, 40} gives (20, 220).
                final int x = rect[0] + (rect[2] >> 1);
                final int y = rect[1] + (rect[3] >> 1);
                
                // Temporarily set spritesheet as default one
                final SpriteSheet[] savedSprites = SpriteAnimation.getSprites();
                SpriteAnimation.setSprites(MapRenderer.sprites);
                
                // No sequence index: draw the frame with its state pair
                if (MapRenderer.currentSequence < 0) {
                    // The frame index doubles as the index into this sheet's state pairs, so it
                    // must be below the entry count.
                    MapRenderer.animations[MapRenderer.currentSheet].drawFrameClipped(g, 
                            MapRenderer.currentFrame, 
                            MapRenderer.animationStates[MapRenderer.currentSheet][MapRenderer.currentFrame],
                        x, y, -1, -1, false);
                } else if (MapRenderer.currentFrame < 0) {
                
                    // No frame index: draw the sequence
                    MapRenderer.animations[MapRenderer.currentSheet].drawFrames(g, 
                            MapRenderer.currentSequence, x, y, -1, -1, false);
                } else {
                
                    // Both frame and sequence indices are set
                    MapRenderer.animations[MapRenderer.currentSheet].drawFrameCells(g, 
                            MapRenderer.currentFrame, MapRenderer.currentSequence, x, y, -1, -1, false);
                }
                
                // Restore default sprite array
                SpriteAnimation.setSprites(savedSprites);
            }
        }
    }
    
    public static boolean isCellEmpty(final int ignored, final int frameIdx) {
        // This reads cell 2, ignoring the first argument. The sheet must already have
        // been loaded by drawSprite, because state pairs only exist after that.
        MapRenderer.currentSheet = getSheet(2, frameIdx);
        MapRenderer.currentFrame = getFrame(2, frameIdx);
        MapRenderer.currentSequence = getSequence(2, frameIdx);
        final short[] state = MapRenderer.animationStates[MapRenderer.currentSheet][MapRenderer.currentFrame];
        
        // A frame counts as empty only while both values of its state pair are still zero.
        if (state[0] == 0 && state[1] == 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Call this before showing a new scrolling text, so that it starts from the top.
     */
    public static final void resetScroll() {
        MapRenderer.scrollY = 0;
    }

    public static final int drawWrappedText(final Graphics g, final String text,
            final int cellIdx, final int frameIdx,
            final int anchor, final int style, final int extra) {
        final short[] bounds = getBounds(cellIdx, frameIdx);

        // Cells with field 14 set scroll their text vertically
        if (cells[cellIdx][frameIdx][14] >= 0) {
            lastTextHeight = GameUtil.drawTextBlock(g, text, scrollY,
                    bounds[0], bounds[1], bounds[2], bounds[3],
                    anchor, style, -1);
            if (lastTextHeight > bounds[3]) {
                scrollY -= 2;
                if (scrollY < -lastTextHeight - 10) {
                    scrollY = bounds[3];
                }
            } else {
                // Text that fits is pinned in place and not scrolled.
                scrollY = 0;
            }
        } else {
            // This branch does not update lastTextHeight, so the value returned comes from an
            // earlier scrolling draw.
            GameUtil.drawTextBlock(g, text, 0,
                    bounds[0], bounds[1], bounds[2], bounds[3],
                    anchor, style, extra);
        }
        return lastTextHeight;
    }

    public static final void drawTextAligned(final Graphics g, final String text,
            final int cellIdx, final int frameIdx,
            final int style, final int extra, final int anchor) {
        if (text == null) return;
        
        // A negative anchor means the cell's own stored anchor is used.
        final int resolvedAnchor = (anchor < 0) ? getAnchor(cellIdx, frameIdx) : anchor;
        drawWrappedText(g, text, cellIdx, frameIdx, resolvedAnchor, style, extra);
    }
    
    /**
     * Draws one line of outlined text at the anchor point of a cell's bounds: x at the left edge,
     * the middle (HCENTER) or the right edge (RIGHT), y at the top or the bottom (BOTTOM).
     */
    public static final void drawLabel(final Graphics g, final String text,
            final int cellIdx, final int frameIdx,
            final int anchor, final int color, final int outline) {
        final short[] b = getBounds(cellIdx, frameIdx);
        final int x = b[0] + ((anchor & Graphics.HCENTER) != 0 ? b[2] >> 1 : (anchor & Graphics.RIGHT) != 0 ? b[2] : 0);
        final int y = b[1] + ((anchor & Graphics.BOTTOM) != 0 ? b[3] : 0);
        GameUtil.drawText(g, text, x, y, anchor, color, outline);
    }

    /**
     * Same result as getBounds, for callers that hold short indices.
     */
    public static short[] getBoundsShort(final short cellIdx, final short frameIdx) {
        final short[] bounds = new short[4];
        System.arraycopy(cells[cellIdx][frameIdx], 9, bounds, 0, bounds.length);
        bounds[0] += MapRenderer.offsetX;
        bounds[1] += MapRenderer.offsetY;
        return bounds;
    }
}
