/*
 * Manages a fixed pool of 40 projectiles; spawn fills the slots and update moves the live ones
 * once per tick. Each shot keeps its state in its int cells. cells[9] holds its own slot index
 * while live and -1 when free, cells[1] is 1 after spawn and 2 after advance, and cells[2] holds
 * attribute bits that choose its collision and movement rules. Spawn and release keep freeIdx on
 * the lowest free slot. Each live shot marks its tile on TileMap layer 4 with -127 plus its slot,
 * and release clears that mark. draw renders the current animation frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends SpriteBase {
	/**
	 * Filled by the shape's advance on each tick. Entry 0 is the frame passed to drawing and to
	 * the box lookups, and isAtTarget tests whether both entries are zero.
	 */
	private short[] offset = new short[2];
	public static Projectile projectilePool[];
	private static int freeIdx = 0;
	static {
		Projectile.projectilePool = new Projectile[40];
		for (int i = 0; i < Projectile.projectilePool.length; ++i) {
			Projectile.projectilePool[i] = new Projectile();
			// -1 marks a slot as free, so every pool slot starts free.
			Projectile.projectilePool[i].cells[9] = -1;
		}

	}
	/**
	 * Number of live shots, kept by spawn and release.
	 */
	private static int activeCount = 0;
	
	protected final void setup() {
		this.cells = new int[20];
	}
	public static void releaseAll() {
		for (int i = 0; i < Projectile.projectilePool.length; ++i) {
			if (Projectile.projectilePool[i].cells[9] >= 0) {
				Projectile.projectilePool[i].release();
			}
		}
	}
	
	public static Projectile spawn(final String name, final int attrs, final int shapeId, final int animId, final int endAnim, final int x, final int y, final int speedX, final int speedY,
			final int dir, final int speed, final int damage, final Enemy owner, final boolean b) {
		// Rejects directions outside 0..359, a full pool (freeIdx has reached 40), and shots with
		// bit 0x2 whose start tile on attribute layer 2 is non-negative.
		if (dir < 0 || dir >= 360) {
			return null;
		}
		if (Projectile.freeIdx == Projectile.projectilePool.length) {
			return null;
		}
		if ((attrs & 0x2) == 0x2 && TileMap.getAttribute((byte)2, x, y) >= 0) {
			return null;
		}
		final Projectile projectile = Projectile.projectilePool[Projectile.freeIdx];
		projectile.cells[9] = Projectile.freeIdx;
		projectile.cells[1] = 1;
		projectile.cells[2] = attrs;
		projectile.cells[10] = shapeId;
		projectile.cells[11] = animId;
		projectile.cells[12] = endAnim;
		projectile.cells[17] = 0;
		projectile.cells[18] = dir;
		projectile.cells[3] = x;
		projectile.cells[4] = y;
		projectile.cells[13] = speed;
		projectile.cells[14] = 0;
		projectile.cells[15] = GameUtil.polarX(0, 0);
		projectile.cells[16] = GameUtil.polarY(0, 0);
		projectile.cells[5] = GameUtil.polarX(speed, dir);
		projectile.cells[6] = GameUtil.polarY(speed, dir);
		projectile.cells[7] = damage;
		projectile.parent = owner;
		// Slot 0 writes -127 and slot 39 writes -88, so the mark identifies the slot.
		TileMap.setTileAt((byte)4, projectile.cells[3], projectile.cells[4], (byte)(-127 + projectile.cells[9]));
		++Projectile.freeIdx;
		// Scans past the taken slot. i and freeIdx rise together, so freeIdx ends on the first
		// free slot above, or at 40 when none is left, which makes later spawns fail until a
		// release.
		for (int i = Projectile.freeIdx; i < Projectile.projectilePool.length; ++i) {
			if (Projectile.projectilePool[i].cells[9] < 0) {
				Projectile.freeIdx = i;
				break;
			}
			Projectile.freeIdx++;
		}
		Projectile.activeCount++;
		return projectile;
	}
	
	private void advance() {
		// With no end animation (negative cells[12]) the shot is freed at once. Otherwise it
		// switches to that animation and to state 2, and update frees it when its animation
		// progress comes back to zero.
		if (this.cells[12] < 0) {
			this.release();
			return;
		}
		this.cells[11] = this.cells[12];
		this.cells[1] = 2;
	}
	
	private void release() {
		// Pulling freeIdx down to the freed slot keeps spawn taking the lowest free slot.
		if (this.cells[9] < Projectile.freeIdx) {
			Projectile.freeIdx = this.cells[9];
		}
		this.cells[9] = -1;
		this.parent = null;
		Projectile.activeCount--;
		TileMap.setTileAt((byte)4, this.cells[3], this.cells[4], (byte)0);
	}
	
	private boolean isAtTarget() {
		if (this.offset[0] == 0 && this.offset[1] == 0) {
			return true;
		}
		return false;
	}
	public final void draw(final Graphics g, final int x, final int y) {
		SpriteAnimation anim;
		if ((anim = ResourceLoader.shapes[this.cells[10]]) == null) {
			return;
		}
		anim.drawCell(g, this.cells[11], this.offset[0], x, y, (this.cells[2] & 0x20) == 0x20);
	}
	
	public static void update() {
		boolean spent = false;
		int i = 0;
		short[] hitBox = null;
		// Walks the slots from 39 down, so when a shot moves, the slots above it have already
		// moved this tick.
		for (int j = 39; j >= 0; j--) {
			spent = false;
			if ((Projectile.projectilePool[j].cells[9]) >= 0) {
				Projectile projectile;
				// A shot whose owner is dead or dying goes to its end state without moving or
				// hitting.
				if (((Projectile.projectilePool[j].parent).hasFlag(Sprite.FLAG_DEAD)) || ((Projectile.projectilePool[j].parent).hasFlag(Sprite.FLAG_DYING))) {
					projectile = Projectile.projectilePool[j];
					projectile.advance();
					continue;
				}
				projectile = Projectile.projectilePool[j];
				ResourceLoader.shapes[projectile.cells[10]].advance((short)projectile.cells[11], projectile.offset);
				// State 2 only plays out the end animation and frees the slot once both progress
				// entries are zero.
				if (projectile.cells[1] == 2) {
					if (projectile.isAtTarget()) {
						projectile.release();
					}
				}
				else {
					boolean actionFrame = ResourceLoader.shapes[projectile.cells[10]].isFlagSet(projectile.cells[11], projectile.offset[0]);
					// Hits are tested only on a frame that the shape flags, and only while
					// offset[1] is zero.
					if (projectile.offset[1] == 0 && actionFrame) {
						hitBox = ResourceLoader.shapes[projectile.cells[10]].getBox((byte)2, projectile.cells[11], projectile.offset[0]);
						GameUtil.offsetBox(hitBox, projectile.cells[3], projectile.cells[4]);
						if ((projectile.cells[2] & 0x4) == 0x4) {
							for (i = 0; i < World.targets.length; i++) {
								short[] targetBox = World.targets[i].getBoundingBox();
								// A box with zero width or zero height hits no target.
								if (hitBox[0] != hitBox[2] && hitBox[1] != hitBox[3]) {
									if (GameUtil.boxesOverlap(hitBox, targetBox) && World.targets[i].onHit(projectile)) {
										// Bit 0x400 lets the shot pass through targets; without
										// it, a hit marks the shot spent.
										spent = ((projectile.cells[2] & 0x400) != 1024);
									}
								}
							}
						}
						if ((projectile.cells[2] & 0x8) == 0x8 || (projectile.cells[2] & 0x10) == 0x10) {
							Sprite sprite;
							for (i = 0; i < World.spriteLimit; i++) {
								if ((sprite = World.spriteTable[World.spriteIndex[i]]) != null && !sprite.hasFlag(Sprite.FLAG_DYING) && !sprite.hasFlag(Sprite.FLAG_DEAD)) {
									// Only sprites whose type flag bit 1 is set can be hit. The
									// first accepted hit stops the scan, unless bit 0x40 is set,
									// in which case onHit is still called on every overlapping
									// sprite.
									if ((World.typeFlags[sprite.attributes[0]] & 0x1) == 0x1) {
										if (sprite.hasFlag(Sprite.FLAG_DYING)) {
											continue;
										}
										if (GameUtil.boxesOverlap(hitBox, sprite.getBoundingBox()) && ((Enemy)sprite).onHit(projectile) && (projectile.cells[2] & 0x40) != 0x40) {
											spent = true;
											break;
										}
									}
								}
							}
						}
					}
					// With bit 0x40 or 0x400, a shot is also spent once both of its animation
					// progress entries are zero.
					if ((projectile.cells[2] & 0x40) == 0x40 && projectile.isAtTarget()) {
						spent = true;
					}
					if ((projectile.cells[2] & 0x400) == 0x400 && projectile.isAtTarget()) {
						spent = true;
					}
					// spent set means the shot goes to its end frame.
					if (!spent) {
						// homing: turn towards the player every tick
						if ((projectile.cells[2] & 0x100) == 0x100) {
							// Takes the angle from the shot to the player's attributes 8 and 9,
							// then turns both the speed vector and the accel vector from cells[14]
							// towards it.
							i = GameUtil.angleOf(World.player.attributes[8] - projectile.cells[3], World.player.attributes[9] - projectile.cells[4]);
							int[] cells = projectile.cells;
							projectile.cells[17] = i;
							cells[18] = i;
							int accel = projectile.cells[14];
							final int speed = projectile.cells[13];
							projectile.cells[15] = GameUtil.polarX(accel, i);
							projectile.cells[16] = GameUtil.polarY(accel, i);
							projectile.cells[5] = GameUtil.polarX(speed, i);
							projectile.cells[6] = GameUtil.polarY(speed, i);
						}
						// Moves by the current velocity first and then adds the accel vector, so
						// acceleration only shows from the next tick.
						final int newX = projectile.cells[3] + projectile.cells[5];
						final int newY = projectile.cells[4] + projectile.cells[6];
						projectile.cells[5] += projectile.cells[15];
						projectile.cells[6] += projectile.cells[16];
						// The new point must lie inside both the camera bounds and the map;
						// otherwise the shot ends.
						if (GameUtil.pointInRect(newX, newY, Camera.bounds[0], Camera.bounds[1], Camera.bounds[2], Camera.bounds[3]) && GameUtil.pointInRect(newX, newY, 0, 0, TileMap.getPixelWidth(), TileMap.getPixelHeight())) {
							// Bit 0x1 moves through any tile, and bit 0x2 needs tile kind 0 at the
							// new point; with neither bit set the shot ends.
							if ((projectile.cells[2] & 0x1) == 0x1 || ((projectile.cells[2] & 0x2) == 0x2 && TileMap.getTileKind(newX, newY) == 0)) {
								int clearMark = 1;
								// Clears the old tile mark only if no higher live slot shares that
								// tile.
								final int oldTile = TileMap.indexAt(projectile.cells[3], projectile.cells[4]);
								for (int k = 39; k > j; k--) {
									if ((Projectile.projectilePool[k].cells[9]) >= 0) {
										if (oldTile == TileMap.indexAt(Projectile.projectilePool[k].cells[3], Projectile.projectilePool[k].cells[4])) {
											clearMark = 0;
										}
									}
								}
								if (clearMark != 0) {
									TileMap.setTileAt((byte)4, projectile.cells[3], projectile.cells[4], (byte)0);
								}
								projectile.cells[3] = newX;
								projectile.cells[4] = newY;
								TileMap.setTileAt((byte)4, projectile.cells[3], projectile.cells[4], (byte)(-127 + projectile.cells[9]));
							}
							else {
								projectile.advance();
							}
						}
						else {
							projectile.advance();
						}
					}
					else {
						projectile.advance();
					}
				}
			}
		}
	}
	
	/**
	 * Maps a sector in 0..15 to a reordering of 0..15: for example, 4 gives 10 and 15 gives 5. Any
	 * other value gives 0, the same result as sector 1.
	 */
	public static int mapDirection(final int sector) {
		switch (sector) {
		case 0: {
			return 8;
		}
		case 1: {
			return 0;
		}
		case 2: {
			return 12;
		}
		case 3: {
			return 4;
		}
		case 4: {
			return 10;
		}
		case 5: {
			return 14;
		}
		case 6: {
			return 6;
		}
		case 7: {
			return 2;
		}
		case 8: {
			return 9;
		}
		case 9: {
			return 15;
		}
		case 10: {
			return 11;
		}
		case 11: {
			return 3;
		}
		case 12: {
			return 7;
		}
		case 13: {
			return 1;
		}
		case 14: {
			return 13;
		}
		case 15: {
			return 5;
		}
		default: {
			return 0;
		}
		}
	}
}
