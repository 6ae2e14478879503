/*
 * Shares one game across tests run in name order. pause opens menu 7 from play with -6, and the
 * selection starts on entry 2. The tests cover continuing, the fee-point screen 24 left unpaid,
 * help 9 and settings 21, hideNotify during play and during a script's wait, and quitting.
 * hideDuringMap1EntryWait walks through the portal and hides the game while the map 1 entry script
 * waits.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause menu 7, hideNotify and the fee-point screen 24. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void start() {
		bootToMenu(-7);
		GameScreen.blockEmulator = false;
		PaymentManager.purchased[0] = true;
		newGame();
	}

	static void pause() {
		go(-6, 7);
		assertEquals(2, GameScreen.menuIndex);
		windowsReady();
	}

	/** Walks p through the portal to map 1 and hides the game during the entry script's WAIT (pause menu 7). */
	static void hideDuringMap1EntryWait(PlayerActor p) {
		// Up to y 96, right to x 516, then confirm at the portal.
		holdUntil(-1, () -> p.y >> 8 <= 96);
		holdUntil(-4, () -> p.x >> 8 >= 516);
		press(-5);
		waitFor(19, 15000);
		// Waits up to 100 frames for the entry script's wait task to start.
		for (int i = 0; i < 100 && SceneScript.waitTasks == 0; i++) {
			frames(1);
		}
		call(() -> GameScreen.instance.hideNotify());
		assertEquals(7, GameScreen.screenId);
	}

	@Test
	public void a_menuOverWorldAndContinue() {
		pause();
		go(-5, 4);
	}

	@Test
	public void b_goldFeePointAnsweredUnpaid() {
		pause();
		select(-1, 0);
		go(-5, 24);
		assertEquals(3, PaymentManager.id);
		go(-5, 7);
		// Gold stays at 200 and the purchase flag stays false after the fee point.
		assertEquals(200, GameScreen.player.gold);
		assertFalse(PaymentManager.purchased[3]);
		assertEquals(2, GameScreen.menuIndex);
		select(-1, 0);
		go(-6, 24);
		go(-7, 7);
		go(-7, 4);
	}

	@Test
	public void c_helpAndSettingsReturnToMenu() {
		pause();
		select(-2, 3);
		go(-5, 9);
		go(-7, 7);
		assertEquals(2, GameScreen.menuIndex);
		select(-2, 4);
		go(-5, 21);
		go(-7, 7);
		go(-7, 4);
	}

	@Test
	public void d_hideNotifyPausesPlay() {
		call(() -> GameScreen.instance.hideNotify());
		assertEquals(7, GameScreen.screenId);
		go(-5, 4);
		call(() -> GameScreen.instance.showNotify());
	}

	@Test
	public void e_hideNotifyDuringScriptWaitResumesIt() {
		hideDuringMap1EntryWait(GameScreen.player);
		// The wait task is still pending; -5 resumes the script on screen 16, which reaches a
		// dialog and ends with 250 gold.
		assertEquals(1, SceneScript.waitTasks);
		go(-5, 16);
		waitFor(15, 5000);
		go(-5, 4);
		assertEquals(250, GameScreen.player.gold);
	}

	@Test
	public void f_quitUnloadsMapWithoutSave() {
		pause();
		select(-2, 5);
		go(-5, 2);
		// Quitting drops actor data, terrain and every loaded animation.
		assertNull(GameData.actorData);
		assertNull(SceneLoader.getInstance().terrainData);
		for (int i = 0; i < GameData.animationCount; i++) {
			assertNull(GameData.animations[i]);
		}
		select(-2, 1);
		press(-5);
		// Continue (index 1) with no save shows a dialog.
		assertTrue(GameScreen.showingNoSaveDialog);
	}

	@Test
	public void g_quitDuringScriptLeavesNextGameMonstersAwake() {
		press(-5);
		select(-1, 0);
		hideDuringMap1EntryWait(newGame());
		select(-2, 5);
		go(-5, 2);
		select(-1, 0);
		PlayerActor q = newGame();
		// Taking a hit within 3 s shows the abandoned script left the next game's monsters
		// unfrozen.
		holdUntil(-4, () -> q.x >= 224 << 8);
		until(() -> q.attributes[0] < 100, 3000);
	}
}
