import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the game: integer trigonometry, box tests, random numbers, drawing,
 * resources and save-game arrays.
 *
 * <p>Angles are integer degrees, 0 = right and 90 = up; the delta arguments are screen deltas
 * (y grows downwards), so {@link #angleOf} is atan2(-dy, dx) and {@link #polarY} returns a
 * screen-down component (-r sin a). World boxes are {@code short[4]} corner boxes
 * {x1, y1, x2, y2}, edges inclusive; UI rects are {x, y, w, h}.</p>
 */
public final class GameUtil {

	/** sin of 0..90 degrees in Q12 (4096 = 1.0). */
	private static final short[] SIN = {
		0, 71, 143, 214, 286, 357, 428, 499, 570, 641,
		711, 782, 852, 921, 991, 1060, 1129, 1198, 1266, 1334,
		1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986,
		2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578,
		2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091,
		3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511,
		3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
		3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021,
		4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
		4096,
	};

	/** Engine orientation code 0..7 to the MIDP transform (see SpriteAnimation.drawFrameCells). */
	private static final int[] TRANSFORMS = {
		javax.microedition.lcdui.game.Sprite.TRANS_NONE,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
	};

	private static final Random rnd = new Random();

	private static int[] alphaRow;

	private GameUtil() {}

	// ----------------------------------------------------------------
	//  Angles
	// ----------------------------------------------------------------

	private static int sin(int deg) {
		// Java's % keeps the sign, so -30 gives -30 and is then moved to 330.
		deg %= 360;
		if (deg < 0) deg += 360;
		// The angle folds onto the 0..90 table; sin(150) = SIN[30] = 2048 and sin(200) = -SIN[20].
		if (deg <= 90) return SIN[deg];
		if (deg <= 180) return SIN[180 - deg];
		if (deg <= 270) return -SIN[deg - 180];
		return -SIN[360 - deg];
	}

	private static int cos(int deg) {
		// cos(0) = sin(90) = 4096.
		return sin(deg + 90);
	}

	/** value * q12 / 4096, rounded to the nearest integer (halves away from zero). */
	private static int scale(int value, int q12) {
		// The product must fit an int, so with q12 up to 4096 the value stays within ±524287. For
		// example, scale(3, 2048) = 2 and scale(-3, 2048) = -2.
		int v = value * q12;
		return v >= 0 ? (v + 2048) >> 12 : -((-v + 2048) >> 12);
	}

	/** Direction of the screen vector (dx, dy) in degrees 0..359, 0 = right, 90 = up. */
	public static int angleOf(int dx, int dy) {
		// y is negated because screen y grows downward, while angles count 90 as up.
		int x = dx, y = -dy;
		if (x == 0 && y == 0) return 0;
		long ax = Math.abs(x), ay = Math.abs(y);
		// last a in 0..90 with tan(a) <= ay/ax
		int lo = 0, hi = 90;
		while (lo < hi) {
			int mid = (lo + hi + 1) >> 1;
			// The test is tan(mid) <= ay/ax written as ay*cos(mid) >= ax*sin(mid). This avoids a
			// division, and long keeps the products from overflowing.
			if (ay * SIN[90 - mid] >= ax * SIN[mid]) lo = mid;
			else hi = mid - 1;
		}
		int a = lo;
		// This rounds to whichever of a and a+1 has the smaller residual.
		if (a < 90 && Math.abs(ay * SIN[90 - a] - ax * SIN[a]) > Math.abs(ay * SIN[89 - a] - ax * SIN[a + 1])) a++;
		// This maps to the quadrant. The screen vector (0, 5), pointing down, gives 270. % 360
		// turns 360 into 0.
		if (x >= 0) return y >= 0 ? a : (360 - a) % 360;
		return y >= 0 ? 180 - a : 180 + a;
	}

	/** x component of length r at deg: r cos(deg). */
	public static int polarX(int r, int deg) {
		return scale(r, cos(deg));
	}

	/** Screen y component of length r at deg: -r sin(deg). */
	public static int polarY(int r, int deg) {
		return -scale(r, sin(deg));
	}

	/** x step for a 256-step heading that turns clockwise on screen (DataTables' reversed angles). */
	public static int stepDx(int len, int heading) {
		// The heading is flipped to clockwise. Heading 64 gives 90 and then 270, which points down
		// the screen. Integer division truncates, so heading 1 gives 1 degree.
		return polarX(len, 360 - heading * 360 / 256);
	}

	/** Screen y step for a 256-step heading, see {@link #stepDx}. */
	public static int stepDy(int len, int heading) {
		return polarY(len, 360 - heading * 360 / 256);
	}

	/** tan(deg) in Q12; at 90 and 270 a large value of the right sign instead of infinity. */
	public static int tan(int deg) {
		int c = cos(deg), s = sin(deg);
		// 1 << 24 is 4096 in Q12.
		if (c == 0) return s > 0 ? 1 << 24 : -(1 << 24);
		return (s << 12) / c;
	}

	/**
	 * This is the integer square root rounded down, so sqrt(10) = 3. It returns 0 for v <= 0.
	 */
	public static int sqrt(int v) {
		if (v <= 0) return 0;
		int r = 0;
		int bit = 1 << 30;
		while (bit > v) bit >>= 2;
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	public static int distance(int dx, int dy) {
		// dx*dx + dy*dy must fit an int.
		return sqrt(dx * dx + dy * dy);
	}

	/**
	 * Whether (tx, ty) lies in the zone in front of (x, y) facing facingDeg: at most reach pixels
	 * ahead (and not behind) and at most halfWidth pixels to either side.
	 */
	public static boolean inRange(int facingDeg, int x, int y, int reach, int halfWidth, int tx, int ty) {
		// dy is flipped so that positive means up. ahead is the projection onto the facing and
		// side is the perpendicular part.
		int dx = tx - x, dy = y - ty;
		int ahead = scale(dx, cos(facingDeg)) + scale(dy, sin(facingDeg));
		int side = scale(dy, cos(facingDeg)) - scale(dx, sin(facingDeg));
		return ahead >= 0 && ahead <= reach && Math.abs(side) <= halfWidth;
	}

	// ----------------------------------------------------------------
	//  Boxes
	// ----------------------------------------------------------------

	/** Whether two corner boxes overlap (edges inclusive). */
	public static boolean boxesOverlap(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** Whether (px, py) lies in the corner box x1,y1..x2,y2 (edges inclusive). */
	public static boolean pointInRect(int px, int py, int x1, int y1, int x2, int y2) {
		return x1 <= px && px <= x2 && y1 <= py && py <= y2;
	}

	/** Whether (px, py) lies in the corner box. */
	public static boolean pointInBounds(int px, int py, short[] box) {
		return pointInRect(px, py, box[0], box[1], box[2], box[3]);
	}

	/** Moves a corner box in place. */
	public static void offsetBox(short[] box, int dx, int dy) {
		offsetBoxInto(box, box, dx, dy);
	}

	/** dst = src moved by (dx, dy). */
	public static void offsetBoxInto(short[] src, short[] dst, int dx, int dy) {
		dst[0] = (short) (src[0] + dx);
		dst[1] = (short) (src[1] + dy);
		dst[2] = (short) (src[2] + dx);
		dst[3] = (short) (src[3] + dy);
	}

	/** A copy of the corner box clamped to the map. */
	public static short[] clampBounds(short[] box) {
		// Edges are inclusive, so the maximum allowed is the pixel width or height itself.
		return new short[] {
			(short) Math.max(box[0], 0), (short) Math.max(box[1], 0),
			(short) Math.min(box[2], TileMap.getPixelWidth()), (short) Math.min(box[3], TileMap.getPixelHeight()),
		};
	}

	/** Midpoint of lo..hi. */
	public static int midpoint(int lo, int hi) {
		return (lo + hi) >> 1;
	}

	// ----------------------------------------------------------------
	//  Random
	// ----------------------------------------------------------------

	/** 0..n-1 (0 when n <= 0). */
	public static int randomInt(int n) {
		if (n <= 0) return 0;
		// >>> 1 clears the sign bit, so the remainder falls in 0..n-1.
		return (rnd.nextInt() >>> 1) % n;
	}

	/** lo..hi inclusive. */
	public static int randomRange(int lo, int hi) {
		// Reversed bounds are swapped, so randomRange(5, 2) gives 2..5.
		if (hi < lo) {
			int t = lo;
			lo = hi;
			hi = t;
		}
		return lo + randomInt(hi - lo + 1);
	}

	/** True with percent % chance. */
	public static boolean roll(int percent) {
		return roll(percent, 100);
	}

	/** True with chance in outOf. */
	public static boolean roll(int chance, int outOf) {
		// A chance of 0 or less is never true; a chance of outOf or more is always true.
		return randomInt(outOf) < chance;
	}

	/** A random index of ids among the entries that are not -1 (0 if there is none). */
	public static int pickIndex(short[] ids) {
		int n = 0;
		for (int i = 0; i < ids.length; i++)
			if (ids[i] != -1) n++;
		if (n == 0) return 0;
		int k = randomInt(n);
		for (int i = 0; i < ids.length; i++)
			if (ids[i] != -1 && k-- == 0) return i;
		return 0;
	}

	// ----------------------------------------------------------------
	//  Drawing
	// ----------------------------------------------------------------

	/** Solid fill of a UI rect {x, y, w, h}. */
	public static void fillRect(Graphics g, short[] r, int rgb) {
		fillRect(g, r[0], r[1], r[2], r[3], rgb);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** Translucent fill; the alpha is the top byte of argb. */
	public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) return;
		// The row buffer is reused and only ever grows.
		if (alphaRow == null || alphaRow.length < w) alphaRow = new int[w];
		// The buffer is refilled only when its first or last pixel differs, so repeating the same
		// colour skips the fill.
		if (alphaRow[0] != argb || alphaRow[w - 1] != argb)
			for (int i = 0; i < alphaRow.length; i++) alphaRow[i] = argb;
		// MicroEmulator's drawRGB writes the pixels without blending; a translucent image blends.
		Image row = Image.createRGBImage(alphaRow, w, 1, true);
		for (int i = 0; i < h; i++)
			g.drawImage(row, x, y + i, Graphics.TOP | Graphics.LEFT);
	}

	/** Menu panel / highlight bar on a UI rect {x, y, w, h}. */
	public static void drawPanel(Graphics g, short[] r, int rgb) {
		drawPanel(g, r[0], r[1], r[2], r[3], rgb);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int rgb) {
		fillRect(g, x, y, w, h, rgb);
	}

	/** One line of text in rgb with a one-pixel outline in outlineRgb (-1 = no outline). */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb, int outlineRgb) {
		if (s == null) return;
		if (outlineRgb != -1) {
			g.setColor(outlineRgb);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/** {@link #drawTextBlock(Graphics, String, int, int, int, int, int, int, int, int)} on a UI rect. */
	public static int drawTextBlock(Graphics g, String text, int scrollY, short[] r, int anchor, int rgb, int outlineRgb) {
		return drawTextBlock(g, text, scrollY, r[0], r[1], r[2], r[3], anchor, rgb, outlineRgb);
	}

	/**
	 * Draws text in the rect (x, y, w, h), clipped to it: '&' breaks a line, lines wrap at w, the
	 * block starts scrollY below the top (or is centred / bottom-aligned for VCENTER / BOTTOM) and
	 * each line is placed by the horizontal part of anchor. Returns the block height in pixels.
	 */
	public static int drawTextBlock(Graphics g, String text, int scrollY, int x, int y, int w, int h,
			int anchor, int rgb, int outlineRgb) {
		if (text == null) return 0;
		Font font = g.getFont();
		int lineH = font.getHeight();
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf('&', start);
			String para = end < 0 ? text.substring(start) : text.substring(start, end);
			int p = 0;
			// do-while gives an empty paragraph, as in "a&&b", one blank line.
			do {
				int q = p;
				int lw = 0;
				while (q < para.length()) {
					int cw = font.charWidth(para.charAt(q));
					// q > p forces at least one character per line, so a glyph wider than w still
					// advances.
					if (lw + cw > w && q > p) break;
					lw += cw;
					q++;
				}
				lines.addElement(para.substring(p, q));
				p = q;
			} while (p < para.length());
			if (end < 0) break;
			start = end + 1;
		}
		int total = lines.size() * lineH;
		int top = y + scrollY;
		// Centring and bottom alignment apply only when the block fits; otherwise the block starts
		// at y + scrollY.
		if ((anchor & Graphics.VCENTER) != 0 && total < h) top = y + (h - total) / 2;
		else if ((anchor & Graphics.BOTTOM) != 0 && total < h) top = y + h - total;
		int lx = x;
		int hAnchor = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			lx = x + w / 2;
			hAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lx = x + w;
			hAnchor = Graphics.RIGHT;
		}
		// The caller's clip is saved because clipRect only narrows it. It is restored after
		// drawing.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int i = 0; i < lines.size(); i++) {
			int ly = top + i * lineH;
			// Lines lying wholly outside the rect are skipped.
			if (ly + lineH < y || ly > y + h) continue;
			drawText(g, (String) lines.elementAt(i), lx, ly, hAnchor | Graphics.TOP, rgb, outlineRgb);
		}
		g.setClip(cx, cy, cw, ch);
		return total;
	}

	/**
	 * Draws the decimal string digits with a strip of glyphs equal cells ('0' first, firstGlyph
	 * cells in), gap pixels apart, placed by anchor as one block.
	 */
	public static void drawNumber(Graphics g, Image strip, String digits, int x, int y, int anchor,
			int gap, int firstGlyph, int glyphs) {
		if (strip == null || digits == null) return;
		int cw = strip.getWidth() / glyphs;
		int ch = strip.getHeight();
		int n = digits.length();
		// For example, "123" with cw 8 and gap 1 is 26 pixels wide.
		int total = n * cw + (n - 1) * gap;
		if ((anchor & Graphics.HCENTER) != 0) x -= total / 2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= total;
		if ((anchor & Graphics.VCENTER) != 0) y -= ch / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= ch;
		for (int i = 0; i < n; i++) {
			int d = digits.charAt(i) - '0';
			// Any non-digit, or a digit past the strip, leaves its slot empty but still takes the
			// space.
			if (d >= 0 && d <= 9 && firstGlyph + d < glyphs)
				g.drawRegion(strip, (firstGlyph + d) * cw, 0, cw, ch, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
						x + i * (cw + gap), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * g.drawRegion with the engine's orientation code: 0 none, 1 rot90, 2 rot180, 3 rot270,
	 * 4 mirror, 5 mirror+rot180, 6 mirror of 1, 7 mirror of 3.
	 */
	public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h,
			int dx, int dy, int anchor, int orient) {
		// & 7 keeps the index inside TRANSFORMS.
		g.drawRegion(img, sx, sy, w, h, TRANSFORMS[orient & 7], dx, dy, anchor);
	}

	// ----------------------------------------------------------------
	//  Resources
	// ----------------------------------------------------------------

	/** The whole resource "/bin/" + name in memory, as a data stream. */
	public static DataInputStream openStream(String name) throws IOException {
		InputStream in = GameUtil.class.getResourceAsStream("/bin/" + name);
		// getResourceAsStream gives null for a missing resource, so it is turned into an
		// IOException here.
		if (in == null) throw new IOException("missing resource " + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		// The whole resource is held in memory.
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The image "/bin/" + name + ".png", or null if it cannot be loaded. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/bin/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/** Ascending in-place sort. */
	public static void sort(int[] a) {
		for (int i = 1; i < a.length; i++) {
			int v = a[i];
			int j = i - 1;
			// This is insertion sort, which is stable and O(n^2).
			while (j >= 0 && a[j] > v) {
				a[j + 1] = a[j];
				j--;
			}
			a[j + 1] = v;
		}
	}

	// ----------------------------------------------------------------
	//  Save-game arrays: int length (-1 = null), then the elements
	// ----------------------------------------------------------------

	public static void writeShorts(short[] a, DataOutputStream out) throws IOException {
		// A null array is written as length -1; the readers return null for any negative length.
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		short[] a = new short[n];
		for (int i = 0; i < n; i++) a[i] = in.readShort();
		return a;
	}

	public static void writeInts(int[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = in.readInt();
		return a;
	}

	public static void writeShortTable(short[][] t, DataOutputStream out) throws IOException {
		if (t == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(t.length);
		// Each row is written with its own length, so ragged rows and null rows round-trip.
		for (int i = 0; i < t.length; i++) writeShorts(t[i], out);
	}

	public static short[][] readShortTable(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		short[][] t = new short[n][];
		for (int i = 0; i < n; i++) t[i] = readShorts(in);
		return t;
	}
}
