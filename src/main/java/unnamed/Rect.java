package unnamed;

/** A box on the screen. */
public final class Rect {

	int x, y, w, h;

	/**
	 * No checks are made here, so w and h may be zero or negative.
	 */
	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
