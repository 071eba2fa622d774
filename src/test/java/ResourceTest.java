import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every resource read through the reader the game uses for it. */
public class ResourceTest
{
    @Test
    public void pathTablesReadFromF()
    {
        DataTables.seqEdges = null;
        DataTables.load();
        assertNotNull("the last table is read", DataTables.seqEdges);
        assertArrayEquals(new short[] { 0, 9, 3 }, DataTables.seqEdges[0][0]);
        assertArrayEquals(new short[] { 32, 0, -32, 0 }, DataTables.indexTable[0]);
    }

    /** "uf" (texts, then cell records) and the "ur" graphics its cells name. */
    @Test
    public void uiLayoutReadsFromUfAndUr() throws Exception
    {
        new MapRenderer();
        assertArrayEquals("talk box", new short[] { 8, 160, 304, 70 }, MapRenderer.getBounds(1, 1));
        Field f = MapRenderer.class.getDeclaredField("cells");
        f.setAccessible(true);
        short[][][] cells = (short[][][])f.get(null);
        assertEquals(18, cells.length);
        SpriteAnimation[] ui = new SpriteAnimation[1];
        ResourceLoader.loadSection("ur", new int[] { 0 }, ui, new SpriteSheet[1]);
        for (int c = 0; c < cells.length; c++)
            for (int fr = 0; fr < cells[c].length; fr++)
                if (cells[c][fr][2] >= 0)
                    assertTrue("cell " + c + " frame " + fr + " names an existing graphic",
                            cells[c][fr][2] == 0 && cells[c][fr][3] < ui[0].entryCount);
    }

    /** "s" loaded whole as World does; each "e" bank alone as SpriteObject does, skipping the others. */
    @Test
    public void spriteSectionsLoad() throws Exception
    {
        GameHarness.boot();
        SpriteAnimation[] shapes = new SpriteAnimation[23];
        SpriteSheet[] sheets = new SpriteSheet[23];
        int[] ids = new int[23];
        for (int i = 0; i < ids.length; i++)
            ids[i] = i;
        ResourceLoader.loadSection("s", ids, shapes, sheets);
        for (int i = 0; i < ids.length; i++)
        {
            assertEquals("shape " + i, 100, shapes[i].entryCount);
            assertTrue("sheet " + i, sheets[i].getFrameWidth(0) > 0);
        }
        DataInputStream e = ResourceLoader.openStream("e");
        int banks = e.readShort();
        int bankSheets = e.readShort();
        assertEquals(24, banks);
        for (int k = 0; k < banks; k++)
        {
            SpriteAnimation[] a = new SpriteAnimation[banks];
            SpriteSheet[] s = new SpriteSheet[bankSheets];
            ResourceLoader.loadSection("e", new int[] { k }, a, s);
            for (int j = 0; j < banks; j++)
            {
                assertEquals("bank " + k + " loads only itself: " + j, j == k, a[j] != null);
                assertEquals("bank " + k + " loads only its sheet: " + j, j == k, s[j] != null);
            }
            assertEquals(8, a[k].entryCount);
        }
    }

    /** Both levels' maps, through World's level load, including a level loaded again. */
    @Test
    public void mapsLoadForBothLevels() throws Exception
    {
        GameHarness.boot();
        if (World.state != 2)
        {
            World.clearSave();
            World.switchScene((byte)2);
            Thread.sleep(300);
        }
        for (int lv : new int[] { 0, 1, 0, 0 })
        {
            World.loadLevel(lv, 0);
            assertEquals(640, TileMap.getPixelWidth());
            assertEquals(480, TileMap.getPixelHeight());
            assertEquals("border wall", 3, TileMap.getTileKind(0, 0));
            assertEquals("floor", 0, TileMap.getTileKind(100, 100));
            assertNotNull("level " + lv + " keeps its tile sheet", TileMap.objects[0]);
        }
    }

    /** Level contents: two levels, each with a hero start and a portal, all actor classes between them. */
    @Test
    public void levelDataPlacesEveryActorClass() throws Exception
    {
        GameHarness.boot();
        assertEquals(2, World.levelObjects.length);
        assertEquals(2, World.destinations.length);
        Field f = World.class.getDeclaredField("actorClass");
        f.setAccessible(true);
        byte[][] classes = (byte[][])f.get(null);
        boolean[] seen = new boolean[19];
        for (int lv = 0; lv < 2; lv++)
        {
            boolean hero = false, portal = false;
            for (byte c : classes[lv])
            {
                seen[c] = true;
                hero |= c == 0;
                portal |= c == 12;
            }
            assertTrue("hero start on level " + lv, hero);
            assertTrue("portal on level " + lv, portal);
        }
        for (int c = 0; c < seen.length; c++)
            assertTrue("actor class " + c, seen[c]);
    }

    @Test
    public void questsAndTalksReadFromQ()
    {
        assertEquals("experience reward", 10, QuestLog.getQuest(64).slotA);
        assertNotNull(QuestLog.getQuest(65).title);
        assertNull(QuestLog.getQuest(66));
        assertEquals(64, QuestLog.talkQuest[0]);
        assertEquals(65, QuestLog.talkQuest[1]);
        assertTrue("the merchant opens the shop", QuestLog.talkShop[2] >= 0);
        for (String[][] talk : QuestLog.talkLines)
            assertTrue(talk.length == 4 && talk[0].length > 0);
    }

    @Test
    public void everyImageLoads() throws Exception
    {
        GameHarness.boot();
        String[] names = { "gameLogo", "hand", "soundAsk", "bg", "logo0", "logo1", "logo2", "logo3", "logo4",
            "logo5", "logo51", "logo52", "last", "priceNumber", "propertyNumber", "ok", "back", "red", "lv",
            "level_num", "jian", "range", "brange", "bg2", "bg3", "bg4", "bg5", "bg6" };
        for (String name : names)
        {
            Image img = GameUtil.loadImage(name);
            assertTrue(name, img != null && img.getWidth() > 0 && img.getHeight() > 0);
        }
        assertNull("a missing image is null", GameUtil.loadImage("no-such-image"));
    }

    @Test
    public void soundsAreMidiFiles() throws Exception
    {
        for (String name : new String[] { "gp.mid", "bgm.mid", "hit.mid" })
            assertEquals(name, 0x4D546864, ResourceLoader.openStream(name).readInt());
    }
}
