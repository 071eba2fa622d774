/**
 * Runs until World progress reaches 100: mode 1 repeats setup steps, and any other mode flushes
 * the TileMap queue, loads and initialises the level, and sets progress to 100.
 */
final class GameLoop extends Thread {
	public final void run() {
		try {
			while (World.getProgress() < 100) {
				if (World.getMode() == 1) {
					World.runSetupStep();
				} else {
					TileMap.flushQueue();
					World.loadLevel(World.level, World.stage);
					Flags.reset(World.level);
					World.initLevel(World.level);
					World.setProgress(100);
					World.setDisplayProgress(100);
				}
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}
}
