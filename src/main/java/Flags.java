/**
 * The script variables shared by the level objects: cameras, plates, pickups, spawners, NPCs and
 * quests signal each other through the same numbered variables. Indices below LEVEL_VARS belong to
 * the current level; the rest (quest states and quest counters) last the whole game.
 */
public final class Flags {
	public static final int LEVEL_VARS = 64;
	public static short[] values = new short[128];
	/** UI fill and outline colours, indexed by the MapRenderer cell fields 5 and 6. */
	public static int[] colors = {
		0x000000, 0xFFFFFF, 0xF1EFD3, 0xCDC5AB, 0xFFF899, 0x40422F, 0x090908, 0x1E4979, 0xFF0000, 0x00FF00
	};
	public static boolean minionsActive = false;

	/**
	 * Clears the level variables before a level starts. A negative level starts a new game: every
	 * variable and the quest log are cleared.
	 */
	public static void reset(int level) {
		// A level change clears only 0..63, so quest states and counters at 64 and above survive
		// it.
		int n = level < 0 ? values.length : LEVEL_VARS;
		for (int i = 0; i < n; i++) {
			values[i] = 0;
		}
		// The quest log is updated after the clear, so it reflects the reset values.
		QuestLog.update();
	}

	public static void registerSprite(Sprite s) {
	}

	public static void unregisterSprite(Sprite s) {
	}
}
