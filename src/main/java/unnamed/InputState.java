/*
 * Key events are ORed into latched by setState, so a key pressed and released between two polls is
 * still seen. poll runs once per frame: it combines the live keyState with latched, reports bits
 * not held on the previous poll as pressed, and clears latched.
 */
package unnamed;

/** Key state of the game: a live mask of keys down, latched between two frames. */
public final class InputState {

	public static int keyState;
	private static int latched;
	private static int pressed;
	private static int held;

	public static synchronized void setState(int state) {
		latched |= state;
	}

	public static synchronized void poll() {
		int cur = keyState | latched;
		pressed = cur & ~held;
		held = cur;
		latched = 0;
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		return pressed != 0;
	}

	public static synchronized void clear() {
		keyState = latched = pressed = held = 0;
	}

	/**
	 * Game actions, digits and 1..7 map to bits: 1 up, 2 down, 4 left, 8 right, 16384 select, 4096
	 * and 8192 the soft keys.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case -1: case '2': case 1:
			return 1;
		case -2: case '8': case 2:
			return 2;
		case -3: case '4': case 3:
			return 4;
		case -4: case '6': case 4:
			return 8;
		case -5: case '5': case 5:
			return 16384;
		case -6: case 6:
			return 4096;
		case -7: case 7:
			return 8192;
		case '0':
			return 16;
		case '*':
			return 1024;
		case '#':
			return 2048;
		default:
			return 0;
		}
	}
}
