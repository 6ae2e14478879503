/*
 * Tests shop screen 20 part by part, in name order, on one new game. The parts are stats, buying,
 * equipping, the bag's use and sell, gem inlay, skill upgrades, the quest list, the entry from the
 * pause screen, and the low-gold prompt. Text checks go through shown(), which renders
 * ShopScreen.draw into an offscreen image whose drawString only records each string followed by
 * '|'. has() searches that record. Gold, items and counts carry over between tests, so each
 * expected value depends on the trades made before it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Screen 20, the shop: one test per part, the state carries over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	/**
	 * The player returned by newGame, shared by all tests.
	 */
	static PlayerActor p;
	/**
	 * The single list instance, read for cursor, scroll window and selection.
	 */
	static ItemList list = ItemList.instance;

	@BeforeClass
	public static void start() {
		bootToMenu(-7);
		GameScreen.blockEmulator = false;
		PaymentManager.purchased[0] = true;
		p = newGame();
	}

	/** The strings the shop draws now (400 px high: the shop's bottom bar runs to y 363). */
	static String shown() {
		StringBuffer sb = new StringBuffer();
		J2SEMutableImage img = new J2SEMutableImage(360, 400);
		Graphics2D g2 = (Graphics2D) img.getImage().getGraphics();
		g2.setClip(0, 0, 360, 400);
		// Overriding drawString captures text without drawing glyphs. The trailing '|' lets "12|"
		// match a whole string and not the start of "120".
		Graphics g = new J2SEDisplayGraphics(g2, img) {
			public void drawString(String s, int x, int y, int a) {
				sb.append(s).append('|');
			}
		};
		call(() -> ShopScreen.draw(g));
		return sb.toString();
	}

	static void has(String... texts) {
		String s = shown();
		for (String t : texts) {
			// The failure message carries the whole capture, so it shows what was drawn instead.
			assertTrue(t + " in " + s, s.indexOf(t) >= 0);
		}
	}

	static ItemType owned(int code) {
		// Items are keyed by the decimal string of their code, so owned(4096 | 8) looks up "4104";
		// null means none is held.
		return (ItemType) p.items.get(String.valueOf(code));
	}

	@Test
	public void a_categoryAndStats() {
		p.gold = 1000;
		press(-7);
		waitFor(20, 1000);
		assertEquals(0, ShopScreen.screenId);
		// Left from tab 0 wraps to 5 and right wraps back to 0.
		press(-3);
		assertEquals(5, ShopScreen.cursor);
		press(-4);
		assertEquals(0, ShopScreen.cursor);
		press(-5);
		assertEquals(1, ShopScreen.screenId);
		has("金钱", "1000|", "100/100", "30/30", "0/100", "12|", "4|", "5%");
		press(-5);
		assertEquals(0, ShopScreen.screenId);
		press(-7);
		waitFor(4, 1000);
	}

	@Test
	public void b_buy() {
		// Key '0' opens the shop straight on the buy list, screen 11.
		press('0');
		waitFor(20, 1000);
		assertEquals(11, ShopScreen.screenId);
		has("铁剑", "100|", "皮甲", "80|", "护符", "120|");
		press(-5);
		has("购买", "1|");
		press(-5);
		has("购买成功");
		// 1000 − 100 for 铁剑. The three downs and two fires that follow buy the 120 item, leaving
		// 780.
		assertEquals(900, p.gold);
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		press(-5);
		assertEquals(780, p.gold);
		press(-2);
		press(-4);
		assertEquals(11, list.getCount());
		assertEquals(5, list.getVisibleCount());
		press(-1);
		// Up from the first of 11 rows wraps to the last: top 6 plus cursor 4 is row 10 of a
		// five-row window.
		assertEquals(6, list.top);
		assertEquals(4, list.cursor);
		press(-2);
		assertEquals(0, list.getSelectedIndex());
		// Down wraps to row 0, then eight downs reach row 8, with the cursor held at the window's
		// bottom row, 4.
		for (int i = 0; i < 8; i++) {
			press(-2);
		}
		assertEquals("力量石", list.getSelected().getName());
		assertEquals(4, list.cursor);
		press(-5);
		// Two rights raise the amount to 3; 780 − 630 = 150, so 50 each.
		press(-4);
		press(-4);
		press(-5);
		assertEquals(3, owned(4096 | 8).getCount());
		assertEquals(630, p.gold);
		press(-2);
		press(-7);
		waitFor(4, 1000);
	}

	@Test
	public void c_equip() {
		press(-7);
		waitFor(20, 1000);
		press(-4);
		press(-5);
		assertEquals(2, ShopScreen.screenId);
		has("武器", "护甲", "饰品", "未装备");
		press(-5);
		has("返回", "装备铁剑");
		press(-2);
		has("18|", "升");
		press(-5);
		// Equipping sets attributes[20] to 0 and attributes[4] to the 18 shown in the preview.
		assertEquals(0, p.attributes[20]);
		assertEquals(18, p.attributes[4]);
		press(-2);
		press(-2);
		press(-5);
		press(-2);
		assertEquals("护符", list.getSelected().getName());
		press(-5);
		assertTrue(ShopScreen.showingMessage);
		has("等级不够，无法装备");
		press(-2);
		assertFalse(ShopScreen.showingMessage);
		// The refused accessory leaves attributes[24] at -1.
		assertEquals(-1, p.attributes[24]);
		press(-7);
		press(-7);
		assertEquals(0, ShopScreen.screenId);
	}

	@Test
	public void d_bag() {
		press(-4);
		press(-5);
		assertEquals(3, ShopScreen.screenId);
		has("止血草", "2|", "米酒", "1|");
		// attributes[0] is lowered to 40 so that using one 止血草 shows up as 90, with the count
		// going from 2 to 1.
		p.attributes[0] = 40;
		press(-5);
		assertEquals(9, ShopScreen.screenId);
		press(-5);
		assertEquals(90, p.attributes[0]);
		assertEquals(1, owned(4096).getCount());
		press(-5);
		press(-2);
		press(-5);
		assertEquals(12, ShopScreen.screenId);
		has("出售", "止血草", "10|");
		// Selling the last 止血草 pays 10 (630 to 640) and removes its entry, so the selection moves
		// on to 米酒.
		press(-5);
		assertEquals(640, p.gold);
		assertNull(owned(4096));
		assertEquals("米酒", list.getSelected().getName());
		press(-4);
		assertEquals(2, list.getCount());
		press(-4);
		assertEquals("力量石", list.getSelected().getName());
		press(-4);
		// Whether the list is empty here depends on the earlier presses; when it is, fire goes
		// back to screen 3.
		if (list.getCount() == 0) {
			press(-5);
			assertEquals(3, ShopScreen.screenId);
		}
		press(-7);
		assertEquals(0, ShopScreen.screenId);
	}

	@Test
	public void e_inlay() throws Exception {
		press(-4);
		press(-5);
		assertEquals(4, ShopScreen.screenId);
		has("铁剑", "有力量石3", "已镶嵌宝石0/3", "成功率：90%", "攻击 + 3");
		ItemType sword = owned(0);
		// The inlay uses one 力量石 (3 to 2) whatever the outcome. Either outcome can occur, so each
		// branch has its own checks.
		press(-5);
		assertEquals(2, owned(4096 | 8).getCount());
		if (ShopScreen.successShown) {
			has("恭喜，镶嵌成功！");
			assertEquals(2, sword.getInlayCount());
			// Success adds 3 attack (18 to 21) and the CL_GAME_RL record store exists afterwards.
			assertEquals(21, p.attributes[4]);
			String[] stores = RecordStore.listRecordStores();
			assertTrue(stores != null && java.util.Arrays.asList(stores).contains("CL_GAME_RL"));
			press(-2);
			press(-7);
		} else {
			has("很遗憾，打造失败！");
			press(-7);
			assertEquals(1, sword.getInlayCount());
			assertEquals(18, p.attributes[4]);
		}
		assertEquals(0, ShopScreen.screenId);
		// With data[4] at 4 the full-slots message appears. Back at 3, the next try shows 宝石不够 and
		// leaves the gem count at 2.
		sword.data[4] = 4;
		press(-5);
		has("装备插槽已满！");
		press(-5);
		has("装备插槽已满|");
		press(-2);
		press(-7);
		sword.data[4] = 3;
		press(-5);
		press(-5);
		has("宝石不够");
		assertEquals(2, owned(4096 | 8).getCount());
		press(-2);
		press(-7);
		assertEquals(0, ShopScreen.screenId);
	}

	@Test
	public void f_skills() {
		press(-4);
		press(-5);
		assertEquals(5, ShopScreen.screenId);
		has("烈火斩 0/3", "旋风斩 0/3", "技能点", "1|");
		// The single skill point is spent (level 1, points 0), so the second fire is refused.
		press(-5);
		assertEquals(1, p.skills[0].data[4]);
		assertEquals(0, p.attributes[36]);
		press(-5);
		has("没有技能点了");
		press(-2);
		assertEquals(1, p.skills[0].data[4]);
		// With 5 points the upgrade to 烈火斩·极 costs 2, leaving 3, and the new skill is already at
		// its cap, 1/1.
		p.attributes[36] = 5;
		press(-5);
		press(-5);
		has("恭喜，技能已升级！");
		assertEquals("烈火斩·极", p.skills[0].getName());
		press(-2);
		has("烈火斩·极 1/1");
		press(-5);
		has("技能已达最高等级");
		assertEquals(3, p.attributes[36]);
		press(-2);
		press(-7);
		assertEquals(0, ShopScreen.screenId);
	}

	@Test
	public void g_quests() {
		// Marks quest 0 as taken so the list shows it as unfinished.
		ItemInfo.all[0].status = 1;
		press(-4);
		press(-5);
		assertEquals(6, ShopScreen.screenId);
		has("击败妖兽(未完成)", "它在屋子的东南角。");
		assertEquals(0, SceneManager.textId);
		press(-7);
		assertEquals(0, ShopScreen.screenId);
		press(-7);
		waitFor(4, 1000);
	}

	@Test
	public void h_pauseShop() {
		// From screen 7, up then fire opens the shop on its buy list, 11.
		press(-6);
		waitFor(7, 1000);
		press(-1);
		press(-5);
		waitFor(20, 1000);
		assertEquals(11, ShopScreen.screenId);
		press(-7);
		waitFor(4, 1000);
	}

	@Test
	public void i_goldShort() {
		// 10 gold cannot pay for the first item, so buying brings up the gold prompt. -7 dismisses
		// it and -6 goes on to payment screen 24, which returns to play with gold and the list
		// unchanged.
		p.gold = 10;
		press('0');
		waitFor(20, 1000);
		press(-5);
		press(-5);
		assertTrue(ShopScreen.goldPromptShown);
		has("金钱不足，是否购买金币？");
		press(-7);
		assertFalse(ShopScreen.goldPromptShown);
		press(-5);
		assertTrue(ShopScreen.goldPromptShown);
		press(-6);
		waitFor(24, 1000);
		press(-5);
		waitFor(4, 1000);
		assertEquals(10, p.gold);
		assertEquals(0, list.getCount());
	}
}
