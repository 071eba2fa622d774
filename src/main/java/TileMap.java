/*
 * Loads the tile maps of a level from the packed "m" resource, keeps their per-cell layers, and
 * draws them together with the objects that stand on them. loadLevel reads each map the level
 * lists, then the tile sets and record sets those maps name. It then loads or frees sprite sheets
 * in objects by comparing the sheet ids now needed with a bitmask of the sheets already held.
 * switchMap makes one held map current and binds its set arrays, and paint and the cell lookups
 * then read them through the static currentLevel. paint draws a background and the tile layer,
 * then the cell records, sprites and projectiles it finds by scanning the attribute and extra
 * layers around the view.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Map size in cells. Every layer array below holds columns * rows bytes stored row by row, so
     * cell (col, row) is at row * columns + col.
     */
    private short columns;
    private short rows;
    private byte tileWidth;
    private byte tileHeight;
    /**
     * Map size in pixels, set once at load as cell count times tile size and cast to short.
     */
    private short pixelWidth;
    private short pixelHeight;
    /**
     * Tile layer. Each byte, read as 0 to 255, indexes a pair in tileFrames; 255 leaves the cell
     * undrawn.
     */
    private byte[] tiles;
    /**
     * Attribute layer. -1 marks an empty cell, 0 and up index a record in cellRecords, and -2 down
     * to -122 point to slot -value - 2 of the shared cellCounts and cellEntries tables.
     */
    private byte[] attributes;
    /**
     * Type layer. A value above zero is checked before the attribute layer in getTileKind and
     * getCollisionType.
     */
    private byte[] types;
    /**
     * Extra layer, not stored in the resource. It starts all zero, and values below -87 name a
     * projectile pool slot that paint draws.
     */
    private byte[] extras;

    /**
     * Number of the shared tile set this map uses, read from the map header.
     */
    private byte setIndex;
    /**
     * Pairs of (sheet, frame) bytes, bound to tileSetA[setIndex] by switchMap. A frame reference n
     * reads entries 2n and 2n + 1.
     */
    private byte[] tileIndexMap;
    /**
     * Pairs of (frame reference, transform) bytes, bound to tileSetB[setIndex] by switchMap. Tile
     * t reads entries 2t and 2t + 1, so half the length is the number of tiles.
     */
    private byte[] tileFrames;
    /**
     * Entry count of the set being read, kept between loop steps in loadLevel.
     */
    private static byte subCount;
    /**
     * Per set: the sheet ids it needs, which are marked into the sheet bitmask at load, and one
     * short array per id read from the resource. Both are indexed by set number and shared by
     * every map that names that set.
     */
    private static short[][] entryIds;
    private static short[][][] entryData;
    /**
     * Raw pair bytes of each loaded set. loadLevel reads a set again only when its entryIds slot
     * is null.
     */
    private static byte[][] tileSetA;
    private static byte[][] tileSetB;

    /**
     * Number of the shared record set this map uses, read from the map header.
     */
    private byte attrIndex;
    /**
     * Pairs of (sheet, frame) bytes, bound to recordSetA[attrIndex] by switchMap and reached
     * through a cell record part's frame reference.
     */
    private byte[] spriteRefs;
    /**
     * Cell records bound to recordSetB[attrIndex]. Each record is a run of 4-byte parts (frame
     * reference, transform, dx, dy) that are drawn as a group at one cell.
     */
    private byte[][] cellRecords;
    private static byte entryCount;
    /**
     * Record-set counterparts of entryIds and entryData. They are filled the same way and also
     * feed the sheet bitmask.
     */
    private static short[][] entryIdsB;
    private static short[][][] entryDataB;
    private static byte[][] recordSetA;
    private static byte[][][] recordSetB;

    /**
     * Per-frame view state written by paint: the view origin in pixels, the visible cell range
     * with its end exclusive, and the negative pixel offset of the first cell.
     */
    private static int viewX, viewY, startCol, startRow, offsetX, offsetY, endCol, endRow;
    /**
     * Cells needed to cover a 320 by 240 view at the current tile size, computed by
     * computeScreenTiles.
     */
    private static byte tilesAcross, tilesDown;
    private static int spriteDrawCapacity = World.spriteIndex.length;
    private static int tileDrawCapacity = World.spriteIndex.length + 100;
    /**
     * Deferred draws stored as triples of (kind, x, y). spriteDraw holds sprites whose attribute 4
     * is 100, which are drawn last. tileDraw holds cell records (negative kind) and other sprites,
     * which are drawn in scan order.
     */
    private static short[] spriteDraw = new short[spriteDrawCapacity * 3];
    private static short[] tileDraw = new short[tileDrawCapacity * 3];
    private static int spriteCount, tileDrawCount;
    /**
     * Deferred projectiles stored as triples of (pool slot, screen x, screen y). effectCount
     * counts ints, not projectiles.
     */
    private static int[] effectQueue = new int[120];
    private static short effectCount;
    /**
     * Bitmask of the sprite sheets held in objects, 64 ids per long. It is sized once from
     * objectCount on the first loadLevel; for example, 70 sheets need two longs.
     */
    private static long[] dirtyBits;

    /**
     * Maps by map id, sized by allocateLevels. A null slot is a map that is not held.
     */
    private static TileMap[] levels;
    /**
     * Sprite sheets by id, loaded and released by loadLevel as dirtyBits changes.
     */
    public static SpriteSheet[] objects;
    private static int currentLevel;
    public static byte queueSize;
    /**
     * Attribute-layer cell indexes that flushQueue resets to -1.
     */
    public static short[] queue = new short[121];
    /**
     * Shared cell slots named by attributes -2 to -122. cellCounts[c] counts up to five entries
     * stored from cellEntries[c * 5], so 121 slots need 605 shorts. An entry below 120 goes
     * through World.spriteIndex; 120 or more names World.extraSprites[entry - 120].
     */
    public static byte[] cellCounts = new byte[121];
    /**
     * Number of sprite sheet ids. loadLevel reads objectCount + 1 sheet offsets and sizes
     * dirtyBits from it, so it must be set before the first load.
     */
    public static short objectCount;
    public static short[] cellEntries = new short[605];

    /**
     * Background image name for each level index, loaded by loadLevel.
     */
    private static final String[] backgroundNames = { "bg2", "bg5", "bg6", "bg3", "bg3", "bg3", "bg3", "bg3", "bg3", "bg4", "bg4", "bg4", "bg4", "bg4", "bg5", "bg5", "bg5", "bg5", "bg6", "bg6", "bg6", "bg3", "bg3", "bg3" };
    private static int currentIndex = 0;
    private static Image background = null;
    private static int backgroundWidth = 0;
    private static int backgroundHeight = 0;
    /**
     * Rows the scrolling background has moved down. paint adds one per frame and wraps it to zero
     * once it passes the image height.
     */
    private static int scrollOffset = 0;
    private static boolean scrolling = false;

    /**
     * Must run before loadLevel, which fills levels by map id, so count must exceed the largest
     * map id used.
     */
    public static void allocateLevels(final int count)
    {
        levels = new TileMap[count];
    }

    /**
     * Reads the packed "m" resource from its start on every call and skips whatever is already
     * held. Maps, then sets, then record sets, then sheets lie in blocks, each headed by a count
     * and count + 1 start offsets; the last offset is where the block ends. The skips only move
     * forward, so the ids read in each block must rise, which is why the set and record lists are
     * kept sorted. New maps get no bound tile or record arrays here; switchMap binds them.
     */
    public static void loadLevel(final int index)
    {
        currentIndex = index;
        // Only the bg5 levels 1, 14 and 17 scroll; every other background is drawn fixed.
        if (backgroundNames[index].startsWith("bg5"))
        {
            if (currentIndex == 1 || currentIndex == 14 || currentIndex == 17)
            {
                scrolling = true;
            }
            else
            {
                scrolling = false;
            }
        }
        else
        {
            scrolling = false;
        }
        // A missing image leaves background null, so paint draws none. The size and scroll offset
        // are then kept from the previous image.
        background = GameUtil.loadImage(backgroundNames[index]);
        if (background != null)
        {
            backgroundWidth = background.getWidth();
            backgroundHeight = background.getHeight();
            scrollOffset = 0;
        }
        try
        {
            if (dirtyBits == null)
            {
                dirtyBits = new long[(objectCount >> 6) + 1];
            }
            // Sheet bitmasks for this load. bitCurrent collects every sheet id named by the
            // level's sets and record sets; bitDrop and bitAdd hold its difference from dirtyBits.
            final long[] bitCurrent = new long[dirtyBits.length];
            final long[] bitDrop = new long[dirtyBits.length];
            final long[] bitAdd = new long[dirtyBits.length];
            final DataInputStream dis = GameUtil.openStream("m");
            // The values are read in order to move the stream past this table.
            final int[] loadingMapModel = new int[dis.readByte() + 1];
            for (int i = 0; i < loadingMapModel.length; ++i)
            {
                loadingMapModel[i] = dis.readInt();
            }
            // Start offsets of each map, counted from the end of this table. Entry i + 1 is where
            // map i ends.
            final int[] mapOffsets = new int[dis.readByte() + 1];
            for (int i = 0; i < mapOffsets.length; ++i)
            {
                mapOffsets[i] = dis.readInt();
            }
            // Id of the last map read, or -1 before any, so mapOffsets[b + 1] is the stream
            // position just after it.
            byte b = -1;
            // Set and record-set numbers are kept as strings, since Vector holds objects and
            // contains compares them with equals.
            final Vector setIndexes = new Vector();
            final Vector attrIndexes = new Vector();
            for (int j = 0; j < World.levelObjects[index].length; ++j)
            {
                final byte objectId = World.levelObjects[index][j];
                if (levels[objectId] == null)
                {
                    if (j == 0)
                    {
                        // The stream sits at the end of the table, so the offset itself is the
                        // distance to the map.
                        dis.skip(mapOffsets[objectId]);
                    }
                    else
                    {
                        // Example: with offsets 0, 100, 250, 400 and maps 0 and 2 to read, map 0
                        // follows a skip of 0 bytes, and then 250 - 100 = 150 bytes are skipped to
                        // reach map 2.
                        dis.skip(mapOffsets[objectId] - mapOffsets[b + 1]);
                    }
                    // Header fields, then three layers of columns * rows bytes each: tiles,
                    // attributes, types.
                    final TileMap mapDataHolder = new TileMap();
                    mapDataHolder.columns = dis.readShort();
                    mapDataHolder.rows = dis.readShort();
                    mapDataHolder.tileWidth = dis.readByte();
                    mapDataHolder.tileHeight = dis.readByte();
                    mapDataHolder.pixelWidth = (short)(mapDataHolder.columns * mapDataHolder.tileWidth);
                    mapDataHolder.pixelHeight = (short)(mapDataHolder.rows * mapDataHolder.tileHeight);
                    mapDataHolder.setIndex = dis.readByte();
                    mapDataHolder.attrIndex = dis.readByte();
                    mapDataHolder.tiles = new byte[mapDataHolder.columns * mapDataHolder.rows];
                    dis.readFully(mapDataHolder.tiles);
                    mapDataHolder.attributes = new byte[mapDataHolder.columns * mapDataHolder.rows];
                    dis.readFully(mapDataHolder.attributes);
                    mapDataHolder.types = new byte[mapDataHolder.columns * mapDataHolder.rows];
                    dis.readFully(mapDataHolder.types);
                    // Not stored in the resource, so it starts all zero.
                    mapDataHolder.extras = new byte[mapDataHolder.types.length];
                    // keep the set indexes sorted in ascending order
                    if (!setIndexes.contains(String.valueOf(mapDataHolder.setIndex)))
                    {
                        // Inserts before the first larger number, or appends if there is none; for
                        // example, adding 3 to [1, 4] gives [1, 3, 4].
                        boolean inserted = false;
                        for (int k = 0, size = setIndexes.size(); k < size; ++k)
                        {
                            final int sInt = Integer.parseInt((String)setIndexes.elementAt(k));
                            if (mapDataHolder.setIndex < sInt)
                            {
                                setIndexes.insertElementAt(String.valueOf(mapDataHolder.setIndex), k);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted)
                        {
                            setIndexes.addElement(String.valueOf(mapDataHolder.setIndex));
                        }
                    }
                    if (!attrIndexes.contains(String.valueOf(mapDataHolder.attrIndex)))
                    {
                        boolean inserted = false;
                        for (int l = 0, size = attrIndexes.size(); l < size; ++l)
                        {
                            final int aInt = Integer.parseInt((String)attrIndexes.elementAt(l));
                            if (mapDataHolder.attrIndex < aInt)
                            {
                                attrIndexes.insertElementAt(String.valueOf(mapDataHolder.attrIndex), l);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted)
                        {
                            attrIndexes.addElement(String.valueOf(mapDataHolder.attrIndex));
                        }
                    }
                    // Stored by map id rather than by position in the level list, so a map shared
                    // between levels stays held across loads.
                    levels[objectId] = mapDataHolder;
                    b = objectId;
                }
                else
                {
                    // A held map still needs its set and records, and their sheets.
                    setIndexes.addElement(String.valueOf(levels[objectId].setIndex));
                    attrIndexes.addElement(String.valueOf(levels[objectId].attrIndex));
                }
            }
            // Moves from the end of the last map read to the end of the map block. With no map
            // read, b is -1 and the skip starts from mapOffsets[0].
            dis.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[b + 1]);
            // The count is read unsigned, so up to 255 sets. The static arrays are sized by the
            // first load's count and kept for later loads.
            final int setCount = dis.readByte() & 0xFF;
            if (entryIds == null)
            {
                entryIds = new short[setCount][];
            }
            if (entryData == null)
            {
                entryData = new short[setCount][][];
            }
            if (tileSetA == null)
            {
                tileSetA = new byte[setCount][];
            }
            if (tileSetB == null)
            {
                tileSetB = new byte[setCount][];
            }
            // Same layout as the map block: setCount + 1 start offsets, with the last one marking
            // the block end.
            final int[] setOffsets = new int[setCount + 1];
            for (int i = 0; i < setOffsets.length; ++i)
            {
                setOffsets[i] = dis.readInt();
            }
            int lastSet = -1;
            for (int set = 0; set < setCount; ++set)
            {
                // Reads only sets the level needs that are not already held; lastSet plays the
                // part that b played for maps.
                if (setIndexes.contains(String.valueOf(set)) && entryIds[set] == null)
                {
                    if (set == 0)
                    {
                        dis.skip(setOffsets[set]);
                    }
                    else
                    {
                        dis.skip(setOffsets[set] - setOffsets[lastSet + 1]);
                    }
                    // Layout of a set: a count, that many sheet ids, one length-prefixed short
                    // array per id, then two counted runs of byte pairs for tileSetA and tileSetB.
                    subCount = dis.readByte();
                    entryIds[set] = new short[subCount];
                    entryData[set] = new short[subCount][];
                    for (int i = 0; i < subCount; ++i)
                    {
                        entryIds[set][i] = dis.readShort();
                        // Marks the sheet id in bitCurrent at long id / 64, bit id % 64; for
                        // example, id 70 sets bit 6 of long 1.
                        bitCurrent[entryIds[set][i] >> 6] |= 1L << entryIds[set][i] % 64;
                    }
                    for (int i = 0; i < subCount; ++i)
                    {
                        final short length = dis.readShort();
                        entryData[set][i] = new short[length];
                        for (int k = 0; k < length; ++k)
                        {
                            entryData[set][i][k] = dis.readShort();
                        }
                    }
                    final int countA = dis.readByte() & 0xFF;
                    // Each count is a number of pairs, so count << 1 bytes are read; a count of 3
                    // reads 6 bytes.
                    tileSetA[set] = new byte[countA << 1];
                    dis.readFully(tileSetA[set]);
                    final int countB = dis.readByte() & 0xFF;
                    tileSetB[set] = new byte[countB << 1];
                    dis.readFully(tileSetB[set]);
                    lastSet = set;
                }
                else if (setIndexes.contains(String.valueOf(set)))
                {
                    // A set already held is not read again, but its sheets stay in use.
                    for (int i = 0; i < entryIds[set].length; ++i)
                    {
                        bitCurrent[entryIds[set][i] >> 6] |= 1L << entryIds[set][i] % 64;
                    }
                }
            }
            // Ends this block the same way as the map block, which leaves the stream at the
            // record-set count.
            dis.skip(setOffsets[setOffsets.length - 1] - setOffsets[lastSet + 1]);
            // Record-set block, laid out like the set block except that its second run holds
            // counted records of four bytes per part instead of byte pairs.
            final byte attrCount = dis.readByte();
            if (entryIdsB == null)
            {
                entryIdsB = new short[attrCount][];
            }
            if (entryDataB == null)
            {
                entryDataB = new short[attrCount][][];
            }
            if (recordSetA == null)
            {
                recordSetA = new byte[attrCount][];
            }
            if (recordSetB == null)
            {
                recordSetB = new byte[attrCount][][];
            }
            final int[] attrOffsets = new int[attrCount + 1];
            for (int i = 0; i < attrOffsets.length; ++i)
            {
                attrOffsets[i] = dis.readInt();
            }
            int lastAttr = -1;
            for (int attr = 0; attr < attrCount; ++attr)
            {
                if (attrIndexes.contains(String.valueOf(attr)) && entryIdsB[attr] == null)
                {
                    if (attr == 0)
                    {
                        dis.skip(attrOffsets[attr]);
                    }
                    else
                    {
                        dis.skip(attrOffsets[attr] - attrOffsets[lastAttr + 1]);
                    }
                    entryCount = dis.readByte();
                    entryIdsB[attr] = new short[entryCount];
                    entryDataB[attr] = new short[entryCount][];
                    for (int i = 0; i < entryCount; ++i)
                    {
                        entryIdsB[attr][i] = dis.readShort();
                        bitCurrent[entryIdsB[attr][i] >> 6] |= 1L << entryIdsB[attr][i] % 64;
                    }
                    for (int i = 0; i < entryCount; ++i)
                    {
                        final short length = dis.readShort();
                        entryDataB[attr][i] = new short[length];
                        for (int k = 0; k < length; ++k)
                        {
                            entryDataB[attr][i][k] = dis.readShort();
                        }
                    }
                    final byte countA = dis.readByte();
                    recordSetA[attr] = new byte[countA << 1];
                    dis.readFully(recordSetA[attr]);
                    final byte countB = dis.readByte();
                    recordSetB[attr] = new byte[countB][];
                    for (int i = 0; i < countB; ++i)
                    {
                        final byte recordCount = dis.readByte();
                        // Each record is prefixed by its part count; a record of 2 parts takes 8
                        // bytes.
                        recordSetB[attr][i] = new byte[recordCount << 2];
                        dis.readFully(recordSetB[attr][i]);
                    }
                    lastAttr = attr;
                }
                else if (attrIndexes.contains(String.valueOf(attr)))
                {
                    for (int i = 0; i < entryIdsB[attr].length; ++i)
                    {
                        bitCurrent[entryIdsB[attr][i] >> 6] |= 1L << entryIdsB[attr][i] % 64;
                    }
                }
            }
            dis.skip(attrOffsets[attrOffsets.length - 1] - attrOffsets[lastAttr + 1]);
            // Sheet block: one start offset per sheet id plus its end, with the sheets following
            // in id order.
            final int[] sheetOffsets = new int[objectCount + 1];
            for (int i = 0; i < sheetOffsets.length; ++i)
            {
                sheetOffsets[i] = dis.readInt();
            }
            // compare the sheets in use with the ones now needed
            for (int i = 0; i < dirtyBits.length; ++i)
            {
                // bitDrop keeps held sheets that are no longer named, and bitAdd keeps named
                // sheets not yet held. Example: held 0110 and needed 0011 give xor 0101, drop 0100
                // (sheet 2) and add 0001 (sheet 0), so dirtyBits becomes 0011.
                bitDrop[i] = (dirtyBits[i] ^ bitCurrent[i]) & dirtyBits[i];
                bitAdd[i] = (dirtyBits[i] ^ bitCurrent[i]) & bitCurrent[i];
                dirtyBits[i] |= bitAdd[i];
                dirtyBits[i] &= ~bitDrop[i];
            }
            // Frees the dropped sheets before any new ones are loaded.
            for (int i = 0; i < objectCount; ++i)
            {
                if ((bitDrop[i >> 6] & 1L << i % 64) != 0x0L)
                {
                    objects[i].release();
                    objects[i] = null;
                }
            }
            // Every sheet id is visited in order so the stream stays aligned. An added sheet is
            // read by SpriteSheet.load, which must consume exactly its block; any other sheet is
            // skipped by its size taken from the offsets.
            for (int i = 0; i < objectCount; ++i)
            {
                if ((bitAdd[i >> 6] & 1L << i % 64) != 0x0L)
                {
                    objects[i] = SpriteSheet.load(dis);
                }
                else
                {
                    dis.skip(sheetOffsets[i + 1] - sheetOffsets[i]);
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            // A read error is only printed. Maps and sets read before it stay held, and
            // currentLevel and the screen tile counts are still updated below.
            ex.printStackTrace();
        }
        // currentLevel takes the level index itself, so computeScreenTiles reads levels[index].
        currentLevel = index;
        computeScreenTiles();
    }

    /**
     * Rounds 320 / tileWidth and 240 / tileHeight up, then adds one more cell, since a scrolled
     * view shows part of a cell at each edge. Example: tileWidth 24 gives 13, then 14 after the
     * remainder of 8, then 15; tileWidth 16 gives 20, then 21.
     */
    private static void computeScreenTiles()
    {
        final TileMap mapDataHolder = levels[currentLevel];
        TileMap.tilesAcross = (byte)(320 / mapDataHolder.tileWidth);
        TileMap.tilesDown = (byte)(240 / mapDataHolder.tileHeight);
        if (320 % mapDataHolder.tileWidth != 0)
        {
            ++TileMap.tilesAcross;
        }
        if (240 % mapDataHolder.tileHeight != 0)
        {
            ++TileMap.tilesDown;
        }
        ++TileMap.tilesAcross;
        ++TileMap.tilesDown;
    }

    /**
     * Converts pixel coordinates to a cell by dividing by the tile size and returns that cell's
     * attribute byte.
     */
    public static int getAttribute(final byte layer, final int x, final int y)
    {
        final TileMap mapDataHolder = levels[currentLevel];
        return mapDataHolder.attributes[y / mapDataHolder.tileHeight * mapDataHolder.columns + x / mapDataHolder.tileWidth];
    }

    /**
     * Writes value into the given layer at the cell under pixel (x, y) and returns the cell index,
     * or -1 when no map is held or the value is out of range. For layers 1 and 2 the value must be
     * below the number of tile frames or cell records. A negative value such as -1 always passes
     * that check, and other layers are not checked.
     */
    public static short setTileAt(final byte layer, final int x, final int y, final byte value)
    {
        if (levels[currentLevel] == null)
        {
            return -1;
        }
        final TileMap mapDataHolder = levels[currentLevel];
        int limit = 0;
        if (layer == 1)
        {
            limit = mapDataHolder.tileFrames.length >> 1;
        }
        else if (layer == 2)
        {
            limit = mapDataHolder.cellRecords.length;
        }
        if ((layer == 1 || layer == 2) && value > limit - 1)
        {
            return -1;
        }
        final int index = y / mapDataHolder.tileWidth * mapDataHolder.columns + x / mapDataHolder.tileHeight;
        setLayerValue(layer, value, index);
        return (short)index;
    }

    /**
     * Cell index for a pixel position, computed exactly as setTileAt does.
     */
    public static int indexAt(final int x, final int y)
    {
        return y / levels[currentLevel].tileWidth * levels[currentLevel].columns + x / levels[currentLevel].tileHeight;
    }

    /**
     * Layer codes: 1 tiles, 2 attributes, 3 types, 4 extras. Any other code, or a negative index,
     * writes nothing, and only the extras write is checked against the array length.
     */
    private static void setLayerValue(final byte layer, final byte value, final int index)
    {
        if (index < 0)
        {
            return;
        }
        switch (layer)
        {
            case 1:
                levels[currentLevel].tiles[index] = value;
                break;
            case 2:
                levels[currentLevel].attributes[index] = value;
                break;
            case 3:
                levels[currentLevel].types[index] = value;
                break;
            case 4:
                if (index < levels[currentLevel].extras.length)
                {
                    levels[currentLevel].extras[index] = value;
                    break;
                }
                break;
        }
    }

    /**
     * Works like setTileAt but takes the cell directly and does not check that a map is held. For
     * layers other than 1 and 2 the limit stays 0, so only negative values are written there; for
     * example, -100 can mark projectile slot 27 in the extras layer.
     */
    public static short setTileAtIndex(final byte layer, final int column, final int row, final byte value)
    {
        int limit = 0;
        if (layer == 1)
        {
            limit = TileMap.levels[TileMap.currentLevel].tileFrames.length >> 1;
        }
        else if (layer == 2)
        {
            limit = TileMap.levels[TileMap.currentLevel].cellRecords.length;
        }
        if (value > limit - 1)
        {
            return -1;
        }
        final int index = row * TileMap.levels[TileMap.currentLevel].columns + column;
        setLayerValue(layer, value, index);
        return (short)index;
    }

    /**
     * Resets the attribute at index to -1, the empty marker, and returns the same index.
     */
    public static short clearAttribute(final byte layer, final short index, final byte value)
    {
        setLayerValue((byte)2, (byte)(-1), index);
        return index;
    }

    /**
     * Classifies the cell under pixel (x, y). A cell outside the map gives 67 and a positive type
     * maps through the switch. Otherwise the attribute decides: -1 gives 0, a cell record gives 1,
     * and a cell reference is judged by the sprites in its slot.
     */
    public static int getTileKind(final int x, final int y)
    {
        final int index = y / levels[currentLevel].tileWidth * levels[currentLevel].columns + x / levels[currentLevel].tileHeight;
        // An index past either end of the map gives 67.
        if (index < 0 || index >= levels[currentLevel].tiles.length)
        {
            return 67;
        }
        final byte type;
        if ((type = levels[currentLevel].types[index]) > 0)
        {
            switch (type)
            {
                case 1:
                    return 3;
                case 2:
                    return 1;
                case 3:
                    return 16;
                case 7:
                    return 4;
                case 9:
                    return 32;
                default:
                    return 3;
            }
        }
        else
        {
            final byte attribute;
            if ((attribute = levels[currentLevel].attributes[index]) == -1)
            {
                return 0;
            }
            if (attribute >= 0)
            {
                return 1;
            }
            // Attributes -123 and below name no cell slot and count as blocking.
            if (attribute > -2 || -123 >= attribute)
            {
                return 3;
            }
            // Attribute -2 names slot 0 and -122 names slot 120, the last of the 121 slots.
            final int cell = -attribute - 2;
            // A full slot of five entries blocks without looking at its sprites.
            if (TileMap.cellCounts[cell] == 5)
            {
                return 3;
            }
            for (int i = 0; i < TileMap.cellCounts[cell]; ++i)
            {
                final short entry;
                Sprite sprite;
                // Scans the entries in order. The first null or hidden sprite makes the cell free
                // at once; sprites whose attribute 4 is 0 or 100, item drops and map layers are
                // passed over; any other sprite blocks. Example: an ItemDrop followed by a visible
                // sprite whose attribute 4 is 5 gives 3, while the ItemDrop alone gives 0.
                if ((entry = TileMap.cellEntries[cell * 5 + i]) < 120)
                {
                    sprite = World.spriteTable[World.spriteIndex[entry]];
                }
                else
                {
                    sprite = World.extraSprites[entry - 120];
                }
                if (sprite == null || (sprite != null && !sprite.visible))
                {
                    return 0;
                }
                if (sprite.attributes[4] == 0 || sprite.attributes[4] == 100 || sprite instanceof ItemDrop || sprite instanceof AbstractMapLayer)
                {
                    continue;
                }
                return 3;
            }
            return 0;
        }
    }

    /**
     * Uses the same cell lookup as getTileKind with a different split. Type 9 gives 3 here, and a
     * type outside the switch falls back to the attribute. A cell record (attribute 0 or more)
     * blocks with 3, while a cell reference (-2 to -122) is passable with 0 without any look at
     * its sprites.
     */
    public static int getCollisionType(final int x, final int y)
    {
        final int index = y / levels[currentLevel].tileWidth * levels[currentLevel].columns + x / levels[currentLevel].tileHeight;
        if (index < 0 || index >= levels[currentLevel].tiles.length)
        {
            return 67;
        }
        final byte type;
        if ((type = levels[currentLevel].types[index]) > 0)
        {
            switch (type)
            {
                case 1:
                    return 3;
                case 2:
                    return 1;
                case 3:
                    return 16;
                case 7:
                    return 4;
                case 9:
                    return 3;
                default:
                    final byte attribute;
                    if ((attribute = levels[currentLevel].attributes[index]) == -1)
                    {
                        return 0;
                    }
                    if (attribute >= 0)
                    {
                        return 3;
                    }
                    if (attribute <= -2 && -123 < attribute)
                    {
                        return 0;
                    }
                    return 3;
            }
        }
        else
        {
            final byte attribute;
            if ((attribute = levels[currentLevel].attributes[index]) == -1)
            {
                return 0;
            }
            if (attribute >= 0)
            {
                return 3;
            }
            if (attribute <= -2 && -123 < attribute)
            {
                return 0;
            }
            return 3;
        }
    }

    /**
     * With -1, releases every held map. Otherwise it releases each held map whose id is not listed
     * for that level and keeps the maps the level will reuse.
     */
    public static void unloadLevels(final int levelIndex)
    {
        if (levelIndex != -1)
        {
            for (int i = 0; i < levels.length; ++i)
            {
                boolean b = true;
                for (int j = 0; j < World.levelObjects[levelIndex].length; ++j)
                {
                    if (World.levelObjects[levelIndex][j] == i)
                    {
                        b = false;
                        break;
                    }
                }
                if (b && levels[i] != null)
                {
                    levels[i].release();
                    levels[i] = null;
                }
            }
            return;
        }
        for (int k = 0; k < levels.length; ++k)
        {
            if (levels[k] != null)
            {
                levels[k].release();
                levels[k] = null;
            }
        }
    }

    /**
     * Drops this map's layers and bound arrays and clears the shared set and record-set slots it
     * names, so the next loadLevel that needs them reads them from the resource again.
     */
    private void release()
    {
        tiles = null;
        attributes = null;
        types = null;
        extras = null;
        tileIndexMap = null;
        tileFrames = null;
        TileMap.entryIds[setIndex] = null;
        TileMap.tileSetA[setIndex] = null;
        TileMap.tileSetB[setIndex] = null;
        spriteRefs = null;
        cellRecords = null;
        TileMap.entryIdsB[attrIndex] = null;
        recordSetA[attrIndex] = null;
        recordSetB[attrIndex] = null;
    }

    /**
     * Draw order: background, tile layer, then, when SpriteObject.actorCount is zero or less, a
     * scan of the attribute and extra layers that draws or queues objects, onFrame for each
     * sprite, the queued sprites and finally the queued projectiles. Tracer.drawAll runs last
     * unless no map is held. The viewX and viewY parameters shadow the static fields, so the
     * statics are assigned explicitly.
     */
    public static void paint(final Graphics graphics, int viewX, int viewY)
    {
        TileMap.viewX = viewX;
        TileMap.viewY = viewY;
        if (levels[currentLevel] == null)
        {
            return;
        }
        // Example: viewX 37 with 16-pixel tiles gives startCol 2 and offsetX -5, so column 2 is
        // drawn at x -5 and endCol is 2 + tilesAcross.
        startRow = TileMap.viewY / levels[currentLevel].tileHeight;
        startCol = TileMap.viewX / levels[currentLevel].tileWidth;
        endRow = TileMap.startRow + tilesDown;
        endCol = TileMap.startCol + tilesAcross;
        offsetY = -(TileMap.viewY % levels[currentLevel].tileHeight);
        offsetX = -(TileMap.viewX % levels[currentLevel].tileWidth);
        if (background != null)
        {
            if (scrolling)
            {
                if (backgroundHeight - scrollOffset < 0)
                {
                    scrollOffset = 0;
                }
                // The image is drawn as two bands that wrap, so it moves down one pixel per frame.
                // Example: height 240 and offset 10 put rows 0 to 229 at y 10 and rows 230 to 239
                // at y 0.
                graphics.drawRegion(background, 0, 0, backgroundWidth, backgroundHeight - scrollOffset, 0, 0, scrollOffset, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(background, 0, backgroundHeight - scrollOffset, backgroundWidth, scrollOffset, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                ++scrollOffset;
            }
            else
            {
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        final int firstRow = TileMap.startRow;
        final int lastRow = TileMap.endRow;
        final int firstCol = TileMap.startCol;
        final int lastCol = TileMap.endCol;
        final TileMap mapDataHolder;
        if ((mapDataHolder = levels[currentLevel]) != null)
        {
            tileRows:
            for (int row = firstRow; row < lastRow; ++row)
            {
                // Rows and columns outside the map are skipped, and past the far edge the loop
                // stops, since later ones are outside too.
                if (row < 0)
                {
                    continue;
                }
                if (row >= mapDataHolder.rows)
                {
                    break;
                }
                final int rowBase = row * mapDataHolder.columns;
                for (int col = firstCol; col < lastCol; ++col)
                {
                    if (col < 0)
                    {
                        continue;
                    }
                    if (col >= mapDataHolder.columns)
                    {
                        break;
                    }
                    if (mapDataHolder.tiles == null)
                    {
                        break tileRows;
                    }
                    // Read unsigned, so tile numbers run from 0 to 255.
                    final int tile = (mapDataHolder.tiles[rowBase + col] & 0xFF);
                    final int drawX = (col - firstCol) * mapDataHolder.tileWidth + offsetX;
                    final int drawY = (row - firstRow) * mapDataHolder.tileHeight + offsetY;
                    if (tile == 255)
                    {
                        continue;
                    }
                    // Two lookups turn a tile into a draw: tileFrames gives a frame reference and
                    // transform, and tileIndexMap turns the reference into a sheet and frame.
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    final int frameRef = mapDataHolder.tileFrames[tile << 1] & 0xFF;
                    final int transform = mapDataHolder.tileFrames[(tile << 1) + 1] & 0xFF;
                    int refIndex = frameRef << 1;
                    final int sheet = mapDataHolder.tileIndexMap[refIndex++] & 0xFF;
                    final int frame = mapDataHolder.tileIndexMap[refIndex] & 0xFF;
                    objects[sheet].drawFrame(graphics, frame, drawX, drawY, -1, -1, 20, transform);
                }
            }
        }
        // Objects are scanned and drawn only while SpriteObject.actorCount is zero or less;
        // otherwise only the tile layer and Tracer are drawn.
        if (SpriteObject.actorCount <= 0)
        {
            effectCount = 0;
            final int baseRow = TileMap.startRow;
            final int baseCol = TileMap.startCol;
            // Both queues are refilled from empty each frame. baseRow and baseCol keep the
            // unwidened origin so that queued positions stay relative to the screen.
            spriteCount = (tileDrawCount = 0);
            // widen the scanned area so objects partly off screen are still drawn
            TileMap.startRow -= 6;
            TileMap.endRow += 6;
            TileMap.startCol -= 6;
            TileMap.endCol += 6;
            if (mapDataHolder != null)
            {
                for (int row = TileMap.startRow; row < TileMap.endRow; ++row)
                {
                    if (row < 0)
                    {
                        continue;
                    }
                    if (row >= mapDataHolder.rows)
                    {
                        break;
                    }
                    final int rowBase = row * mapDataHolder.columns;
                    for (int col = TileMap.startCol; col < TileMap.endCol; ++col)
                    {
                        if (col < 0)
                        {
                            continue;
                        }
                        if (col >= mapDataHolder.columns)
                        {
                            break;
                        }
                        final int cell = rowBase + col;
                        if (mapDataHolder.attributes == null)
                        {
                            break;
                        }
                        final byte attribute;
                        if ((attribute = mapDataHolder.attributes[cell]) != -1)
                        {
                            if (attribute >= 0)
                            {
                                // a negative entry marks a cell record drawn after the scan
                                final int drawX = (col - baseCol) * mapDataHolder.tileWidth + offsetX;
                                final int drawY = (row - baseRow) * mapDataHolder.tileHeight + offsetY;
                                // Example: attribute 5 is stored as kind -6 and turned back into
                                // record 5 when the queue is drawn; attribute 0 becomes -1, so
                                // every record kind is negative.
                                TileMap.tileDraw[TileMap.tileDrawCount * 3] = (short)(-(attribute + 1));
                                TileMap.tileDraw[TileMap.tileDrawCount * 3 + 1] = (short)drawX;
                                TileMap.tileDraw[TileMap.tileDrawCount * 3 + 2] = (short)drawY;
                                ++TileMap.tileDrawCount;
                            }
                            else if (attribute > -128)
                            {
                                // Attributes -2 and below name a shared cell slot. Its sprites
                                // whose attribute 4 is 0 draw now in camera coordinates, those
                                // with 100 go to spriteDraw, and those with any other value go to
                                // tileDraw, each keyed by attribute 1.
                                final int cellIndex = -attribute - 2;
                                for (int k = 0; k < TileMap.cellCounts[cellIndex]; ++k)
                                {
                                    final short entry;
                                    Sprite sprite;
                                    if ((entry = TileMap.cellEntries[cellIndex * 5 + k]) < 120)
                                    {
                                        sprite = World.spriteTable[World.spriteIndex[entry]];
                                    }
                                    else
                                    {
                                        sprite = World.extraSprites[entry - 120];
                                    }
                                    if (sprite.attributes[4] == 0)
                                    {
                                        sprite.drawSprite(graphics, sprite.attributes[8] - Camera.getCameraX(), sprite.attributes[9] - Camera.getCameraY());
                                    }
                                    else if (sprite.attributes[4] == 100)
                                    {
                                        TileMap.spriteDraw[TileMap.spriteCount * 3] = sprite.attributes[1];
                                        TileMap.spriteDraw[TileMap.spriteCount * 3 + 1] = (short)(sprite.attributes[8] - TileMap.viewX);
                                        TileMap.spriteDraw[TileMap.spriteCount * 3 + 2] = (short)(sprite.attributes[9] - TileMap.viewY);
                                        ++TileMap.spriteCount;
                                    }
                                    else
                                    {
                                        TileMap.tileDraw[TileMap.tileDrawCount * 3] = sprite.attributes[1];
                                        TileMap.tileDraw[TileMap.tileDrawCount * 3 + 1] = (short)(sprite.attributes[8] - TileMap.viewX);
                                        TileMap.tileDraw[TileMap.tileDrawCount * 3 + 2] = (short)(sprite.attributes[9] - TileMap.viewY);
                                        ++TileMap.tileDrawCount;
                                    }
                                }
                            }
                        }
                        byte extra;
                        if (mapDataHolder.extras != null && (extra = mapDataHolder.extras[cell]) < -87)
                        {
                            // Extras -127 to -88 map to pool slots 0 to 39.
                            final int poolIndex = extra + 127;
                            final Projectile projectile;
                            // Projectiles with bit 2 set draw at once; the rest wait in the queue,
                            // three ints each, so the 120-int queue holds all forty pool slots.
                            if (((projectile = Projectile.projectilePool[poolIndex]).cells[2] & 0x2) == 0x2)
                            {
                                projectile.draw(graphics, Projectile.projectilePool[poolIndex].cells[3] - TileMap.viewX, Projectile.projectilePool[poolIndex].cells[4] - TileMap.viewY);
                            }
                            else
                            {
                                TileMap.effectQueue[effectCount++] = poolIndex;
                                TileMap.effectQueue[effectCount++] = Projectile.projectilePool[poolIndex].cells[3] - TileMap.viewX;
                                TileMap.effectQueue[effectCount++] = Projectile.projectilePool[poolIndex].cells[4] - TileMap.viewY;
                            }
                        }
                    }
                }
                // Draws tileDraw in scan order, so a record or sprite further down or to the right
                // covers earlier ones.
                for (int l = 0; l < tileDrawCount; ++l)
                {
                    final short kind;
                    if ((kind = TileMap.tileDraw[l * 3]) < 0)
                    {
                        final short baseX = TileMap.tileDraw[l * 3 + 1];
                        final short baseY = TileMap.tileDraw[l * 3 + 2];
                        // Each record part is four bytes. Its frame reference picks a (sheet,
                        // frame) pair in spriteRefs, and dx and dy offset it from the cell corner.
                        // Example: part bytes 3, 0, 4, -8 use pair 3 (bytes 6 and 7) and draw 4
                        // pixels right of and 8 above the cell.
                        final int recordIndex = -(kind + 1);
                        final int partCount = mapDataHolder.cellRecords[recordIndex].length >> 2;
                        for (int part = 0; part < partCount; ++part)
                        {
                            int offset = part << 2;
                            final byte frameRef = mapDataHolder.cellRecords[recordIndex][offset++];
                            final byte transform = mapDataHolder.cellRecords[recordIndex][offset++];
                            final byte dx = mapDataHolder.cellRecords[recordIndex][offset++];
                            final byte dy = mapDataHolder.cellRecords[recordIndex][offset];
                            int refIndex = frameRef << 1;
                            final byte sheet = mapDataHolder.spriteRefs[refIndex++];
                            final byte frame = mapDataHolder.spriteRefs[refIndex];
                            objects[sheet].drawFrame(graphics, frame, baseX + dx, baseY + dy, -1, -1, 20, transform);
                        }
                    }
                    else
                    {
                        Sprite sprite;
                        // Kinds 2 and up index World.spriteTable, while 0 and 1 stand for the
                        // player. The position is taken again from the sprite's attributes 8 and 9
                        // and the camera.
                        if (kind >= 2)
                        {
                            sprite = World.spriteTable[kind];
                        }
                        else
                        {
                            sprite = World.player;
                        }
                        if (sprite != null)
                        {
                            sprite.drawSprite(graphics, sprite.attributes[8] - Camera.getCameraX(), sprite.attributes[9] - Camera.getCameraY());
                        }
                    }
                }
                // Each sprite's onFrame runs after the mid-layer draws and before spriteDraw and
                // the queued projectiles are drawn on top.
                final short spriteLimit = World.spriteLimit;
                for (int i = 0; i < spriteLimit; ++i)
                {
                    final Sprite sprite;
                    if ((sprite = World.getSprite(World.spriteIndex[i])) != null)
                    {
                        sprite.onFrame();
                    }
                }
                for (int length = World.extraSprites.length, i = 0; i < length; ++i)
                {
                    final Sprite sprite;
                    if ((sprite = World.extraSprites[i]) != null)
                    {
                        sprite.onFrame();
                    }
                }
                // Sprites whose attribute 4 is 100 draw here, above every object drawn from
                // tileDraw.
                for (int i = 0; i < spriteCount; ++i)
                {
                    final short kind;
                    Sprite sprite;
                    if ((kind = TileMap.spriteDraw[i * 3]) >= 2)
                    {
                        sprite = World.spriteTable[kind];
                    }
                    else
                    {
                        sprite = World.player;
                    }
                    sprite.drawSprite(graphics, sprite.attributes[8] - Camera.getCameraX(), sprite.attributes[9] - Camera.getCameraY());
                }
                // Each queued projectile takes three ints, read as slot, x, y in that order
                // because Java evaluates the arguments from left to right.
                int queuePos = 0;
                while (queuePos < effectCount)
                {
                    Projectile.projectilePool[TileMap.effectQueue[queuePos++]].draw(graphics, TileMap.effectQueue[queuePos++], TileMap.effectQueue[queuePos++]);
                }
            }
        }
        Tracer.drawAll(graphics);
    }

    /**
     * Makes mapIndex current only when it is listed in World.levelObjects for the current level;
     * any other index is ignored. It then binds the map's tile and record arrays from the shared
     * sets, which must still be held since release clears them, and recomputes the screen tile
     * counts.
     */
    public static void switchMap(final int mapIndex)
    {
        boolean b = true;
        for (int i = 0; i < World.levelObjects[currentLevel].length; ++i)
        {
            if (World.levelObjects[currentLevel][i] == mapIndex)
            {
                b = false;
                break;
            }
        }
        if (!b)
        {
            currentLevel = mapIndex;
            final byte setIndex = levels[currentLevel].setIndex;
            levels[currentLevel].tileFrames = TileMap.tileSetB[setIndex];
            levels[currentLevel].tileIndexMap = TileMap.tileSetA[setIndex];
            final byte attrIndex = levels[currentLevel].attrIndex;
            levels[currentLevel].cellRecords = TileMap.recordSetB[attrIndex];
            levels[currentLevel].spriteRefs = TileMap.recordSetA[attrIndex];
            computeScreenTiles();
        }
    }

    public static int getPixelWidth()
    {
        return levels[currentLevel].pixelWidth;
    }

    public static int getPixelHeight()
    {
        return levels[currentLevel].pixelHeight;
    }

    public static int getTileWidth()
    {
        return levels[currentLevel].tileWidth;
    }

    public static int getTileHeight()
    {
        return levels[currentLevel].tileHeight;
    }

    public static int getColumns()
    {
        return levels[currentLevel].columns;
    }

    /**
     * Walks queue from index queueSize - 1 down to 0 and resets each stored attribute cell to -1,
     * leaving queueSize itself as it is.
     */
    public static void flushQueue()
    {
        for (int i = queueSize - 1; i >= 0; --i)
        {
            final short index = queue[i];
            setLayerValue((byte)2, (byte)(-1), index);
        }
    }
}
