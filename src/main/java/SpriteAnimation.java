/*
 * Holds one animation set parsed from a binary stream by read, and draws it through the
 * SpriteSheet array shared via setSprites. A draw call turns an entry and frame into a pair of
 * shorts in pageWords. The first short names a frame, whose packed cells each point into
 * frameTable for a sprite id and sprite frame, with a signed offset and an orientation. Callers
 * keep a two-short state per animation, the current frame and a tick count, which drawFrame and
 * drawFrameClipped step through advance after drawing. The second short carries per-frame flag
 * nibbles.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {

	/**
	 * Shorts per entry frame in pageWords: a frame word, then a flag word.
	 */
	private static short PAGE_WORD_SIZE = 2;

	/**
	 * getBox returns these arrays themselves, so each result is overwritten by the next call for
	 * the same table.
	 */
	private static short[] scratchB = new short[4];
	private static short[] scratchA = new short[4];

	/**
	 * Shared by every instance and indexed by sprite id; setSprites must run before any drawing.
	 */
	private static SpriteSheet[] sprites;
	private short[] auxBuffer;

	private short keyCount;
	private short[] keys;
	private short[] spriteIndices;
	private short[][] firstRefs;
	private short[][] secondRefs;

	private short frameTableCount;
	/**
	 * Each int packs a sprite id in its high 16 bits and a frame of that sprite in its low 16.
	 */
	private int[] frameTable;

	private short frameCount;
	/**
	 * Two bytes per frame: an unsigned record number into sourceA, then one into sourceB.
	 */
	private byte[] frameOffsets;
	private byte[] cellCounts;
	private short[] cellStart;

	private short cellCount;
	/**
	 * Each int packs orientation in bits 28-30, a frameTable index in bits 18-27, and 9-bit signed
	 * x and y offsets in bits 9-17 and 0-8.
	 */
	private int[] cells;

	public short entryCount;

	private byte[] entryData;
	public byte[] entryCounts;
	public short[] entryStarts;

	private short pageWordCount;
	/**
	 * Per entry frame, the first short holds a frame index in bits 0-9 and a duration in bits
	 * 10-14; the second holds four flag nibbles.
	 */
	public short[] pageWords;

	private short sourceACount;
	private short sourceBCount;
	private short[] sourceA;
	private short[] sourceB;

	private short extraCount;
	private byte[] extraData;

	private short[] defaultState = new short[2];
	private boolean dirty = false;

	public static void setSprites(SpriteSheet[] sheets) {
		sprites = sheets;
	}

	public static SpriteSheet[] getSprites() {
		return sprites;
	}

	public final void drawFrameCentered(Graphics graphics, int entry,
			short[] state, int x, int y, boolean flip, short[] extra) {
		// Draws the state's current frame at screen centre 160,120, unmirrored, and does not
		// advance the state.
		drawCellAt(graphics, entry, state[0], 160, 120, false);
	}

	public final void drawFrame(Graphics graphics, int entry, short[] state,
			int x, int y, boolean flip) {
		// Drawing comes first, so the frame shown is the one the state held on entry.
		drawCellOffset(graphics, entry, state[0], x, y, flip);
		advance((short) entry, state);
	}

	public final void drawFrameClipped(Graphics graphics, int entry,
			short[] state, int x, int y, int clipWidth, int clipHeight,
			boolean flip) {
		drawFrameCells(graphics, entry, state[0], x, y, clipWidth, clipHeight,
				flip);
		advance((short) entry, state);
	}

	public final void drawCellAt(Graphics graphics, int entry, int frame,
			int x, int y, boolean flip) {
		drawCellOffset(graphics, entry, frame, x, y, flip);
	}

	public final void drawCell(Graphics graphics, int entry, int frame, int x,
			int y, boolean flip) {
		drawCellAt(graphics, entry, frame, x, y, flip);
	}

	public final void drawCellOffset(Graphics graphics, int entry, int frame,
			int x, int y, boolean flip) {
		drawFrameCells(graphics, entry, frame, x, y, -1, -1, flip);
	}

	// Draw all cells/sprites for a frame
	public final void drawFrameCells(Graphics graphics, int entry, int frame,
			int baseX, int baseY, int clipWidth, int clipHeight, boolean flip) {
		// Entry start plus frame times two gives the frame word; entry start 10 and frame 3 read
		// pageWords[16].
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE;
		int frameIndex = pageWords[flag] & 0x3FF;
		for (int cellIndex = 0; cellIndex < cellCounts[frameIndex]; cellIndex++) {
			int cellRef = cellStart[frameIndex] + cellIndex;
			int cellIndexRef = (cells[cellRef] >> 18) & 0x3FF;
			int offX = (cells[cellRef] >> 9) & 0x1FF;
			int offY = cells[cellRef] & 0x1FF;
			int orient = (cells[cellRef] >> 28) & 0x07;
			// Sign-extends the 9-bit offsets: raw 0x1F6 (502) becomes 502 - 512 = -10.
			if ((offX & 1 << 8) != 0) {
				offX |= -1 << 9;
			}
			if ((offY & 1 << 8) != 0) {
				offY |= -1 << 9;
			}
			int spriteIndex = (frameTable[cellIndexRef] >> 16) & 0xFFFF;
			int spriteFrame = frameTable[cellIndexRef] & 0xFFFF;
			SpriteSheet spr = findSprite(spriteIndex);
			// A missing sheet stops the whole frame, so later cells are not drawn either.
			if (spr == null) {
				return;
			}
			if (flip) {
				// mirror the cell's orientation horizontally
				switch (orient) {
				// 0 and 4 swap, 2 and 5 swap, 1 becomes 6 and 3 becomes 7; 6 and 7 stay as they
				// are.
				case 0:
					orient = 4;
					break;
				case 4:
					orient = 0;
					break;
				case 2:
					orient = 5;
					break;
				case 5:
					orient = 2;
					break;
				case 1:
					orient = 6;
					break;
				case 3:
					orient = 7;
					break;
				}
				// Reflects the cell about baseX: with offX 10 and width 24 it spans baseX - 34 to
				// baseX - 10 instead of baseX + 10 to baseX + 34. Orientations 6 and 7 use the
				// frame height as that extent.
				if (orient == 6 || orient == 7) {
					offX = -offX - spr.getFrameHeight(spriteFrame);
				} else {
					offX = -offX - spr.getFrameWidth(spriteFrame);
				}
			}
			spr.drawFrame(graphics, spriteFrame, baseX + offX, baseY + offY,
					clipWidth, clipHeight, Graphics.LEFT | Graphics.TOP, orient);
		}
	}

	public final void clearDirty() {
		dirty = false;
	}

	// locate the specific sprite from the array of cached sprites
	private SpriteSheet findSprite(int id) {
		int i;
		// read fills spriteIndices as a copy of keys, so a found id selects sprites at that same
		// id.
		for (i = 0; i < keyCount && keys[i] != id; i++)
			;
		SpriteSheet spr = sprites[spriteIndices[i]];
		return spr;
	}

	public final short[] getBox(byte buffer, int base, int frame) {
		int bufferOffset;
		int flag = entryStarts[base] + frame * PAGE_WORD_SIZE;
		int frameIndex = pageWords[flag] & 0x3FF;
		switch (buffer) {
		case 1:
			// The byte is read unsigned and scaled by four shorts per record, so byte 3 copies
			// sourceA[12..15].
			bufferOffset = frameOffsets[frameIndex << 1] & 0xFF;
			bufferOffset <<= 2;
			System.arraycopy(sourceA, bufferOffset, scratchA, 0, 4);
			return scratchA;
		case 2:
			bufferOffset = frameOffsets[(frameIndex << 1) + 1] & 0xFF;
			bufferOffset <<= 2;
			System.arraycopy(sourceB, bufferOffset, scratchB, 0, 4);
			return scratchB;
		default:
			return null;
		}
	}

	public final boolean isFlagSet(int entry, int frame) {
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
		if (pageWords[flag] != 0) {
			return true;
		}
		return false;
	}

	public final void setFlag(int entry, int frame) {
		// Writes 1 over the whole flag word, clearing its other nibbles.
		pageWords[entryStarts[entry] + frame * PAGE_WORD_SIZE + 1] = 1;
	}

	public final boolean hasAnyFlag(int entry) {
		for (int frame = 0; frame < entryCounts[entry]; frame++) {
			int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
			if (pageWords[flag] != 0) {
				return true;
			}
		}
		return false;
	}

	public final int getFrameFlags(int entry, int frame) {
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
		// Bits 0-3 of the flag word; the next three methods read bits 4-7, 8-11 and 12-15 the same
		// way.
		return pageWords[flag] & 0xF;
	}

	public final int getRotation(int entry, int frame) {
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
		return (pageWords[flag] & 0xF0) >> 4;
	}

	public final int getFrameStep(int entry, int frame) {
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
		return (pageWords[flag] & 0xF00) >> 8;
	}

	public final int getNibble3(int entry, int frame) {
		int flag = entryStarts[entry] + frame * PAGE_WORD_SIZE + 1;
		return (pageWords[flag] & 0xF000) >> 12;
	}

	public final boolean isAtLast(int entry, short[] animState) {
		if (animState == null) {
			animState = defaultState;
		}
		// True on the entry's last frame whatever the tick count.
		if (animState[0] == entryCounts[entry] - 1) {
			return true;
		}
		return false;
	}

	// get sub animation count for this animation entry
	public final int getCount(int entry) {
		return entryCounts[entry];
	}

	public final int getDuration(int entry, int frame) {
		int framePtr = entryStarts[entry] + frame * PAGE_WORD_SIZE;
		// Five bits give 0 to 31 ticks; 0 makes advance hold the frame.
		return (pageWords[framePtr] >> 10) & 0x1F;
	}

	public final void advance(short entry, short[] animState) {
		animState[1]++;
		int frameStart;
		int duration;
		// Stays on the frame while its duration is 0 or not yet reached. With duration 3 the tick
		// goes to 1, then 2, and the third call resets it to 0 and moves on, so each frame lasts
		// three calls.
		if (entry < entryStarts.length
				&& (frameStart = entryStarts[entry] + animState[0] * PAGE_WORD_SIZE) < pageWords.length
				&& ((duration = (pageWords[frameStart] >> 10) & 0x1F) == 0 || animState[1] < duration)) {
			return;
		}
		animState[1] = 0;
		animState[0]++;
		if (animState[0] < entryCounts[entry]) {
			return;
		}
		// Past the last frame the entry loops back to frame 0.
		animState[0] = 0;
	}

	public static SpriteAnimation read(DataInputStream stream)
			throws IOException {
		SpriteAnimation anim = new SpriteAnimation();

		// store animation keys
		anim.keyCount = stream.readShort();
		// The stream must hold each table in this order, after its count.
		anim.keys = new short[anim.keyCount];
		anim.spriteIndices = new short[anim.keyCount];
		anim.firstRefs = new short[anim.keyCount][];
		anim.secondRefs = new short[anim.keyCount][];
		for (int i = 0; i < anim.keyCount; i++) {
			anim.keys[i] = stream.readShort();
			anim.spriteIndices[i] = anim.keys[i];
		}

		for (int i = 0; i < anim.keyCount; i++) {
			short firstCount = stream.readShort();
			anim.firstRefs[i] = new short[firstCount];
			for (int j = 0; j < firstCount; j++) {
				anim.firstRefs[i][j] = stream.readShort();
			}
		}

		for (int i = 0; i < anim.keyCount; i++) {
			// This count is one signed byte, unlike the short count above.
			byte secondCount = stream.readByte();
			anim.secondRefs[i] = new short[secondCount];
			for (int j = 0; j < secondCount; j++) {
				anim.secondRefs[i][j] = stream.readShort();
			}
		}

		// store cell table
		anim.frameTableCount = stream.readShort();
		anim.frameTable = new int[anim.frameTableCount];
		for (int i = 0; i < anim.frameTableCount; i++) {
			anim.frameTable[i] = stream.readInt();
		}

		// store animation frames
		anim.frameCount = stream.readShort();
		anim.frameOffsets = new byte[anim.frameCount << 1];
		stream.readFully(anim.frameOffsets);
		anim.cellCounts = new byte[anim.frameCount];
		stream.readFully(anim.cellCounts);
		anim.cellStart = new short[anim.frameCount + 1];
		for (int i = 0; i < anim.cellStart.length; i++) {
			anim.cellStart[i] = stream.readShort();
		}

		// store cells
		anim.cellCount = stream.readShort();
		anim.cells = new int[anim.cellCount];
		for (int i = 0; i < anim.cellCount; i++) {
			anim.cells[i] = stream.readInt();
		}

		// store animation entries
		anim.entryCount = stream.readShort();
		anim.entryData = new byte[anim.entryCount];
		stream.readFully(anim.entryData);
		anim.entryCounts = new byte[anim.entryCount];
		stream.readFully(anim.entryCounts);
		anim.entryStarts = new short[anim.entryCount + 1];
		for (int i = 0; i < anim.entryStarts.length; i++) {
			anim.entryStarts[i] = stream.readShort();
		}

		// store page data
		anim.pageWordCount = stream.readShort();
		// pageWordCount counts pairs, so twice as many shorts are read.
		anim.pageWords = new short[anim.pageWordCount << 1];
		for (int i = 0; i < anim.pageWords.length; i++) {
			anim.pageWords[i] = stream.readShort();
		}

		// store the two tables of four-short records
		anim.sourceACount = stream.readShort();
		anim.sourceBCount = stream.readShort();
		anim.sourceA = new short[anim.sourceACount << 2];
		anim.sourceB = new short[anim.sourceBCount << 2];
		for (int i = 0; i < anim.sourceA.length; i++) {
			anim.sourceA[i] = stream.readShort();
		}
		for (int i = 0; i < anim.sourceB.length; i++) {
			anim.sourceB[i] = stream.readShort();
		}

		// store extra data...
		anim.extraCount = stream.readShort();
		anim.extraData = new byte[(anim.extraCount) * 5];
		stream.readFully(anim.extraData);

		if (anim.auxBuffer == null)
			anim.auxBuffer = new short[anim.keyCount];
		short[] frameLookup = new short[anim.keyCount];
		System.arraycopy(anim.auxBuffer, 0, frameLookup, 0, anim.keyCount);
		return anim;
	}

	public final void markUsed(long[] bitset) {
		for (int i = 0; i < keys.length; i++) {
			// Sets bit id % 64 of bitset[id >> 6] for each key and its secondRefs but not
			// firstRefs; id 70 sets bit 6 of bitset[1]. bitset must reach the largest id.
			bitset[keys[i] >> 6] |= 1L << (keys[i] % 64);
			for (int j = 0; j < secondRefs[i].length; j++) {
				bitset[secondRefs[i][j] >> 6] |= 1L << (secondRefs[i][j] % 64);
			}
		}
	}

	public final void release() {
		// keys, cellStart, entryStarts and the ref tables are kept, so markUsed still works, but
		// drawing and frame queries need the tables nulled here.
		frameTable = null;
		frameOffsets = null;
		cellCounts = null;
		cells = null;
		entryData = null;
		entryCounts = null;
		pageWords = null;
		sourceA = null;
		sourceB = null;
		extraData = null;
	}

	// draw all sprites
	public final void drawFrames(Graphics graphics, int frame, int baseX,
			int baseY, int clipWidth, int clipHeight, boolean flip) {
		// draw all cells for current frame
		for (int cellIndex = 0; cellIndex < cellCounts[frame]; cellIndex++) {
			// frame is used directly as a frame index, skipping the entry lookup, and cells are
			// drawn unmirrored.
			int cellRef = cellStart[frame] + cellIndex;
			int cellIndexRef = (cells[cellRef] >> 18) & 0x3FF;
			int offX = (cells[cellRef] >> 9) & 0x1FF;
			int offY = cells[cellRef] & 0x1FF;
			int orient = (cells[cellRef] >> 28) & 0x07;
			if ((offX & 1 << 8) != 0) {
				offX |= -1 << 9;
			}
			if ((offY & 1 << 8) != 0) {
				offY |= -1 << 9;
			}
			int spriteIndex = (frameTable[cellIndexRef] >> 16) & 0xFFFF;
			int spriteFrame = frameTable[cellIndexRef] & 0xFFFF;
			SpriteSheet spr = findSprite(spriteIndex);
			if (spr == null) {
				return;
			}
			spr.drawFrame(graphics, spriteFrame, baseX + offX, baseY + offY,
					clipWidth, clipHeight, Graphics.LEFT | Graphics.TOP, orient);
		}
	}

	public final void resetDefault() {
		// isAtLast uses this state when given null; it is set to frame 1, tick 0.
		defaultState[0] = 1;
		defaultState[1] = 0;
	}
}
