/**
 * Moves horizontally by counters[16] pixels each AI tick, left for direction 0 and right for
 * direction 1, wrapping around the camera view and map edges.
 */
public final class Scroller extends GridMover {
	@Override
	public final void initFrame() {
		counters = new int[17];
		// Speed is copied into counters[15] and counters[16] before super.initFrame runs.
		counters[15] = counters[16] = attributes[16];
		super.initFrame();
		setSpeed((short) 100);
		setState((short) 3);
	}

	@Override
	public final void onAiTick() {
		switch (attributes[15]) {
			case 0 -> {
				attributes[8] -= counters[16];
				// With the camera at x 100, a scroller at 79 is more than 20 pixels behind and
				// jumps to 409.
				if (attributes[8] < 0 || attributes[8] < Camera.getCameraX() - 20) {
					attributes[8] += 330;
				}
				if (attributes[8] > TileMap.getPixelWidth()) {
					attributes[8] = (short)(TileMap.getPixelWidth() - 5);
				}
			}
			case 1 -> {
				attributes[8] += counters[16];
				if (attributes[8] > TileMap.getPixelWidth()) {
					attributes[8] = (short)(TileMap.getPixelWidth() - 320 - 5);
				}
				// Once past the right edge of the view plus 10, it re-enters 10 pixels left of the
				// camera.
				if (attributes[8] > Camera.getCameraX() + 320 + 10) {
					attributes[8] = (short)(Camera.getCameraX() - 10);
				}
				if (attributes[8] < 0) {
					attributes[8] = 10;
				}
			}
		}
	}
}
