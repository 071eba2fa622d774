/**
 * Pressure plate driven through checkContact, cycling through states 3, 5, 4 and 6. It is
 * activated by the player's position (counters[5] == 0) or by sprite counters[8] overlapping it
 * (counters[5] == 1), and each activation increments Flags.values[counters[7]]. setState marks or
 * clears layer 3 of the tile map around the plate on entering states 3 and 4. The first
 * updateState call starts the cycle.
 */
public final class Trigger extends Sprite {
	private static short[][] frameTable = {{}, {}, {}, {0}, {1}, {2}, {3}};
	private boolean started = false;
	private boolean engaged = false;

	@Override
	public final void initFrame() {
		counters = new int[9];
		super.initFrame();
		// counters[5] selects the contact mode, counters[6] == 1 allows release from state 4,
		// counters[7] is the flag index, and counters[8] is the target sprite id.
		counters[5] = attributes[16];
		counters[6] = attributes[17];
		counters[7] = attributes[18];
		counters[8] = attributes[19];
	}

	public Trigger() {
		setFrames(frameTable);
	}

	@Override
	public final void checkContact() {
		super.checkContact();
		// Until FLAG_4 is set, the state machine does not run; the first on-screen pass only sets
		// FLAG_3 and FLAG_4.
		if (hasFlag(FLAG_4)) {
			// State cycle: 3 waits for contact and goes to 5; 5 counts once in Flags.values and
			// goes to 4; 4 returns to 6 when contact is lost; 6 goes back to 3 once idle.
			switch (attributes[3]) {
				case 3 -> {
					Trigger self = this;
					if (detectContact()) {
						self.setState((short) 5);
					}
				}
				case 4 -> {
					Trigger self = this;
					// If counters[6] is anything but 1, the trigger stays in state 4 once it gets
					// there.
					if (counters[6] != 0 && self.counters[6] == 1) {
						if (!self.detectContact()) {
							self.setState((short) 6);
						}
					}
				}
				case 5 -> {
					Trigger self = this;
					if (isIdle() || self.isAnimationEnd()) {
						// counters[7] indexes Flags.values, so it must be a valid index.
						Flags.values[self.counters[7]]++;
						self.setState((short) 4);
						// After counting, the camera pans back to the player.
						Camera.setTargetAndPan(World.player, false);
					}
				}
				case 6 -> {
					Trigger self = this;
					if (isIdle()) {
						self.setState((short) 3);
					}
				}
			}
			return;
		} else if (isOnScreen()) {
			setFlag(FLAG_3);
			setFlag(FLAG_4);
		}
	}

	@Override
	public final boolean updateState() {
		// The first update puts the trigger into state 3 and marks its tiles; later calls do
		// nothing.
		if (!started) {
			started = true;
			setState((short) 3);
		}
		return false;
	}

	@Override
	public final void setState(short state) {
		super.setState(state);
		// Only states 3 and 4 touch the tile map; states 5 and 6 leave the marking as it is.
		switch (state) {
			case 3 -> markTiles(true);
			case 4 -> markTiles(false);
		}
	}

	@Override
	public final void onIdle() {
	}

	private boolean detectContact() {
		short[] bounds = getBounds();
		// The target sprite is looked up in both modes but is only used in mode 1.
		Sprite target = World.getSprite(counters[8]);
		if (counters[5] == 0) {
			if (GameUtil.pointInBounds(World.player.attributes[8], World.player.attributes[9], bounds)) {
				engaged = true;
				return true;
			}
		} else if (counters[5] == 1 && GameUtil.boxesOverlap(bounds, target.getBoundingBox())) {
			// engaged limits the snap and the camera pan to the first overlap; later overlaps
			// still return true.
			if (!engaged) {
				engaged = true;
				int cx = bounds[0];
				// The centre is the midpoint of the bounds; bounds (64,32,96,64) give (80,48).
				short centerX = (short)(cx + (bounds[2] - cx >> 1));
				int cy = bounds[1];
				short centerY = (short)(cy + (bounds[3] - cy >> 1));
				// A Tile is moved through moveTo, which also moves the player and ends the grab;
				// other sprites only get their position set.
				if (target instanceof Tile) {
					((Tile)target).moveTo(centerX, centerY);
				} else {
					target.attributes[8] = centerX;
					target.attributes[9] = centerY;
				}
				Camera.setTargetAndPan(this, true);
			}
			return true;
		}
		return false;
	}

	private void markTiles(boolean mark) {
		short[] bounds = getBoundingBox();
		int tileWidth = TileMap.getTileWidth();
		int tileHeight = TileMap.getTileHeight();
		// Half extents in whole tiles: a 96-pixel width with 16-pixel tiles gives 6 tiles, shifted
		// to 3.
		int halfX = (bounds[2] - bounds[0]) / tileWidth >> 1;
		int halfY = (bounds[3] - bounds[1]) / tileHeight >> 1;
		int layerValue = mark ? 1 : -1;
		// These two loops cover the horizontal and vertical arms through the centre, from 0 up to
		// the half extent inclusive.
		for (int i = 0; i <= halfX; i++) {
			TileMap.setTileAt((byte) 3, attributes[8] - tileWidth * i, attributes[9], (byte) layerValue);
			TileMap.setTileAt((byte) 3, attributes[8] + tileWidth * i, attributes[9], (byte) layerValue);
		}
		for (int i = 0; i <= halfY; i++) {
			TileMap.setTileAt((byte) 3, attributes[8], attributes[9] - tileHeight * i, (byte) layerValue);
			TileMap.setTileAt((byte) 3, attributes[8], attributes[9] + tileHeight * i, (byte) layerValue);
		}
		// All four quadrants are filled, and their outer edge is left out because the bound is
		// strict.
		for (int i = 0; i < halfX; i++) {
			for (int j = 0; j < halfY; j++) {
				TileMap.setTileAt((byte) 3, attributes[8] - tileWidth * i, attributes[9] - tileHeight * j, (byte) layerValue);
				TileMap.setTileAt((byte) 3, attributes[8] + tileWidth * i, attributes[9] + tileHeight * j, (byte) layerValue);
				TileMap.setTileAt((byte) 3, attributes[8] + tileWidth * i, attributes[9] - tileHeight * j, (byte) layerValue);
				TileMap.setTileAt((byte) 3, attributes[8] - tileWidth * i, attributes[9] + tileHeight * j, (byte) layerValue);
			}
		}
		// The centre cell is written explicitly, so it is set even when both half extents are 0.
		TileMap.setTileAt((byte) 3, attributes[8], attributes[9], (byte) layerValue);
		// Marking sets FLAG_3; unmarking clears both FLAG_3 and FLAG_2.
		if (mark) {
			setFlag(FLAG_3);
		} else {
			clearFlag(FLAG_3);
			clearFlag(FLAG_2);
		}
	}
}
