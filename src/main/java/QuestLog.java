import java.io.DataInputStream;
import java.util.Vector;

/**
 * The quests and NPC talks of resource "q". A quest's id is also the index of its state variable
 * in Flags.values: 0 not taken, 2 in progress, 99 goal reached, 100 reported. The log entries are
 * int[] {id}, kept in step with those variables by update().
 */
public final class QuestLog {
	public static Vector quests = new Vector();
	public static Vector active = new Vector();
	public static Vector completed = new Vector();
	private static Quest[] defs;
	private static int[][] entries;
	private static byte[] goalVars;
	private static short[] goalCounts;
	/** Per talk id: the quest it gives (-1 none), the shop mode it opens (-1 none) and four groups of
	 * lines: before the quest, in progress, goal reached, reported. */
	public static byte[] talkQuest;
	public static byte[] talkShop;
	public static String[][][] talkLines;

	private static void load() {
		if (defs != null) {
			return;
		}
		try {
			DataInputStream in = GameUtil.openStream("q");
			int n = in.readByte();
			defs = new Quest[n];
			entries = new int[n][];
			goalVars = new byte[n];
			goalCounts = new short[n];
			for (int i = 0; i < n; i++) {
				Quest q = new Quest();
				// Each quest's entry is one int[] kept for the whole run. Vector.contains and
				// removeElement match arrays by identity, so only this object finds it.
				entries[i] = new int[] {in.readByte()};
				q.type = in.readByte();
				q.title = in.readUTF();
				q.description = in.readUTF();
				goalVars[i] = in.readByte();
				goalCounts[i] = in.readShort();
				q.slotA = in.readShort();
				q.valueA = in.readShort();
				q.slotB = in.readShort();
				q.valueB = in.readShort();
				defs[i] = q;
			}
			n = in.readByte();
			talkQuest = new byte[n];
			talkShop = new byte[n];
			talkLines = new String[n][4][];
			for (int i = 0; i < n; i++) {
				talkQuest[i] = in.readByte();
				talkShop[i] = in.readByte();
				for (int k = 0; k < 4; k++) {
					talkLines[i][k] = new String[in.readByte()];
					for (int j = 0; j < talkLines[i][k].length; j++) {
						talkLines[i][k][j] = in.readUTF();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			// A missing or unreadable resource leaves empty tables. update then does nothing, and
			// every talk id is out of range, so Overlay.open closes at once.
			defs = new Quest[0];
			entries = new int[0][];
			talkQuest = talkShop = new byte[0];
			talkLines = new String[0][][];
		}
	}

	public static Quest getQuest(int id) {
		load();
		for (int i = 0; i < defs.length; i++) {
			if (entries[i][0] == id) {
				return defs[i];
			}
		}
		return null;
	}

	/**
	 * Called once per tick: a quest in progress whose goal counter has reached its count becomes 99,
	 * and the log vectors and Quest states follow the state variables (also after loading a save).
	 */
	public static void update() {
		load();
		for (int i = 0; i < defs.length; i++) {
			int id = entries[i][0];
			int v = Flags.values[id];
			// Only states 2 to 98 check the goal. With a goal count of 5, the counter variable
			// reaching 5 moves the quest to 99.
			if (v >= 2 && v < 99 && Flags.values[goalVars[i]] >= goalCounts[i]) {
				v = Flags.values[id] = 99;
			}
			// Every in-progress value from 2 to 98 reaches Quest.setState as 2.
			defs[i].setState(v >= 2 && v < 99 ? 2 : v);
			keep(quests, entries[i], v >= 2);
			keep(active, entries[i], v >= 2 && v < 99);
			keep(completed, entries[i], v >= 99);
		}
	}

	private static void keep(Vector list, int[] entry, boolean in) {
		// A list changes only when membership differs, so an entry is never added twice and keeps
		// its place.
		if (in != list.contains(entry)) {
			if (in) {
				list.addElement(entry);
			} else {
				list.removeElement(entry);
			}
		}
	}

	public static void start(int id) {
		Flags.values[id] = 2;
		update();
	}

	public static void report(int id) {
		getQuest(id).applyRewards();
		// A reward may hold experience: it levels up as a kill's experience does.
		World.player.checkLevelUp();
		// The rewards and the level-up come before the state turns 100.
		Flags.values[id] = 100;
		update();
	}
}
