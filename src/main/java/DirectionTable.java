/**
 * Relative-direction helper class.
 */
public final class DirectionTable {

    /**
     * Base angle (degrees) for each direction index.
     */
    public static final short[] angles = {
        180, //   0
          0, //   1
         90, //   2
        270, //   3
        135, //   4
         45, //   5
        225, //   6
        315, //   7
        158, //   8
         23, //   9
        113, //  10
        293, //  11
        203, //  12
        338, //  13
         68, //  14
        248, //  15
    };

    // ----------------------------------------------------------------
    //  Lookups
    // ----------------------------------------------------------------

    /**
     * Computes the angle for (dx, dy) and maps it to a direction index
     * for the given mode.
     *
     * @param dx   x offset passed to the angle computation
     * @param dy   y offset passed to the angle computation
     * @param mode sector mode, see {@link #sectorFor(int, int)}
     * @return     direction index
     */
    public static final byte directionIndex(int dx, int dy, int mode) {
        // The angle is mapped by sectorFor, so an unsupported mode gives -1.
        return sectorFor(GameUtil.angleOf(dx, dy), mode);
    }

    /** Maps a 16-sector direction code to one of the directions 0–3. */
    public static final byte normalizeDirection(byte code, byte half) {
        // This first switch returns for every code 0 to 15, so only codes outside that range reach
        // the second switch, which then returns them unchanged; half is never read.
        switch (code) {
            case 0: case 4: case 6: case 8:
            case 12:
                return 0;
            case 1: case 5: case 7: case 9:
            case 13:
                return 1;
            case 2: case 10: case 14:
                return 2;
            case 3: case 11: case 15:
                return 3;
            default:
                break;
        }
        switch (code) {
            case 0:
            case 8:
            case 12:
                return 0;
            case 1:
            case 9:
            case 13:
                return 1;
            case 2: case 10: case 14: return 2;
            case 3: case 11: case 15: return 3;
            default: return code;
        }
    }

    /**
     * Maps an angle (0–360 degrees) to a direction index.
     *
     * @param angle  angle in degrees
     * @param mode   0 = 4 sectors, 1 = 8 sectors, 2 = 16 sectors
     * @return       sector index (-1 if mode is unsupported)
     */
    public static final byte sectorFor(int angle, int mode) {
        switch (mode) {
            case 0: // 4-sector
                // Boundaries are exclusive at the low end and inclusive at the high end, for
                // example 225 gives 0 and 226 gives 3; angles above 315 or up to 45 fall through
                // to 1.
                if (225 < angle && angle <= 315) return 3;
                if (135 < angle && angle <= 225) return 0;
                if (45  < angle && angle <= 135) return 2;
                return 1;

            case 1: // 8-sector
                // Angles above 338 or up to 23 wrap around to sector 1.
                if (293 < angle && angle <= 338) return 7;
                if (248 < angle && angle <= 293) return 3;
                if (203 < angle && angle <= 248) return 6;
                if (158 < angle && angle <= 203) return 0;
                if (113 < angle && angle <= 158) return 4;
                if (68  < angle && angle <= 113) return 2;
                if (23  < angle && angle <= 68 ) return 5;
                return 1;

            case 2: // 16-sector (22.5° per step)
                // Angles above 349 or up to 11 wrap around to sector 1; the returned indices match
                // the angles table, for example 13 for 338.
                if (326 < angle && angle <= 349) return 13;
                if (304 < angle && angle <= 326) return 7;
                if (281 < angle && angle <= 304) return 11;
                if (259 < angle && angle <= 281) return 3;
                if (236 < angle && angle <= 259) return 15;
                if (214 < angle && angle <= 236) return 6;
                if (191 < angle && angle <= 214) return 12;
                if (169 < angle && angle <= 191) return 0;
                if (146 < angle && angle <= 169) return 8;
                if (124 < angle && angle <= 146) return 4;
                if (101 < angle && angle <= 124) return 10;
                if (79  < angle && angle <= 101) return 2;
                if (56  < angle && angle <= 79 ) return 14;
                if (34  < angle && angle <= 56 ) return 5;
                if (11  < angle && angle <= 34 ) return 9;
                return 1;
        }

        return -1;
    }

    /**
     * Returns the base angle for a direction index.
     *
     * @param sector direction index
     */
    public static final short angleAt(int sector) {
        // Valid only for indices 0 to 15; others throw ArrayIndexOutOfBoundsException.
        return angles[sector];
    }

    /**
     * Returns the opposite direction index.
     *
     * @param direction sector index
     */
    public static final byte oppositeDirection(int direction) {
        // Each pair differs by 180 degrees in the angles table, for example 4 (135) and 7 (315).
        switch (direction) {
            case  0: return  1;
            case  1: return  0;
            case  2: return  3;
            case  3: return  2;
            case  4: return  7;
            case  5: return  6;
            case  6: return  5;
            case  7: return  4;
            case  8: return 13;
            case  9: return 12;
            case 10: return 11;
            case 11: return 10;
            case 12: return  9;
            case 13: return  8;
            case 14: return 15;
            case 15: return 14;
            default: return -1;
        }
    }

    private DirectionTable() {}
}
