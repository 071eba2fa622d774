/*
 * Loads animations, and the sheets they draw from, out of a sectioned stream, and tracks which
 * entries are reachable and which sheets can be freed. loadSection reads a table of byte offsets
 * for each section so that it can skip the entries it does not need. buildVisibleSet turns the
 * links table into a sorted id list stored in reachableIds. releaseUnused frees a group of
 * animations and then only those sheets that no remaining animation marks.
 */
import java.io.DataInputStream;

public abstract class ResourceLoader {
	public static int reachableIds[];
	public static short entryCount = 0;
	public static short maxIndex = 0;
	public static short links[][] = null;
	public static SpriteAnimation shapes[];
	public static SpriteSheet objects[];
	public static SpriteAnimation shapeCache[] = new SpriteAnimation[20];
	public static SpriteSheet objectCache[] = new SpriteSheet[20];

	public static SpriteAnimation[] loadSection(String path, int[] ids, SpriteAnimation[] animations, SpriteSheet[] sheets) {
		try {
			DataInputStream stream;
			stream = GameUtil.openStream(path);
			// bit set of the sheet indices referenced by the loaded animations
			long bitmap[] = new long[(sheets.length >> 6) + 1];
			// This local shadows the static entryCount, which loadSection leaves unchanged.
			short entryCount = stream.readShort();
			short spriteCount = stream.readShort();
			int[] offsets = new int[entryCount + 1];
			for (int i1 = 0; i1 < offsets.length; i1++)
				offsets[i1] = stream.readInt();

			// Sorting ids lets one forward pass match them, and i1 stops at the last id. Entries
			// that were not asked for are skipped by the gap between neighbouring offsets.
			GameUtil.sort(ids);
			for (int i1 = 0, pos = 0; pos < animations.length; pos++)
				if (ids.length > 0 && pos == ids[i1]) {
					animations[pos] = SpriteAnimation.read(stream);
					if (++i1 >= ids.length - 1)
						i1 = ids.length - 1;
				} else if (pos < entryCount)
					stream.skip(offsets[pos + 1] - offsets[pos]);
			int[] offsets2 = new int[spriteCount + 1];

			for (int i1 = 0; i1 < offsets2.length; i1++)
				offsets2[i1] = stream.readInt();
			for (int i1 = 0; i1 < animations.length; i1++)
				if (animations[i1] != null)
					animations[i1].markUsed(bitmap);
			// A sheet is read only if some loaded animation marks it and it is not loaded yet. For
			// example, 100 sheets use a two-long bitmap, and sheet 70 is bit 6 of the second long.
			for (int i1 = 0; i1 < sheets.length && i1 < offsets2.length - 1; i1++)
				if ((bitmap[i1 >> 6] & 1L << (i1 % 64)) != 0L && sheets[i1] == null)
					sheets[i1] = SpriteSheet.load(stream);
				else
					stream.skip(offsets2[i1 + 1] - offsets2[i1]);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception the arrays keep whatever was filled before it.
		return animations;
	}

	public static void buildVisibleSet(int target, int col) {
		long set[] = new long[(entryCount >> 6) + 1];
		for (int i = 0; i < set.length; i++)
			set[i] = 0L;
		short reachableId;
		for (int i = links[target].length - 1; i >= 0; i--)
			if ((reachableId = links[target][i]) != -1)
				set[reachableId >> 6] |= 1L << (reachableId % 64);
		// When col is given, ids that col also links to are removed. For example, target links {3,
		// 5, -1} and col links {5} give reachableIds {3}.
		if (col != -1) {
			for (int i = links[col].length - 1; i >= 0; i--)
				if ((reachableId = links[col][i]) != -1 && (set[reachableId >> 6] & 1L << (reachableId % 64)) != 0L)
					set[reachableId >> 6] &= ~(1L << (reachableId % 64));

		}
		// Counts first so that reachableIds can be sized exactly, then fills it in ascending id
		// order.
		int count = 0;
		for (int i = 0; i < entryCount; i++)
			if ((set[i >> 6] & 1L << (i % 64)) != 0L)
				count++;

		reachableIds = new int[count];
		int j = 0;
		for (int i = 0; i < entryCount; i++)
			if ((set[i >> 6] & 1L << (i % 64)) != 0L)
				reachableIds[j++] = i;

	}

	public static void releaseUnused(int groupTable[], SpriteAnimation[] diskSpriteIds) {
		long used1[] = new long[(objects.length >> 6) + 1];
		for (int i1 = 0; i1 < groupTable.length; i1++) {
			if (diskSpriteIds[groupTable[i1]] == null)
				continue;
			diskSpriteIds[groupTable[i1]].markUsed(used1);
			diskSpriteIds[groupTable[i1]].release();
			diskSpriteIds[groupTable[i1]] = null;
		}

		// Built after the group has been nulled, so it holds only the sheets of animations that
		// stay.
		long used2[] = new long[(objects.length >> 6) + 1];
		for (int i1 = 0; i1 < diskSpriteIds.length; i1++)
			if (diskSpriteIds[i1] != null)
				diskSpriteIds[i1].markUsed(used2);
		for (int i = 0; i < objects.length; i++) {
			if ((used2[i >> 6] & 1L << (i % 64)) != 0L)
				used1[i >> 6] &= ~(1L << (i % 64));
		}

		// Only the sheets that the released group used and no remaining animation uses go.
		for (int i1 = 0; i1 < objects.length; i1++)
			if (objects[i1] != null && (used1[i1 >> 6] & 1L << (i1 % 64)) != 0L) {
				objects[i1].release();
				objects[i1] = null;
			}
	}
}
