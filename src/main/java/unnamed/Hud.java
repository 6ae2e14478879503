/*
 * While frames is positive, draws the current message centred at y 70 and uses up one frame per
 * call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The message line over the world. */
public final class Hud {

	static String text;
	static int color, frames;

	public static void draw(Graphics g) {
		if (frames > 0) {
			frames--;
			Gfx.drawOutlinedString(g, text, 180, 70, Graphics.TOP | Graphics.HCENTER, color, 0);
		}
	}
}
