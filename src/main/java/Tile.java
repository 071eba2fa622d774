/**
 * Pushable block. onIdle lets the player grab it by facing it and holding the matching key.
 * performAction then moves the player and tile together, onAiTick drops the pushed state once
 * released, and moveTo snaps the tile and player to a point and ends the grab. Its fields are
 * copied from spawn attributes in initFrame.
 */
public final class Tile extends GridMover {
	private boolean enabled = true;
	private static short[][] frames = {{0}, {}, {}, {0}, {}, {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
	private static short pushDistance = 15;

	@Override
	public final void initFrame() {
		counters = new int[31];
		super.initFrame();
		counters[5] = attributes[16];
		counters[6] = attributes[17];
		counters[7] = attributes[18];
		counters[8] = attributes[19];
		counters[12] = attributes[20];
		counters[9] = attributes[21];
		counters[10] = attributes[22];
		counters[11] = attributes[23];
		counters[13] = attributes[24];
		counters[14] = attributes[25];
		counters[15] = attributes[26];
		counters[16] = attributes[27];
		counters[17] = attributes[28];
		counters[18] = attributes[29];
		counters[19] = attributes[30];
		counters[20] = attributes[31];
		counters[21] = attributes[32];
		counters[22] = attributes[33];
		counters[23] = attributes[34];
		counters[24] = attributes[35];
		counters[25] = attributes[36];
		counters[26] = attributes[37];
		counters[27] = attributes[38];
		counters[28] = attributes[39];
		counters[29] = attributes[40];
		counters[30] = attributes[41];
		// This overwrites the counters[12] set from attributes[20]. The next line likewise
		// replaces counters[15] and counters[16], so attributes[26] and attributes[27] end up
		// unused.
		counters[12] = attributes[42];
		counters[15] = counters[16] = attributes[43];
		this.enabled = true;
	}

	public Tile() {
		setFrames(frames);
	}

	@Override
	public final void checkContact() {
		super.checkContact();
		if (!hasFlag(FLAG_4) && isOnScreen()) {
			setFlag(FLAG_3);
			setFlag(FLAG_4);
		}
	}

	@Override
	public final boolean updateState() {
		// The parent update still runs, but this override always reports false.
		super.updateState();
		return false;
	}

	public final void moveTo(short x, short y) {
		// Once disabled, onIdle returns at once; only initFrame sets enabled back to true.
		this.enabled = false;
		int dx = x - attributes[8];
		int dy = y - attributes[9];
		setPosition(x, y);
		// The player moves by the same delta as the tile, keeping its offset. Moving a tile from
		// (100,50) to (120,50) takes a player at (85,50) to (105,50).
		int newX = World.player.attributes[8] + dx;
		int newY = World.player.attributes[9] + dy;
		World.player.setPosition((short) newX, (short) newY);
		World.player.setFrameAndApply(World.player.directionTo(this, 0));
		World.player.walkEnabled = true;
		World.player.resetSpeed();
		// Clearing grabbedTile lets the next onAiTick return this tile to state 0.
		World.player.setGrabbedTile(null);
		World.player.setState((short) 0);
		setOverlay(-1);
	}

	@Override
	public final void onIdle() {
		if (!this.enabled) {
			return;
		}
		PlayerHero player = World.player;
		player.walkEnabled = true;
		byte direction = DirectionTable.normalizeDirection((byte) player.attributes[15], (byte) 0);
		// The player must be facing this tile
		boolean aligned = World.player.attributes[15] == DirectionTable.oppositeDirection(directionTo(World.player, 0));
		if (aligned) {
			int x = World.player.attributes[8];
			int y = World.player.attributes[9];
			// The probe point sits pushDistance (15) pixels from the player in the direction it faces
			// and must fall inside this tile's box.
			switch (DirectionTable.normalizeDirection((byte) World.player.attributes[15], (byte) 0)) {
				// For example, a player at (40,60) facing direction 1 probes (55,60).
				case 0 -> { x -= pushDistance; }
				case 1 -> { x += pushDistance; }
				case 2 -> { y -= pushDistance; }
				case 3 -> { y += pushDistance; }
			}
			if (GameUtil.pointInBounds(x, y, getBoundingBox())) {
				// Key mask that pushes toward the tile for each normalized direction; any other
				// direction gives -1.
				int keyMask = switch (direction) {
					case 0 -> 4;
					case 1 -> 8;
					case 2 -> 1;
					case 3 -> 2;
					default -> -1;
				};
				if (Input.isKeyHeld(keyMask)) {
					// While grabbed, normal walking is off and performAction drives movement
					// through grabbedTile.
					player.walkEnabled = false;
					player.setGrabbedTile(this);
					setState((short) 3);
					short[] bounds = getBoundingBox();
					// Place the player against the side of the tile it is pushing from
					if (direction == 0 || direction == 1) {
						int top = bounds[1];
						int bottom = bounds[3];
						// The shift applies after the subtraction, centring the player. With
						// bounds (100,40,132,72) and direction 0, the player lands at (147,56), 15
						// pixels past the right edge.
						player.attributes[9] = (short)(top + (bottom - top >> 1));
						player.attributes[8] = (short)((direction == 0 ? bounds[2] + pushDistance : bounds[0] - pushDistance));
					} else {
						int left = bounds[0];
						int right = bounds[2];
						player.attributes[8] = (short)(left + (right - left >> 1));
						player.attributes[9] = (short)(direction == 2 ? bounds[3] + pushDistance : bounds[1] - pushDistance);
					}
					Input.consume();
				}
			}
		}
	}

	@Override
	public final void onAiTick() {
		// The state drops back to 0 once the player no longer has this tile as its grabbedTile.
		if (World.player.grabbedTile != this) {
			setState((short) 0);
		}
	}

	@Override
	public final void performAction(PlayerHero actor, byte direction) {
		// The tile's counters[16] is copied to the player before any step check.
		actor.counters[16] = counters[16];
		boolean success;
		// Pushing toward the tile checks the tile's next step; pulling away checks the player's.
		// Both move only when that one check passes.
		if (direction == actor.directionTo(this, 0)) {
			success = canStepTo(direction);
		} else {
			success = actor.canStepTo(direction);
		}
		if (success) {
			actor.tryMove(direction);
			tryMove(direction);
		}
		// resetSpeed runs whether or not the move happened.
		actor.resetSpeed();
	}
}
