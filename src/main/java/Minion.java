public final class Minion extends SpriteObject {

	// Values per minion kind: [1] is applied to the player
	// when [2] >= 0.
	private static short[][] templates = {
			{ 10, 10, -1 },
			{ 5, 10, 6 }
		};

	// ===== Fields =====

	private int worldX;
	private int worldY;
	private Sprite target;

	/** Position inside the pool array */
	private int poolIndex = 0;

	private byte state;
	private byte kind;

	/** Wobble direction: 0 or 1 */
	private int turnDir = 0;

	private short stateTimer = 0;

	private static Minion[] smallPool = new Minion[4];
	private static Minion[] largePool = new Minion[6];

	private static int smallActive = 0;
	private static int largeActive = 0;


	static {
		for (int i = 0; i < smallPool.length; i++) {
			smallPool[i] = new Minion((byte) 0);
			// poolIndex must always equal the slot the instance sits in, because recycling swaps
			// by it.
			smallPool[i].poolIndex = i;
		}
		for (int i = 0; i < largePool.length; i++) {
			largePool[i] = new Minion((byte) 1);
			largePool[i].poolIndex = i;
		}
	}

	
	
	private Minion(byte kind) {
		this.kind = kind;
		this.state = 0;
		this.turnDir = GameUtil.randomRange(0, 1);
		switch (kind) {
		case 0:
			this.bankIndex = 8;
			break;
		case 1:
			this.bankIndex = 7;
			break;
		}
		this.ensureLoaded();
		this.setState((byte) 0);
	}

	/** Draw relative to the camera */
	private void renderRelative() {
		renderAt(worldX - Camera.getCameraX(), worldY - Camera.getCameraY());
	}

	/** Per-frame behaviour tick for this minion instance */
	private void updateBehavior() {
		switch (this.state) {
		case 0:
			// Approach the target with a wobble direction
			int diffX = target.getX() - this.worldX;
			// The chase point is 50 units above the target.
			int diffY = (target.getY() - 50) - this.worldY;

			int distSquared = diffX * diffX + diffY * diffY;
			int newX;
			int newY;
			int speed = 15;
			// The step is normalised to a length of about 15; a zero distance moves directly onto
			// the target.
			int len = GameUtil.sqrt(distSquared);
			if (len == 0) {
				newX = diffX;
				newY = diffY;
			} else {
				newX = (diffX * speed) / len;
				newY = (diffY * speed) / len;
			}

			// Compute perpendicular vector for the wobble spiral
			int perpX = -newY;
			int perpY = newX;
			// Because perp is the rotated step, cross = -(newX² + newY²), which is never positive,
			// so only turnDir 1 with non-zero movement flips the wobble.
			int cross = perpX * newY - newX * perpY;
			if ((cross > 0 && turnDir == 0) || (cross < 0 && turnDir == 1)) {
				perpX = -perpX;
				perpY = -perpY;
			}

			this.worldX += newX + perpX + GameUtil.randomRange(-5, 5);
			this.worldY += newY + perpY + GameUtil.randomRange(-5, 5);

			// Reached the target - switch to state 1
			if (GameUtil.pointInBounds(this.worldX, this.worldY, target.getBounds())) {
				this.setState((byte) 1);
			}
			break;

		case 1:
			// Once the animation ends or the timer runs out, apply effects and recycle to pool
			if (this.isAnimationEnd() || this.stateTimer++ > 5) {
				if (templates[this.kind][2] >= 0) {
					World.player.heal(templates[this.kind][1]);
				}
				if (target instanceof PlayerHero) {
	                ((PlayerHero) target).counters[89]++;
	            }

				// Swap this instance with the last active one so the
				// active instances stay at the front of the pool.
				int idx;
				Minion temp;
				switch (this.kind) {
				case 0:
					// This swap keeps active instances in slots 0 to active-1; the loop in tickAll
					// may then skip the swapped-in instance this tick.
					smallActive--;
					idx = smallActive;
					temp = smallPool[idx];
					smallPool[this.poolIndex] = temp;
					smallPool[idx] = this;
					smallPool[this.poolIndex].poolIndex = this.poolIndex;
					smallPool[idx].poolIndex = idx;
					break;

				case 1:
					largeActive--;
					idx = largeActive;
					temp = largePool[idx];
					largePool[this.poolIndex] = temp;
					largePool[idx] = this;
					largePool[this.poolIndex].poolIndex = this.poolIndex;
					largePool[idx].poolIndex = idx;
					break;
				}
			}
			break;
		}
	}

	private void setState(byte newState) {
		this.state = newState;
		switch (newState) {
		case 0:
			this.frameIndex = 0;
			break;
		case 1:
			this.stateTimer = 0;
			this.frameIndex = 1;
			break;
		}
	}

	/** Set the world position */
	public final void setPosition(int x, int y) {
		this.worldX = x;
		this.worldY = y;
	}

	/** Global tick - updates all active minions */
	public static void tickAll() {
	    Flags.minionsActive = (smallActive > 0 || largeActive > 0);
	    if (!Flags.minionsActive) return;
	    for (int i = 0; i < smallActive; i++) {
	        smallPool[i].updateBehavior();
	    }
	    for (int i = 0; i < largeActive; i++) {
	        largePool[i].updateBehavior();
	    }
	}
	/** Global render - draws all active minions at once */
	public static void renderAll() {
	    Flags.minionsActive = (smallActive > 0 || largeActive > 0);
	    if (!Flags.minionsActive) return;
	    for (int i = 0; i < smallActive; i++) {
	        smallPool[i].renderRelative();
	    }
	    for (int i = 0; i < largeActive; i++) {
	        largePool[i].renderRelative();
	    }
	}

	/**
	 * Spawn minions from the given pool and place them at a random spot near
	 * `source`.
	 *
	 * @param owner target the minions will chase
	 * @param source spawn-position reference
	 * @param maxCount requested number of instances (capped by the pool size)
	 * @param kind pool type (0=small, 1=large)
	 */
	public static void spawn(Sprite owner, Sprite source, int maxCount, byte kind) {
	    int count = 0;
	    switch (kind) {
	    case 0:
	        // Spawning resets the active count to the new count, reusing the first slots and
	        // dropping any running minions beyond it.
	        count = smallActive = maxCount > 4 ? 4 : maxCount;
	        for (int i = 0; i < count; i++) {
	            smallPool[i].target = owner;
	            smallPool[i].setPosition(
	                source.getX() + GameUtil.randomRange(-20, 20),
	                source.getY() + GameUtil.randomRange(-20, 20));
	            smallPool[i].setState((byte) 0);
	        }
	        break;
	    case 1:
	        count = largeActive = maxCount > 6 ? 6 : maxCount;
	        for (int i = 0; i < count; i++) {
	            largePool[i].target = owner;
	            largePool[i].setPosition(
	                source.getX() + GameUtil.randomRange(-20, 20),
	                source.getY() + GameUtil.randomRange(-20, 20));
	            largePool[i].setState((byte) 0);
	        }
	        break;
	    }
	    // This uses the requested count, so it is true even when count is capped, and for a
	    // negative maxCount it is false.
	    Flags.minionsActive = (maxCount > 0);
	}
}
