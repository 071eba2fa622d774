import javax.microedition.lcdui.Font;

public final class Fonts {
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final Font boldFont = Font.getFont(0, 1, 0);
	public static final Font largeFont = Font.getFont(64, 1, 16);
	/**
	 * The line height is one pixel less than the small font's height.
	 */
	public static final short lineHeight = (short)(smallFont.getHeight() - 1);
	public static final short labelWidth = (short)smallFont.stringWidth("宽");
	private static final short baseline = (short)smallFont.getBaselinePosition();
	/**
	 * The offset is the baseline minus half the line height; with a baseline of 12 and a height of
	 * 15, that is 12 - 7 = 5.
	 */
	public static final short baselineOffset = (short)(baseline - (lineHeight >> 1));
}
