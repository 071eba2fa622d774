/*
 * Sprite that either removes itself (kind 0) or, for kind 1, switches the level when the player
 * stands in its bounds or contacted is set. Save and restore write and read nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Portal extends Sprite {
	public int kind;
	public boolean contacted = false;

	public Portal(int type) {
		this.kind = type;
	}

	@Override
	public final boolean updateState() {
		if (this.kind == 0 && checkRemoval()) {
			return false;
		}
		int i;
		// The check against World.activePortal makes the level request run only once, until
		// another portal becomes active.
		if (this.kind == 1 && World.activePortal != this) {
			Sprite actor = World.player;
			short[] bounds = getBounds();
			// Unless contacted is already set, the player's position must lie inside the bounds
			// rectangle.
			if (!this.contacted && !GameUtil.pointInRect(actor.attributes[8], actor.attributes[9], bounds[0], bounds[1], bounds[2], bounds[3])) {
				return true;
			}
			if (World.activePortal != null && World.activePortal != this) {
				World.activePortal.pathIndex = -1;
				setFlag(FLAG_DEAD);
			}
			World.level = World.requestLevel(attributes[1]);
			World.activePortal = this;
			World.selectedIndex = -1;
			// This loop body runs exactly once.
			for (i = 0; i <= 0; i++) {
				if (World.player.hasFlag(FLAG_3)) {
					World.player.setState((short)0);
				}
			}
			// Input is consumed after the level switch, so the current key state is not acted on
			// again this frame.
			Input.consume();
		}
		return true;
	}

	@Override
	public final void save(DataOutputStream out) {
	}

	@Override
	public final void restore(DataInputStream in) {
	}
}
