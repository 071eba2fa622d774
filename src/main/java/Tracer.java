/*
 * Runs up to ten tracers from a fixed pool; each is walked along its direction in small sub-steps
 * and tested against enemies. cells[1] holds the state. launch takes the first slot at 0 and sets
 * it to 1. updateAll steps the active tracers and sets 2 when one leaves the map, hits something
 * or passes its tick limit, and the next updateAll resets that slot to 0 through setup. drawAll
 * draws each active tracer as a short yellow streak. The static coordinate and step fields are
 * scratch space that step overwrites on each call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Tracer extends SpriteBase {
	private byte ticks;
	/**
	 * Outcome set when the tracer finishes: 0 for out of map or out of steps, 1 for a hit, 2 for
	 * timed out, and -1 until then.
	 */
	private byte result = -1;
	private static Tracer[] traceBuffer;
	private static SpriteObject hud;
	private static final short hitBoxOffsets[];
	private static short hitBox[];
	private int stepCount;
	private static int dx;
	private static int dy;
	private static int startX;
	private static int startY;
	private static int curX;
	private static int curY;
	private static int steps;
	private static int stepX;
	private static int stepY;
	private static int angle;

	protected final void setup() {
		this.cells = new int[11];
		this.cells[1] = 0;
		this.cells[5] = 0;
		this.cells[6] = 0;
		this.cells[8] = 0;
		this.ticks = 0;
		this.stepCount = 0;
		this.result = -1;
	}

	public static Tracer launch(final Enemy parent, final int x, final int y, final int height,
			final int dir, final int speed, final int damage, final int type) {
		Tracer slot = null;
		for (int i = 0; i < Tracer.traceBuffer.length; i++) {
			if (Tracer.traceBuffer[i].cells[1] == 0) {
				slot = Tracer.traceBuffer[i];
				break;
			}
		}
		// Returns null when all ten slots are busy.
		if (slot == null) {
			return null;
		}
		slot.cells[3] = x;
		// Traces at the raised height, and is drawn where it traces.
		slot.cells[4] = y - height;
		slot.cells[10] = height;
		slot.cells[5] = GameUtil.polarX(speed, dir);
		slot.cells[6] = GameUtil.polarY(speed, dir);
		slot.cells[8] = dir;
		slot.cells[7] = damage;
		slot.cells[9] = type;
		slot.cells[1] = 1;
		slot.parent = parent;
		return slot;
	}

	public static void updateAll() {
		if (Tracer.traceBuffer == null) {
			return;
		}
		if (Tracer.traceBuffer.length < 0) {
			return;
		}
		for (int i = 0; i < Tracer.traceBuffer.length; ++i) {
			final Tracer tracer = Tracer.traceBuffer[i];
			switch (tracer.cells[1]) {
				case 0:
				 {
					if (Tracer.hud == null) {
						Tracer.hud = new SpriteObject();
					}
					continue;
				}
				case 1:
				 {
					tracer.ticks++;
					boolean done = false;
					// These checks are not exclusive; a later one overwrites result, so a hit on
					// the fifth tick still reports 2.
					if (!GameUtil.pointInRect(tracer.cells[3], tracer.cells[4], 0, 0, TileMap.getPixelWidth(),
							TileMap.getPixelHeight())) {
						done = true;
						tracer.result = 0;
					}

					final int stepResult;
					if ((stepResult = tracer.step()) != 0) {
						done = true;
						if (stepResult == -1) {
							tracer.result = 0;
						} else if (stepResult == -2) {
							tracer.result = 1;
						}
					}
					// ticks rises before this test, so a tracer stays active for at most five
					// updates.
					if (tracer.ticks > 4) {
						done = true;
						tracer.result = 2;
					}
					if (done) {
						tracer.cells[1] = 2;
						continue;
					}
					continue;
				}
				case 2:
				 {
					// setup allocates a fresh cells array, so the slot index written in the static
					// block is zero afterwards.
					tracer.setup();
					continue;
				}
			}
		}
	}

	public static void drawAll(final Graphics graphics) {
		for (int i = 0; i < Tracer.traceBuffer.length; ++i) {
			final Tracer tracer = Tracer.traceBuffer[i];
			switch (tracer.cells[1]) {
				case 1:
				 {
					final int headX = tracer.cells[3] - Camera.getCameraX();
					final int headY = tracer.cells[4] - Camera.getCameraY();
					final int dir = tracer.cells[8];
					// streak of random length behind the head
					final int length = GameUtil.randomRange(20, 40);
					final int tailX = headX - GameUtil.polarX(length, dir);
					final int tailY = headY - GameUtil.polarY(length, dir);
					graphics.setColor(16776960);
					graphics.drawLine(headX, headY, tailX, tailY);
					break;
				}
				default:
					break;
			}
		}
	}

	private int step() {
		++this.stepCount;
		// After more than ten calls the tracer reports -1.
		if (this.stepCount > 10) {
			return -1;
		}
		int stepResult = 0;
		Tracer.dx = this.cells[5];
		Tracer.dy = this.cells[6];
		Tracer.curX = (Tracer.startX = (this.cells[3]));
		Tracer.curY = (Tracer.startY = (this.cells[4]));
		int lastX = Tracer.curX;
		int lastY = Tracer.curY;
		Tracer.angle = this.cells[8];
		// Sub-steps are at most 4 pixels on the larger axis: dx 10 and dy 3 give steps 2, stepX 5
		// and stepY 1. When both are under 4, a single step uses the whole velocity.
		if (Math.abs(Tracer.dx) < 4 && Math.abs(Tracer.dy) < 4) {
			Tracer.steps = 1;
			Tracer.stepX = Tracer.dx;
			Tracer.stepY = Tracer.dy;
		} else {
			if (Math.abs(Tracer.dx) > Math.abs(Tracer.dy)) {
				Tracer.steps = (Math.abs(Tracer.dx) << 8) / 4 >> 8;
			} else {
				Tracer.steps = (Math.abs(Tracer.dy) << 8) / 4 >> 8;
			}
			Tracer.stepX = (Tracer.dx << 8) / Tracer.steps >> 8;
			Tracer.stepY = (Tracer.dy << 8) / Tracer.steps >> 8;
		}

		for (int i = 0; i < Tracer.steps; ++i) {
			try {
				// Steps along the faster axis and derives the other coordinate from the line
				// through the start; the shifts treat GameUtil.tan as fixed point with 12
				// fractional bits. At 90 and 270 degrees the derived coordinate is left as it is.
				// A zero tan makes the division throw ArithmeticException, which the catch prints.
				if (Math.abs(Tracer.stepX) >= Math.abs(Tracer.stepY)) {
					Tracer.curX += Tracer.stepX;
					if (Tracer.angle != 90 && Tracer.angle != 270) {
						Tracer.curY = (-(Tracer.curX - Tracer.startX) * GameUtil.tan(Tracer.angle) >> 12) + Tracer.startY;
					}
				} else {
					Tracer.curY += Tracer.stepY;
					if (Tracer.angle != 90 && Tracer.angle != 270) {
						Tracer.curX = ((-(Tracer.curY - Tracer.startY) << 16) / GameUtil.tan(Tracer.angle) >> 4)
								+ Tracer.startX;
					}
				}
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
			short[] array2 = null;
			for (int i2 = 0; i2 < World.spriteLimit; ++i2) {
				final Sprite sprite;
				if ((sprite = World.getSprite(World.spriteIndex[i2])) != null) {
					// Only enemies with type flag 1 and FLAG_3 set that are not dying are tested,
					// and Sentry instances are never hit.
					if (sprite.hasTypeFlag(1) && ((sprite.hasFlag(Sprite.FLAG_3)) && !sprite.hasFlag(Sprite.FLAG_DYING))) {
						final Enemy enemy = (Enemy) sprite;

						// An 8 by 8 pixel box centred on the current point.
						GameUtil.offsetBoxInto(Tracer.hitBoxOffsets, Tracer.hitBox, Tracer.curX, Tracer.curY);
						if (GameUtil.boxesOverlap(array2 = sprite.getBoundingBox(), Tracer.hitBox) && !(sprite instanceof Sentry)
								&& sprite instanceof Enemy) {
							enemy.onHit(this);
							stepResult = -2;
							break;
						}
					}
				}
			}
			// A hit ends the walk before lastX and lastY take the hit point, so the tracer is left
			// at the previous sub-step.
			if (stepResult != 0) {
				break;
			}
			lastX = Tracer.curX;
			lastY = Tracer.curY;
		}
		this.cells[3] = lastX;
		this.cells[4] = lastY;
		return stepResult;
	}

	static {
		if (Tracer.traceBuffer == null) {
			Tracer.traceBuffer = new Tracer[10];
		}
		for (int i = 0; i < Tracer.traceBuffer.length; i++) {
			if (Tracer.traceBuffer[i] == null) {
				Tracer.traceBuffer[i] = new Tracer();
			}
			Tracer.traceBuffer[i].cells[0] = i;
		}
		hitBoxOffsets = new short[] { -4, -4, 4, 4 };
		Tracer.hitBox = new short[4];
		new Vector();
	}
}
