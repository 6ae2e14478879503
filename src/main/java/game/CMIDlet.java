/*
 * MIDlet entry point: the first startApp creates the single GameScreen and keeps both objects in
 * static fields, every start or resume shows that screen, and destroyApp stops the music before
 * ending.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.MusicPlayer;

public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	public static GameScreen gameScreen;

	protected void startApp() {
		// The platform also calls startApp on resume, so this guard keeps the existing screen
		// instead of building a new one.
		if (instance == null) {
			instance = this;
			gameScreen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		MusicPlayer.stop();
		notifyDestroyed();
	}
}
