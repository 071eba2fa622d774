/*
 * Draws an on-screen direction indicator toward this helper, plus a text label, while its linked
 * quest is active or completed and the player is not touching it. checkContact recomputes
 * questActive each contact pass, and onFrame reads it to decide whether to draw. Both depend on
 * counters[5] and counters[6] being loaded by initFrame.
 */
import java.util.Enumeration;

public final class Helper extends Sprite {
	private static final String[] labels = {"跟我来", "回复任务"};
	private boolean questActive = false;

	@Override
	public final void initFrame() {
		counters = new int[7];
		super.initFrame();
		// counters[5] is both the id compared with quest[0] and an index into Flags.values;
		// counters[6] is the flag value that must be matched.
		counters[5] = attributes[16];
		counters[6] = attributes[17];
	}

	@Override
	public final void checkContact() {
		this.questActive = false;
		// A negative counters[5] turns the helper off. Otherwise the flag must equal counters[6]
		// exactly before either quest list is searched.
		if (counters[5] >= 0 && counters[6] == Flags.values[counters[5]]) {
			if (QuestLog.active.size() > 0) {
				Enumeration questEnum = QuestLog.active.elements();
				while (true) {
					if (!questEnum.hasMoreElements()) break;
					int[] quest = (int[])questEnum.nextElement();
					if (quest[0] == counters[5]) {
						this.questActive = true;
						break;
					}
				}
			}
			// A quest in the completed list also sets questActive, so the indicator stays up after
			// completion.
			if (QuestLog.completed.size() > 0) {
				Enumeration completedEnum = QuestLog.completed.elements();
				while (completedEnum.hasMoreElements()) {
					int[] quest = (int[])completedEnum.nextElement();
					if (quest[0] == counters[5]) {
						this.questActive = true;
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onFrame() {
		if (this.questActive && !overlaps(World.player)) {
			if (Sprite.sharedEffect == null) {
				Sprite.sharedEffect = new SpriteObject();
			}
			Sprite.sharedEffect.bankIndex = 4;
			byte direction = World.player.directionTo(this, 1);
			int frameInt;
			// Maps the player-to-helper direction onto a frame of bank 4; unknown directions fall
			// back to frame 0.
			switch (direction) {
				case 0 -> { frameInt = 0; }
				case 1 -> { frameInt = 4; }
				case 2 -> { frameInt = 2; }
				case 3 -> { frameInt = 6; }
				case 4 -> { frameInt = 1; }
				case 5 -> { frameInt = 3; }
				case 6 -> { frameInt = 7; }
				case 7 -> { frameInt = 5; }
				default -> { frameInt = 0; }
			}
			Sprite.sharedEffect.frameIndex = frameInt;
			Sprite.sharedEffect.fixedFrame = -1;
			// Screen position of the indicator, kept inside the visible area
			int[] pos = {0, 0};
			pos[0] = attributes[8] - Camera.getCameraX();
			pos[1] = attributes[9] - Camera.getCameraY();
			// Clamps the indicator to x 0..320 and y 80..160. For example, a helper 30 pixels left
			// of the camera is drawn at x 0.
			if (pos[0] < 0) {
				pos[0] = 0;
			} else if (pos[0] > 320) {
				pos[0] = 320;
			}
			if (pos[1] < 80) {
				pos[1] = 80;
			} else if (pos[1] > 160) {
				pos[1] = 160;
			}
			Sprite.sharedEffect.renderAt(pos[0], pos[1]);
			short[] gameBounds = Sprite.sharedEffect.getHitBox();
			int textAnchor = 0;
			short textX = gameBounds[0];
			short textY = gameBounds[1];
			// Chooses which hitbox corner anchors the label. Directions 2 and 3 also depend on
			// whether the indicator sits in the left or right half (x <= 160).
			if (direction == 2 && pos[0] <= 160 || direction == 0 || direction == 4) {
				textAnchor = 20;
			} else if (direction == 3 && pos[0] <= 160 || direction == 6) {
				textAnchor = 36;
				textY = gameBounds[3];
			} else if (direction == 2 && pos[0] > 160 || direction == 1 || direction == 5) {
				textAnchor = 24;
				textX = gameBounds[2];
			} else if (direction == 3 && pos[0] > 160 || direction == 7) {
				textAnchor = 40;
				textX = gameBounds[2];
				textY = gameBounds[3];
			}
			// Values 2..98 draw labels[0] and exactly 99 draws labels[1]. Any other value draws
			// the indicator with no label.
			if (counters[6] >= 2 && counters[6] < 99) {
				GameUtil.drawText(SpriteObject.getGraphics(), labels[0], textX, textY, textAnchor, 15975757, 0);
			} else if (counters[6] == 99) {
				GameUtil.drawText(SpriteObject.getGraphics(), labels[1], textX, textY, textAnchor, 65280, 0);
			}
		}
	}
}
