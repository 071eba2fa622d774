/**
 * A sprite with a body on the grid (blocks, markers, movers).
 */
public abstract class Body extends Sprite {
	/** The hero pushes or pulls this body one step in direction; Tile overrides it. */
	public void performAction(PlayerHero actor, byte direction) {
	}
}
