/*
 * Boxes that open and close over a few frames, plus the letterbox bars of scenes. Each box is an
 * int array {handle, x, y, w, h, style, color, speed, step, closing} in a Vector. update grows a
 * box one step per call until step reaches speed, and shrinks a closing box one step per call
 * until it is removed. ready is true once no box that is still opening is growing. drawWindows
 * draws each box at a height of step/speed of its full size, centred on its full rectangle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Windows that open and close over a few frames, and the letterbox bars of scenes. */
public final class UiManager {

	public static int mainWindow, subWindow, popupWindow;
	public static int panelColor = 0xC0102040;
	public static int offsetX, offsetY;
	public static boolean ready = true;
	public static int frame;
	public static boolean slowMotion;
	private static Vector windows = new Vector();
	private static int lastHandle;
	private static int mode = 3;
	private static int barHeight;

	public static int nextFrame() {
		// Returns the next frame number without changing frame.
		return frame + 1;
	}

	// window: {handle, x, y, w, h, style, color, speed, step, closing}
	public static int openWindow(int x, int y, int w, int h, int style, int color, int speed) {
		// Handles start at 1 and only increase. A speed of at least 1 keeps drawWindows from
		// dividing by zero.
		windows.addElement(new int[] { ++lastHandle, x, y, w, h, style, color, Math.max(speed, 1), 0, 0 });
		ready = false;
		return lastHandle;
	}

	private static int[] find(int window) {
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			// Handle 0 never matches, so 0 (the value after reset) means no box.
			if (window != 0 && w[0] == window) {
				return w;
			}
		}
		return null;
	}

	public static void closeWindow(int window) {
		int[] w = find(window);
		if (w != null) {
			w[9] = 1;
		}
	}

	public static void dismissWindow(int window) {
		int[] w = find(window);
		if (w != null) {
			windows.removeElement(w);
		}
		updateReady();
	}

	public static void update() {
		// Walking backwards lets removeElementAt run without skipping the next box.
		for (int i = windows.size() - 1; i >= 0; i--) {
			int[] w = (int[]) windows.elementAt(i);
			if (w[9] != 0) {
				// A closing box loses one step per update; one fully open at speed 4 is gone after
				// 4 updates.
				if (--w[8] <= 0) {
					windows.removeElementAt(i);
				}
			} else if (w[8] < w[7]) {
				w[8]++;
			}
		}
		updateReady();
	}

	private static void updateReady() {
		ready = true;
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			// Boxes that are closing never hold up ready.
			if (w[9] == 0 && w[8] < w[7]) {
				ready = false;
			}
		}
	}

	public static void drawWindows(Graphics g) {
		g.setClip(0, 0, 360, 360);
		for (int i = 0; i < windows.size(); i++) {
			int[] w = (int[]) windows.elementAt(i);
			// Example: h 130 at step 2 of speed 4 draws 65 pixels tall, starting (130 - 65) / 2 =
			// 32 pixels below the top.
			int h = w[4] * w[8] / w[7];
			int y = w[2] + (w[4] - h) / 2;
			Gfx.fillAlphaRect(g, w[1], y, w[3], h, w[6]);
			g.setColor(0xFFFFFF);
			g.drawRect(w[1], y, w[3] - 1, h - 1);
			Image[] b = GameScreen.borderImages;
			// The corner images are drawn only on style-6 boxes that are fully open and only once
			// the border images have loaded.
			if (w[5] == 6 && b != null && b[0] != null && h == w[4]) {
				g.drawImage(b[0], w[1], y, Graphics.TOP | Graphics.LEFT);
				g.drawImage(b[2], w[1] + w[3], y, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(b[1], w[1], y + h, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(b[3], w[1] + w[3], y + h, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	public static void reset() {
		windows.removeAllElements();
		mainWindow = subWindow = popupWindow = 0;
		ready = true;
		mode = 3;
		slowMotion = false;
		offsetX = offsetY = 0;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, 360, 360);
	}

	public static void drawEffects(Graphics g) {
		// In mode 0 the bars grow 3 pixels per call up to 30, so full height takes 10 frames; in
		// other modes they shrink at the same rate.
		barHeight = mode == 0 ? Math.min(30, barHeight + 3) : Math.max(0, barHeight - 3);
		if (barHeight > 0) {
			g.setClip(0, 0, 360, 360);
			g.setColor(0);
			g.fillRect(0, 0, 360, barHeight);
			g.fillRect(0, 360 - barHeight, 360, barHeight);
		}
	}
}
