/*
 * Walks the start-up path from a fresh boot in name order. It covers the sound prompt, main-menu
 * navigation, help, about, the sound setting, continue with no save, New Game refused while
 * emulator blocking is on, and exit. Each test leaves the main menu, screen 2, open for the next
 * one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the main menu's screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void start() {
		boot();
	}

	@Test
	public void a_soundPromptYesTurnsMusicOnAndOpensMenu() {
		// Screen 22 comes up first after boot, and -6 answers it with sound on.
		assertEquals(22, GameScreen.screenId);
		press(-6);
		waitFor(2, 1000);
		assertTrue(ResourceLoader.soundEnabled);
		assertEquals(0, GameScreen.menuIndex);
	}

	@Test
	public void b_menuCyclesAndSkipsEmptyEntries() {
		// Entry 2 is skipped in both directions; down from 6 wraps to 0 and up from 0 wraps to 6.
		int[] down = { 1, 3, 4, 5, 6, 0 };
		for (int i = 0; i < down.length; i++) {
			press(-2);
			assertEquals(down[i], GameScreen.menuIndex);
		}
		press(-1);
		assertEquals(6, GameScreen.menuIndex);
		select(-2, 3);
		press(-3);
		assertEquals(1, GameScreen.menuIndex);
	}

	@Test
	public void c_helpPagesAndBack() {
		select(-2, 3);
		press(-5);
		waitFor(9, 1000);
		// The help page index stops at 1 going right and at 0 going left.
		press(-4);
		assertEquals(1, GameScreen.pageIndex);
		press(-4);
		assertEquals(1, GameScreen.pageIndex);
		press(-3);
		assertEquals(0, GameScreen.pageIndex);
		press(-7);
		waitFor(2, 1000);
	}

	@Test
	public void d_aboutScrollsAndBack() {
		select(-2, 4);
		press(-5);
		waitFor(10, 1000);
		// The about screen's timer must advance while it is shown.
		int t = GameScreen.screenTimer;
		frames(5);
		assertTrue(GameScreen.screenTimer > t);
		press(-7);
		waitFor(2, 1000);
	}

	@Test
	public void e_soundSettingTurnsMusicOffAndOn() {
		select(-2, 5);
		press(-5);
		waitFor(21, 1000);
		// The sound menu's cursor opens on the current setting: 0 while sound is on, 1 once it is
		// off.
		assertEquals(0, GameScreen.menuIndex);
		press(-2);
		press(-5);
		waitFor(2, 1000);
		assertFalse(ResourceLoader.soundEnabled);
		select(-2, 5);
		press(-5);
		waitFor(21, 1000);
		assertEquals(1, GameScreen.menuIndex);
		press(-1);
		press(-5);
		waitFor(2, 1000);
		assertTrue(ResourceLoader.soundEnabled);
	}

	@Test
	public void f_continueWithoutSaveShowsBoxUntilKey() {
		select(-2, 1);
		press(-5);
		assertTrue(GameScreen.showingNoSaveDialog);
		press(-2);
		assertFalse(GameScreen.showingNoSaveDialog);
		assertEquals(2, GameScreen.screenId);
	}

	@Test
	public void g_newGameRefusedOnEmulator() {
		select(-2, 0);
		press(-5);
		frames(3);
		assertEquals(2, GameScreen.screenId);
		assertTrue(GameScreen.blockEmulator);
	}

	@Test
	public void h_exitAsksThenEndsTheMidlet() {
		select(-2, 6);
		press(-5);
		waitFor(8, 1000);
		press(-7);
		waitFor(2, 1000);
		select(-2, 6);
		press(-5);
		waitFor(8, 1000);
		// Confirming on screen 8 clears running, where -7 earlier backed out.
		press(-5);
		frames(3);
		assertFalse(GameScreen.running);
	}
}
