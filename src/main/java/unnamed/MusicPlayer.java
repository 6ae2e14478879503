/*
 * Plays one looping MIDI track at a time from ResourceLoader.sounds; any error while starting
 * leaves no player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the MIDI tracks of ResourceLoader; a phone without audio plays nothing. */
public final class MusicPlayer {

	private static Player player;

	public static void play(int track) {
		if (!ResourceLoader.soundEnabled || track < 0 || track >= ResourceLoader.sounds.length) {
			return;
		}
		// The previous player is closed first, so only one track plays at a time.
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.sounds[track]), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Throwable t) {
			stop();
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
			player = null;
		}
	}
}
