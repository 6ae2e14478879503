/*
 * Keeps a 360-by-360 pixel view over the current map, aimed so that (targetX, targetY) sits at its
 * centre and clamped to the map's pixel size. Unless the view is locked, update either jumps to
 * the target or moves a quarter of the remaining gap per call. viewRect mirrors the clamped left,
 * top, right and bottom edges. MapRenderer.map must be set before any move.
 */
package unnamed;

/** The view over the map. */
public final class Camera {

	public static int x, y;
	public static int targetX, targetY;
	public static boolean locked;
	public static Actor target;
	public static short[] viewRect = new short[4];

	public static void update(boolean smooth) {
		if (locked) {
			return;
		}
		int wx = targetX - 180, wy = targetY - 180;
		if (smooth) {
			wx = x + step(wx - x);
			wy = y + step(wy - y);
		}
		moveTo(wx, wy);
	}

	private static int step(int d) {
		// A quarter of the gap, but at least one pixel while any gap is left: d = 10 gives 2, d =
		// 3 gives 1, d = -2 gives -1, d = 0 gives 0. This way repeated calls end exactly on the
		// target.
		return d / 4 != 0 ? d / 4 : d > 0 ? 1 : d < 0 ? -1 : 0;
	}

	private static void moveTo(int nx, int ny) {
		// On a map narrower than 360 pixels the upper bound is negative and the outer max pins x
		// to 0.
		x = Math.max(0, Math.min(nx, MapRenderer.map.mapWidthPx - 360));
		y = Math.max(0, Math.min(ny, MapRenderer.map.mapHeightPx - 360));
		viewRect[0] = (short) x;
		viewRect[1] = (short) y;
		viewRect[2] = (short) (x + 360);
		viewRect[3] = (short) (y + 360);
	}

	public static void centerOn(int px, int py) {
		targetX = px;
		targetY = py;
		moveTo(px - 180, py - 180);
	}
}
