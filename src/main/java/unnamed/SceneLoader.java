/*
 * Reads the whole map resource into a static byte cache once, then parses one map's block from it
 * into the inherited TileMap fields. After a leading short, each map block starts with its int
 * length, so the maps before mapId are skipped by length. A block holds a size header, tile sheet
 * names, four tables of shorts and three layers of one byte per cell. Errors are printed rather
 * than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/** Loads a map of map.bin. */
public final class SceneLoader extends TileMap {

	/**
	 * Static and shared by every load, so the path argument is read only on the first call; later
	 * calls parse this cache.
	 */
	public static byte[] cache;
	private static SceneLoader instance;

	public static SceneLoader getInstance() {
		if (instance == null) {
			instance = new SceneLoader();
		}
		return instance;
	}

	public void load(int mapId, String path) {
		try {
			if (cache == null) {
				InputStream s = getClass().getResourceAsStream(path);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Copies until read returns 0 or -1.
				for (int n; (n = s.read(buf)) > 0;) {
					b.write(buf, 0, n);
				}
				s.close();
				cache = b.toByteArray();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
			in.readShort();
			// For mapId 2 this skips two length-prefixed blocks.
			for (int m = 0; m < mapId; m++) {
				in.skipBytes(in.readInt());
			}
			// Discards the wanted block's own length.
			in.readInt();
			cols = in.readShort();
			rows = in.readShort();
			mapWidthPx = cols * cellWidth;
			mapHeightPx = rows * cellHeight;
			String[] names = new String[in.readByte()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			// Each count is of shorts, so 10 entries take 20 bytes.
			terrainTable = bytes(in, 2 * in.readShort());
			terrainSheet = bytes(in, 2 * in.readShort());
			overlayTable = bytes(in, 2 * in.readShort());
			overlaySheet = bytes(in, 2 * in.readShort());
			// One byte per cell: a 20x15 map reads 300 bytes.
			terrainData = bytes(in, cols * rows);
			overlayData = bytes(in, cols * rows);
			markers = bytes(in, cols * rows);
			// Sheets are built only once, so later maps keep the first map's sheets.
			if (sheets == null) {
				sheets = new AnimationLoader[names.length];
				for (int i = 0; i < names.length; i++) {
					sheets[i] = new AnimationLoader(names[i], cellWidth, cellHeight);
				}
			}
			MapRenderer.layerEnabled = true;
		} catch (Exception e) {
			// A failure leaves the fields set so far in place.
			System.out.println("map.bin: " + e);
		}
	}

	private static byte[] bytes(DataInputStream in, int n) throws java.io.IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
