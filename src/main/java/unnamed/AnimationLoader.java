/*
 * Reads /bin/animation.bin: a list of sheets (name, frame width, frame height, sequence length),
 * then one list of animation ids per map. load and unload fill and clear the slots of the shared
 * animation arrays for a map's ids. Images load lazily on the first draw, are dropped by release,
 * and refresh reloads any that were dropped.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into equal frames, optionally played as fixed-length sequences. */
public final class AnimationLoader {

	String name;
	int frameW, frameH;
	int seqLen;
	Image image;

	AnimationLoader(String name, int frameW, int frameH) {
		this.name = name;
		this.frameW = frameW;
		this.frameH = frameH;
	}

	public void draw(Graphics g, int frame, int x, int y, int anchor, int flags) {
		if (image == null && (image = Gfx.loadImage(name)) == null) {
			return;
		}
		int w = image.getWidth(), h = image.getHeight(), sx = 0, sy = 0;
		if (frame >= 0 && frameW > 0) {
			// Frames run row-major. A 64-px-wide image with 16-px frames holds 4 per row, so frame
			// 5 is at sx 16, sy frameH; a frame below the image draws nothing.
			sx = frame % (w / frameW) * frameW;
			sy = frame / (w / frameW) * frameH;
			if (sy + frameH > h) {
				return;
			}
			w = frameW;
			h = frameH;
		}
		// MIDP transforms 4..7 rotate by 90 degrees, so the drawn box swaps width and height.
		int bw = flags < 4 ? w : h, bh = flags < 4 ? h : w;
		int bx = (anchor & Graphics.HCENTER) != 0 ? x - bw / 2 : (anchor & Graphics.RIGHT) != 0 ? x - bw : x;
		int by = (anchor & Graphics.VCENTER) != 0 ? y - bh / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - bh : y;
		// The clip limits drawing to the box and is then reset to the full 360x360 screen.
		g.setClip(bx, by, bw, bh);
		g.drawRegion(image, sx, sy, w, h, flags, bx, by, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 360, 360);
	}

	public void release() {
		image = null;
	}

	public static int[] required(int mapId) {
		int[] ids = new int[0];
		try {
			DataInputStream in = GameData.open("/bin/animation.bin");
			// Each entry is skipped as a UTF name plus three shorts (6 bytes).
			for (int n = in.readShort(); n > 0; n--) {
				in.readUTF();
				in.skipBytes(6);
			}
			in.readShort();
			// Lists are read in order up to mapId, and the last one read is kept; on a read error,
			// whatever was read so far is returned, and it starts out empty.
			for (int m = 0; m <= mapId; m++) {
				ids = new int[in.readShort()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("animation.bin: " + e);
		}
		return ids;
	}

	public static int[] releasable(int mapId) {
		// Ids needed by mapId but not by the current map, so the current map's images survive.
		int[] a = required(mapId), keep = required(GameScreen.mapId), r = new int[a.length];
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			int j = 0;
			while (j < keep.length && keep[j] != a[i]) {
				j++;
			}
			if (j == keep.length) {
				r[n++] = a[i];
			}
		}
		int[] out = new int[n];
		System.arraycopy(r, 0, out, 0, n);
		return out;
	}

	public static void load(String path, int[] ids, AnimationLoader[] animations, AnimationLoader[] sheets) {
		try {
			DataInputStream in = GameData.open(path);
			AnimationLoader[] all = new AnimationLoader[in.readShort()];
			for (int i = 0; i < all.length; i++) {
				all[i] = new AnimationLoader(in.readUTF(), in.readShort(), in.readShort());
				all[i].seqLen = in.readShort();
			}
			in.close();
			for (int i = 0; i < ids.length; i++) {
				// Filled slots are left alone, so sheets that are already loaded keep their
				// images; both arrays get the same object.
				if (animations[ids[i]] == null) {
					animations[ids[i]] = sheets[ids[i]] = all[ids[i]];
				}
			}
		} catch (Exception e) {
			System.out.println("animation.bin: " + e);
		}
	}

	public static void unload(int[] ids, AnimationLoader[] animations, AnimationLoader[] sheets) {
		for (int i = 0; i < ids.length; i++) {
			if (animations[ids[i]] != null) {
				animations[ids[i]].release();
			}
			animations[ids[i]] = sheets[ids[i]] = null;
		}
	}

	/**
	 * Reloads the images of sheets whose image was dropped by release.
	 */
	public static void refresh(AnimationLoader[] sheets) {
		for (int i = 0; i < sheets.length; i++) {
			if (sheets[i] != null && sheets[i].image == null) {
				sheets[i].image = Gfx.loadImage(sheets[i].name);
			}
		}
	}
}
