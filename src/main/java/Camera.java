/*
 * Keeps one static 320 by 240 view over the tile map and moves it on each moveCamera call, either
 * easing toward a tracked target sprite or panning in a straight line to a point set by startMove.
 * Camera instances act as trigger areas: updateState gives one the focus when it overlaps the
 * target, and setFocus turns that area's bounds, per-side flags and margins into the limits
 * rectangle that moveCamera clamps to. resetBounds must run before setDefaultBounds, and that
 * before any setFocus(null, ...), because the first allocates the arrays the others fill and read.
 * setViewPosition keeps bounds in step with cameraX and cameraY after every move.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Camera extends Sprite {
	private static short cameraX;

	private static short cameraY;

	private static short viewWidth;

	private static short viewHeight;

	private static byte lastDir = 0;// 移动的方向

	/**
	 * Pixels per axis the camera may move in one moveCamera call while tracking; when a pan
	 * finishes it takes the pan's speed.
	 */
	private static int trackSpeed = 10;// 移动速率

	/**
	 * True from startMove until the moveCamera call that ends the pan; while true, target tracking
	 * is skipped.
	 */
	private static boolean panning = false;// 游戏中移动的状态

	/**
	 * Top-left corner the pan is heading to, already shifted by half the view; reset to -1 when a
	 * pan ends.
	 */
	private static short destX = -1;

	private static short destY = -1;

	/**
	 * Camera position before the latest pan step; if a step leaves the camera there, for example
	 * because setViewPosition raised a negative value to 0, the pan counts as finished.
	 */
	private static short lastX = -1;

	private static short lastY = -1;

	private static short panSpeed = 0;

	public static Sprite current;

	private boolean active = true;

	private static Sprite followed;

	private static Sprite target;

	/**
	 * Per-side switches read by setFocus: index 0 for minX, 1 for maxX, 2 for minY, 3 for maxY; a
	 * value of 1 uses this area's edge, anything else the default edge.
	 */
	private byte[] flags;

	private static Camera focus;

	public static short[] bounds;// 最外层视图

	/**
	 * Holds minX, minY, maxX, maxY as built by setFocus; moveCamera keeps the view inside it.
	 */
	private static short[] limits;// 限制范围视图

	private static short[] defaultBounds;// 默认

	public static short[] clipRect = new short[4];

	public static short[] boundsRect = new short[4];

	public static short mapX, mapY, mapScale;

	/**
	 * Initializes a frame.
	 */
	public final void initFrame() {
		// counters must have 9 slots before the base init; slot 5 is a flag index set on entry,
		// slot 6 a flag index that disables this area, and slots 7 and 8 are the horizontal and
		// vertical margins setFocus adds.
		counters = new int[9];
		counters[5] = attributes[20];
		counters[6] = attributes[21];
		counters[7] = attributes[22];
		counters[8] = attributes[23];
		super.initFrame();
		flags = new byte[4];
		flags[0] = (byte) attributes[18];
		flags[1] = (byte) attributes[19];
		flags[2] = (byte) attributes[16];
		flags[3] = (byte) attributes[17];
	}

	/**
	 * Updates the state of the sprite.
	 */
	public final boolean updateState() {

		// Once the disabling flag has been seen, the area stays inactive and every later call just
		// returns true.
		if (active) {
			// A negative counters[6] means no disabling flag is configured.
			if (counters[6] >= 0) {
				if (Flags.values[counters[6]] > 0) {
					active = false;
					setFocus(null, false);
					return active;
				}
			}

			if ((target != null) && active) {
				// On first overlap this area takes focus, the limits switch to its rectangle, and
				// the optional flag in counters[5] is set to 1.
				if ((focus != this) && overlaps(target)) {
					setFocus(this, false);
					setTargetAndPan(target, false);
					if (counters[5] >= 0) {
						Flags.values[counters[5]] = 1;
					}
					return true;
				} else if ((focus != this) || overlaps(target)) {
					return true;
				}

			}
			// Reached when the target has left this focused area or no target is set; the limits
			// fall back to defaultBounds.
			setFocus(null, false);
		}
		return true;
	}

	/**
	 * Clamps the centre point nx, ny so the view stays on the map, for example nx 50 becomes 160
	 * and, on a 1000-pixel-wide map, nx 900 becomes 840. An axis whose map size is 160 or less is
	 * centred instead. clipRect is then built from that centre, and boundsRect from the current
	 * bounds widened by two tiles on each side.
	 */
	public static void clampCamera(int nx, int ny) {
		if (ny < 120) {
			ny = 120;
		} else if (ny > TileMap.getPixelHeight() - 120) {
			ny = TileMap.getPixelHeight() - 120;
		}

		if (nx < 160) {
			nx = 160;
		} else if (nx > TileMap.getPixelWidth() - 160) {
			nx = TileMap.getPixelWidth() - 160;
		}
		if (TileMap.getPixelWidth() <= 160) {
			nx = TileMap.getPixelWidth() >> 1;
		}

		if (TileMap.getPixelHeight() <= 160) {
			ny = TileMap.getPixelHeight() >> 1;
		}
		short[] boundRect = bounds;
		clipRect[0] = (short) (nx - 160);
		clipRect[1] = (short) (ny - 120);
		clipRect[2] = (short) (nx + 480);
		clipRect[3] = (short) (ny + 360);

		boundsRect[0] = (short) (boundRect[0] - (TileMap.getTileWidth() << 1));
		boundsRect[1] = (short) (boundRect[1] - (TileMap.getTileHeight() << 1));
		boundsRect[2] = (short) (boundRect[2] + (TileMap.getTileWidth() << 1));
		boundsRect[3] = (short) (boundRect[3] + (TileMap.getTileHeight() << 1));
	}

	/**
	 * The arguments are not used. The view always restarts at the origin at 320 by 240.
	 * defaultBounds is allocated here as all zeros, so setDefaultBounds must run before setFocus(null,
	 * ...).
	 */
	public static void resetBounds(short minX, short minY, short maxX,
			short maxY) {
		cameraX = 0;
		cameraY = 0;
		viewWidth = 320;
		viewHeight = 240;
		bounds = new short[4];
		bounds[0] = cameraX;
		bounds[1] = cameraY;
		bounds[2] = (short) (cameraX + viewWidth);
		bounds[3] = (short) (cameraY + viewHeight);
		defaultBounds = new short[4];
		focus = null;
	}

	/**
	 * Only maxX and maxY are taken; the default area starts at 0,0.
	 */
	public static void setDefaultBounds(int minX, int minY, int maxX, int maxY) {
		defaultBounds[0] = 0;
		defaultBounds[1] = 0;
		defaultBounds[2] = (short) (maxX + 0);
		defaultBounds[3] = (short) (maxY + 0);

	}

	/**
	 * Each side takes the area's edge when its flag is 1, else the default edge, and the focus's
	 * margins then widen the rectangle. For example flags 1,0,1,0 with margins 8 and 4 on the area
	 * 100,50,400,300 and defaults 0,0,800,600 give limits 92,46,808,604. With cam null, all four
	 * sides come from defaultBounds and no margin is added.
	 */
	public static void setFocus(Camera cam, boolean reset) {
		focus = cam;

		// Calculate new bounds
		short newMinX, newMinY, newMaxX, newMaxY;
		short[] areaRect;
		byte[] sides;

		if (cam == null) {
			areaRect = defaultBounds;
			sides = new byte[] { 1, 1, 1, 1 };
		} else {
			areaRect = focus.getBounds();
			sides = focus.flags;
		}

		if (sides[0] == 1) {
			newMinX = areaRect[0];
		} else {
			newMinX = defaultBounds[0];
		}
		if (sides[2] == 1) {
			newMinY = areaRect[1];
		} else {
			newMinY = defaultBounds[1];
		}
		if (sides[1] == 1) {
			newMaxX = areaRect[2];
		} else {
			newMaxX = defaultBounds[2];
		}
		if (sides[3] == 1) {
			newMaxY = areaRect[3];
		} else {
			newMaxY = defaultBounds[3];
		}

		if (focus != null) {
			newMinX -= focus.counters[7];
			newMinY -= focus.counters[8];
			newMaxX += focus.counters[7];
			newMaxY += focus.counters[8];
		}

		short[] triple = { newMinX, newMinY, newMaxX, newMaxY };

		boolean repos = reset;
		short[] limit2 = triple;
		limits = triple;
		if (repos) {
			// With reset, the view jumps straight into the new limits instead of easing toward
			// them.
			moveCamera(true);
		}
	}

	/**
	 * Sets up a straight pan that leaves the point x, y centred in the view; the sprite's moving
	 * flag is cleared when the pan ends.
	 */
	public static void startMove(Sprite sprite, short x, short y, short speed) {

		panning = true;
		followed = sprite;
		destX = (short) (x - 160);
		destY = (short) (y - 120);
		lastX = -1;
		lastY = -1;
		panSpeed = speed;

	}

	/**
	 * Returns true once the camera has reached its goal on this call.
	 */
	public static boolean moveCamera(boolean reset) {

		if (target != null) {

			if (!panning) {

				int nx = cameraX, ny = cameraY;
				int tx = cameraX, ty = cameraY;
				short sx = 0, sy = 0;

				if (target != null) {
					sx = target.attributes[8];
					sy = target.attributes[9];
				}

				if (target != null) {
					short dir = target.attributes[15];

					lastDir = DirectionTable.oppositeDirection(dir);

					// viewWidth / 10 * 5 gives 160 for 320 and viewHeight / 10 * 5 gives 120 for
					// 240, the same as the shifts, so for these view sizes every direction centres
					// the target.
					switch (dir) {
					case 0:
						nx = sx - (viewWidth / 10 * 5);
						ny = sy - (viewHeight >> 1);
						break;
					case 1:
						nx = sx - (viewWidth / 10 * 5);
						ny = sy - (viewHeight >> 1);
						break;
					case 2:
						ny = sy - (viewHeight / 10 * 5);
						nx = sx - (viewWidth >> 1);
						break;
					case 3:
						ny = sy - (viewHeight / 10 * 5);
						nx = sx - (viewWidth >> 1);
						break;
					case 4:
						ny = sy - (viewHeight / 10 * 5);
						nx = sx - (viewWidth / 10 * 5);
						break;
					case 5:
						ny = sy - (viewHeight / 10 * 5);
						nx = sx - (viewWidth / 10 * 5);
						break;
					case 6:
						ny = sy - (viewHeight / 10 * 5);
						nx = sx - (viewWidth / 10 * 5);
						break;
					case 7:
						nx = sx - (viewWidth / 10 * 5);
						ny = sy - (viewHeight / 10 * 5);
						break;
					}
				}

				short minX = limits[0];
				short minY = limits[1];
				int w = limits[2] - limits[0];
				int h = limits[3] - limits[1];

				// Limits no wider than the view centre the view on them: limits 0 to 200 give nx =
				// 0 + 100 - 160 = -60, which setViewPosition raises to 0.
				if (w <= viewWidth) {
					nx = minX + (w >> 1) - (viewWidth >> 1);
				} else {
					if (nx < minX) {
						nx = minX;
					} else if (nx + viewWidth > minX + w) {
						nx = minX + w - viewWidth;
					}
				}

				if (h <= viewHeight) {
					ny = minY + (h >> 1) - (viewHeight >> 1);
				} else {
					if (ny < minY) {
						ny = minY;
					} else if (ny + viewHeight > minY + h) {
						ny = minY + h - viewHeight;
					}
				}

				// Without reset, the camera steps at most trackSpeed pixels per axis per call and
				// never overshoots the goal.
				if (!reset) {
					if (cameraX > nx) {
						tx -= trackSpeed;
						if (tx < nx) {
							tx = nx;
						}
					} else if (cameraX < nx) {
						// For example, camera at 100, goal at 104 and speed 10: the step to 110 is
						// cut back to 104.
						tx += trackSpeed;
						if (tx > nx) {
							tx = nx;
						}
					}
					if (cameraY > ny) {
						ty -= trackSpeed;
						if (ty < ny) {
							ty = ny;
						}
					} else if (cameraY < ny) {
						ty += trackSpeed;
						if (ty > ny) {
							ty = ny;
						}
					}
				} else {
					tx = nx;
					ty = ny;
				}
				setViewPosition((short) tx, (short) ty);

				return (tx == nx && ty == ny);
			}
		} else {
			// With no target and no pan, the camera counts as settled.
			if (!panning) {
				return true;
			}
		}

		// 运动的时候需要执行的语句
		boolean bRet = false;
		int nX = cameraX;
		int nY = cameraY;

		// No movement since the previous step means the camera is held in place, so the pan ends
		// where it stands.
		if (nX == lastX && nY == lastY) {
			bRet = true;
		} else {
			int nDis = (int) GameUtil.distance(destX - nX, destY - nY);

			// Within one step of the destination the camera snaps onto it; otherwise it moves
			// panSpeed pixels along the angle, with y negated going in and out so angles are
			// measured with y pointing up.
			if (nDis < panSpeed) {
				bRet = true;
				nX = destX;
				nY = destY;
			} else {
				lastX = (short) nX;
				lastY = (short) nY;

				int angle = GameUtil.angleOf(destX - nX, -(destY - nY));
				int xOffset = (int) GameUtil.polarX(panSpeed, angle);
				int yOffset = -GameUtil.polarY(panSpeed, angle);

				nX = nX + xOffset;
				nY = nY + yOffset;
			}
		}

		setViewPosition((short) nX, (short) nY);

		if (bRet) {

			// followed must be non-null here, as set by startMove; ending a pan hands its speed to
			// tracking and releases the sprite.
			followed.moving = false;
			destX = -1;
			destY = -1;
			trackSpeed = panSpeed;
			panSpeed = 0;
			followed = null;
			panning = false;

		}

		return bRet;
	}

	/**
	 * Negative positions are raised to 0, but nothing clamps the upper side here, so callers keep
	 * the view on the map.
	 */
	public static void setViewPosition(short x, short y) {
		cameraX = x;
		cameraY = y;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		bounds[0] = cameraX;
		bounds[1] = cameraY;
		bounds[2] = (short) (cameraX + viewWidth);
		bounds[3] = (short) (cameraY + viewHeight);
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	public static short[] getViewBounds() {
		return bounds;
	}

	/**
	 * Only with reset does the camera jump to the new target at once and return true.
	 */
	public static boolean setTargetAndPan(Sprite t, boolean reset) {

		if (t != target) {
			target = t;
		}
		if (reset) {
			moveCamera(true);
			return true;
		}
		return false;
	}

	/**
	 * Reads and discards one boolean, then mapX and mapY, in the order the stream was written.
	 */
	public static void readState(DataInputStream input) throws IOException {

		input.readBoolean();
		mapX = input.readShort();
		mapY = input.readShort();

	}

	public static void clearCurrent() {
		current = null;

	}

}
