/*
 * Drives one new game through its scripted events in name order, each test starting where the last
 * one stopped. The sequence is the chief's dialog and choices, quest accept and decline, the boss
 * death script, the quest reward, the portal into map 1 with its entry scene, a skipped scene
 * trigger, the round trip back, and the condition evaluator. Keys go through key(), which waits
 * for the windows first. Screens are reached by waiting on their id.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts, dialogs, choices, quests, scenes and map changes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {

	@BeforeClass
	public static void start() {
		bootToMenu(-6);
		// Without these two lines New Game is refused (as StartTest shows) or sent to payment
		// screen 24 (as WorldTest shows).
		GameScreen.blockEmulator = false;
		PaymentManager.purchased[0] = true;
		newGame();
	}

	/** A key once the windows are open. */
	static void key(int k) {
		// Each press waits on windowsReady so the window is open when the key arrives.
		windowsReady();
		press(k);
	}

	/** Fire through the pages of the open dialog. */
	static void pages() {
		// At most eight presses, stopping as soon as the screen leaves 15. A short dialog uses
		// only the presses it needs, and a stuck one cannot loop forever.
		for (int i = 0; i < 8 && GameScreen.screenId == 15; i++) {
			key(-5);
		}
	}

	static void talk() {
		// Assumes the player already stands before a speaker; the wait gives up after 2000 ms.
		key(-5);
		waitFor(15, 2000);
	}

	@Test
	public void a_dialogPagesThenChoiceLeave() {
		press(-1);
		talk();
		assertEquals(0, GameScreen.dialogKind);
		assertEquals(0, GameScreen.dialogIndex);
		assertEquals(0, GameScreen.bubbleId);
		assertEquals(0, GameScreen.layoutMode);
		assertTrue(MonsterActor.frozen);
		Actor chief = SceneScript.findActor((short) 1);
		// The emotion can be set a few frames after the dialog opens, so this polls up to 20
		// frames; if it never appears, the next line throws.
		for (int i = 0; i < 20 && chief.emotion == null; i++) {
			frames(1);
		}
		assertEquals(0, chief.emotion.id);
		pages();
		waitFor(18, 2000);
		assertEquals("村长：有什么事吗？", GameData.choiceTexts[GameScreen.choiceSet]);
		// Two -2 presses and a fire pick the third option, recorded below as choice result 2 and
		// dialog 2.
		key(-2);
		key(-2);
		key(-5);
		waitFor(15, 2000);
		assertEquals(2, GameData.choiceResults[0]);
		assertEquals(2, GameScreen.dialogIndex);
		assertEquals(1, GameScreen.layoutMode);
		pages();
		// Screen 4 returning and SceneScript.current going null show that the script has ended.
		waitFor(4, 2000);
		assertFalse(MonsterActor.frozen);
		assertNull(SceneScript.current);
	}

	@Test
	public void ab_fiveOptionsScrollBackUpToTheFirst() throws Exception {
		// Pads choice set 0 to five entries so the list has to scroll; the finally block puts the
		// original array back for the later tests.
		String[] o = GameData.choiceOptions[0];
		GameData.choiceOptions[0] = new String[] { o[0], o[1], o[2], "甲", "乙" };
		// choiceScrollOffset is private, so it is read by reflection as a byte.
		Field offset = GameScreen.class.getDeclaredField("choiceScrollOffset");
		offset.setAccessible(true);
		try {
			talk();
			pages();
			waitFor(18, 2000);
			// From option 0 the first -1 wraps to 4, then each press moves up one. The three-row
			// window must contain the cursor, so at i = 4 the offset can only be 2, 3 or 4.
			for (int i = 4; i >= 0; i--) {
				key(-1);
				assertEquals(i, GameScreen.choiceIndex);
				assertTrue(offset.getByte(null) <= i && i < offset.getByte(null) + 3);
			}
			// The same -2, -2, fire as the first test leaves through option 2 and closes the
			// dialog.
			key(-2);
			key(-2);
			key(-5);
			waitFor(15, 2000);
			pages();
			waitFor(4, 2000);
		} finally {
			GameData.choiceOptions[0] = o;
		}
	}

	@Test
	public void b_choiceQuestsAcceptAndDecline() {
		talk();
		pages();
		waitFor(18, 2000);
		// Fire on option 0 accepts, setting flag 0 and opening dialog 1, after which screen 14
		// shows quest 1.
		key(-5);
		waitFor(15, 2000);
		assertEquals(1, SceneScript.flags[0]);
		assertEquals(1, GameScreen.dialogIndex);
		pages();
		waitFor(14, 2000);
		assertEquals(1, GameScreen.questId);
		key(-5);
		key(-5);
		// Status 1 marks quest 0 as taken. The later -2 and fire presses turn down the next offer,
		// so item 1 stays at 0 and only quest 0 is active.
		assertEquals(1, ItemInfo.all[0].status);
		key(-5);
		key(-5);
		key(-5);
		key(-2);
		key(-5);
		key(-2);
		key(-5);
		assertEquals(0, ItemInfo.all[1].status);
		assertArrayEquals(new int[] { 0 }, SceneScript.getActiveQuests());
		key(-7);
		waitFor(4, 2000);
	}

	@Test
	public void c_bossDeathRunsItsScript() {
		// killBoss leaves the boss script running: monsters frozen, quest 0 at status 99, and
		// dialog 4 of kind 1 open.
		killBoss();
		assertTrue(MonsterActor.frozen);
		assertEquals(99, ItemInfo.all[0].status);
		assertEquals(1, GameScreen.dialogKind);
		assertEquals(4, GameScreen.dialogIndex);
		pages();
		waitFor(4, 2000);
		assertFalse(MonsterActor.frozen);
	}

	@Test
	public void d_submitQuestGetsReward() {
		// Positions are fixed point with 8 fraction bits, so >> 8 gives pixels; the two holds
		// bring the player back to (160, 240).
		holdUntil(-3, () -> player().x >> 8 <= 160);
		holdUntil(-1, () -> player().y >> 8 <= 240);
		// Experience is taken as the sum of two attributes, so the +50 check holds however it is
		// split between them; attributes[19] must not change.
		int gold = player().gold, exp = player().attributes[35] + player().attributes[11], level = player().attributes[19];
		talk();
		assertEquals(3, GameScreen.dialogIndex);
		pages();
		waitFor(14, 2000);
		key(-5);
		// Handing in moves the status from 99 to 100 and pays 100 gold and 50 experience.
		assertEquals(100, ItemInfo.all[0].status);
		key(-5);
		key(-5);
		assertEquals(gold + 100, player().gold);
		assertEquals(level, player().attributes[19]);
		assertEquals(exp + 50, player().attributes[35] + player().attributes[11]);
		key(-7);
		waitFor(4, 2000);
	}

	@Test
	public void e_portalToMap1RunsEntryScript() {
		holdUntil(-1, () -> player().y >> 8 <= 96);
		holdUntil(-4, () -> player().x >> 8 >= 516);
		int gold = player().gold;
		// Fire at the portal opens screen 3 and stores map 0's actor states under the string of
		// packKey(0, 0, 6).
		key(-5);
		waitFor(3, 2000);
		assertNotNull(GameScreen.savedActorStates.get(String.valueOf(GameScreen.packKey(0, 0, 6))));
		// The long timeout covers the load; the entry script then moves targetX to pixel 400 and
		// later to 80, both stored << 8.
		waitFor(17, 20000);
		assertEquals(1, GameScreen.mapId);
		assertEquals(1, SceneScript.flags[1]);
		assertEquals(400 << 8, GameScreen.targetX);
		waitFor(16, 5000);
		waitFor(17, 2000);
		assertEquals(80 << 8, GameScreen.targetX);
		waitFor(19, 5000);
		// Scene 0 runs from screen 19 until 16 and then reads -1; the script has moved the player
		// from x 128 to 160 by the time dialog 15 opens.
		assertEquals(0, GameScreen.currentSceneId);
		waitFor(16, 5000);
		assertEquals(-1, GameScreen.currentSceneId);
		assertEquals(128, player().x >> 8);
		waitFor(15, 5000);
		assertEquals(160, player().x >> 8);
		assertEquals(1, GameScreen.dialogKind);
		pages();
		waitFor(4, 2000);
		// The entry script gives 50 gold and one item 4107, and resets flag 0.
		assertEquals(gold + 50, player().gold);
		assertEquals(1, ((ItemType) player().items.get("4107")).getCount());
		assertEquals(0, SceneScript.flags[0]);
	}

	@Test
	public void f_sceneTriggerSkippedWithLeftSoft() {
		// Walking right starts scene 1; -6 opens screen 7 and cancels it, and walking back over
		// the spot later does not start it again.
		holdUntil(-4, () -> GameScreen.currentSceneId == 1);
		press(-6);
		waitFor(7, 2000);
		assertEquals(-1, GameScreen.currentSceneId);
		press(-7);
		waitFor(4, 2000);
		holdUntil(-3, () -> player().x >> 8 <= 360);
		holdUntil(-4, () -> player().x >> 8 >= 420);
		assertEquals(-1, GameScreen.currentSceneId);
	}

	@Test
	public void g_backToMap0AndAgainWithoutIntro() {
		holdUntil(-3, () -> player().x >> 8 <= 80);
		press(-1);
		key(-5);
		waitFor(3, 2000);
		waitFor(4, 20000);
		assertEquals(0, GameScreen.mapId);
		assertEquals(512, player().x >> 8);
		assertEquals(2, player().facing);
		// Both bits of 0x82 in actor 6's flag word are set after the first visit. On the second
		// trip to map 1 no scene runs and the player arrives at x 80.
		short f = GameData.actorData[GameData.actorOffsets[6] + 2];
		assertEquals(0x82, f & 0x82);
		press(-4);
		key(-5);
		waitFor(3, 2000);
		waitFor(4, 20000);
		assertEquals(1, GameScreen.mapId);
		assertEquals(-1, GameScreen.currentSceneId);
		assertEquals(80, player().x >> 8);
	}

	@Test
	public void h_conditionOpsAndSignedValues() {
		// Swaps in a hand-made table of three condition lists, then puts the original table back.
		byte[][][] c = SceneScript.conditions;
		SceneScript.conditions = new byte[][][] { { { 0, 1, 2, 0, 1 }, { 0, 1, 1, -1, -1 }, { 1, 0, 0, 0, 100 } },
				{ { 0, 1, 3, 0, 1 } }, { { 2, 0, 3, -1, -1 } } };
		assertTrue(SceneScript.holds(0));
		assertFalse(SceneScript.holds(1));
		assertFalse(SceneScript.holds(2));
		SceneScript.conditions = c;
	}
}
