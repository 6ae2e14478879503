/*
 * Reads count sound clips from one resource, each stored as an int length followed by that many
 * bytes. sounds is replaced only after every clip has been read, so a missing resource or a short
 * read keeps the previous set (empty at start) and prints the path.
 */
package unnamed;

import java.io.DataInputStream;

/** Sound data and the sound setting. */
public final class ResourceLoader {

	public static boolean soundEnabled;
	static byte[][] sounds = new byte[0][];

	public static void loadSounds(String path, byte count) {
		try {
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			byte[][] data = new byte[count][];
			for (int i = 0; i < count; i++) {
				data[i] = new byte[in.readInt()];
				in.readFully(data[i]);
			}
			in.close();
			sounds = data;
		} catch (Exception e) {
			System.out.println("no sounds " + path);
		}
	}

	public static void reset() {
		MusicPlayer.stop();
	}
}
