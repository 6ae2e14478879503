/*
 * Fee-point screen. purchase records the fee point id and switches the game to state 24. draw
 * shows a title chosen by that id, a fixed notice and two soft-key labels. handleKey goes back to
 * GameScreen.lastScreenId on either of two key masks. The constructor makes all eight fee points
 * available, clears the purchase flags and the double-experience count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing service (not rebuilt): it shows the fee point and always answers unpaid.
 * Nothing in the game ever sets purchased[].
 */
public final class PaymentManager {

	public static boolean[] available;
	public static boolean[] purchased;
	public static boolean pendingRetry;
	public static int doubleExpCount;
	public static String mainMenuPage, extraMenuPage, exitPage;
	static int id;

	public PaymentManager() {
		available = new boolean[] { true, true, true, true, true, true, true, true };
		purchased = new boolean[8];
		doubleExpCount = 0;
		pendingRetry = false;
	}

	public static void open(String page) {
	}

	public static void purchase(byte stage, boolean required) {
		id = stage;
		GameScreen.switchState(24);
	}

	public static void handleKey(int keyCode) {
		// Both key masks return to the last screen; only the first one sets pendingRetry, and only
		// for fee point 5.
		if (InputState.isPressed(20480)) {
			if (id == 5) {
				pendingRetry = true;
			}
			GameScreen.switchState(GameScreen.lastScreenId);
		} else if (InputState.isPressed(8192)) {
			GameScreen.switchState(GameScreen.lastScreenId);
		}
	}

	public static void draw(Graphics g, int w, int h) {
		// Centres a w-by-h box in the 360-pixel view; w = 200 gives x = 80.
		int x = (360 - w) / 2, y = (360 - h) / 2;
		g.setClip(0, 0, 360, 360);
		String title = id == 0 ? "正版激活" : id == 3 ? "金币充值" : id == 4 ? "双倍经验" : id == 5 ? "打造保级" : "计费点" + id;
		Gfx.drawOutlinedString(g, title, 180, y + 20, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 0);
		Gfx.drawOutlinedString(g, "短信计费不可用", 180, 180, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, 0);
		Gfx.drawOutlinedString(g, "确定", x + 4, y + h - 4, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0);
		Gfx.drawOutlinedString(g, "返回", x + w - 4, y + h - 4, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0);
	}

	public static void drawBackground(Graphics g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
	}

	public static void pointerPressed(int x, int y) {
		// A touch in the bottom-right corner (x > 310 and y > 325) is sent as key code 7, and a
		// touch anywhere else as 5.
		GameScreen.instance.keyPressed(x > 310 && y > 325 ? 7 : 5);
	}
}
