/*
 * Scene marker that flags itself once when first on screen. In mode 1 it draws a centred "go to
 * destination" caption while the player overlaps it. The destination index comes from spawn
 * attributes copied in initFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker extends Body {
	private byte mode = 0;

	public Marker(byte mode) {
		this.mode = mode;
	}

	@Override
	public final void initFrame() {
		counters = new int[16];
		super.initFrame();
		counters[5] = 10;
		switch (this.mode) {
			case 1 -> {
				// Only mode 1 loads extra data; counters[15] becomes the index into
				// World.destinations that drawSprite reads.
				counters[12] = attributes[17];
				counters[15] = attributes[16];
			}
			default -> {}
		}
	}

	@Override
	public final void checkContact() {
		super.checkContact();
		// FLAG_4 guards this step, so FLAG_3 is set only on the first contact pass that finds the
		// marker on screen.
		if (!hasFlag(FLAG_4) && isOnScreen()) {
			setFlag(FLAG_3);
			setFlag(FLAG_4);
		}
	}

	@Override
	public final SpriteAnimation drawSprite(Graphics g, int screenX, int screenY) {
		SpriteAnimation result = super.drawSprite(g, screenX, screenY);
		switch (this.mode) {
			case 1 -> {
				int destIdx = counters[15];
				// The destination index is range-checked before reading World.destinations.
				if (overlaps(World.player) && destIdx >= 0 && destIdx < World.destinations.length) {
					String label = "前往“" + World.destinations[destIdx] + "”";
					// Subtraction binds tighter than the shift, so x = (320 - width) >> 1; a
					// 100-pixel label gives x 110.
					int x = 320 - g.getFont().stringWidth(label) >> 1;
					GameUtil.drawText(g, "前往", x, 48, 36, 255, 16777215);
					// The quoted name is drawn right after the prefix in a separate colour, so
					// together they fill the width measured for label.
					int nameX = x + g.getFont().stringWidth("前往");
					GameUtil.drawText(g, "“" + World.destinations[destIdx] + "”", nameX, 48, 36, 16711680, 16777215);
				}
			}
			default -> {}
		}
		return result;
	}
}
