/*
 * Holds the menu layouts read from ui.bin and loads one map's actors and scenes from scene.bin
 * into GameData. A layout element has 11 shorts: x, y, w and h at 0 to 3, image and frame at 4 and
 * 5, focus image and frame at 6 and 7, anchor at 8, and image and frame overrides at 9 and 10,
 * which start at -1. The constructor must run before any drawing. Positions are shifted by
 * -offsetX and -offsetY, and text whose index equals textId scrolls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The UI images and layouts of the menus, and the actors and scenes of a map. */
public final class SceneManager {

	public static short[][][] layouts;
	static String[][] labels;
	static AnimationLoader[] images;
	public static int offsetX, offsetY;
	public static int textId = -1;
	public static int textScroll;

	public SceneManager() {
		try {
			java.io.DataInputStream in = GameData.open("/bin/ui.bin");
			// Each image entry is a UTF name followed by two shorts passed to AnimationLoader.
			images = new AnimationLoader[in.readShort()];
			for (int i = 0; i < images.length; i++) {
				images[i] = new AnimationLoader(in.readUTF(), in.readShort(), in.readShort());
			}
			layouts = new short[in.readShort()][][];
			labels = new String[layouts.length][];
			for (int g = 0; g < layouts.length; g++) {
				int n = in.readShort();
				layouts[g] = new short[n][];
				labels[g] = new String[n];
				for (int e = 0; e < n; e++) {
					short[] el = layouts[g][e] = new short[11];
					// The file stores only the first nine shorts; the two override slots exist
					// only in memory.
					for (int k = 0; k < 9; k++) {
						el[k] = in.readShort();
					}
					// -1 marks an empty override, so draw falls back to the element's own image
					// and frame.
					el[9] = el[10] = -1;
					labels[g][e] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("ui.bin: " + e);
		}
	}

	public static void load(int mapId) {
		try {
			java.io.DataInputStream in = GameData.open("/bin/scene.bin");
			// Skips the map count, because mapId alone picks the block.
			in.readShort();
			for (int m = 0; m < mapId; m++) {
				// Every map block starts with an int byte length, so earlier maps are skipped
				// whole; mapId 1 skips block 0.
				in.skipBytes(in.readInt());
			}
			// Length of the wanted block, not needed once positioned.
			in.readInt();
			int n = GameData.actorCount = in.readShort();
			GameData.actorData = GameData.readShorts(in, 20 * n);
			GameData.actorOffsets = new int[n];
			for (int i = 0; i < n; i++) {
				// Each actor is a 20-short record in the flat actorData array, so record i starts
				// at 20 * i.
				GameData.actorOffsets[i] = 20 * i;
			}
			n = GameData.sceneCount = in.readShort();
			GameData.sceneLengths = new short[n];
			GameData.sceneActorCounts = new short[n];
			GameData.sceneActors = new short[n][];
			GameData.sceneData = new byte[n][][];
			for (int s = 0; s < n; s++) {
				GameData.sceneLengths[s] = in.readShort();
				int k = GameData.sceneActorCounts[s] = in.readShort();
				GameData.sceneActors[s] = GameData.readShorts(in, k);
				GameData.sceneData[s] = new byte[k][];
				for (int j = 0; j < k; j++) {
					// Each member track of a scene is a short byte length followed by that many
					// bytes.
					in.readFully(GameData.sceneData[s][j] = new byte[in.readShort()]);
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("scene.bin: " + e);
		}
		// These run even after a read error, sized by whatever GameData.actorCount holds at that
		// point.
		GameScreen.actorSlots = new short[GameData.actorCount];
		GameScreen.actorFlags = new long[GameData.actorCount];
	}

	public static void selectText(int textIndex) {
		textId = textIndex;
		textScroll = 0;
	}

	public static short[] getRect(int group, int element) {
		return layouts[group][element];
	}

	public static int getAnchor(int group, int element) {
		return layouts[group][element][8];
	}

	public static short getFocusImage(int group, int element) {
		return layouts[group][element][6];
	}

	public static short getFocusFrame(int group, int element) {
		return layouts[group][element][7];
	}

	public static void setImageOverride(int group, int element, short image) {
		layouts[group][element][9] = image;
	}

	public static void setFrameOverride(int group, int element, short frame) {
		layouts[group][element][10] = frame;
	}

	public static void drawElement(Graphics g, int group, int element) {
		draw(g, group, element, false, null);
	}

	public static void drawElementAt(Graphics g, int group, int element, short[] offset) {
		draw(g, group, element, true, offset);
	}

	/** An element's image (focus one when asked and set, else override or normal) and label, moved by offset. */
	private static void draw(Graphics g, int group, int element, boolean focus, short[] offset) {
		short[] r = layouts[group][element];
		// An override at 9 or 10 replaces the element's image or frame when it is 0 or more.
		int x = r[0] - offsetX, y = r[1] - offsetY, image = r[9] >= 0 ? r[9] : r[4], frame = r[10] >= 0 ? r[10] : r[5];
		// The focus image is used only when the caller asks for focus and the element has one
		// (r[6] >= 0). drawElementAt always asks, and drawElement never does.
		if (focus && r[6] >= 0) {
			image = r[6];
			frame = r[7];
		}
		if (offset != null) {
			x += offset[0];
			y += offset[1];
		}
		if (image >= 0) {
			// Removes any clip left by earlier drawing, so the image is not cut to a previous text
			// box.
			g.setClip(0, 0, 360, 360);
			images[image].draw(g, frame, x, y, Graphics.TOP | Graphics.LEFT, 0);
		}
		// Labels use the element's own box and anchor, with scroll 0 and white text.
		SceneSkill.drawWrappedText(g, labels[group][element], 0, x, y, r[2], r[3], r[8], 0xFFFFFF, 0);
	}

	public static void drawText(Graphics g, String text, int group, int element, int anchor, int color, int shadowColor, int textIndex) {
		short[] r = layouts[group][element];
		text(g, text, r[0] - offsetX, r[1] - offsetY, r[2], r[3], anchor, color, shadowColor, textIndex);
	}

	public static void drawTextIn(Graphics g, String text, Rect area, int color, int shadowColor, int textIndex) {
		text(g, text, area.x, area.y, area.w, area.h, Graphics.TOP | Graphics.LEFT, color, shadowColor, textIndex);
	}

	private static void text(Graphics g, String text, int x, int y, int w, int h, int anchor, int color, int shadowColor, int textIndex) {
		// Only text whose index matches textId scrolls, and it moves one line per 20 calls: after
		// 45 draws the offset is 2. Drawing that text twice per frame doubles the speed.
		SceneSkill.drawWrappedText(g, text, textIndex == textId ? textScroll++ / 20 : 0, x, y, w, h, anchor, color, shadowColor);
	}
}
