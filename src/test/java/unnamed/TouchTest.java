/*
 * Repeats the game's flows with pointer input on one boot, tests in name order. It covers sound
 * and menu entries, the payment screen, drags that move menu and shop selections, walking by
 * holding the pointer, attacking, talking, dying, deleting a save, and the shop's tabs, rows,
 * popup and buttons. Menu taps use row(), built on the font's line height. Walking taps use sx and
 * sy, the player's position relative to the camera. p is reset by play() each time a game starts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps and drags on every screen: one game, the tests in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
	static int rowHeight;
	static PlayerActor p;

	@BeforeClass
	public static void start() {
		boot();
		// Each menu row is 5 px taller than a line of text.
		rowHeight = Fonts.lineHeight + 5;
	}

	static void on(int s) {
		waitFor(s, 15000);
	}

	static void shop(int s) {
		until(() -> ShopScreen.screenId == s, 15000);
	}

	/** Screen s with its windows open. */
	static void open(int s) {
		on(s);
		windowsReady();
	}

	/** Main menu entry i by taps on >>. */
	static void sel(int i) {
		for (int n = 0; n < 8 && GameScreen.menuIndex != i; n++) {
			// Taps the >> arrow at most eight times, enough to cycle through entries 0 to 6, then
			// fails if entry i was not reached.
			tap(280, 340);
		}
		assertEquals(i, GameScreen.menuIndex);
	}

	static int row(int i) {
		// Centres six rows plus 20 px in the 360-px height. With rowHeight 20, row(0) = (360 − 120
		// − 20) / 2 + 6 + 10 = 126.
		return (360 - 6 * rowHeight - 20) / 2 + 6 + i * rowHeight + rowHeight / 2;
	}

	/** Holds the pointer at the player's screen position plus (dx, dy) until c. */
	static void walk(int dx, int dy, BooleanSupplier c) {
		pointerDown(sx() + dx, sy() + dy);
		until(c, 15000);
		pointerUp();
	}

	static int sx() {
		return (p.x >> 8) - Camera.x;
	}

	static int sy() {
		// Aims 8 px above the player's anchor point.
		return (p.y >> 8) - 8 - Camera.y;
	}

	@Test
	public void a_soundPromptHelpAndSoundSetting() {
		tap(20, 340);
		on(2);
		assertTrue(ResourceLoader.soundEnabled);
		sel(3);
		tap(180, 340);
		on(9);
		tap(340, 340);
		on(2);
		sel(5);
		tap(180, 340);
		on(21);
		assertEquals(0, GameScreen.menuIndex);
		// y 120 plus one and a half rows is the middle of the second row; the first tap selects it
		// and the second confirms it.
		tap(180, 120 + rowHeight + rowHeight / 2);
		assertEquals(1, GameScreen.menuIndex);
		tap(180, 120 + rowHeight + rowHeight / 2);
		on(2);
		assertFalse(ResourceLoader.soundEnabled);
		sel(6);
		tap(180, 340);
		on(8);
		tap(340, 340);
		on(2);
	}

	@Test
	public void b_paymentConfirmAndBack() {
		GameScreen.blockEmulator = false;
		// Unpaid, New Game goes to payment screen 24. Both the right button and the centre tap
		// return to 2 still unpaid, and the flag is then set for the later tests.
		PaymentManager.purchased[0] = false;
		sel(0);
		tap(180, 340);
		on(24);
		tap(340, 340);
		on(2);
		sel(0);
		tap(180, 340);
		on(24);
		tap(180, 180);
		on(2);
		assertFalse(PaymentManager.purchased[0]);
		PaymentManager.purchased[0] = true;
	}

	@Test
	public void c_dragsMoveSelection() {
		sel(0);
		// A 15-px vertical drag moves the menu one entry each way.
		drag(180, 200, 180, 215);
		assertEquals(1, GameScreen.menuIndex);
		drag(180, 215, 180, 200);
		assertEquals(0, GameScreen.menuIndex);
		tap(180, 340);
		p = play();
		tap(20, 340);
		open(7);
		assertEquals(2, GameScreen.menuIndex);
		drag(50, 150, 50, 165);
		assertEquals(3, GameScreen.menuIndex);
		drag(50, 165, 50, 150);
		assertEquals(2, GameScreen.menuIndex);
		tap(180, row(2));
		on(4);
		tap(340, 340);
		on(20);
		assertEquals(0, ShopScreen.screenId);
		// In the shop, a 20-px horizontal drag moves the tab cursor.
		drag(180, 100, 200, 100);
		assertEquals(1, ShopScreen.cursor);
		drag(200, 100, 180, 100);
		assertEquals(0, ShopScreen.cursor);
		tap(337, 345);
		on(4);
	}

	@Test
	public void d_playWalkSwingTalkAndDeath() {
		pointerDown(300, 188);
		until(() -> p.x >> 8 >= 180, 15000);
		pointerUp();
		// Releasing the pointer stops the player: x is the same 3 frames later.
		int x = p.x;
		after(3);
		assertEquals(x, p.x);
		// A tap on the player sets action 2.
		tap(sx(), sy());
		until(() -> p.action == 2, 15000);
		walk(-100, 0, () -> p.x >> 8 <= 160);
		tap(sx(), sy());
		open(18);
		tap(180, 180);
		open(15);
		tap(180, 180);
		on(4);
		assertTrue(Notice.hasSave());
		// With attributes[0] at 1, walking right to x 224 leads to screen 23, and a tap there
		// returns to the menu.
		call(() -> p.attributes[0] = 1);
		walk(100, 0, () -> p.x >> 8 >= 224);
		on(23);
		tap(180, 180);
		on(2);
	}

	@Test
	public void e_mainMenuArrowsAndDialogs() {
		sel(1);
		tap(80, 340);
		assertEquals(0, GameScreen.menuIndex);
		tap(180, 340);
		// New Game over a save asks first. The right tap cancels; the left tap at (25, 150)
		// accepts and starts play with no save left.
		assertTrue(GameScreen.showingDeleteConfirm);
		tap(220, 150);
		assertFalse(GameScreen.showingDeleteConfirm);
		assertEquals(2, GameScreen.screenId);
		tap(180, 340);
		tap(25, 150);
		p = play();
		assertFalse(Notice.hasSave());
		tap(20, 340);
		open(7);
		tap(180, row(5));
		assertEquals(5, GameScreen.menuIndex);
		tap(180, row(5));
		on(2);
		sel(1);
		tap(180, 340);
		assertTrue(GameScreen.showingNoSaveDialog);
		tap(180, 180);
		assertFalse(GameScreen.showingNoSaveDialog);
		tap(80, 340);
		tap(180, 340);
		p = play();
	}

	@Test
	public void f_shopTabsRowsPopupAndButtons() {
		ItemList l = ItemList.instance;
		tap(340, 340);
		on(20);
		tap(189, 257);
		assertEquals(3, ShopScreen.cursor);
		tap(189, 257);
		shop(4);
		tap(337, 345);
		shop(0);
		tap(180, 345);
		shop(11);
		tap(180, 123);
		assertEquals(1, l.cursor);
		assertEquals("皮甲", l.getSelected().getName());
		tap(180, 123);
		shop(12);
		tap(240, 208);
		tap(115, 252);
		// The popup button at (115, 252) completes the trade, and polling for 40 gold waits until
		// it has gone through.
		until(() -> p.gold == 40, 15000);
		tap(180, 231);
		tap(180, 231);
		assertEquals(1, l.cursor);
		tap(180, 87);
		assertEquals(0, l.cursor);
		tap(230, 48);
		assertEquals(11, l.getCount());
		tap(180, 87);
		shop(12);
		tap(240, 252);
		shop(11);
		assertEquals(40, p.gold);
		tap(337, 345);
		on(4);
		// With 0 gold the buy ends at the gold prompt. Its left button opens payment 24, and
		// leaving it keeps gold at 0.
		p.gold = 0;
		tap(340, 340);
		on(20);
		tap(180, 345);
		shop(11);
		tap(180, 87);
		tap(115, 252);
		until(() -> ShopScreen.goldPromptShown, 15000);
		tap(20, 232);
		on(24);
		tap(340, 340);
		on(4);
		assertEquals(0, p.gold);
	}
}
