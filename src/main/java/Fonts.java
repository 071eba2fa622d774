/*
 * Holds the fonts and text metrics shared by the UI, all derived from the small system font. Each
 * value is fixed once when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final short lineHeight = (short)(smallFont.getHeight() - 1);
	public static final short labelWidth = (short)smallFont.stringWidth("宽");
	private static final short baseline = (short)smallFont.getBaselinePosition();
	/**
	 * Offset from a line's vertical centre to the baseline. For example, a font height of 14 gives
	 * lineHeight 13; with baseline 11 the offset is 11 - 6 = 5.
	 */
	public static final short baselineOffset = (short)(baseline - (lineHeight >> 1));
}
