import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet image with optional palette variants. Each palette's image
 * is built by patching the palette colours into the PLTE chunk of the stored
 * PNG data.
 */
public final class SpriteSheet {

    // ------------------------------------------------------------------ //
    //  Fields
    // ------------------------------------------------------------------ //

    /** True when frame sizes and offsets are stored in the file. */
    private boolean hasOffsets;
    private short   frameCount;

    /**
     * width/height of each frame:
     * frameSizes[frame * 2]     = width
     * frameSizes[frame * 2 + 1] = height
     */
    private short[] frameSizes;

    /**
     * Source position of each frame within the sheet image:
     * frameOffsets[frame * 2]     = x
     * frameOffsets[frame * 2 + 1] = y
     */
    private short[] frameOffsets;

    private byte    paletteCount;

    /** Palette data length per palette; 0 or less means a single image. */
    private short   frameLength;

    /** Colour data of all palettes: length = paletteCount * frameLength. */
    private byte[]  pixelData;

    /** PNG data whose PLTE chunk is patched for each palette. */
    private byte[]  paletteData;

    /** One sheet Image per colour palette, built on demand. */
    private Image[] palettes;

    private Image[] frameImages;

    private int     currentPalette;
    private Image   currentImage;

    // ------------------------------------------------------------------ //
    //  buildFrame  –  PLTE chunk patching
    // ------------------------------------------------------------------ //

    // CRC-32 lookup table (PNG spec)
    private static int[] crcTable;

    /**
     * Copies one palette's colour data into the PLTE chunk of the PNG in
     * {@code pngBuffer} and recomputes that chunk's CRC.
     *
     * <pre>
     * Byte layout:
     *   [0..7]   PNG signature
     *   [8..]    Chunks:  length(4) + type(4) + data(length) + CRC(4)
     * </pre>
     *
     * @param pngBuffer          PNG data (modified in-place)
     * @param indexedPixels      colour data of all palettes
     * @param frameIndex         which palette to copy
     * @param pixelByteCount     bytes per palette
     */
    private static void buildFrame(byte[] pngBuffer, byte[] indexedPixels,
                                   int frameIndex, int pixelByteCount) {

        // Locate the PLTE chunk within the PNG data.
        // We patch only the PLTE chunk's colour data, then recompute the CRC.
        int ptr = 8; // skip 8-byte PNG signature
        // plteDataOffset ends up at the 'P' of the PLTE type field, so the chunk length sits in
        // the four bytes before it and the colour data starts four bytes after it.
        int plteDataOffset = 8;

        // No end check: if the PNG has no PLTE chunk the scan walks past the chunk list and ends
        // in an ArrayIndexOutOfBoundsException.
        while (true) {
            // Chunk lengths are big-endian per PNG; a length with the top bit set would come out
            // negative here.
            int chunkLen = (pngBuffer[ptr]   & 0xFF) << 24
                         | (pngBuffer[ptr+1] & 0xFF) << 16
                         | (pngBuffer[ptr+2] & 0xFF) << 8
                         | (pngBuffer[ptr+3] & 0xFF);

            // Check for "PLTE"
            if ((pngBuffer[ptr+4] == 'P') && (pngBuffer[ptr+5] == 'L')
                    && (pngBuffer[ptr+6] == 'T') && (pngBuffer[ptr+7] == 'E')) {
                plteDataOffset = ptr + 4; // start of the PLTE chunk type
                break;
            }
            // Each chunk adds 12 bytes to its data length, for example a 13-byte IHDR advances ptr
            // by 25.
            ptr += chunkLen + 4 + 4 + 4; // length + type + data + CRC
        }

        // The copy length comes from the PLTE chunk itself, not from pixelByteCount, so each
        // palette's stored data must be at least that long or arraycopy throws.
        int chunkDataLen = (pngBuffer[plteDataOffset - 4] & 0xFF) << 24
                         | (pngBuffer[plteDataOffset - 3] & 0xFF) << 16
                         | (pngBuffer[plteDataOffset - 2] & 0xFF) << 8
                         | (pngBuffer[plteDataOffset - 1] & 0xFF);

        // Copy the palette's colour data into the PLTE chunk.
        int frameStart = frameIndex * pixelByteCount;
        // This overwrites paletteData in place, so the bytes always hold the most recently built
        // palette.
        System.arraycopy(indexedPixels, frameStart,
                         pngBuffer, plteDataOffset + 4, chunkDataLen);

        // CRC covers the chunk type and the chunk data.
        int crcStart = plteDataOffset;            // 'P' of PLTE
        // The four CRC bytes start at crcEnd; the CRC covers the 4 type bytes plus chunkDataLen
        // data bytes but not the length field.
        int crcEnd   = plteDataOffset + 4 + chunkDataLen; // last byte before CRC

        // Build CRC table once
        if (crcTable == null) {
            // The table is built lazily on first use and shared by every sheet; two threads
            // building it at once would each produce the same values.
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = ((c & 1) == 1) ? 0xEDB88320 ^ (c >>> 1) : (c >>> 1);
                crcTable[n] = c;
            }
        }
        // Standard CRC-32 with reflected polynomial 0xEDB88320, initial value all ones and final
        // inversion, as PNG requires.
        int crc = 0xFFFFFFFF;
        for (int i = crcStart; i < crcEnd; i++)
            crc = crcTable[(crc ^ pngBuffer[i]) & 0xFF] ^ (crc >>> 8);
        crc = ~crc;

        // The CRC is written big-endian; the arithmetic shift after masking still keeps only the
        // low byte in the cast.
        pngBuffer[crcEnd]   = (byte)((crc & 0xFF000000) >> 24);
        pngBuffer[crcEnd+1] = (byte)((crc & 0x00FF0000) >> 16);
        pngBuffer[crcEnd+2] = (byte)((crc & 0x0000FF00) >> 8);
        pngBuffer[crcEnd+3] = (byte)( crc & 0x000000FF);
    }

    // ------------------------------------------------------------------ //
    //  Public API
    // ------------------------------------------------------------------ //

    /**
     * Draws one frame.
     *
     * @param g                 graphics context
     * @param frameIndex        frame to draw (0-based)
     * @param x                 screen x (top-left of frame)
     * @param y                 screen y (top-left of frame)
     * @param width             override width  (negative = use intrinsic width)
     * @param height            override height (negative = use intrinsic height)
     * @param anchor            unused; frames are always drawn from their top-left corner
     * @param transform         passed through to the draw call
     */
    public final void drawFrame(Graphics g, int frameIndex,
                                int x, int y, int width, int height,
                                int anchor, int transform) {

        // A negative width or height falls back to the stored frame size; frameSizes exists only
        // when the file had format byte 0.
        if (width  < 0) width  = frameSizes[frameIndex << 1];
        if (height < 0) height = frameSizes[(frameIndex << 1) + 1];

        // Palette-swap sheets have currentImage set by setPalette, so the frameImages branch runs
        // only when no sheet image is active.
        if (currentImage == null) {
            // frameImages is laid out palette-major: index = frame + frameCount * palette, for
            // example frame 3 of palette 2 with 10 frames is slot 23.
            Image frameImg = frameImages[frameIndex + frameCount * currentPalette];
            GameUtil.drawImageRegion(g, frameImg,
                       0, 0, width, height,
                       x, y, Graphics.TOP | Graphics.LEFT, transform);
        } else {
            short ox = frameOffsets[frameIndex << 1];
            short oy = frameOffsets[(frameIndex << 1) + 1];
            GameUtil.drawImageRegion(g, currentImage,
                       ox, oy, width, height,
                       x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    public final int getFrameWidth(int frameIndex) {
        return frameSizes[frameIndex << 1];
    }

    public final int getFrameHeight(int frameIndex) {
        return frameSizes[(frameIndex << 1) + 1];
    }

    /**
     * Loads a SpriteSheet from {@code src}.
     *
     * <p>File format:</p>
     * <pre>
     *   byte   format                 // 0 = sizes and offsets follow
     *   short  frameCount
     *   ( short w, short h ) * frameCount   // only if format == 0
     *   ( short x, short y ) * frameCount   // only if format == 0
     *   byte   paletteCount
     *   short  frameByteSize          // &lt;= 0 = single image
     *   [if frameByteSize > 0]
     *     byte[] pixelData            // paletteCount * frameByteSize
     *     int    pngDataLength
     *     byte[] pngData
     *   [if frameByteSize &lt;= 0]
     *     int    pngDataLength
     *     byte[] pngData
     * </pre>
     */
    public static SpriteSheet load(DataInputStream src) {
        SpriteSheet sheet = new SpriteSheet();
        try {
            // Any non-zero format byte means sizes and offsets are absent, leaving frameSizes and
            // frameOffsets null.
            sheet.hasOffsets = src.readByte() == 0;
            sheet.frameCount = src.readShort();

            // Frame sizes and source positions.
            if (sheet.hasOffsets) {
                sheet.frameSizes = new short[sheet.frameCount << 1];
                for (int i = 0; i < sheet.frameCount; i++) {
                    sheet.frameSizes[i << 1]       = src.readShort(); // width
                    sheet.frameSizes[(i << 1) + 1] = src.readShort(); // height
                }
                sheet.frameOffsets = new short[sheet.frameCount << 1];
                for (int i = 0; i < sheet.frameCount; i++) {
                    sheet.frameOffsets[i << 1]       = src.readShort(); // x
                    sheet.frameOffsets[(i << 1) + 1] = src.readShort(); // y
                }
            }

            sheet.paletteCount = src.readByte();
            sheet.palettes     = new Image[sheet.paletteCount];

            short byteSize = src.readShort();
            sheet.frameLength = byteSize;

            // A positive size selects palette swapping; zero or negative loads one plain PNG.
            if (byteSize > 0) {
                // --- Palette-swap format ---
                sheet.pixelData = new byte[sheet.paletteCount * byteSize];
                src.readFully(sheet.pixelData);

                byte[] pngData = new byte[src.readInt()];
                src.readFully(pngData);
                sheet.paletteData = pngData;

                sheet.frameImages = new Image[sheet.frameCount * sheet.paletteCount];
                // -1 differs from every valid index so that setPalette(0) is not skipped by its
                // already-active check.
                sheet.currentPalette = -1;
                sheet.setPalette(0);

            } else {
                // --- Single image format ---
                byte[] pngData = new byte[src.readInt()];
                src.readFully(pngData);
                sheet.currentImage = Image.createImage(pngData, 0, pngData.length);
            }

        } catch (Throwable t) {
            // rethrow lets checked exceptions such as IOException escape without a throws clause.
            throw rethrow(t);
        }
        return sheet;
    }

    /** Release all image and array references; allows GC to reclaim memory. */
    public final void release() {
        frameSizes   = null;
        frameOffsets = null;
        pixelData    = null;
        paletteData  = null;
        palettes     = null;
        frameImages  = null;
        pixelData    = null;
        paletteData  = null;
        currentImage = null;
        frameImages  = null;
    }

    // ------------------------------------------------------------------ //
    //  setPalette  –  lazily build and cache each palette Image
    // ------------------------------------------------------------------ //

    /**
     * Activates a colour palette.  On first use of a palette index, its
     * colours are patched into the PNG data and the sheet image is created
     * from it via {@code Image.createImage(byte[], int, int)}.
     * Later calls for the same palette index reuse the cached image.
     *
     * @param index palette index (0 … paletteCount-1)
     */
    private void setPalette(int index) {
        if (frameLength <= 0 || index == currentPalette) {
            return;
        }

        if (paletteCount <= 0) {
            throw new IllegalArgumentException(
                "ContractionMLG->setPallette():Pallette index is illegal!");
        }

        if (index == currentPalette) {
            return; // already active
        }
        // Recording the index before the image is built means a failing createImage leaves
        // currentPalette pointing at a palette with no image.
        currentPalette = index;
        currentImage   = null;

        if (palettes[currentPalette] == null) {

            // Patch the PNG data in-place with this palette's colours.
            buildFrame(paletteData, pixelData, currentPalette, frameLength);

            // Create the palette Image from the now-patched PNG bytes.
            currentImage = palettes[currentPalette] =
                Image.createImage(paletteData, 0, paletteData.length);

            // Release raw data once all palettes are built.
            for (int i = 0; i < paletteCount; i++) {
                // The raw data is kept while any palette is still unbuilt, because later builds
                // patch the same PNG bytes.
                if (palettes[i] == null) return;
            }
            // After this, every palette is cached, so later calls only take the else branch.
            pixelData   = null;
            paletteData = null;

        } else {
            currentImage = palettes[currentPalette];
        }
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates unchanged;
        // the declared return value is never produced.
        throw (T) thrown;
    }
}
