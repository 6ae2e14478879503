/*
 * Draws text wrapped by Gfx.splitText to the box width and clipped to the box, with '|' turned
 * into '&' before splitting. When there are more lines than fit, scroll picks the first shown
 * line, cycling through every start position. The anchor sets the vertical placement of the whole
 * block and the horizontal alignment of each line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Wrapped, scrolling text in a box. */
public final class SceneSkill {

	public static void drawWrappedText(Graphics g, String text, int scroll, int x, int y, int w, int h, int anchor, int color, int shadowColor) {
		if (text == null) {
			return;
		}
		Font f = g.getFont();
		String[] lines = Gfx.splitText(text.replace('|', '&'), f, w);
		// Lines are font height plus 2 pixels apart, and at least one line shows even in a box
		// lower than that.
		int lh = f.getHeight() + 2, visible = Math.max(1, h / lh), n = lines.length, first = 0;
		if (n > visible) {
			first = scroll % (n - visible + 1);
			n = visible;
		}
		g.setClip(x, y, w, h);
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - n * lh) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - n * lh;
		}
		int a = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			a = Graphics.HCENTER;
			x += w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			a = Graphics.RIGHT;
			x += w;
		}
		for (int i = 0; i < n; i++) {
			Gfx.drawOutlinedString(g, lines[first + i], x, y + i * lh, Graphics.TOP | a, color, shadowColor);
		}
		// Leaves the full 360-by-360 clip for later drawing.
		g.setClip(0, 0, 360, 360);
	}
}
