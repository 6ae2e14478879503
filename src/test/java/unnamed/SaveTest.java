/*
 * Saves at the save point through choice screen 18, quits to the menu and continues, comparing the
 * restored game with a snapshot. saveAtPoint records position, gold, experience, flags and every
 * item status in the statics after the save. continueGame checks them all after Continue. The
 * tests run in name order on one game, ending with New Game over a save.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SAVE at the save point, Continue, New Game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * Snapshot from the last save; x and y are in whole pixels.
	 */
	static int x, y, gold, exp;
	static short[] flags;
	static int[] statuses;

	@BeforeClass
	public static void start() {
		bootToMenu(-7);
		GameScreen.blockEmulator = false;
		PaymentManager.purchased[0] = true;
		newGame();
	}

	static void choose(int option) {
		go(-5, 18);
		windowsReady();
		// Moves down at most 4 times to reach the option.
		for (int i = 0; i < 4 && GameScreen.choiceIndex != option; i++) {
			press(-2);
		}
		assertEquals(option, GameScreen.choiceIndex);
	}

	static void saveAtPoint() {
		choose(0);
		go(-5, 15);
		go(-5, 4);
		x = player().x >> 8;
		y = player().y >> 8;
		gold = player().gold;
		exp = player().attributes[35];
		// Cloned, so later writes to the live flags leave the snapshot intact.
		flags = (short[]) SceneScript.flags.clone();
		statuses = new int[ItemInfo.all.length];
		for (int i = 0; i < statuses.length; i++) {
			statuses[i] = ItemInfo.all[i].status;
		}
	}

	static void quit() {
		go(-6, 7);
		select(-2, 5);
		go(-5, 2);
	}

	static void continueGame() {
		quit();
		// With a save present, the menu selection starts on Continue.
		assertEquals(1, GameScreen.menuIndex);
		press(-5);
		play();
		assertEquals(x, player().x >> 8);
		assertEquals(y, player().y >> 8);
		assertEquals(gold, player().gold);
		assertEquals(exp, player().attributes[35]);
		assertArrayEquals(flags, SceneScript.flags);
		for (int i = 0; i < statuses.length; i++) {
			assertEquals(statuses[i], ItemInfo.all[i].status);
		}
	}

	static int bossFlags() {
		return GameData.actorData[GameData.actorOffsets[6] + 2];
	}

	@Test
	public void a_cancelSavesNothing() {
		press(-3);
		choose(1);
		go(-5, 4);
		assertFalse(Notice.hasSave());
	}

	@Test
	public void b_saveWritesBothRecords() {
		saveAtPoint();
		assertTrue(Notice.hasSave());
		// The first byte of the TL record reads 0 after a save.
		assertEquals(0, Notice.read("CL_GAME_TL", 1)[0]);
		assertNotNull(Notice.read("CL_GAME_RL", 1));
	}

	@Test
	public void c_continueRestoresTheSave() {
		// Drinks a potion (key 42) and changes gold, experience, a flag and a status, all of which
		// Continue must undo.
		hold(-2, 10);
		for (int i = 0; i < 3 && ((ItemType) player().items.get("4096")).data[12] == 2; i++) {
			press(42);
		}
		assertEquals(1, ((ItemType) player().items.get("4096")).data[12]);
		player().gold = 0;
		player().attributes[35] = 7;
		SceneScript.flags[1] = 1;
		ItemInfo.all[1].status = 1;
		continueGame();
		assertEquals(200, player().gold);
		assertEquals(2, ((ItemType) player().items.get("4096")).data[12]);
		assertEquals(1, player().attributes[19]);
	}

	@Test
	public void d_killedBossStaysDeadAfterContinue() {
		PlayerActor p = player();
		killBoss();
		go(-5, 4);
		// Status 99 marks quest 0 after the boss dies.
		assertEquals(99, ItemInfo.all[0].status);
		holdUntil(-3, () -> p.x >> 8 <= 160);
		holdUntil(-1, () -> p.y >> 8 <= 240);
		press(-3);
		saveAtPoint();
		// The boss reward has lifted gold above 200 by the time of saving.
		assertTrue(gold > 200);
		continueGame();
		// Both boss flag bits 0x82 survive Continue.
		assertEquals(0x82, bossFlags() & 0x82);
	}

	@Test
	public void e_newGameOverSaveDeletesIt() {
		quit();
		select(-1, 0);
		press(-5);
		// New Game over a save asks for confirmation; -6 confirms. The save is deleted but the RL
		// record remains, and the game starts from scratch.
		assertTrue(GameScreen.showingDeleteConfirm);
		press(-6);
		play();
		assertFalse(Notice.hasSave());
		assertNotNull(Notice.read("CL_GAME_RL", 1));
		assertEquals(160, player().x >> 8);
		assertEquals(240, player().y >> 8);
		assertEquals(200, player().gold);
		assertEquals(0, ItemInfo.all[0].status);
		assertArrayEquals(new short[SceneScript.flags.length], SceneScript.flags);
		assertEquals(0, bossFlags() & 0x80);
	}
}
