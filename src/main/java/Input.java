/**
 * Keyboard state as bit masks. World's Canvas passes its raw key codes to keyPressed/keyReleased
 * and calls endFrame after every tick.
 *
 * <p>Bits: 1 up (2), 2 down (8), 4 left (4), 8 right (6), 16 key 0, 32 key 1, 64 key 3,
 * 128 key 5, 256 key 7, 512 key 9, 1024 '*', 2048 '#', 4096 left soft key, 8192 right soft key,
 * 16384 fire (centre key and key 5), 32768 clear. 20480 = confirm (left soft or fire),
 * 40960 = back (right soft or clear).</p>
 */
public final class Input {

	/** Keys down now. */
	private static int held;
	/** Keys pressed during the current tick, seen from the next one. */
	private static int pending;
	/** Keys pressed before this tick and not yet consumed. */
	private static int latched;

	private Input() {}

	/** The bits of a raw MIDP key code (0 for keys the game does not use). */
	private static int bitsOf(int keyCode) {
		switch (keyCode) {
			case -1: case '2': return 1;
			case -2: case '8': return 2;
			case -3: case '4': return 4;
			case -4: case '6': return 8;
			case '0': return 16;
			case '1': return 32;
			case '3': return 64;
			// Key 5 sets both its own bit and the fire bit.
			case '5': return 128 | 16384;
			case '7': return 256;
			case '9': return 512;
			case '*': return 1024;
			case '#': return 2048;
			case -6: return 4096;
			case -7: return 8192;
			case -5: return 16384;
			case -8: return 32768;
			default: return 0;
		}
	}

	/**
	 * Key events arrive on another thread than the tick, so the writers and endFrame are
	 * synchronized.
	 */
	public static synchronized void keyPressed(int keyCode) {
		int bits = bitsOf(keyCode);
		held |= bits;
		pending |= bits;
	}

	public static synchronized void keyReleased(int keyCode) {
		held &= ~bitsOf(keyCode);
	}

	/**
	 * Called once after every tick: drops the presses that tick saw and latches those that came
	 * in while it ran, so a press is seen by exactly one tick.
	 */
	public static synchronized void endFrame() {
		// Presses made since the last endFrame become visible to the next tick, and older latched
		// presses are dropped.
		latched = pending;
		pending = 0;
	}

	/** Whether any key of mask was pressed and not yet consumed. */
	public static boolean isKeyPressed(int mask) {
		// The readers are not synchronized; they read plain fields.
		return (latched & mask) != 0;
	}

	/** Whether any key of mask is down (-1 = any key). */
	public static boolean isKeyHeld(int mask) {
		return (held & mask) != 0;
	}

	/** Whether every key of mask is down or was pressed this tick (5 = up and left together). */
	public static boolean isKeyDown(int mask) {
		// Every bit of the mask must be set; mask 5 needs both up and left.
		return ((held | latched) & mask) == mask;
	}

	/** Drops the latched presses so the same press is not handled twice. */
	public static void consume() {
		// Only the latched presses are dropped; held keys stay.
		latched = 0;
	}
}
