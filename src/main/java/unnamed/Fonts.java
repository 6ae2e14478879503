/*
 * Shared fonts and text metrics: lineHeight comes from the default font and charWidth is measured
 * on a full-width CJK glyph, colors is an indexed palette, and softKeyLabels hold the left and
 * right soft-key texts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/** Fonts, colours and labels of the game's text. */
public final class Fonts {

	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font bannerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static int lineHeight = defaultFont.getHeight();
	public static int charWidth = defaultFont.charWidth('字');
	public static int[] colors = { 0xFFFFFF, 0xFF4040, 0x40FF40, 0xFFFF00 };
	public static int[] spacings = { 20 };
	public static String[] softKeyLabels = { "确定", "返回" };
}
