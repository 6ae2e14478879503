/*
 * Covers the path from the main menu into map 0 and movement on it, in name order on one boot. It
 * tests the fee point, the delete-save warning, loading, the map's first state and hero sprite,
 * walking speed and walls, camera clamping, actors activated by view, and the shell pool. sample()
 * reads player, timer, camera and slot 3 within one call, so the values belong together. walk()
 * holds a key, checks the portal slot against the camera each frame, and returns the sample once
 * things have settled.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New Game behind the fee point, loading, map 0, walking, walls, camera and actors by view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	@BeforeClass
	public static void start() {
		bootToMenu(-7);
	}

	/** {x, y, globalTimer, Camera.x, actorSlots[3], Camera.y, action} in one frame. */
	static int[] sample() {
		// The player's x and y are fixed point, shifted right 8 to give pixels.
		int[] s = new int[7];
		call(() -> {
			PlayerActor p = GameScreen.player;
			s[0] = p.x >> 8;
			s[1] = p.y >> 8;
			s[2] = Actor.globalTimer;
			s[3] = Camera.x;
			s[4] = GameScreen.actorSlots[3];
			s[5] = Camera.y;
			s[6] = p.action;
		});
		return s;
	}

	/** Holds key until done (then extra frames); the portal is active only while the view reaches x 176. */
	static int[] walk(int key, Predicate<int[]> done, int extra, boolean right) {
		call(() -> GameScreen.instance.keyPressed(key));
		int[] s;
		int n = 0;
		do {
			frames(1);
			s = sample();
			// Going right, slot 3 may be active only once Camera.x is 176 or more. Going left, it
			// may be inactive only below 176.
			assertTrue(right ? s[4] < 0 || s[3] >= 176 : s[4] >= 0 || s[3] < 176);
		} while (!done.test(s) && ++n < 250);
		frames(extra);
		call(() -> GameScreen.instance.keyReleased(key));
		// 20 frames after release let the player settle before the returned sample.
		frames(20);
		return sample();
	}

	@Test
	public void a_feePointOpensPaymentScreenAndStaysUnpaid() {
		assertEquals(0, GameScreen.menuIndex);
		press(-5);
		frames(2);
		assertEquals(2, GameScreen.screenId);
		// With blocking off and fee point 0 unpaid, fire opens payment 24 with lastScreenId 2.
		// Fire there returns to the menu still unpaid with the cursor on 1, and the second visit
		// backs out with -7.
		GameScreen.blockEmulator = false;
		press(-5);
		waitFor(24, 1000);
		assertEquals(0, PaymentManager.id);
		assertEquals(2, GameScreen.lastScreenId);
		press(-5);
		waitFor(2, 1000);
		assertFalse(PaymentManager.purchased[0]);
		assertEquals(1, GameScreen.menuIndex);
		press(-1);
		press(-5);
		waitFor(24, 1000);
		press(-7);
		waitFor(2, 1000);
	}

	@Test
	public void b_newGameOverSaveAsksAndCancelKeepsIt() throws Exception {
		PaymentManager.purchased[0] = true;
		// A one-byte record in CL_GAME_TL is enough for hasSave, so New Game asks before deleting.
		// Cancelling keeps the save, and the store is removed at the end.
		RecordStore rs = RecordStore.openRecordStore("CL_GAME_TL", true);
		rs.addRecord(new byte[] { 0 }, 0, 1);
		rs.closeRecordStore();
		press(-1);
		press(-5);
		assertTrue(GameScreen.showingDeleteConfirm);
		assertEquals("新游戏将删除存档!", GameScreen.deleteWarning);
		press(-7);
		assertFalse(GameScreen.showingDeleteConfirm);
		assertEquals(2, GameScreen.screenId);
		assertTrue(Notice.hasSave());
		RecordStore.deleteRecordStore("CL_GAME_TL");
	}

	@Test
	public void c_loadingShowsTipAndProgressThenPlays() throws Exception {
		long t0 = System.currentTimeMillis();
		press(-5);
		waitFor(3, 1000);
		assertNotNull(GameScreen.lines);
		Field f = GameScreen.class.getDeclaredField("loadProgress");
		f.setAccessible(true);
		// loadProgress is private. Over 10 frames it must grow by 1 to 11, and the whole load must
		// take more than 4 s.
		int a = f.getInt(null);
		frames(10);
		int b = f.getInt(null);
		assertTrue(b > a && b - a <= 11);
		waitFor(4, 10000);
		frames(2);
		assertEquals(100, GameScreen.getLoadPhase());
		assertTrue(System.currentTimeMillis() - t0 > 4000);
	}

	@Test
	public void d_mapZeroWithBannerHudAndActorsInView() {
		assertTrue(GameScreen.bannerVisible);
		assertEquals("兰 婷 卧 室", GameScreen.bannerTexts[GameScreen.mapId]);
		assertEquals(0, GameScreen.mapId);
		assertEquals(640, MapRenderer.map.mapWidthPx);
		assertEquals(7, GameData.actorCount);
		assertTrue(MapRenderer.layerEnabled);
		PlayerActor p = GameScreen.player;
		assertEquals(p.attributes[1], p.attributes[0]);
		assertEquals(p.attributes[3], p.attributes[2]);
		assertEquals(1, p.attributes[19]);
		assertEquals(200, p.gold);
		int[] s = sample();
		assertEquals(160, s[0]);
		assertEquals(240, s[1]);
		assertEquals(0, s[3]);
		assertEquals(44, s[5]);
		for (int i = 0; i < 7; i++) {
			// Only slot 3 is empty in the starting view; walk() later ties that slot to camera x
			// 176.
			assertEquals(i == 3, GameScreen.actorSlots[i] < 0);
		}
		// the hero's frame stands on its feet (160, 196 on screen)
		Image im = Image.createImage(360, 360);
		call(() -> p.draw(im.getGraphics()));
		// Pairs one pixel apart mark the frame's edges: colour at y 148 and 195 but not at 147 and
		// 196, and at x 144 but not at 176.
		int[][] at = { { 160, 148, 1 }, { 160, 195, 1 }, { 144, 190, 1 }, { 160, 147, 0 }, { 160, 196, 0 }, { 176, 190, 0 } };
		int[] c = new int[1];
		for (int i = 0; i < at.length; i++) {
			im.getRGB(c, 0, 1, at[i][0], at[i][1], 1, 1);
			assertEquals(at[i][2] == 1, (c[0] & 0xFFFFFF) == 0x4060E0);
		}
		frames(60);
		assertFalse(GameScreen.bannerVisible);
	}

	@Test
	public void e_walkLeftFourPixelsAFrameStopsAtTheWall() {
		call(() -> GameScreen.instance.keyPressed(-3));
		frames(3);
		int[] a = sample();
		frames(8);
		int[] b = sample();
		assertEquals(2, GameScreen.player.facing);
		assertEquals(1, b[6]);
		// Speed is 4 px per globalTimer tick, measured over 8 frames after a 3-frame start.
		assertEquals(4 * (b[2] - a[2]), a[0] - b[0]);
		// walk presses the key again and releases it at the end; the wall stops the player at 24
		// and the action returns to 0.
		b = walk(-3, s -> s[0] <= 24, 5, false);
		assertEquals(24, b[0]);
		assertEquals(0, b[6]);
	}

	@Test
	public void f_cameraClampsAndActorsFollowTheView() {
		int[] s = walk(-4, t -> t[0] >= 616, 5, true);
		assertEquals(616, s[0]);
		// At the right edge the camera clamps to 640 − 360 = 280.
		assertEquals(280, s[3]);
		assertTrue(s[4] >= 0);
		s = walk(-3, t -> t[0] <= 160, 0, false);
		assertTrue(s[3] < 176);
		assertEquals(-1, s[4]);
		s = walk(-2, t -> t[1] >= 464, 5, false);
		assertEquals(464, s[1]);
		assertEquals(120, s[5]);
	}

	@Test
	public void g_fullShellPoolActivatesNoMore() {
		call(() -> {
			int idle = 0;
			// Finds an actor that has no slot and has bit 2 clear in its flag word.
			while (GameScreen.actorSlots[idle] >= 0 || (GameData.actorData[GameData.actorOffsets[idle] + 2] & 2) != 0) {
				idle++;
			}
			short[] shells = new short[80];
			int n = 0;
			// Drains the free list, recording each head so that every shell can be returned.
			while (GameScreen.freeListHead >= 0) {
				shells[n++] = (short) GameScreen.freeListHead;
				GameScreen.activateActor(-1, true);
			}
			// With no free shell left, activating the idle actor gives null.
			assertNull(GameScreen.activateActor(idle, false));
			// Hands back every shell taken, the last taken first.
			while (n > 0) {
				GameScreen.deactivateActor(shells[--n]);
			}
		});
	}
}
