package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import game.CMIDlet;

/** The game under MicroEmulator's Headless in the test JVM; input goes through the event thread, as on a phone. */
public final class GameHarness {
	/**
	 * One frame time, in ms, as used by frames(); this gives 20 frames per second.
	 */
	public static final int FRAME = 50;
	private static boolean booted;

	/** Starts the game once per JVM (360x360, RMS in memory) and waits for the sound prompt (22). */
	public static synchronized void boot() {
		if (!booted) {
			booted = true;
			// Must be set before the emulator starts, so that no window opens.
			System.setProperty("java.awt.headless", "true");
			// returns once startApp has run; the system class loader shares the game's statics with the tests
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--resizableDevice", "360", "360", "game.CMIDlet" });
			waitFor(22, 15000);
		}
	}

	/** Boots and answers the sound prompt with soundKey (-6 music on, -7 off); returns on the main menu (2). */
	public static void bootToMenu(int soundKey) {
		boot();
		go(soundKey, 2);
	}

	/** New Game (-5) from the main menu; returns the player once play has started. */
	public static PlayerActor newGame() {
		press(-5);
		return play();
	}

	/** Waits for play (4) and for the frame that switched to it to have set up the player; returns the player. */
	public static PlayerActor play() {
		waitFor(4, 30000);
		after(2);
		return GameScreen.player;
	}

	/** The hero now (GameScreen.player). */
	public static PlayerActor player() {
		return GameScreen.player;
	}

	/** Runs r on the emulator's event thread (serialised with paint, as phone input is) and waits; rethrows here. */
	public static void call(Runnable r) {
		Throwable[] error = new Throwable[1];
		Object done = new Object();
		// done is locked before posting, so notify cannot come before wait; a lost notify would
		// cost the full 5 s.
		synchronized (done) {
			Display.getDisplay(CMIDlet.instance).callSerially(() -> {
				try {
					r.run();
				} catch (Throwable t) { // uncaught, it would end the event thread
					error[0] = t;
				}
				synchronized (done) {
					done.notify();
				}
			});
			try {
				// Returns after 5 s at the latest, whether r has run or not.
				done.wait(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (error[0] != null) {
			// A failure inside r, such as an assertion, is rethrown here so it fails the test
			// thread.
			throw new RuntimeException(error[0]);
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sleeps n frame times (the game may paint fewer frames meanwhile; see {@link #after}). */
	public static void frames(int n) {
		sleep(n * FRAME);
	}

	private static boolean within(BooleanSupplier done, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Polls every 2 ms; done is checked before the deadline, so it is honoured up to the
			// last moment.
			sleep(2);
		}
		return true;
	}

	/** Waits until done, failing after ms. */
	public static void until(BooleanSupplier done, int ms) {
		if (!within(done, ms)) {
			throw new AssertionError("timed out");
		}
	}

	public static void waitFor(int screenId, int timeoutMs) {
		if (!within(() -> GameScreen.instance != null && GameScreen.screenId == screenId, timeoutMs)) {
			throw new AssertionError("screen " + GameScreen.screenId + ", wanted " + screenId);
		}
	}

	/** Returns once the game has painted frame f to the end (or has stopped running). */
	private static void untilFrame(int f) {
		// The empty call waits behind paint on the event thread, so frame f has finished. It is
		// skipped once the game has stopped.
		until(() -> UiManager.frame >= f || !GameScreen.running, 5000);
		if (GameScreen.running) {
			call(() -> {
			});
		}
	}

	/** Returns once the game has painted n more frames. */
	public static void after(int n) {
		untilFrame(UiManager.frame + n);
	}

	/**
	 * Down and up before the next poll: pressed for exactly one frame. Returns once a later poll has seen the key up
	 * (the key state is latched per frame: a press before that would be lost).
	 */
	public static void press(int keyCode) {
		int[] f = new int[1];
		call(() -> {
			GameScreen.instance.keyPressed(keyCode);
			GameScreen.instance.keyReleased(keyCode);
			f[0] = UiManager.frame;
		});
		// this frame's poll may have run before the press: the next one sees it down, the one after up
		untilFrame(f[0] + 3);
	}

	/** Releases the key and returns once a poll has seen it up. */
	private static void release(int keyCode) {
		int[] f = new int[1];
		call(() -> {
			GameScreen.instance.keyReleased(keyCode);
			f[0] = UiManager.frame;
		});
		// A release cannot be lost, so waiting for one full poll after it is enough.
		untilFrame(f[0] + 2);
	}

	/** Holds the key down for n frame times. */
	public static void hold(int keyCode, int n) {
		call(() -> GameScreen.instance.keyPressed(keyCode));
		frames(n);
		release(keyCode);
	}

	/** Holds the key until done (failing after 10 s); asserts done still holds once the key is up. */
	public static void holdUntil(int keyCode, BooleanSupplier done) {
		call(() -> GameScreen.instance.keyPressed(keyCode));
		try {
			until(done, 10000);
		} finally {
			release(keyCode);
		}
		// The release waits frames while the key is still seen down, so done is checked again.
		if (!done.getAsBoolean()) {
			throw new AssertionError("undone after release");
		}
	}

	/** Presses the key until the screen shows up (30 frames each, 3 tries); asserts it did. */
	public static void go(int keyCode, int screenId) {
		// Up to 3 presses, each followed by at most 30 frame times (1.5 s).
		for (int i = 0; i < 3 && GameScreen.screenId != screenId; i++) {
			press(keyCode);
			for (int f = 0; f < 30 && GameScreen.screenId != screenId; f++) {
				frames(1);
			}
		}
		if (GameScreen.screenId != screenId) {
			throw new AssertionError("screen " + GameScreen.screenId + ", wanted " + screenId);
		}
	}

	/** Presses the key until the menu's selection (GameScreen.menuIndex) is index, at most 12 times; asserts it is. */
	public static void select(int keyCode, int index) {
		for (int i = 0; i < 12 && GameScreen.menuIndex != index; i++) {
			press(keyCode);
		}
		if (GameScreen.menuIndex != index) {
			throw new AssertionError("menu " + GameScreen.menuIndex + ", wanted " + index);
		}
	}

	/** Waits until the windows have finished opening or closing. */
	public static void windowsReady() {
		until(() -> UiManager.ready, 5000);
	}

	/** On map 0: makes the hero strong, walks to the boss and swings until its death script opens a dialog (15). */
	public static void killBoss() {
		PlayerActor p = GameScreen.player;
		p.attributes[4] = 300;
		// attributes[0] is hp, as FightTest reads it.
		p.attributes[0] = 999;
		holdUntil(-2, () -> p.y >> 8 >= 400);
		Actor boss = GameScreen.actors[GameScreen.actorSlots[6]];
		holdUntil(-4, () -> (boss.x - p.x) >> 8 <= 24);
		// Stops swinging once the death script has left play (4).
		for (int i = 0; i < 10 && GameScreen.screenId == 4; i++) {
			press(-5);
			frames(2);
		}
		waitFor(15, 3000);
	}

	public static void pointerDown(int x, int y) {
		call(() -> GameScreen.instance.pointerPressed(x, y));
	}

	/** Lifts the pointer and waits a frame. */
	public static void pointerUp() {
		call(() -> GameScreen.instance.pointerReleased(0, 0));
		after(1);
	}

	/** A tap, lifted once the game has polled it. */
	public static void tap(int x, int y) {
		pointerDown(x, y);
		after(2);
		pointerUp();
	}

	/** Down at (x0,y0), dragged there and to (x1,y1) in one go, lifted once the game has polled it. */
	public static void drag(int x0, int y0, int x1, int y1) {
		pointerDown(x0, y0);
		call(() -> {
			// Both drags are sent in one call, so no poll sees the pointer between them.
			GameScreen.instance.pointerDragged(x0, y0);
			GameScreen.instance.pointerDragged(x1, y1);
		});
		after(2);
		pointerUp();
	}
}
