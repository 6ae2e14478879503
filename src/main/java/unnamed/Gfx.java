/*
 * Drawing and math helpers for a fixed 360x360 screen. Each helper that narrows the clip resets it
 * to the full screen afterwards, so callers can rely on a full clip. Angles are whole degrees, and
 * screen y grows downward.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing and math helpers. */
public final class Gfx {

	private static Random rnd = new Random();

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/img/" + name + ".png");
		} catch (Exception e) {
			System.out.println("no image " + name);
			return null;
		}
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		if (s == null) {
			return;
		}
		// A negative outline colour skips the four 1-px offset copies that form the outline.
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void drawDialog(Graphics g, String text, String leftLabel, String rightLabel, int color, int shadowColor) {
		g.setClip(0, 0, 360, 360);
		// The panel is 340x140 at (10, 110); text wraps at 320 px, and each line is centred under
		// the one above.
		fillAlphaRect(g, 10, 110, 340, 140, 0xC0000000);
		g.setColor(color);
		g.drawRect(10, 110, 339, 139);
		g.setFont(Fonts.defaultFont);
		String[] lines = splitText(text, Fonts.defaultFont, 320);
		for (int i = 0; i < lines.length; i++) {
			drawOutlinedString(g, lines[i], 180, 120 + i * Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER, color, shadowColor);
		}
		if (leftLabel != null) {
			drawOutlinedString(g, leftLabel, 12, 246, Graphics.BOTTOM | Graphics.LEFT, color, shadowColor);
		}
		if (rightLabel != null) {
			drawOutlinedString(g, rightLabel, 348, 246, Graphics.BOTTOM | Graphics.RIGHT, color, shadowColor);
		}
	}

	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		g.setClip(x, y, w, h);
		// An opaque colour is filled directly; otherwise one row of the ARGB value is blended, row
		// by row, with drawRGB.
		if ((argb >>> 24) == 0xFF) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
		} else if (w > 0) {
			int[] row = new int[w];
			for (int i = 0; i < w; i++) {
				row[i] = argb;
			}
			// drawRGB of the emulator does not clip: rows stay on the screen
			for (int j = Math.max(0, -y); j < h && y + j < 360; j++) {
				g.drawRGB(row, 0, w, x, y + j, w, 1, true);
			}
		}
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * '&' forces a line break and is dropped, so two '&' in a row give an empty line. Overflow
	 * starts a new line with the overflowing character: at width 20 with 8-px glyphs, "abc" gives
	 * "ab" and "c". Null text gives no lines.
	 */
	public static String[] splitText(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			int cw = font.charWidth(c);
			if (c == '&' || w + cw > width) {
				lines.addElement(line.toString());
				line.setLength(0);
				w = 0;
				if (c == '&') {
					continue;
				}
			}
			line.append(c);
			w += cw;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawLines(String[] lines, int x, int y, int color, int shadowColor, int anchor) {
		for (int i = 0; lines != null && i < lines.length; i++) {
			// Lines are 20 px apart and are drawn on GameScreen.graphics.
			drawOutlinedString(GameScreen.graphics, lines[i], x, y + 20 * i, anchor, color, shadowColor);
		}
	}

	public static void drawBoxedString(Graphics g, String s, int x, int y, int w, int h, int color, int outlineColor) {
		g.setClip(x, y, w, h);
		drawOutlinedString(g, s, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, color, outlineColor);
		g.setClip(0, 0, 360, 360);
	}

	public static int random(int min, int max) {
		// Both ends are inclusive: random(1, 100) gives 1..100, and min == max gives min. Masking
		// the sign bit keeps the remainder non-negative.
		return min + (rnd.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * This tries every whole degree and keeps the one whose unit vector has the largest dot
	 * product with (dx, dy). With y down, (0, 5) gives 90; a zero vector gives 0.
	 */
	public static int atan2(int dx, int dy) {
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		for (int a = 0; a < 360 && (dx != 0 || dy != 0); a++) {
			double r = Math.toRadians(a);
			double dot = dx * Math.cos(r) + dy * Math.sin(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static int scaleCos(int length, int angle) {
		// The cast truncates toward zero.
		return (int) (length * Math.cos(Math.toRadians(angle)));
	}

	public static int scaleSin(int length, int angle) {
		return (int) (length * Math.sin(Math.toRadians(angle)));
	}

	public static int distance(int dx, int dy) {
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public static boolean contains(int x, int y, short[] rect) {
		return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
	}

	/**
	 * Rectangles are inclusive {left, top, right, bottom}.
	 */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}
}
