/*
 * Parses the resource stream "f" into nested short tables through load, which calls five readers
 * in a fixed order because each one consumes its own section of the same stream. Every section
 * starts with a group count read as a short, then for each group an entry count and entries of
 * fixed width. The cell, sprite and frame sections are parsed but their tables are not kept; only
 * the index table and the edge table are stored in the static fields. Any read error is printed
 * and leaves the fields as they were.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataTables {
	static short indexTable[][];
	static short seqEdges[][][];

	public static void load() {
		DataInputStream in = null;
		try {
			in = GameUtil.openStream("f");
			DataTables.readCells(in);
			DataTables.readSprites(in);
			DataTables.readFrames(in);
			DataTables.indexTable = DataTables.readIndexTable(in);
			DataTables.seqEdges = DataTables.readEdges(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static short[][][] readCells(final DataInputStream in) throws IOException {
		// Counts are big-endian signed shorts, so a negative count throws
		// NegativeArraySizeException, which load catches and prints.
		final short table[][][] = new short[in.readShort()][][];
		for (int i = 0; i < table.length; i++) {
			final short group[][] = new short[in.readShort()][];
			for (int j = 0; j < group.length; j++) {
				final short entry[] = new short[3];
				entry[0] = in.readShort();
				entry[1] = in.readShort();
				entry[2] = in.readShort();
				group[j] = entry;
			}
			table[i] = group;
		}
		return table;
	}

	private static short[][][] readSprites(final DataInputStream in) throws IOException {
		final short table[][][] = new short[in.readShort()][][];
		for (int i = 0; i < table.length; i++) {
			final short group[][] = new short[in.readShort()][];
			for (int j = 0; j < group.length; j++) {
				final short entry[] = new short[14];
				entry[0] = in.readShort();
				entry[1] = in.readShort();
				entry[2] = in.readShort();
				entry[3] = in.readShort();
				entry[4] = in.readShort();
				if (entry[4] < 0) {
					// wrap negative degrees, then convert to a reversed 256-step angle
					entry[4] = (short) (360 + entry[4]);
				}
				// Maps degrees onto 256 steps that run the other way: 90 gives 256 - 23040/360 =
				// 192, -90 wraps to 270 and gives 64, and 0 gives 256 rather than 0.
				entry[4] = (short)(256 - (entry[4] << 8) / 360);
				
				entry[5] = in.readShort();
				entry[6] = in.readShort();
				entry[7] = in.readShort();
				entry[8] = in.readShort();
				entry[9] = in.readShort();
				entry[10] = in.readShort();
				entry[11] = in.readShort();
				entry[12] = in.readShort();
				entry[13] = in.readShort();
				group[j] = entry;
			}
			table[i] = group;
		}
		return table;
	}

	private static short[][][] readFrames(final DataInputStream in) throws IOException {
		final short table[][][] = new short[in.readShort()][][];
		for (int i = 0; i < table.length; i++) {
			final short group[][] = new short[in.readShort()][];
			for (int j = 0; j < group.length; j++) {
				final short entry[] = new short[5];
				entry[0] = in.readShort();
				entry[1] = in.readShort();
				entry[2] = in.readShort();
				entry[3] = in.readShort();
				entry[4] = in.readShort();
				group[j] = entry;
			}
			table[i] = group;
		}
		return table;
	}

	private static short[][] readIndexTable(final DataInputStream in) throws IOException {
		final short table[][] = new short[in.readShort()][];
		for (int i = 0; i < table.length; i++) {
			// Each group holds count pairs of signed bytes, so a count of 3 reads 6 bytes. An
			// empty group leaves its row null, because the row is stored inside the inner loop.
			final short group[] = new short[in.readShort() << 1];
			for (int j = 0; j < group.length; j++) {
				group[j] = in.readByte();
				table[i] = group;
			}
		}
		return table;
	}

	private static short[][][] readEdges(final DataInputStream in) throws IOException {
		final short table[][][] = new short[in.readShort()][][];
		for (int i = 0; i < table.length; i++) {
			final short group[][] = new short[in.readShort()][];
			for (int j = 0; j < group.length; j++) {
				final short entry[] = new short[3];
				entry[0] = in.readShort();
				entry[1] = in.readShort();
				entry[2] = in.readShort();
				group[j] = entry;
			}
			table[i] = group;
		}
		return table;
	}
}
