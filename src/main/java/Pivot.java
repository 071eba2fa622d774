import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Pivot extends Sprite {
	// Images 3 and 4 are the two sides of the idle state, so updateState runs onIdle.
	private static short[][] frames = {{3, 4}};

	public Pivot() {
		setFrames(frames);
	}

	@Override
	public final void save(DataOutputStream out) {
	}

	@Override
	public final void restore(DataInputStream in) {
	}

	@Override
	public final void onIdle() {
		// This applies only when attributes[6] is 22, and flips between values 3 and 4 according
		// to which side of the pivot actors[0] is on.
		if (attributes[6] == 22) {
			if (attributes[7] == 3 && World.player.attributes[8] < attributes[8]) {
				attributes[7] = 4;
			}
			if (attributes[7] == 4 && World.player.attributes[8] > attributes[8]) {
				attributes[7] = 3;
			}
		}
	}
}
