import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The GameUtil rules the moving, hitting and loading code rests on. */
public class GameUtilTest
{
    /** Angles are screen angles: 0 right, 90 up (screen y decreasing); polarY is a screen-down component. */
    @Test
    public void anglesAndComponentsUseScreenSigns()
    {
        // Takes dx and dy with screen y growing downward, so (0, -5) is straight up, 90.
        assertEquals(0, GameUtil.angleOf(5, 0));
        assertEquals(90, GameUtil.angleOf(0, -5));
        assertEquals(180, GameUtil.angleOf(-5, 0));
        assertEquals(270, GameUtil.angleOf(0, 5));
        assertEquals(45, GameUtil.angleOf(7, -7));
        assertEquals(225, GameUtil.angleOf(-7, 7));
        // Up on screen is negative y, so radius 100 at 90 degrees gives -100.
        assertEquals(-100, GameUtil.polarY(100, 90));
        assertEquals(0, GameUtil.polarX(100, 90));
        assertEquals(-100, GameUtil.polarX(100, 180));
        assertEquals(100, GameUtil.polarY(100, 270));
        // degrees outside 0..359 (a spread added to a facing) wrap
        assertEquals(GameUtil.polarY(100, 330), GameUtil.polarY(100, -30));
        // Every 15 degrees from 0 to 345, the components at radius 1000 must give the same angle
        // back.
        for (int a = 0; a < 360; a += 15)
            assertEquals("angle " + a, a, GameUtil.angleOf(GameUtil.polarX(1000, a), GameUtil.polarY(1000, a)));
    }

    /** A reach zone lies ahead of the facing only, up to reach pixels, and halfWidth to either side. */
    @Test
    public void inRangeIsAheadOfTheFacing()
    {
        // Facing 0 from (100, 100) with reach 24 and half width 12, (124, 112) is exactly the far
        // corner and counts.
        assertTrue(GameUtil.inRange(0, 100, 100, 24, 12, 124, 112));
        assertFalse("behind", GameUtil.inRange(0, 100, 100, 24, 12, 90, 100));
        // x 125 is one pixel past the reach of 24.
        assertFalse("too far", GameUtil.inRange(0, 100, 100, 24, 12, 125, 100));
        // y 113 is one pixel past the half width of 12.
        assertFalse("too far aside", GameUtil.inRange(0, 100, 100, 24, 12, 110, 113));
        assertTrue("facing up reaches a target above", GameUtil.inRange(90, 100, 100, 24, 12, 100, 80));
        assertFalse("facing up misses a target below", GameUtil.inRange(90, 100, 100, 24, 12, 100, 120));
    }

    /** Corner boxes {x1, y1, x2, y2} and points: edges count as inside. */
    @Test
    public void boxTestsIncludeEdges()
    {
        short[] a = { 10, 10, 20, 20 };
        // Boxes that share only the corner (20, 20) still overlap.
        assertTrue("touching edge", GameUtil.boxesOverlap(a, new short[] { 20, 20, 30, 30 }));
        assertFalse("one pixel apart", GameUtil.boxesOverlap(a, new short[] { 21, 10, 30, 20 }));
        assertFalse("below", GameUtil.boxesOverlap(a, new short[] { 10, 21, 20, 30 }));
        assertTrue("inside", GameUtil.boxesOverlap(new short[] { 12, 12, 14, 14 }, a));
        assertTrue(GameUtil.pointInRect(10, 20, 10, 10, 20, 20));
        assertFalse(GameUtil.pointInRect(9, 15, 10, 10, 20, 20));
        assertTrue(GameUtil.pointInBounds(20, 10, a));
        assertFalse(GameUtil.pointInBounds(15, 21, a));
    }

    /** The readers rely on single read() calls and on skip() skipping all it is asked to. */
    @Test
    public void streamHoldsTheWholeResource() throws IOException
    {
        InputStream raw = GameUtil.class.getResourceAsStream("/bin/m");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Reading the raw resource byte by byte gives the reference length and contents.
        for (int b; (b = raw.read()) >= 0;)
            all.write(b);
        byte[] bytes = all.toByteArray();
        DataInputStream in = GameUtil.openStream("m");
        byte[] first = new byte[100];
        // A single read() must fill all 100 bytes.
        assertEquals(100, in.read(first));
        assertEquals(bytes[0], first[0]);
        // 100 bytes read plus length - 101 skipped leaves exactly the last byte for the next read.
        assertEquals(bytes.length - 101, in.skip(bytes.length - 101));
        assertEquals(bytes[bytes.length - 1] & 0xFF, in.read());
        assertEquals(-1, in.read());
        try
        {
            // A missing name throws IOException rather than giving null.
            GameUtil.openStream("no-such-file");
            fail("a missing resource must throw");
        }
        catch (IOException expected)
        {
        }
    }

    /** Save arrays: a length (-1 = null) then the elements, read back in the same order. */
    @Test
    public void saveArraysRoundTrip() throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Here -1 is an element, not the -1 length that marks a null array.
        GameUtil.writeShorts(new short[] { -1, 32767, 5 }, out);
        GameUtil.writeShorts(null, out);
        GameUtil.writeInts(new int[] { Integer.MIN_VALUE, 7 }, out);
        GameUtil.writeInts(null, out);
        // Null rows and empty rows must stay apart on the way back.
        GameUtil.writeShortTable(new short[][] { { 1, 2 }, null, {} }, out);
        GameUtil.writeShortTable(null, out);
        // A marker byte after everything. Reading it back proves each reader consumed exactly what
        // its writer wrote.
        out.writeByte(42);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        assertArrayEquals(new short[] { -1, 32767, 5 }, GameUtil.readShorts(in));
        assertNull(GameUtil.readShorts(in));
        assertArrayEquals(new int[] { Integer.MIN_VALUE, 7 }, GameUtil.readInts(in));
        assertNull(GameUtil.readInts(in));
        short[][] t = GameUtil.readShortTable(in);
        assertEquals(3, t.length);
        assertArrayEquals(new short[] { 1, 2 }, t[0]);
        assertNull(t[1]);
        assertEquals(0, t[2].length);
        assertNull(GameUtil.readShortTable(in));
        assertEquals("the stream stays aligned", 42, in.readByte());
    }
}
