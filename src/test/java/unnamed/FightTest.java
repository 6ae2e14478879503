/*
 * Plays one game on map 0 with sound off; the tests run in name order and each continues from the
 * state the previous one left in p. The player fights monster 4, then uses potion hot keys, fights
 * monster 5 and levels up, and is killed by the boss. A new game afterwards must start fresh. kill
 * presses attack until bit 2 of the monster's flags is set and checks each hit's size.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting on map 0: one game, the tests in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	static PlayerActor p;

	@BeforeClass
	public static void start() {
		bootToMenu(-7);
		GameScreen.blockEmulator = false;
		PaymentManager.purchased[0] = true;
		p = newGame();
	}

	static Actor actor(int i) {
		return GameScreen.actors[GameScreen.actorSlots[i]];
	}

	static int hp() {
		return p.attributes[0];
	}

	static int count(int code) {
		// Items are keyed by their code as a string; data[12] holds the count.
		ItemType it = (ItemType) p.items.get(String.valueOf(code));
		return it == null ? 0 : it.data[12];
	}

	/** Swings at m until it dies; each hit takes 10..12 (a crit twice that). */
	static void kill(Actor m) {
		while ((m.flags & 2) == 0) {
			int hp0 = m.attributes[0];
			press(-5);
			assertEquals(2, p.action);
			until(() -> m.attributes[0] < hp0, 1000);
			int d = hp0 - m.attributes[0];
			// The killing hit may be smaller, since hp stops at 0.
			assertTrue("hit " + d, m.attributes[0] == 0 || d >= 10 && d <= 12 || d >= 20 && d <= 24);
			frames(6);
		}
	}

	@Test
	public void a_monsterChasesAndHitsEvery20Frames() {
		Actor m = actor(4);
		holdUntil(-4, () -> p.x >= 224 << 8);
		until(() -> Math.abs(m.x - p.x) < 20 << 8, 3000);
		assertTrue(m.x < 288 << 8);
		until(() -> hp() < 100, 3000);
		int t = Actor.globalTimer, hp1 = hp();
		assertTrue(100 - hp1 >= 6 && 100 - hp1 <= 7);
		assertTrue(p.effectTimer > 15);
		boolean shown = false, hidden = false;
		// While the hurt timer runs, hp stays fixed and the player is seen both shown and hidden.
		while (p.effectTimer > 2) {
			shown |= !p.hidden;
			hidden |= p.hidden;
			assertEquals(hp1, hp());
			sleep(2);
		}
		assertTrue(shown && hidden);
		until(() -> hp() < hp1, 2000);
		assertTrue(hp1 - hp() >= 6 && hp1 - hp() <= 7);
		// The second hit lands 20 ticks after the first, give or take one.
		assertTrue(Math.abs(Actor.globalTimer - t - 20) <= 1);
	}

	@Test
	public void b_attackKillsForExpAndGold() {
		Actor m = actor(4);
		assertEquals(3, p.facing);
		kill(m);
		assertEquals(0xC2, GameData.actorData[GameData.actorOffsets[4] + 2]);
		assertFalse(m.hasFlags(0x80000008));
		// Gold rises from the starting 200 to 215; a swing with nothing in reach leaves experience
		// at 60.
		assertEquals(60, p.attributes[35]);
		assertEquals(215, p.gold);
		press(-5);
		assertEquals(2, p.action);
		assertEquals(60, p.attributes[35]);
	}

	@Test
	public void c_potionHotKeys() {
		// Written through call so the change is serialised with the game's own updates.
		call(() -> p.attributes[0] = 30);
		press('*');
		// 30 + 50 = 80 with the first potion, then capped at 100 with the second; the third finds
		// none.
		until(() -> hp() == 80, 1000);
		assertEquals(1, count(4096));
		press('*');
		until(() -> hp() == 100, 1000);
		assertEquals(0, count(4096));
		press('*');
		until(() -> Hud.frames > 0, 1000);
		assertEquals("药品不足", Hud.text);
		assertTrue(Hud.frames <= 20);
		call(() -> p.attributes[2] = 0);
		press('#');
		until(() -> p.attributes[2] == 30, 1000);
		assertEquals(0, count(4100));
		press('#');
		until(() -> "酒喝完了".equals(Hud.text), 1000);
	}

	@Test
	public void d_secondKillLevelsUp() {
		Actor m = actor(5);
		holdUntil(-4, () -> p.x >= 288 << 8);
		holdUntil(-2, () -> p.y >= 300 << 8);
		until(() -> Math.abs(m.y - p.y) < 20 << 8, 3000);
		kill(m);
		short[] a = p.attributes;
		// Experience 60 plus this kill passes the level threshold and leaves 20; gold 215 + 15 =
		// 230.
		assertEquals("等级提升！", Hud.text);
		assertEquals(2, a[19]);
		assertEquals(20, a[35]);
		assertEquals(150, a[11]);
		assertEquals(120, a[0]);
		assertEquals(120, a[1]);
		assertEquals(35, a[2]);
		assertEquals(35, a[3]);
		assertEquals(14, a[4]);
		assertEquals(5, a[5]);
		assertEquals(2, a[36]);
		assertEquals(230, p.gold);
	}

	@Test
	public void e_bossKillsPlayerThenNewGameIsFresh() {
		holdUntil(-2, () -> p.y >= 400 << 8);
		holdUntil(-4, () -> p.x >= 460 << 8);
		until(() -> hp() < 120, 10000);
		int d = 120 - hp();
		// A normal boss hit is 35 to 43, a crit 70 to 86.
		assertTrue("hit " + d, d >= 35 && d <= 43 || d >= 70 && d <= 86);
		waitFor(23, 15000);
		assertTrue(PlayerActor.dead);
		assertEquals(0, hp());
		press(-5);
		waitFor(2, 2000);
		// After death and -5 back to menu 2, every animation is released.
		for (int i = 0; i < GameData.animations.length; i++) {
			assertNull(GameData.animations[i]);
		}
		select(-1, 0);
		p = newGame();
		assertFalse(PlayerActor.dead);
		assertEquals(100, hp());
		assertEquals(1, p.attributes[19]);
		assertEquals(0, p.attributes[35]);
		assertEquals(200, p.gold);
		assertEquals(2, count(4096));
		assertEquals(160 << 8, p.x);
	}
}
