/*
 * Runs the whole game on one full-screen canvas, built as a screen state machine. A background
 * thread started by the constructor polls input and repaints about every 50 ms. paint dispatches
 * on screenId: it first runs that screen's update method, then draws only if the update left the
 * screen unchanged. switchState is the single point where screens change: it releases what the old
 * screen held and initialises the new one. The same static state also holds a pool of 80 actor
 * shells linked into active and free lists through index arrays, phased map loading on a separate
 * loader thread, scripted scene playback, dialog and choice boxes, the quest screen, and the
 * translation of touch gestures into key codes. All fields are static and are shared by the frame
 * thread, the loader thread and the platform's key, pointer and visibility callbacks.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * paint, key and pointer callbacks all arrive on this one object; run is the frame loop that
 * drives paint through repaint and serviceRepaints.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	/**
	 * resetActors keeps this object across map loads and places it in shell 0, the first shell the
	 * free list hands out, so initGameplay activates it before any other actor.
	 */
	public static PlayerActor player;
	/**
	 * Current screen. The values paint handles are 0 logo, 2 main menu, 3 loading, 4 play, 7
	 * settings, 8 exit prompt, 9 help, 10 about, 14 quest, 15 dialog box, 16 script run, 17 camera
	 * fly, 18 choice dialog, 19 scene step, 20 shop, 21 sound setting, 22 sound prompt, 23 death
	 * and 24 payment window.
	 */
	public static int screenId;
	/**
	 * The screen that was active before the latest switchState call; several back and cancel
	 * actions switch back to it.
	 */
	public static int lastScreenId;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static boolean pausedFlag = false;
	/**
	 * switchState resets this to zero. The logo screen counts frames with it, and the about screen
	 * uses it as its scroll position.
	 */
	public static int screenTimer;
	public static SaveData saveData = SaveData.getInstance();
	public static GameData gameData = GameData.getInstance();
	public static MapRenderer mapData;
	public static GameScreen instance;
	/**
	 * A countdown in milliseconds. drawWorld subtracts 50 per drawn frame while timerRunning is
	 * set and timerPaused is clear. A value below zero ends the run on the death screen.
	 */
	public static int playTime = 0;
	public static boolean timerRunning = false;
	public static boolean timerPaused = false;
	private static Image currentImage;
	public static Image logoImage1;
	public static Image logoImage2;
	public static Image logoImage3;
	public static MessagePopup messagePopup;
	public static Image swordImage = null;
	public static Image charImage = null;
	/**
	 * Indices match the cases of handleMainMenuInput. navigateMenu steps over the null entries at
	 * 2 and 7, so those entries can never be selected with the keys.
	 */
	public static String[] mainMenuLabels = { "新游戏", "继续游戏", null, "帮助", "关于",
			"设置", "退出", null };
	public static final String[] settingsLabels = { "金币充值", "随身商店",
			"继续游戏", "游戏帮助", "游戏设置", "退出游戏" };
	public static int menuIndex;
	public static boolean showingNoSaveDialog;
	public static String noSaveMessage = "没 有 存 档。";
	public static boolean showingDeleteConfirm;
	public static String deleteWarning = "新游戏将删除存档!";
	private static int loadPhase;
	private static int loadProgress;
	/**
	 * Camera fly speed in 8.8 fixed point, so 1280 moves 5 pixels per frame.
	 */
	public static int moveSpeed = 1280;
	/**
	 * stepX, stepY, targetX, targetY, posX and posY are all in 8.8 fixed point. stepsLeft counts
	 * the frames remaining in the fly.
	 */
	public static int stepX;
	public static int stepY;
	public static int targetX;
	public static int targetY;
	public static int posX;
	public static int posY;
	public static int stepsLeft;
	/**
	 * 0 starts a new game, 1 continues from the save, and 2 enters a new map through
	 * startSceneEntry; startGameMode branches on it.
	 */
	public static byte gameMode;
	/**
	 * The actor-data index that initGameplay activates as the player.
	 */
	private static int playerSlot = 0;
	private static final String[] loadingTips = {
			"在跳跃过程中在按一次跳跃键为二段跳.",
			"武器,防具，饰品可以通过打造界面利用相应的宝石提高物品等级，记住只有穿在身上的装备，才可以打造。",
			"暴击可以产生很高的攻击。", "随身商店可以买到非常好的武器装备。",
			"在充值的商店界面中可以充值金币。",
			"快捷键使用的物品是物品栏只加生命或法力的物品，从小的开始使用。",
			"提高你的技能等级才能获得更高的技能杀伤力。",
			"宝石打造有一定得成功率，不成功会回到最初的等级，成功的话每升一级会有非常可观的属性加成。" };

	private static int tipIndex = -1;
	/**
	 * Wrapped text shared by the loading tips, help and about screens; each of those screens
	 * overwrites it when it is entered.
	 */
	public static String lines[];
	private static int pageCount;
	/**
	 * Zero-based help page. drawHelpList wraps it into range when it falls outside.
	 */
	public static int pageIndex = 0;

	private static int popupX;
	private static int popupY;
	public static Image soundPromptImage;
	public static Image helpImage = null;
	/**
	 * dialogKind, dialogActorId, layoutMode, bubbleId and dialogIndex are set by the caller before
	 * it switches to screen 15, and initDialogBox reads them.
	 */
	public static short dialogKind;
	public static short dialogActorId;
	public static short layoutMode;
	public static short bubbleId;
	public static short dialogIndex;
	public static Actor dialogActor;
	private static String dialogText;
	private static short dialogSigns[];
	private static int dialogColor;
	private static int savedColor;
	/**
	 * textStart and textEnd bound the slice of the dialog text on the current page. The draw
	 * methods pull textEnd back when the box fills, and advancing a page sets textStart to the old
	 * textEnd.
	 */
	private static int textStart;
	private static int textEnd;
	/**
	 * Both boxes use the layout { 0, x, y, width, height }; the drawing code reads indices 1 to 4
	 * only.
	 */
	private static int dialogBox[];
	private static int choiceBox[];
	/**
	 * Frames counted by dialog kind 2 before it advances by itself.
	 */
	private static int autoAdvanceTimer;
	public static int miscIndex;
	public static int choiceIndex;
	private static String choiceLabels[];
	private static String choiceText;
	public static byte choiceSet;
	private static short choiceSigns[];
	/**
	 * visibleCount is how many options show at once, visibleEnd is the option count, and
	 * choiceScrollOffset is the first option shown.
	 */
	private static byte visibleCount;
	private static byte visibleEnd;
	private static byte choiceScrollOffset;
	public static MessagePopup hintPopup;
	private static int windowWidth = 300;
	private static int windowHeight = 300;
	/**
	 * While set, keyPressed and keyReleased drop key events without changing the key state.
	 */
	public static boolean inputLocked;
	/**
	 * Raw code of the key currently held, or 0 after a release; the payment screen reads it every
	 * frame.
	 */
	public static int lastKeyCode;
	public static boolean running = true;
	private static int[] animationIds;
	private static int[] prevAnimationIds;
	/**
	 * Map that was loaded before the current one, or -1. Load phase 1 uses it to unload that map's
	 * animations.
	 */
	public static int previousMapId = -1;
	public static int mapId = 0;
	/**
	 * nextActorIdx and prevActorIdx chain the 80 shells into two doubly linked lists, active and
	 * free, with heads activeListHead and freeListHead. The value -1 ends a list, and a shell is
	 * on exactly one of the two lists.
	 */
	public static int[] nextActorIdx = new int[80];
	public static int[] prevActorIdx = new int[80];
	public static int activeListHead;
	public static int freeListHead;
	/**
	 * drawActors reuses this as a singly linked list of visible shells sorted by layer.
	 */
	public static int[] sortNextTable = new int[80];
	/**
	 * Holds the next shell to visit, so that loops can survive the current shell being unlinked
	 * during tick; drawActors also reuses it as its draw cursor.
	 */
	public static int sortCursor;
	/**
	 * For each actor-data index, the shell it is bound to, or -1 when it is inactive. unloadMap
	 * sets it to null.
	 */
	public static short[] actorSlots;
	/**
	 * For each actor-data index, the map-cell mask from computeVisibleMask, computed once per map
	 * in initGameplay.
	 */
	public static long[] actorFlags;
	public static Actor[] actors = new Actor[80];

	static {
		// Runs when the class loads, before the constructor or any map loading.
		MapRenderer.initBuffer();
	}

	/**
	 * Class id used by createActorShell for shells that have no data index (index below zero). It
	 * is consumed there and reset to -1.
	 */
	public static int actorClassId = -1;
	/**
	 * Banner state: visible flag, slide offset in pixels, phase 0 to 2, and hold counter; see
	 * drawSceneBanner.
	 */
	public static boolean bannerVisible;
	public static int bannerOffset;
	public static int bannerPhase;
	public static int bannerTimer;
	/**
	 * Indexed by map id in drawSceneBanner, so there must be one entry for each map id that can be
	 * loaded.
	 */
	public static String[] bannerTexts = { "兰 婷 卧 室", "炎 焰 深 渊", "戈 壁 之 城",
			"末 日 戈 壁", "戈 壁 战 场", "戈 壁 战 场",
			"遗 忘 古 墓", "古 墓 深 处", "古 墓 宝 藏",
			"炎 焰 深 渊", "深 渊 战 场", "深 渊 战 场",
			"深 渊 试 炼 场", "戈 壁 试 炼 场",
			"最 后 的 战 役", "大 地 图" };
	/**
	 * Passed to mapData.updateViewport; it is set on every screen switch and cleared after the
	 * next viewport update.
	 */
	public static boolean needsRefresh = true;
	/**
	 * Running scene, or -1. sceneFrame is -1 until advanceScene has entered the scene, and
	 * frameCounter counts sub-steps for slow motion.
	 */
	public static int currentSceneId;
	public static int sceneFrame;
	public static int frameCounter;
	public static int sceneActorIndex;
	public static Actor sceneActor;
	/**
	 * Spawn position, direction and skip flag saved by startSceneEntry and used by game mode 2
	 * once the new map has loaded.
	 */
	private static int pendingStartX;
	private static int pendingStartY;
	private static int pendingDirection;
	private static boolean pendingSkipFlag;
	/**
	 * Maps the decimal string of a packKey value to a short[] of saved fields. It lives across map
	 * changes and is cleared only by resetGameStats.
	 */
	public static Hashtable savedActorStates = new Hashtable();
	public static Image[] hudImages;
	public static Image[] borderImages;
	public static Image[] numberImages;
	/**
	 * Start of the current drag; -1 on both axes means no drag is in progress.
	 */
	private static int pointerStartX = -1;
	private static int pointerStartY = -1;
	// { left, top, right, bottom, menu index }
	private static final short[][] buttonRects = new short[][] {
			{ 0, 325, 50, 360, 0 }, { 310, 325, 360, 360, 0 },
			{ 35, 324, 125, 354, 0 }, { 125, 324, 235, 354, 0 },
			{ 235, 324, 325, 354, 0 },
			{ 120, 120, 240, (short) (120 + Fonts.lineHeight + 5), 0 },
			{ 120, (short) (120 + Fonts.lineHeight + 5), 240, (short) (120 + Fonts.lineHeight * 2 + 10), 1 },
			{ 85, 296, 120, 311, 0 }, { 123, 297, 150, 314, 1 },
			{ 11, 94, 42, 210, 0 }, { 196, 94, 230, 210, 0 }, };
	public static String helpLines[];
	public static String aboutLines[];
	/**
	 * Resource read by loadHelpStrings: an int count followed by UTF strings for help, then the
	 * same for about.
	 */
	public static String helpResourcePath = "/bin/help_about.bin";
	/**
	 * One-based quest line number; initQuest reads QuestLine.lines[questId - 1].
	 */
	public static int questId;
	public static QuestLine questLine;
	/**
	 * questScrollIndex is the first quest row shown and questCursor is the selected row among the
	 * three visible, so the selected quest is questScrollIndex + questCursor.
	 */
	public static int questScrollIndex;
	public static int questCursor;
	/**
	 * Modal flags of the quest screen. updateQuest checks them in a fixed priority order, and only
	 * the first one set takes input.
	 */
	public static boolean questPromptActive;
	public static int promptChoice;
	public static boolean questAcceptedShown;
	public static boolean questDoneShown;
	public static boolean questAccepting;
	public static boolean questCompleting;
	public static boolean questRewarding;
	/**
	 * All three rectangles use the { 0, x, y, width, height } layout of the dialog boxes.
	 */
	public static int promptRect[] = { 0, 105, 145, 150, 70 };
	public static int questDetailRect[] = { 0, 10, 260, 340, 90 };
	/**
	 * The list is 12 characters wide and centred horizontally: x = (360 - 12 * charWidth) / 2 and
	 * width = 12 * charWidth. It is three lines plus 8 tall, at least 72, centred on y = 180.
	 */
	public static int questListRect[] = { 0,
			(360 - 12 * Fonts.charWidth) / 2,
			180 - Math.max(Fonts.lineHeight * 3 + 8, 72) / 2,
			360 - (360 - 12 * Fonts.charWidth),
			Math.max(Fonts.lineHeight * 3 + 8, 72), };
	/**
	 * Vertical offset of the quest detail text; it drops by 2 each drawn frame and is reset to the
	 * box height once the text has scrolled out.
	 */
	public static int detailScroll;
	public static String acceptPrompt = "接受此任务吗？";
	private static Font smallFont;
	/**
	 * While set, paint shows only messageText in a framed box and runs no screen update until a
	 * key is pressed.
	 */
	public static boolean messageVisible = false;
	public static String messageText = null;
	/**
	 * Stays true unless checkLicense reads a first byte of 57 from its resource file.
	 */
	public static boolean blockEmulator = true;

	public GameScreen() {
		// Resource loading runs before the thread starts, and switchState(0) loads the logo images
		// so the first frame has something to draw. Sound is off until the sound prompt reached
		// after the logo turns it on.
		setFullScreenMode(true);
		gameData.loadBase();
		switchState(0);
		SceneScript.init();
		gameData.loadQuests();
		gameData.loadTexts();
		new SceneManager();
		GameTables.load();
		ResourceLoader.soundEnabled = false;
		ResourceLoader.loadSounds("/bin/s.bin", (byte) 4);
		// instance must be set before touch handling, which calls instance.keyPressed, can run.
		instance = this;
		new Thread(this).start();
		loadHelpStrings();
		new PaymentManager();
		checkLicense();
	}

	/**
	 * Releases what the old screen held, then initialises the new one. Code called from here can
	 * read lastScreenId, which already holds the old screen. needsRefresh is set last so the next
	 * viewport update redraws in full.
	 */
	public static final void switchState(int id) {
		int lastScreen = lastScreenId = screenId;
		screenTimer = 0;

		switch (lastScreen) {
		case 0:
			releaseLogoImages();
			break;
		case 2:
			releaseMenuBackground();
			break;
		case 3:
			releaseTips();
			break;
		case 7:
			closeSettingsMenu();
			break;
		case 10:
			clearHelp();
			break;
		case 14:
			releaseQuest();
			break;
		case 15:
			releaseDialogBox();
			break;
		case 16:
			clearSceneFlag();
			break;
		case 18:
			releaseDialog();
			break;
		// Leaving the payment window closes it and then, by falling through, also runs the garbage
		// collector that leaving the shop runs.
		case 24:
			releaseWindow();
			// falls through
		case 20:
			runGc();
			break;
		default:
			break;
		}

		screenId = id;

		switch (id) {
		case 0:
			loadLogoImages();
			break;
		case 2:
			initMainMenu();
			break;
		case 3:
			initLoadingTips();
			break;
		case 4:
			loadHintImage();
			break;
		case 7:
			openSettingsMenu();
			break;
		case 9:
			initHelp();
			break;
		case 10:
			loadAboutText();
			break;
		case 14:
			initQuest();
			break;
		case 15:
			initDialogBox();
			break;
		case 17:
			initCameraTarget();
			break;
		case 18:
			initDialog();
			break;
		// Entering the payment window falls through into initSoundSetting as well, which sets
		// menuIndex from the current sound setting.
		case 24:
			initWindow();
			// falls through
		case 21:
			initSoundSetting();
			break;
		default:
			break;
		}
		needsRefresh = true;
	}

	private static void loadLogoImages() {
		logoImage1 = Gfx.loadImage("logo_1");
		logoImage2 = Gfx.loadImage("logo_2");
		logoImage3 = Gfx.loadImage("logo_3");
		currentImage = logoImage1;
	}

	private static void releaseLogoImages() {
		logoImage1 = null;
		logoImage2 = null;
		logoImage3 = null;
		currentImage = null;
	}

	/**
	 * Each logo stays for 20 frames: timer values 1 to 19 show logo 1, 20 to 39 logo 2, and 40 to
	 * 59 logo 3. A missing image falls through to the next one, and from frame 60 the sound prompt
	 * opens.
	 */
	private static void updateLogo() {
		screenTimer++;

		if (screenTimer < 20 && logoImage1 != null) {
			currentImage = logoImage1;
			return;
		}
		if (screenTimer < 40 && logoImage2 != null) {
			currentImage = logoImage2;
			return;
		}
		if (screenTimer < 60 && logoImage3 != null) {
			currentImage = logoImage3;
			return;
		}
		switchState(22);
	}

	private static void drawLogo(Graphics g) {
		// Clears to white (16777215) and centres the logo on the 360 by 360 screen.
		clearScreen(g, 16777215);
		if (currentImage != null) {
			g.drawImage(currentImage, 180, 180, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	/**
	 * Opening the menu resets the play-time countdown. The sword and character images are loaded
	 * only when absent, because releaseTips nulls them after a loading screen.
	 */
	private static void initMainMenu() {
		playTime = 0;
		timerPaused = false;
		timerRunning = false;

		currentImage = Gfx.loadImage("MainmenuBKG");
		if (swordImage == null) {
			swordImage = Gfx.loadImage("MainmenuSword");
			charImage = Gfx.loadImage("MainmenuChar");
		}
		Gfx.loadImage("MMchar");
		Gfx.loadImage("MMchar_sel");
		Gfx.loadImage("MSand");

		// Selection starts on entry 1 (continue); updateSoundPrompt moves it to 0 when there is no
		// save.
		menuIndex = 1;
	}

	private static void releaseMenuBackground() {
		currentImage = null;
	}

	private static void updateMainMenu() {
		navigateMenu(mainMenuLabels.length);
		handleMainMenuInput(menuIndex);
	}

	/**
	 * Only the selected label is drawn between the << and >> arrows. While a message popup is in
	 * mode 0, the frame is left plain black.
	 */
	private static void drawMainMenu(Graphics g) {
		clearScreen(g, 0);

		if (messagePopup != null && messagePopup.mode == 0) {
			return;
		}

		g.drawImage(currentImage, 0, 0, 0);
		// The sword and the character are both centred at a y equal to the character image's
		// height.
		int y0 = charImage.getHeight();
		g.drawImage(swordImage, 180, y0, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(charImage, 180, y0, Graphics.HCENTER | Graphics.VCENTER);

		Gfx.drawOutlinedString(g, mainMenuLabels[menuIndex], 180, 324, Graphics.TOP
				| Graphics.HCENTER, 50 << 16, 16777215);

		Gfx.drawOutlinedString(g, "<<", 105, 324, Graphics.TOP | Graphics.HCENTER,
				50 << 16, 16777215);
		Gfx.drawOutlinedString(g, ">>", 255, 324, Graphics.TOP | Graphics.HCENTER,
				50 << 16, 16777215);

		if (showingNoSaveDialog) {
			Gfx.drawDialog(g, noSaveMessage, null, null, 240895, 0);
		}

		if (showingDeleteConfirm) {
			Gfx.drawDialog(g, deleteWarning, "确定", "取消", 13686171, 0);
		}
	}

	/**
	 * Key mask 5 steps back and 10 steps forward, both wrapping around. On the main menu a null
	 * entry is stepped over by pre-moving the index one place before the normal step. For example,
	 * back from 3 with entry 2 null goes to 2 and then to 1, and forward from 6 with entry 7 null
	 * goes to 7 and then wraps to 0. Only the back key returns true.
	 */
	public static final boolean navigateMenu(int itemCount) {
		if (InputState.isPressed(5)) {
			if (screenId == 2) {
				// skip the empty entries of the main menu
				if ((menuIndex == 3) && (mainMenuLabels[2] == null)) {
					--menuIndex;
				} else if ((menuIndex == 0) && (mainMenuLabels[7] == null)) {
					menuIndex = mainMenuLabels.length - 1;
				}
			}
			menuIndex = (menuIndex == 0) ? (itemCount - 1) : (menuIndex - 1);
			return true;
		}

		if (InputState.isPressed(10)) {
			if ((screenId == 2)) {
				if ((menuIndex == 1) && (mainMenuLabels[2] == null)) {
					menuIndex++;
				} else if ((menuIndex == 6) && (mainMenuLabels[7] == null)) {
					menuIndex = itemCount - 1;
				}
			}
			menuIndex = (menuIndex == (itemCount - 1)) ? 0 : (menuIndex + 1);
		}

		return false;
	}

	/**
	 * The two modal dialogs take input before the menu itself. Mask 20480 confirms and 8192
	 * cancels.
	 */
	public static final void handleMainMenuInput(int selection) {
		if (showingNoSaveDialog) {
			if (InputState.anyKeyPressed()) {
				showingNoSaveDialog = false;
			}
			return;
		}

		if (showingDeleteConfirm) {
			if (InputState.isPressed(20480)) {
				// Both record stores are deleted before a new game starts; a failure, for instance
				// a store that does not exist, is ignored. A fresh record is then written so the
				// delete does not leave the game without one.
				try {
					RecordStore.deleteRecordStore("CL_GAME_TL");
					RecordStore.deleteRecordStore("CL_GAME_RL");
				} catch (RecordStoreException e) {
				}
				Notice.save("CL_GAME_RL", 1);
				resetGameStats();
				gameMode = 0;
				setMapAndLoad(0);
				showingDeleteConfirm = false;
				return;
			}
			if (InputState.isPressed(8192)) {
				showingDeleteConfirm = false;
			}
			return;
		}
		if (InputState.isPressed(20480)) {
			switch (selection) {
			case 0:
				if (!canStartGame()) {
					return;
				}

				if (Notice.hasSave()) {
					showingDeleteConfirm = true;
					return;
				}
				resetGameStats();
				gameMode = 0;
				setMapAndLoad(0);
				return;
			// Continue needs the first store to load. The second is loaded without checking its
			// result, and the map reloaded is whatever mapId holds after those loads.
			case 1:
				if (Notice.load("CL_GAME_TL", 1)) {
					Notice.load("CL_GAME_RL", 1);
					gameMode = 1;
					setMapAndLoad(mapId);
					return;
				}
				showingNoSaveDialog = true;
				return;
			case 2:
				PaymentManager.open(PaymentManager.mainMenuPage);
				return;
			case 3:
				switchState(9);
				return;
			case 4:
				switchState(10);
				return;
			case 5:
				switchState(21);
				return;
			case 6:
				switchState(8);
				return;
			case 7:
				PaymentManager.open(PaymentManager.extraMenuPage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Confirming from the in-game settings menu (lastScreenId 7) frees the map first. Clearing
	 * running ends the loop in run, which then destroys the application.
	 */
	private static void updateExitDialog() {
		if (InputState.isPressed(20480)) {
			if (lastScreenId == 7) {
				unloadMap(true);
			}
			PaymentManager.open(PaymentManager.exitPage);
			running = false;
			return;
		}
		if (InputState.isPressed(8192)) {
			switchState(lastScreenId);
		}
	}

	private static void drawExitDialog(Graphics g) {
		clearScreen(g, 0);
		Gfx.drawOutlinedString(g, "是否退出游戏?", 180, 180, Graphics.BOTTOM
				| Graphics.HCENTER, 240895, -1);
		drawFrameBars(g, 20);
		drawSoftKeys(g, "确定", "返回", 240895, 0);
	}

	/**
	 * Draws each label bottom-aligned in its screen corner and skips a null label. The clip is
	 * reset to the full screen first so earlier clipping cannot hide the labels.
	 */
	public static final void drawSoftKeys(Graphics g, String leftLabel,
			String rightLabel, int color, int shadowColor) {
		g.setClip(0, 0, 360, 360);
		if (leftLabel != null) {
			Gfx.drawOutlinedString(g, leftLabel, 0, 360 - Fonts.lineHeight, Graphics.TOP | Graphics.LEFT,
					color, shadowColor);
		}
		if (rightLabel != null) {
			Gfx.drawOutlinedString(g, rightLabel, 360, 360 - Fonts.lineHeight, Graphics.TOP
					| Graphics.RIGHT, color, shadowColor);
		}
	}

	/**
	 * Fills a full-width band and then restores the full-screen clip for the callers that follow.
	 */
	public static final void fillBand(Graphics g, int color, int y, int height) {
		g.setClip(0, y, 360, height);
		g.setColor(color);
		g.fillRect(0, y, 360, height);
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Black bands of height h at the top and bottom, each edged with three lines of different
	 * colours on the side that faces the middle of the screen.
	 */
	public static final void drawFrameBars(Graphics g, int h) {
		int topY = h;
		int bottomY = 360 - h;

		fillBand(g, 0, 0, h);
		g.setColor(11387335);
		g.drawLine(0, topY + 2, 360, topY + 2);
		g.setColor(12897486);
		g.drawLine(0, topY + 1, 360, topY + 1);
		g.setColor(14279397);
		g.drawLine(0, topY, 360, topY);

		fillBand(g, 0, bottomY, h);
		g.setColor(11387335);
		g.drawLine(0, bottomY, 360, bottomY);
		g.setColor(12897486);
		g.drawLine(0, bottomY - 1, 360, bottomY - 1);
		g.setColor(14279397);
		g.drawLine(0, bottomY - 2, 360, bottomY - 2);
	}

	/**
	 * Runs loadNextStage until loadPhase reaches 100, off the frame thread, so the loading screen
	 * keeps repainting during slow phases. An exception ends the loop and is printed.
	 */
	private static void startLoaderThread() {
		new Thread() {
			public final void run() {
				try {
					while (GameScreen.getLoadPhase() < 100) {
						GameScreen.tickLoad();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Starts from the screen centre (camera plus 180) in 8.8 fixed point and splits moveSpeed
	 * along the angle to the target. stepsLeft is the pixel distance divided by the pixel speed: a
	 * target 500 pixels away at speed 1280 (5 pixels) takes 100 frames. A non-positive speed is
	 * reset to the default before it is used as a divisor.
	 */
	private static void initCameraTarget() {
		posX = ((Camera.x + 180) << 8);
		posY = ((Camera.y + 180) << 8);
		int angle = Gfx.atan2(targetX - posX, targetY
				- posY);
		if (moveSpeed <= 0) {
			moveSpeed = 1280;
		}
		stepX = Gfx.scaleCos(moveSpeed, angle);
		stepY = Gfx.scaleSin(moveSpeed, angle);
		stepsLeft = (Gfx.distance(Math.abs(posX - targetX) >> 8, Math
				.abs(posY - targetY) >> 8) / (moveSpeed >> 8));
	}

	/**
	 * Moves the camera one step per frame. When no steps remain it hands control back to the
	 * script screen (16), and stepsLeft of zero on entry ends the fly at once.
	 */
	private void updateMoveToTarget() {
		if (stepsLeft == 0) {
			switchState(16);
			return;
		}
		stepsLeft--;
		posX += stepX;
		posY += stepY;
		Camera.centerOn(posX >> 8, posY >> 8);
		updateScene();
	}

	private void drawGameplay(Graphics g) {
		drawWorld(g);
	}

	/**
	 * Rebuilds the actor pool for a freshly loaded map. Every data actor starts unbound, with its
	 * cell mask taken from its rectangle. The player is activated first so it gets shell 0 from
	 * the fresh free list. Once the camera and viewport are set, updateActorStates activates
	 * whatever is in view.
	 */
	public static final void initGameplay() {
		resetActors();
		initActorLists();
		for (int i = 0; i < GameData.actorCount; i++) {
			actorSlots[i] = -1;
			readActorRect(i, Actor.tempRect);
			actorFlags[i] = computeVisibleMask(Actor.tempRect);
		}
		Actor.globalTimer = 0;
		Camera.locked = false;
		UiManager.reset();
		activateActor(playerSlot, true);
		player.init();
		SceneScript.active = false;
		player.focusCamera();
		Camera.update(false);
		SceneScript.waitTasks = 0;
		SceneScript.moveTasks = 0;
		needsRefresh = true;
		UiManager.offsetY = 0;
		UiManager.offsetX = 0;

		InputState.clear();
		mapData.updateViewport(Camera.x,
				Camera.y, needsRefresh);
		System.gc();
		ShopScreen.player = player;
		updateActorStates();
	}

	/**
	 * Called once both loading counters reach 100. Mode 0 switches to play before the actors
	 * exist. Mode 1 copies the saved player and its position and then restores saved actor fields.
	 * Mode 2 places the player at the pending spawn and goes straight to the script screen when
	 * the skip flag is set. All modes clear flags of type 2 and any pending input.
	 */
	public static final void startGameMode() {
		PlayerActor.dead = false;
		startBanner();
		switch (gameMode) {
		case 0:
			switchState(4);
			initGameplay();
			player.startNew();
			break;
		case 1:
			initGameplay();
			player.loadFrom(Notice.savedPlayer);
			player.x = Notice.savedPlayer.x;
			player.y = Notice.savedPlayer.y;

			player.focusCamera();
			Camera.update(false);
			restoreActorData(mapId);

			switchState(4);
			break;
		case 2:
			initGameplay();

			player.equip(player.attributes[37], false);
			player.setPosition(pendingStartX, pendingStartY);

			player.turnTo(player.directionFor(pendingDirection));

			player.setAnimation(0, -1, true);
			updateActorStates();
			restoreActorData(mapId);

			player.focusCamera();
			Camera.update(false);
			if (pendingSkipFlag) {
				switchState(16);
			} else {
				switchState(4);
			}
			break;
		default:
			break;
		}

		for (int i = 0; i < SceneScript.flags.length; i++) {
			if (SceneScript.flagTypes[i] == 2) {
				SceneScript.flags[i] = 0;
			}
		}

		InputState.clear();
		Camera.update(false);

		// Map 15 puts the player into animation 17 on entry.
		if (mapId == 15) {
			player.setAnimation(17, -1, true);
		}
	}

	/**
	 * Draws from the tips plus six extra values. The extras map in pairs to tips 1, 4 and 7, so
	 * those tips come up more often: with 8 tips, a draw of 10 gives 10 - 8 = 2 and shows tip 4.
	 * The method then loads the HUD images, resets both load counters and starts the loader
	 * thread.
	 */
	private static void initLoadingTips() {
		int rnd;
		if ((rnd = Gfx.random(0,
				((loadingTips.length - 1) + 6))) > (loadingTips.length - 1)) {
			// extra draws favour some of the tips
			switch (rnd - loadingTips.length) {
			case 0:
			case 1:
				tipIndex = 1;
				break;

			case 2:
			case 3:
				tipIndex = 4;
				break;

			case 4:
			case 5:
				tipIndex = 7;
				break;
			default:
				break;
			}
		} else {
			tipIndex = rnd;
		}

		lines = null;
		lines = Gfx.splitText(loadingTips[tipIndex], Fonts.defaultFont, 300);
		ResourceLoader.reset();

		loadImages();
		loadPhase = 0;
		loadProgress = 0;
		if (swordImage == null) {
			swordImage = Gfx.loadImage("MainmenuSword");
			charImage = Gfx.loadImage("MainmenuChar");
		}
		startLoaderThread();
	}

	/**
	 * The sword and character images are dropped here, which is why initMainMenu and
	 * initLoadingTips reload them when they are null.
	 */
	private static void releaseTips() {
		lines = null;
		swordImage = null;
		charImage = null;
		UiManager.reset();
	}

	/**
	 * The shown percentage rises one per frame whatever the real progress, so loading lasts at
	 * least 100 frames. The game starts only when both this counter and the loader thread's phase
	 * have reached 100.
	 */
	private static void updateLoading() {
		loadProgress++;
		loadProgress = Math.min(100, loadProgress);
		if ((loadProgress >= 100) && (loadPhase >= 100)) {
			loadProgress = 0;
			startGameMode();
		}
	}

	private static void drawLoading(Graphics g) {
		charImage.getHeight();

		clearScreen(g, 0);
		int y = Fonts.lineHeight + 20;
		g.setColor(8105471);
		g.drawString("游戏提示", 180, y, Graphics.BOTTOM
				| Graphics.HCENTER);
		Gfx.drawLines(lines, 180, y + Fonts.lineHeight + 10, 16438810,
				-1, Graphics.BOTTOM | Graphics.HCENTER);
		Gfx.drawOutlinedString(
				g,
				"载入中 " + loadProgress + "%",
				180, 350, Graphics.BOTTOM
						| Graphics.HCENTER, 16764672, 9262607);
	}

	private static void drawLoadingScreen(Graphics g) {
		drawLoading(g);
	}

	public static final void initHelp() {
		lines = null;
		lines = Gfx.splitText(helpLines[0], Fonts.defaultFont, 340);
	}

	/**
	 * Mask 8 pages forward and 4 pages back, within 0 to pageCount - 1. Mask 8192 returns to the
	 * previous screen.
	 */
	public static final void updateHelpScroll() {
		if (InputState.isPressed(8192)) {
			switchState(lastScreenId);
		}
		if (InputState.isPressed(8)) {
			if (pageIndex < (pageCount - 1)) {
				pageIndex++;
				return;
			}
		} else if (InputState.isPressed(4) && pageIndex > 0) {
			pageIndex--;
		}
	}

	public static final void drawHelp(Graphics g) {
		clearScreen(g, 0);
		drawHelpList(g);
		drawSoftKeys(g, "", Fonts.softKeyLabels[1], 16764672, 0);
	}

	/**
	 * Seven lines per page; for example, 15 lines give (14 / 7) + 1 = 3 pages. An out-of-range
	 * index wraps around, so -1 becomes 2 with three pages. Each arrow is hidden on the first or
	 * last page.
	 */
	private static void drawHelpList(Graphics g) {
		pageCount = ((lines.length - 1) / 7) + 1;

		if ((pageIndex >= pageCount) || (pageIndex < 0)) {
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		int startIndex = pageIndex * 7;
		for (int j = 0; j < 7 && (startIndex + j) < lines.length; j++) {
			Gfx.drawOutlinedString(
					g,
					lines[startIndex + j], 180, 30 + j
							* (Fonts.lineHeight + 3), Graphics.BOTTOM
							| Graphics.HCENTER, 16764672, -1);
		}

		if (pageIndex != 0) {
			Gfx.drawOutlinedString(g, "<<", 165, 335,
					Graphics.TOP | Graphics.HCENTER, 16764672, -1);
		}
		if (pageIndex != (pageCount - 1)) {
			Gfx.drawOutlinedString(g, ">>", 195, 335,
					Graphics.TOP | Graphics.HCENTER, 16764672, -1);
		}
	}

	public static final void loadAboutText() {
		lines = null;
		lines = Gfx.splitText(aboutLines[0], Fonts.defaultFont, 340);
	}

	public static final void clearHelp() {
		lines = null;
	}

	/**
	 * The timer advances by 2 per frame and drawCredits scrolls by twice the timer, so the text
	 * rises 4 pixels per frame.
	 */
	public static final void updateCredits() {
		screenTimer += 2;
		if (InputState.isPressed(8192)) {
			switchState(lastScreenId);
		}
	}

	/**
	 * Lines start at the bottom edge and move up. With 10 lines, the scroll restarts once timer *
	 * 2 - 360 reaches 10 * 20, that is at a timer of 280.
	 */
	public static final void drawCredits(Graphics g) {
		clearScreen(g, 0);
		if (lines != null) {
			Gfx.drawLines(
					lines,
					180,
					360 - screenTimer * 2, 16764672,
					-1, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (((screenTimer * 2) - 360) >= lines.length * 20) {
			screenTimer = 0;
		}
		drawSoftKeys(g, "", Fonts.softKeyLabels[1], 16764672, 0);
	}

	/**
	 * Selection starts on entry 2 (continue). The popup is 120 wide at x = 120 and centred
	 * vertically from the height of the labels: y = (360 - n * (lineHeight + 5) - 20) / 2 for n
	 * labels.
	 */
	public static final void openSettingsMenu() {
		menuIndex = 2;
		ResourceLoader.reset();

		popupX = 120;
		popupY = (360 - settingsLabels.length * (Fonts.lineHeight + 5) - 20) / 2;

		UiManager.mainWindow = UiManager.openWindow(
				popupX, popupY, 120,
				settingsLabels.length * (Fonts.lineHeight + 5) + 10, 1,
				-1879048192, 3);
	}

	public static final void closeSettingsMenu() {
		UiManager.closeWindow(UiManager.mainWindow);
	}

	/**
	 * Entry 0 buys gold and entry 1 opens shop section 0. Entry 2 resumes whichever of the play or
	 * script screen came before, and play otherwise. Entry 5 frees the whole map and returns to
	 * the main menu, and cancel returns to play.
	 */
	public static final void updateSettingsMenu() {
		navigateMenu(settingsLabels.length);
		if (InputState.isPressed(20480)) {
			switch (menuIndex) {
			case -1:
				if (PaymentManager.available[4] && PaymentManager.doubleExpCount < 2) {
					PaymentManager.purchase((byte) 4, false);
					break;
				}
				messageVisible = true;
				messageText = "你已经2次购买双倍经验！";
				break;
			case 0:
				PaymentManager.purchase((byte) 3, false);
				break;
			case 1:
				ShopScreen.setSection((byte) 0);
				ShopScreen.setState(11);
				switchState(20);
				ShopScreen.cursor = 0;
				InputState.clear();
				break;
			case 2:
				if ((lastScreenId != 4) && (lastScreenId != 16)) {
					switchState(4);
					break;
				}
				switchState(lastScreenId);
				break;
			case 3:
				switchState(9);
				break;
			case 4:
				switchState(21);
				break;
			case 5:
				unloadMap(true);
				switchState(2);
				break;
			default:
				break;
			}
			return;
		}
		if (InputState.isPressed(8192)) {
			switchState(4);
		}
	}

	/**
	 * Draws the world behind the menu, but no labels until the window's opening effect is
	 * finished. The selected row gets one colour, the first two rows another, and the rest a
	 * third.
	 */
	public static final void drawSettingsMenu(Graphics g) {
		drawWorld(g);
		g.setClip(0, 0, 360, 360);
		if (!UiManager.ready) {
			return;
		}

		for (int i = 0; i < settingsLabels.length; i++) {
			int color;
			if (menuIndex == i) {
				color = 16711692;
			} else if (i < 2) {
				color = 65292;
			} else {
				color = 16764672;
			}
			Gfx.drawOutlinedString(g, settingsLabels[i], 180, popupY + 6 + i
					* (Fonts.lineHeight + 5), Graphics.TOP
					| Graphics.HCENTER, color, 9262607);
		}
	}

	/**
	 * Any key frees the map, including its tileset and animations, and returns to the main menu.
	 */
	private static void updateDeathScreen() {
		if (InputState.anyKeyPressed()) {
			unloadMap(true);
			switchState(2);
		}
	}

	private static void drawDeathScreen(Graphics g) {
		clearScreen(g, 0);
		Gfx.drawOutlinedString(g, "你已经死亡。", 180, 180,
				Graphics.BOTTOM | Graphics.HCENTER, 16764672,
				9262607);
	}

	/**
	 * Entry 0 means sound on and entry 1 sound off, matching updateSoundSetting.
	 */
	private static void initSoundSetting() {
		if (ResourceLoader.soundEnabled) {
			menuIndex = 0;
		} else {
			menuIndex = 1;
		}
	}

	private static void updateSoundSetting() {
		navigateMenu(MenuLabels.soundOptions.length);
		if (InputState.isPressed(20480)) {
			if (menuIndex == 0) {
				ResourceLoader.soundEnabled = true;
				MusicPlayer.play(0);
			} else {
				ResourceLoader.soundEnabled = false;
				MusicPlayer.stop();
			}
			switchState(lastScreenId);
			return;
		}
		if (InputState.isPressed(8192)) {
			switchState(lastScreenId);
		}
	}

	private static void drawSoundSetting(Graphics g) {
		clearScreen(g, 0);
		for (int i = 0; i < MenuLabels.soundOptions.length; i++) {
			Gfx.drawOutlinedString(g, MenuLabels.soundOptions[i], 180, 120
					+ i * (Fonts.lineHeight + 5), Graphics.TOP
					| Graphics.HCENTER, 16764672, -1);
		}
		Gfx.drawOutlinedString(g, MenuLabels.soundOptions[menuIndex], 180, 120
				+ menuIndex * (Fonts.lineHeight + 5), Graphics.TOP
				| Graphics.HCENTER, 16777215, 10441728);
		drawSoftKeys(g, "确定", "取消", 16764672, -1);
	}

	/**
	 * Either answer goes to the main menu. That switch runs initMainMenu, which selects continue,
	 * so the selection is then moved to new game when there is no save. The prompt image is
	 * dropped on both paths and reloaded by the draw method if needed.
	 */
	private static void updateSoundPrompt() {
		if (InputState.isPressed(20480)) {
			soundPromptImage = null;
			ResourceLoader.soundEnabled = true;
			MusicPlayer.play(0);
			switchState(2);
			if (!Notice.hasSave()) {
				menuIndex = 0;
				return;
			}
			return;
		}
		if (InputState.isPressed(8192)) {
			soundPromptImage = null;
			ResourceLoader.soundEnabled = false;
			switchState(2);
			if (!Notice.hasSave()) {
				menuIndex = 0;
			}
		}
	}

	private static void drawSoundPrompt(Graphics g) {
		clearScreen(g, 0);
		if (soundPromptImage == null) {
			soundPromptImage = Gfx.loadImage("needSound");
		}
		g.drawImage(soundPromptImage, 180, 130, Graphics.HCENTER
				| Graphics.VCENTER);
		g.setColor(16764672);
		g.drawString("是否开启声音？", 180, 205, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("（建议关闭音乐,可", 180, 225, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("以提高游戏速度）", 180, 245, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("是", 0, 360, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", 360, 360, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Entering play refreshes the animation images and loads the hint overlay image once.
	 */
	private static void loadHintImage() {
		AnimationLoader.refresh(GameData.animationImages);
		if (helpImage == null) {
			helpImage = Gfx.loadImage("tishi");
		}
	}

	/**
	 * sceneWasActive is read before the update, so the key to skip a scene only acts on a scene
	 * that was already running when this frame began.
	 */
	private static void updateWorldFrame() {
		boolean sceneWasActive = currentSceneId >= 0;
		updateScene();
		if (PlayerActor.dead) {
			switchState(23);
			InputState.clear();
			return;
		}
		checkSceneKey(sceneWasActive);
	}

	/**
	 * Every action needs attributes[0] above zero, the value that drawHud shows as the first bar.
	 * Mask 4096 opens settings, 8192 the shop at state 0, and 16 shop section 0 at state 11.
	 */
	private static void updateMainGame() {
		updateWorldFrame();
		if (InputState.isPressed(4096) && (player.attributes[0] > 0)) {
			switchState(7);
		} else if ((InputState.isPressed(8192)) && (player.attributes[0] > 0)) {
			switchState(20);
			ShopScreen.setState(0);
			ShopScreen.cursor = 0;
			InputState.clear();
		} else if ((InputState.isPressed(16)) && (player.attributes[0] > 0)) {
			ShopScreen.setSection((byte) 0);
			ShopScreen.setState(11);
			switchState(20);
			ShopScreen.cursor = 0;
			InputState.clear();
		}

		// Items 4096 to 4099 are tried in order and the short-circuit stops at the first one used.
		// The message is shown only when none of the four could be used.
		if (InputState.isPressed(1024) && (player.attributes[0] > 0)
				&& !player.useItem(4096) && !player.useItem(4097)
				&& !player.useItem(4098) && !player.useItem(4099)) {
			player.showMessage(0, "药品不足", (byte) 1);
		}
		// Same cascade for items 4100 to 4103; the first success ends the method.
		if (InputState.isPressed(2048) && (player.attributes[0] > 0)) {
			if (player.useItem(4100)) {
				return;
			}
			if (player.useItem(4101)) {
				return;
			}
			if (player.useItem(4102)) {
				return;
			}
			if (player.useItem(4103)) {
				return;
			}
			player.showMessage(0, "酒喝完了", (byte) 1);
		}
	}

	private static void drawHint(Graphics g) {
		drawWorld(g);
		g.drawImage(helpImage, 180, 360, Graphics.BOTTOM
				| Graphics.HCENTER);
	}

	/**
	 * Hours and minutes are shown only when non-zero; seconds are always shown. 3725000 ms gives
	 * 3725 s, which is 1 hour with 125 left, then 2 minutes with 5 left: 1小时2分5秒. 3605000 ms gives
	 * 1小时5秒.
	 */
	private static String formatPlayTime(long timeMs) {
		String str = "";
		long timeInSeconds = timeMs / 1000;
		if ((timeInSeconds / 3600) > 0) {
			str += (timeInSeconds / 3600) + "小时";
			timeInSeconds %= 3600;
		}
		if ((timeInSeconds / 60) > 0) {
			str += (timeInSeconds / 60) + "分";
			timeInSeconds %= 60;
		}
		str += timeInSeconds + "秒";
		return str;
	}

	/**
	 * Draw order is map, actors, HUD and banner, then effects, HUD overlay and windows. The
	 * countdown goes on top of all of them.
	 */
	public static final void drawWorld(Graphics g) {
		clearScreen(g, 0);
		UiManager.update();
		drawWorldLayers(g);
		UiManager.drawEffects(g);

		Hud.draw(g);
		UiManager.drawWindows(g);

		if (timerRunning) {
			g.setClip(0, 0, 360, 360);
			g.setColor(16777215);
			g.drawString(
					formatPlayTime(playTime), 355, 10, Graphics.TOP
							| Graphics.RIGHT);

			// The countdown falls 50 per drawn frame, so it follows the frame count rather than
			// the wall clock.
			if (!timerPaused) {
				playTime -= 50;
			}
			if (playTime < 0) {
				timerRunning = false;
				switchState(23);
			}
		}
	}

	/**
	 * Screen 19 runs actors and the scene with no player input. advanceScene switches back to
	 * lastScreenId when the scene ends.
	 */
	private void updateWorldStep() {
		updateActorStates();
		advanceScene();
		mapData.updateViewport(Camera.x,
				Camera.y, needsRefresh);
		needsRefresh = false;
	}

	private void drawWorldStep(Graphics g) {
		drawWorld(g);
	}

	/**
	 * Three options are visible when there are three or more, otherwise two. The text window sits
	 * at the bottom, and the option window is centred with a height of at least 72. The font
	 * height comes from graphics, the last Graphics that paint received, so a frame must have been
	 * painted before this runs.
	 */
	private static void initDialog() {
		choiceText = GameData.choiceTexts[choiceSet];
		choiceSigns = GameData.choiceSigns[choiceSet];
		choiceLabels = GameData.choiceOptions[choiceSet];
		textStart = 0;
		textEnd = choiceText.length();
		if (choiceLabels.length >= 3) {
			setDialogRange((byte) 3, (byte) choiceLabels.length);
		} else {
			setDialogRange((byte) 2, (byte) choiceLabels.length);
		}
		UiManager.mainWindow = UiManager.openWindow(10, 260, 340, 90, 6, UiManager.panelColor, 3);
		dialogBox = new int[] { 0, 10, 260, 340, 90 };
		int boxHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 72);
		int boxTop = 180 - boxHeight / 2;
		UiManager.subWindow = UiManager.openWindow(50, boxTop, 260, boxHeight, 6, UiManager.panelColor, 3);
		choiceBox = new int[] { 0, 50, boxTop, 260, boxHeight };
		InputState.clear();
	}

	private static void releaseDialog() {
		InputState.clear();
		UiManager.dismissWindow(UiManager.mainWindow);
		UiManager.dismissWindow(UiManager.subWindow);
	}

	/**
	 * Resets the cursor and the scroll along with the window size, so every new choice dialog
	 * starts on its first option.
	 */
	private static void setDialogRange(byte count, byte end) {
		visibleCount = count;
		visibleEnd = end;
		choiceIndex = 0;
		choiceScrollOffset = 0;
	}

	/**
	 * Actors keep animating behind the dialog. Input waits until the windows have finished
	 * opening. Mask 1 moves up and 2 moves down, both wrapping, and 8 pages the question text.
	 */
	private static void updateDialog() {
		updateActors();
		if (!UiManager.ready) {
			return;
		}
		if (InputState.isPressed(1)) {
			choiceIndex--;
			if (choiceIndex < choiceScrollOffset) {
				choiceScrollOffset--;
			}
			if (choiceIndex == -1) {
				choiceIndex = choiceLabels.length - 1;
				choiceScrollOffset = (byte) (visibleEnd - visibleCount);
			}
			InputState.clear();
		} else if (InputState.isPressed(2)) {
			choiceIndex++;
			if (choiceIndex >= visibleCount && choiceIndex <= visibleEnd
					&& choiceScrollOffset + visibleCount < visibleEnd) {
				choiceScrollOffset++;
			}
			if (choiceIndex == choiceLabels.length) {
				choiceIndex = 0;
				choiceScrollOffset = 0;
			}
			InputState.clear();
		}
		if (InputState.isPressed(8)) {
			if (textEnd == choiceText.length()) {
				textStart = 0;
				textEnd = choiceText.length();
			} else {
				textStart = textEnd;
				textEnd = choiceText.length();
			}
			InputState.clear();
		}
		// The chosen index is stored under this choice set for the script, which resumes on screen
		// 16.
		if (InputState.isPressed(16384) && choiceIndex != -1) {
			GameData.choiceResults[choiceSet] = choiceIndex;
			switchState(16);
			InputState.clear();
		}
	}

	private static void drawDialog(Graphics g) {
		drawWorld(g);
		if (UiManager.ready) {
			drawDialogText(g, choiceText, choiceSigns, 4, dialogBox, 65535);
			drawDialogOptions(g, choiceBox, 16777215, 0);
		}
	}

	/**
	 * Draws visibleCount rows starting at the scroll offset, each one line below the last; the
	 * selected row uses colour 65535.
	 */
	private static void drawDialogOptions(Graphics g, int[] box, int normalColor, int outlineColor) {
		int leftX = box[1];
		int topY = box[2] + 3;
		int width = box[3];
		int lineHeight = Fonts.lineHeight;
		for (int j = choiceScrollOffset; j < (visibleCount + choiceScrollOffset); j++) {
			if (choiceIndex == j) {
				Gfx.drawBoxedString(g, choiceLabels[j], leftX, topY
						+ (lineHeight * (j - choiceScrollOffset)),
						width, Fonts.lineHeight, 65535, outlineColor);
			} else {
				Gfx.drawBoxedString(g, choiceLabels[j], leftX, topY
						+ (lineHeight * (j - choiceScrollOffset)),
						width, Fonts.lineHeight, normalColor, outlineColor);
			}
		}
	}

	/**
	 * Draws text[textStart, textEnd) one character at a time and wraps at the box's right edge.
	 * When maxLines wraps have happened, textEnd is pulled back to the current character, which
	 * ends the loop and marks where the next page starts. Drawing the last character sets textEnd
	 * to the full length, which tells the update code this is the last page.
	 */
	private static void drawDialogText(Graphics g, String text, short[] signs, int maxLines, int[] box, int shadowColor) {
		int x = box[1];
		int y = box[2] + 3;
		int lineCount = 0;
		g.setColor(dialogColor);
		g.setFont(Fonts.defaultFont);
		for (int i = textStart; i < textEnd; i++) {
			boolean skipLine = false;
			// signs holds triples of { char index, sign type, argument }
			for (int j = 0, k = 0; j < (signs.length / 3); j++, k += 3) {
				if (i == signs[k]) {
					switch (signs[k + 1]) {
					// Type 0 forces a line break, 2 switches to the style in the third element, 3
					// returns to style 0, and 1 has no effect in this method.
					case 0:
						skipLine = true;
						break;
					case 1:
						break;
					case 2:
						short style = signs[k + 2];
						g.setColor(getColorFor(style));
						g.setFont(getFontFor(style));
						break;
					case 3:
						g.setColor(getColorFor(0));
						g.setFont(getFontFor(0));
						break;
					default:
						System.out
								.println("matchDialogSign():no match the dialog text sign = "
										+ signs[j + 1]);
						break;
					}
					break;
				}
			}
			char ch = text.charAt(i);

			if (skipLine
					|| ((x + g.getFont().charWidth(ch)) > box[1] + box[3])) {
				lineCount++;
				x = box[1];
				y += Fonts.lineHeight;

				if (lineCount >= maxLines) {
					textEnd = i;
					continue;
				}
			}
			savedColor = g.getColor();
			// A negative shadowColor turns the four offset copies off.
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(savedColor);
			g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);

			x += g.getFont().charWidth(ch);
			if (i == (text.length() - 1)) {
				textEnd = text.length();
			}
		}
	}

	/**
	 * Creates the speaker popup at most once per dialog, on the left (x 30) or on the right when
	 * layoutMode is 1, at the top edge of the bottom dialog box. Nothing happens for slot -1 or
	 * when no bubble animation is defined.
	 */
	public static final void showBubble(int slotId) {
		if (slotId != -1 && GameData.bubbleAnimationId >= 0) {
			short animationId = GameData.bubbleAnimationId;
			int bubbleX = 30;
			if (layoutMode == 1) {
				bubbleX = 320;
			}
			if (hintPopup == null) {
				hintPopup = new MessagePopup(
						GameData.animations[animationId], bubbleX,
						274, slotId);
			}
			return;
		}
	}

	/**
	 * Kinds 0, 2 and 3 use a 72-high box at the bottom of the screen; kind 1 uses a 90-high box in
	 * the middle. The text colour restarts at white for each dialog.
	 */
	private static void initDialogBox() {
		dialogActor = SceneScript.findActor(dialogActorId);
		dialogText = SceneScript.texts[dialogIndex];
		dialogSigns = SceneScript.textSigns[dialogIndex];
		showBubble(bubbleId);
		textStart = 0;
		textEnd = dialogText.length();
		dialogColor = 16777215;
		switch (dialogKind) {
		case 0:
		case 2:
		case 3:
			UiManager.mainWindow = UiManager.openWindow(
					10, 274, 340, 72, 6, UiManager.panelColor, 3);
			dialogBox = new int[] { 0, 10, 274, 340, 72 };
			return;
		case 1:
			UiManager.mainWindow = UiManager.openWindow(
					20, 135, 320, 90, 6, UiManager.panelColor, 3);
			dialogBox = new int[] { 0, 20, 135, 320, 90 };
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the bubble popup's resources before dropping it, so the next dialog's showBubble
	 * creates a new one.
	 */
	private static void releaseDialogBox() {
		if (dialogActor != null) {
			dialogActor = null;
		}
		dialogText = null;
		dialogSigns = null;
		dialogBox = null;
		if (hintPopup != null) {
			hintPopup.release();
			hintPopup = null;
		}
	}

	/**
	 * The next shell is read before tick, so tick may deactivate the current shell without
	 * breaking the walk.
	 */
	public static final void updateActors() {
		for (int i = activeListHead; i >= 0; i = sortCursor) {
			sortCursor = nextActorIdx[i];
			actors[i].tick();
		}
	}

	/**
	 * Kind 2 advances by itself: after 19 frames with no confirm, it sets bit 0x4000 (16384) in
	 * the key state so the confirm check below sees a press. A real confirm resets the count.
	 */
	private static void updateDialogBox() {
		updateActors();
		if (!UiManager.ready) {
			return;
		}
		switch (dialogKind) {
		case 2:
			// this kind advances by itself after a short delay
			if (InputState.isPressed(16384)) {
				autoAdvanceTimer = 0;
				break;
			}
			autoAdvanceTimer++;
			if (autoAdvanceTimer > 18) {
				autoAdvanceTimer = 0;
				InputState.keyState |= 0x4000;
			}
			break;
		default:
			break;
		}
		// On the last page, confirm closes the window and resumes the script. Otherwise the next
		// page starts where the last one stopped, in the colour last drawn, so a style carries
		// across the page break.
		if (InputState.isPressed(16384)) {
			if (textEnd == dialogText.length()) {
				UiManager.closeWindow(UiManager.mainWindow);
				switchState(16);
			} else {
				textStart = textEnd;
				textEnd = dialogText.length();
				dialogColor = savedColor;
			}
			InputState.clear();
		}
	}

	/**
	 * Layout 1 sets the bubble's animation frame to -1 before drawing it. Kind 1 draws no bubble,
	 * and kind 2 draws only the world.
	 */
	private static void drawDialogPanel(Graphics g) {
		drawWorld(g);
		switch (dialogKind) {
		case 0:
		case 3:
			if (layoutMode == 0) {
				if (UiManager.ready) {
					if (hintPopup != null) {
						drawPopup(g, hintPopup);
					}
					drawTextBox(g, 2, -1,
							dialogBox, 10441728);
					return;
				}
				break;
			}
			if (UiManager.ready) {
				if (hintPopup != null) {
					hintPopup.animFrame = -1;
					drawPopup(g, hintPopup);
				}
				drawTextBox(g, 2, -1, dialogBox,
						10441728);
				return;
			}
			break;
		case 1:
			if (UiManager.ready) {
				drawTextBox(
						g, 2, -1, dialogBox,
						16777215);
			}
			break;
		case 2:
			return;
		default:
			break;
		}
	}

	/**
	 * Works like drawDialogText, with 4 pixels of padding and an optional red bar behind row
	 * highlightIndex (shown only for indices above zero). Sign type 1 here plays emotion argument
	 * - 1 on the speaking actor. The colour in force at the end is stored in savedColor so the
	 * next page can start in it.
	 */
	public static final void drawTextBox(Graphics g, int maxLines, int highlightIndex, int[] box, int shadowColor) {
		int x = box[1] + 4;
		int y = box[2] + 4;

		int lineCount = 0;

		if (highlightIndex > 0) {
			g.setColor(16711680);
			g.fillRect(x, y + (highlightIndex * Fonts.lineHeight), box[3], Fonts.lineHeight);
		}
		g.setColor(dialogColor);
		g.setFont(Fonts.defaultFont);
		for (int i = textStart; i < textEnd; i++) {
			boolean skipLine = false;
			for (int j = 0, k = 0; j < (dialogSigns.length / 3); j++, k += 3) {
				if (i == dialogSigns[k]) {
					switch (dialogSigns[k + 1]) {
					case 0:
						skipLine = true;
						break;

					case 1:
						if (dialogActor != null) {
							dialogActor
									.showEmotion(dialogSigns[k + 2] - 1);
						}
						break;

					case 2:
						short style = dialogSigns[k + 2];
						g.setColor(getColorFor(style));
						g.setFont(getFontFor(style));
						break;
					case 3:
						g.setColor(getColorFor(0));
						g.setFont(getFontFor(0));
						break;
					default:
						System.out
								.println("matchDialogSign():no match the dialog text sign = "
										+ dialogSigns[j + 1]);
						break;
					}
					break;
				}
			}
			char ch = dialogText.charAt(i);

			if (skipLine
					|| ((x + g.getFont().charWidth(ch)) > (box[1] + box[3]))) {
				lineCount++;
				x = box[1] + 4;
				y += Fonts.lineHeight;

				if (lineCount >= maxLines) {
					textEnd = i;
					continue;
				}
			}
			savedColor = g.getColor();
			if (shadowColor >= 0) {
				g.setColor(shadowColor);
				g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(savedColor);
			g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			x += g.getFont().charWidth(ch);
			if (i == (dialogText.length() - 1)) {
				textEnd = dialogText.length();
			}
		}
		savedColor = g.getColor();
	}

	/**
	 * Column 1 of a text style picks the font, and unknown values fall back to the default font.
	 */
	public static final Font getFontFor(int styleIndex) {
		switch (GameData.textStyles[styleIndex][1]) {
		case 0:
			return Fonts.defaultFont;
		case 1:
			return Fonts.boldFont;
		case 2:
			return Fonts.smallFont;
		default:
			return Fonts.defaultFont;
		}
	}

	/**
	 * Column 0 picks the colour: 0 means white, and any other value indexes the Fonts.colors
	 * table.
	 */
	public static final int getColorFor(int styleIndex) {
		short colorIndex = GameData.textStyles[styleIndex][0];
		switch (colorIndex) {
		case 0:
			return 16777215;
		default:
			return Fonts.colors[colorIndex];
		}
	}

	/**
	 * Index 0 gives 20; any other index is looked up in Fonts.spacings.
	 */
	public static final int getDialogSpacing(int signIndex) {
		switch (signIndex) {
		case 0:
			return 20;
		default:
			return Fonts.spacings[signIndex];
		}
	}

	/**
	 * Advances and renders the popup, and reports true once it has state 4; a null popup gives
	 * false.
	 */
	public static final boolean drawHintIfActive(Graphics g, MessagePopup hint) {
		if (hint == null) {
			return false;
		}
		hint.update();
		hint.render(g, null);
		if (hint.hasState(4)) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the animation images first, then draws the current frame before advancing it.
	 */
	public static final void drawPopup(Graphics g, MessagePopup hint) {
		AnimationLoader.refresh(GameData.animationImages);
		if (hint == null) {
			return;
		}
		hint.draw(g);
		hint.update();
	}

	private static void clearSceneFlag() {
		SceneScript.active = false;
		InputState.clear();
	}

	private static void updateScriptEvents() {
		SceneScript.update();
	}

	private static void drawWorldWithHud(Graphics g) {
		drawWorld(g);
	}

	/**
	 * Game logic runs here, not in run: every frame an update method runs and then a draw method.
	 * Each case returns without drawing when its update switched screens, so a new screen is drawn
	 * for the first time only after its init has run.
	 */
	public final void paint(Graphics g) {
		// Draws a fixed notice when Paused.cracked is set; the rest of the frame is still
		// processed.
		if (Paused.cracked) {
			g.drawString(
					"\u5c0a\u656c\u7684\u7528\u6237\uff0c\u4f60\u6b63\u5728\u4f7f\u7528\u975e\u6cd5\u7834\u89e3\u8f6f\u4ef6\uff0c\u8bf7\u4f60\u7acb\u523b\u505c\u6b62\uff01",
					180, 180, Graphics.TOP
							| Graphics.HCENTER);
		}
		if (!running) {
			return;
		}

		// Stored for code that needs a Graphics outside this call, such as initDialog's font
		// measurement.
		graphics = g;

		directGraphics = DirectUtils.getDirectGraphics(g);

		UiManager.frame = UiManager.nextFrame();
		// While the message box is up, no screen update runs, so the game is frozen until any key
		// dismisses it.
		if (messageVisible) {
			g.setColor(0);
			Gfx.fillAlphaRect(g, 10, 120, 340, 120,
					268435456);
			g.setColor(16438810);
			g.drawRect(10, 120, 340, 120);
			g.drawRect(11, 121, 338, 118);
			g.setFont(Fonts.defaultFont);
			g.drawString(
					messageText, 180, 150, Graphics.BOTTOM
							| Graphics.HCENTER);
			if (InputState.anyKeyPressed()) {
				messageVisible = false;
				messageText = null;
			}
			return;
		}

		g.setFont(Fonts.defaultFont);

		switch (screenId) {
		case 0:
			updateLogo();
			if (screenId == 0) {
				drawLogo(g);
			} else {
				return;
			}
			break;

		case 2:
			updateMainMenu();
			if (screenId == 2) {
				drawMainMenu(g);
			} else {
				return;
			}
			break;

		case 3:
			updateLoading();
			if (screenId == 3) {
				drawLoadingScreen(g);
			} else {
				return;
			}
			break;

		case 4:
			updateMainGame();
			if (screenId == 4) {
				drawHint(g);
			} else {
				return;
			}
			break;

		case 7:
			updateSettingsMenu();
			if (screenId == 7) {
				drawSettingsMenu(g);
			} else {
				return;
			}
			break;

		case 8:
			updateExitDialog();
			if (screenId == 8) {
				drawExitDialog(g);
			} else {
				return;
			}
			break;

		case 9:
			updateHelpScroll();
			if (screenId == 9) {
				drawHelp(g);
			} else {
				return;
			}
			break;

		case 10:
			updateCredits();
			if (screenId == 10) {
				drawCredits(g);
			} else {
				return;
			}
			break;

		case 14:
			updateQuest();
			if (14 == GameScreen.screenId) {
				drawQuest(g);
			}
			break;

		case 15:
			updateDialogBox();
			if (screenId == 15) {
				drawDialogPanel(g);
			} else {
				return;
			}
			break;

		case 16:
			updateScriptEvents();
			if (screenId == 16) {
				drawWorldWithHud(g);
			} else {
				return;
			}
			break;

		case 17:
			updateMoveToTarget();
			if (screenId == 17) {
				drawGameplay(g);
			} else {
				return;
			}
			break;

		case 18:
			updateDialog();
			if (screenId == 18) {
				drawDialog(g);
			} else {
				return;
			}
			break;

		case 19:
			updateWorldStep();
			if (screenId == 19) {
				drawWorldStep(g);
			} else {
				return;
			}
			break;

		case 20:
			updateShop();
			if (screenId == 20) {
				drawShop(g);
			} else {
				return;
			}
			break;

		case 21:
			updateSoundSetting();
			if (screenId == 21) {
				drawSoundSetting(g);
			} else {
				return;
			}
			break;

		case 22:
			updateSoundPrompt();
			if (screenId == 22) {
				drawSoundPrompt(g);
			} else {
				return;
			}
			break;

		case 23:
			updateDeathScreen();
			if (screenId == 23) {
				drawDeathScreen(g);
			} else {
				return;
			}
			break;

		case 24:
			updateKeyTip();
			if (screenId == 24) {
				drawServiceScreen(g);
			} else {
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Opens a window of windowWidth by windowHeight centred on the screen.
	 */
	private static void initWindow() {
		UiManager.mainWindow = UiManager.openWindow(
				(360 - windowWidth) / 2,
				(360 - windowHeight) / 2, windowWidth,
				windowHeight, 1, -1879048192, 3);
	}

	private static void releaseWindow() {
		UiManager.closeWindow(UiManager.mainWindow);
	}

	/**
	 * Hands the payment screen the raw code of the key held down, or 0 after a release, on every
	 * frame.
	 */
	private void updateKeyTip() {
		PaymentManager.handleKey(lastKeyCode);
	}

	/**
	 * Opened from the main menu, it covers the whole screen. From anywhere else it draws over the
	 * game world in the window size.
	 */
	private void drawServiceScreen(Graphics g) {
		if (lastScreenId != 2) {
			drawWorld(g);
			PaymentManager.draw(g, windowWidth, windowHeight);
			return;
		}
		PaymentManager.drawBackground(g, 360, 360);
		PaymentManager.draw(g, 360, 360);
	}

	/**
	 * The raw key code is turned into an InputState bit mask. Touch handling also calls this
	 * method with small raw codes so that its taps go through the same mapping.
	 */
	public final void keyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}

		int mask = InputState.mapKey(keyCode);
		lastKeyCode = keyCode;
		pressKey(mask);
	}

	/**
	 * Bits stay set until releaseKey clears them or InputState.clear is called, so several keys
	 * can be held at the same time.
	 */
	public static final void pressKey(int keyMask) {
		InputState.keyState |= keyMask;
		if (DebugLog.verbose) {
			System.out.print("press -----> ");
		}
		InputState.setState(InputState.keyState);
	}

	public final void keyReleased(int keyCode) {
		if (inputLocked) {
			return;
		}

		lastKeyCode = 0;

		int mask = InputState.mapKey(keyCode);
		releaseKey(mask);
	}

	public static final void releaseKey(int keyMask) {
		InputState.keyState &= ~keyMask;
		if (DebugLog.verbose) {
			System.out.print("release <----- ");
		}
		InputState.setState(InputState.keyState);
	}

	/**
	 * Each frame polls input and paints synchronously, then yields until at least 50 ms have
	 * passed since the frame began. A frame that takes longer than that is not made up afterwards.
	 */
	public final void run() {
		while (running) {
			long minTime = System.currentTimeMillis() + 50L;

			InputState.poll();
			repaint();
			serviceRepaints();
			while (minTime > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (!running) {
			exitGame();
		}
	}

	public static final void exitGame() {
		CMIDlet.instance.destroyApp(true);
	}

	public static final void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 360, 360);
		g.fillRect(0, 0, 360, 360);
	}

	/**
	 * Runs one loading step per call on the loader thread and returns the phase it has advanced
	 * to. Only phases 1 (free the old map and the animations it no longer needs), 15 (map and
	 * scripts), 25 (list needed animations), 59 (load them) and 80 (scenes) do work; the others
	 * only count toward 100. The order matters, because phase 59 loads the ids that phase 25
	 * computed.
	 */
	private static int loadNextStage() {
		if (loadPhase == 1) {
			// Passes false so the tileset and shared animations stay; only the animations listed
			// as releasable for the previous map are unloaded.
			unloadMap(false);
			if (previousMapId != -1) {
				prevAnimationIds = AnimationLoader.releasable(previousMapId);
				AnimationLoader.unload(prevAnimationIds,
						GameData.animations,
						GameData.animationImages);
			}
			System.gc();
		} else if (loadPhase == 15) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			SceneLoader loader = SceneLoader.getInstance();
			loader.load(mapId, "/bin/map.bin");
			mapData = new MapRenderer(loader);

			System.out.println("Map Mem  :" + ((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
			SceneScript.load(mapId);
		} else if (loadPhase == 25) {
			animationIds = AnimationLoader.required(mapId);
		} else if (loadPhase == 59) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			AnimationLoader.load(
					"/bin/animation.bin", animationIds,
					GameData.animations,
					GameData.animationImages);
			AnimationLoader.refresh(GameData.animationImages);
			System.out.println("Animation Mem  :"
					+ ((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
		} else if (loadPhase == 80) {
			long freeBefore = Runtime.getRuntime().freeMemory();
			SceneManager.load(mapId);
			MapRenderer.selectResolution(mapId);
			System.out.println("Scenes+Script Mem  :" + ((freeBefore - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
		}

		loadPhase++;
		return loadPhase;
	}

	/**
	 * True when any bit of flag is set in the global flag word.
	 */
	public static final boolean hasFlag(byte flag) {
		if ((GameData.globalFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the actor data and the scene and script tables, and marks no scene as running. With
	 * releaseTileset true it also frees the tileset, every animation and the scene cache; loading
	 * between maps passes false and frees those selectively instead.
	 */
	public static final void unloadMap(boolean releaseTileset) {
		GameData.actorData = null;
		GameData.actorOffsets = null;
		actorSlots = null;
		actorFlags = null;
		if (mapData != null) {
			MapRenderer.map.release(releaseTileset);
		}
		unloadAnimations(releaseTileset);
		GameData.sceneLengths = null;
		GameData.sceneActorCounts = null;
		GameData.sceneActors = null;
		GameData.sceneData = null;
		currentSceneId = -1;
		sceneFrame = -1;
		sceneActorIndex = -1;
		SceneScript.scripts = null;
		SceneScript.conditions = null;
		SceneScript.texts = null;
		if (ShopScreen.popup != null) {
			ShopScreen.popup.release();
			ShopScreen.popup = null;
		}
		System.gc();
	}

	public static final void unloadAnimations(boolean releaseTileset) {
		if (releaseTileset) {
			for (int i = 0; i < GameData.animationCount; i++) {
				if (GameData.animations[i] != null) {
					GameData.animations[i].release();
					GameData.animations[i] = null;
					System.out.println("DEBUG >>　realse animation[" + i + "].");
				}
			}
			for (int i = 0; i < GameData.animationImages.length; i++) {
				if (GameData.animationImages[i] != null) {
					GameData.animationImages[i].release();
					GameData.animationImages[i] = null;
				}
			}
			SceneLoader.cache = null;
		}
	}

	/**
	 * Actor-data records begin at actorOffsets[index]: offset 0 holds the class, 2 the flags, and
	 * 10 to 13 the rectangle. A negative index returns -1.
	 */
	public static final short getActorClass(int index) {
		if (index < 0) {
			return -1;
		}
		return GameData.actorData[0 + GameData.actorOffsets[index]];
	}

	public static final void setActorClassId(int index) {
		actorClassId = GameData.classIds[getActorClass(index)];
	}

	/**
	 * Takes the shell at the head of the free list, fills it with an object of the right class and
	 * binds it. On success the shell is unlinked from the free list and pushed onto the head of
	 * the active list. If the bind fails, the shell stays on the free list and null is returned. A
	 * negative actorIndex makes a shell with no data index.
	 */
	public static final Actor activateActor(int actorIndex, boolean force) {
		DebugLog.check((freeListHead >= 0), "No available actor shells!");

		DebugLog.check((actorIndex < 0 || actorSlots[actorIndex] < 0), "actor #" + actorIndex + " has been already activated.");

		short shell = (short) freeListHead;

		if (shell < 0) {
			return null;
		}
		createActorShell(actorIndex, shell, force);
		if (actors[shell].bind(shell, actorIndex, force)) {
			if (actorIndex >= 0) {
				actorSlots[actorIndex] = shell;
			}
			// move the shell from the free list to the head of the active list
			freeListHead = nextActorIdx[shell];
			if (freeListHead >= 0) {
				prevActorIdx[freeListHead] = -1;
			}

			nextActorIdx[shell] = activeListHead;
			if (activeListHead >= 0) {
				prevActorIdx[activeListHead] = shell;
			}
			activeListHead = shell;
			DebugLog.onActorActivated();
			return actors[shell];
		}
		return null;
	}

	/**
	 * Nothing is created for a shell with no data index unless force is set, or for a data actor
	 * whose flag bit 2 is set unless force is set. The class id picks the subclass. The default
	 * case keeps the player object when the shell already holds it, so shell 0 stays the player. A
	 * pending actorClassId is used up here.
	 */
	public static final void createActorShell(int index, int id, boolean force) {
		if (index < 0 && !force) {
			return;
		}
		int cls;
		if (index >= 0) {
			short flags = GameData.actorData[2 + GameData.actorOffsets[index]];
			if (((flags & 2) != 0) && !force) {
				return;
			}
			short clsRaw = GameData.actorData[0 + GameData.actorOffsets[index]];
			cls = GameData.classIds[clsRaw];
		} else {
			cls = actorClassId;
		}
		if (cls < 0) {
			DebugLog.log("ClassID 不存在 ");
			return;
		}

		switch (cls) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 103:
		case 104:
		case 202:
		case 203:
		case 204:
		case 1000:
			actors[id] = new NpcActor();
			break;
		case 4:
		case 100:
		case 101:
		case 102:
		case 105:
			actors[id] = new MonsterActor();
			break;
		default:
			if (actors[id] != player) {
				actors[id] = new Actor();
			}
			break;
		}

		actors[id].status = -1;

		if (actorClassId >= 0) {
			actorClassId = -1;
		}
	}

	/**
	 * The actor can refuse release through canRelease, in which case null is returned and both
	 * lists stay unchanged. Otherwise its data index is unbound and the shell moves from the
	 * active list to the head of the free list; the caller then releases the returned actor.
	 */
	public static final Actor deactivateActor(int shellIndex) {
		int slotIndex = actors[shellIndex].index;

		DebugLog.check((slotIndex < 0 || actorSlots[slotIndex] >= 0), "actor " + slotIndex + " has not been activated yet.");
		if (actors[shellIndex].canRelease()) {
			if (slotIndex >= 0) {
				actorSlots[slotIndex] = -1;
			}
			if (prevActorIdx[shellIndex] >= 0) {
				nextActorIdx[prevActorIdx[shellIndex]] = nextActorIdx[shellIndex];
			} else {
				activeListHead = nextActorIdx[shellIndex];
			}
			if (nextActorIdx[shellIndex] >= 0) {
				prevActorIdx[nextActorIdx[shellIndex]] = prevActorIdx[shellIndex];
			}
			prevActorIdx[shellIndex] = -1;
			nextActorIdx[shellIndex] = freeListHead;
			if (freeListHead >= 0) {
				prevActorIdx[freeListHead] = shellIndex;
			}
			freeListHead = shellIndex;
			DebugLog.activeCount--;
			if (DebugLog.enabled) {
				DebugLog.log(" -- _active_actors_count " + DebugLog.activeCount);
			}

			return actors[shellIndex];
		}
		return null;
	}

	/**
	 * Activates the actor on demand, even when it is off-screen, so scenes and scripts can address
	 * any data index.
	 */
	public static final Actor getActor(int index) {
		if (actorSlots[index] < 0) {
			Actor shell = activateActor(index, true);
			shell.init();
		}
		return actors[actorSlots[index]];
	}

	public static final void drawWorldLayers(Graphics g) {
		mapData.paintMap(g, Camera.x, Camera.y);
		UiManager.drawBackground(g);
		drawActors(g);
		drawHud(g);
		drawSceneBanner(g, mapId);
	}

	public static final void startBanner() {
		bannerVisible = true;
		bannerOffset = 0;
		bannerPhase = 0;
		bannerTimer = 0;
	}

	/**
	 * Phase 0 slides the text in 1 pixel per frame until the offset reaches the font height plus
	 * 3. Phase 1 holds for 17 frames. Phase 2 slides the text out 3 pixels per frame until the
	 * offset passes twice that height. With a 16-pixel font, the slide-in takes 19 frames and the
	 * banner hides once the offset exceeds 38. The clip keeps the text inside a strip at y 120.
	 */
	public static final void drawSceneBanner(Graphics g, int mapId) {
		if (bannerVisible) {
			g.setColor(16777215);
			Font old = g.getFont();
			g.setFont(Fonts.bannerFont);
			g.setClip(0, 120, 360, old.getHeight() + 3);
			// slide in, hold, then slide out
			if (bannerPhase == 0) {
				bannerOffset++;
				if (bannerOffset >= (old.getHeight() + 3)) {
					bannerPhase = 1;
				}
			} else if (bannerPhase == 1) {
				if (bannerTimer++ > 15) {
					bannerPhase = 2;
					bannerTimer = 0;
				}
			} else if (bannerPhase == 2) {
				bannerOffset += 3;
				if (bannerOffset > 2 * (old.getHeight() + 3)) {
					bannerVisible = false;
				}
			}
			Gfx.drawOutlinedString(g, bannerTexts[mapId], 180, 120 + old
					.getHeight() + 3 - bannerOffset, Graphics.TOP
					| Graphics.HCENTER, 16764672, 9262607);
			g.setFont(old);
		}
	}

	/**
	 * Insertion-sorts drawable actors into sortNextTable by ascending layer. The inner scan stops
	 * at the first shell whose layer is not lower, so a new actor goes in front of those with an
	 * equal layer. Only actors with a layer of zero or more that carry the flag mask are drawn.
	 */
	public static final void drawActors(Graphics g) {
		int sorted = -1;
		// build a list of visible actors ordered by layer
		for (int i = activeListHead; i >= 0; i = nextActorIdx[i]) {
			int layer;
			if (((layer = actors[i].layer) >= 0)
					&& actors[i].hasFlags(-2147483640)) {
				int j = sorted;
				int prevJ = -1;
				for (; j >= 0 && actors[j].layer < layer; j = sortNextTable[j]) {
					prevJ = j;
				}
				if (prevJ < 0) {
					sorted = i;
				} else {
					sortNextTable[prevJ] = i;
				}
				sortNextTable[i] = j;
			}
		}
		sortCursor = sorted;
		while (sortCursor >= 0) {
			actors[sortCursor].draw(g);
			sortCursor = sortNextTable[sortCursor];
		}
	}

	/**
	 * Updates the actors, then either advances the running scene or moves the camera. Outside the
	 * camera fly, the camera is allowed to follow only when no scripted moves are pending.
	 */
	public static final void updateScene() {
		updateActorStates();
		if (currentSceneId >= 0) {
			advanceScene();
		} else if (GameScreen.screenId == 17) {
			Camera.update(false);
		} else {
			Camera.update(SceneScript.moveTasks <= 0);
		}
		mapData.updateViewport(Camera.x,
				Camera.y, GameScreen.needsRefresh);
		needsRefresh = false;
	}

	/**
	 * Replaces every shell with a new plain Actor but keeps the player object, whose sprite is
	 * dropped so it is rebuilt for the new map.
	 */
	private static void resetActors() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor();
			if (actors[i].sprite != null) {
				actors[i].sprite.release();
				actors[i].sprite = null;
			}
		}
		if (player == null) {
			player = new PlayerActor();
		}
		player.sprite = null;
		actors[0] = player;
	}

	/**
	 * Chains all 80 shells into the free list in order 0 to 79 and leaves the active list empty.
	 */
	private static void initActorLists() {
		if (DebugLog.enabled) {
			DebugLog.activeCount = 0;
		}
		for (int i = 0; i < 80; i++) {
			nextActorIdx[i] = i + 1;
			prevActorIdx[i] = i - 1;
			actors[i].status = -1;
		}
		prevActorIdx[0] = -1;
		nextActorIdx[79] = -1;
		activeListHead = -1;
		freeListHead = 0;
	}

	/**
	 * The first pass walks the data actors from last to first. Flag bit 4 keeps an actor always
	 * active. Any other actor is active only when its cells share a bit with the view's cells, a
	 * cheap test, and its rectangle really intersects the camera view. The second pass runs each
	 * active actor under scene control, a scripted move, a scripted wait, or normal play. Several
	 * branches return early and skip the rest of the list for this frame.
	 */
	private static void updateActorStates() {
		long visMask = computeVisibleMask(Camera.viewRect);
		for (int i = GameData.actorCount - 1; i >= 0; i--) {
			short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
			boolean flagMatch = ((flags & 4) == 4);
			boolean spatialOverlap = (actorFlags[i] & visMask) != 0L;
			boolean viewportIntersection = Gfx.intersects(Camera.viewRect,
					readActorRect(i, Actor.tempRect));
			boolean shouldActivate = flagMatch || (spatialOverlap && viewportIntersection);
			short slotIndex = actorSlots[i];
			if (shouldActivate) {
				Actor actor;
				if ((slotIndex < 0) && ((actor = activateActor(i, false)) != null)) {
					actor.init();
				}
			} else {
				Actor actor;
				if ((slotIndex >= 0) && ((actor = deactivateActor(slotIndex)) != null)) {
					actor.release();
				}
				// When bits 0x40 and 0x02 are both set, bit 2 is cleared in the data.
				// createActorShell then no longer skips the actor the next time it comes into
				// view.
				if ((flags & 0x42) == 66) {
					Actor.setProperty(i, (short) 2, flags & ~2);
				}
			}
		}
		boolean sceneContextActive = (sceneFrame >= 0) && (currentSceneId >= 0);

		for (int i = activeListHead; i >= 0; i = sortCursor) {
			sortCursor = nextActorIdx[i];

			Actor actor = actors[i];
			if (sceneContextActive && (actor.sceneSlot >= 0)) {
				actor.tick();
				actor.sceneStep();
			} else if (SceneScript.moveTasks > 0
					&& (actor.moving) && (screenId != 19)) {
				actor.tick();
				actor.moveStep();
				// Once the last scripted move of a blocking script command finishes, control goes
				// back to the script screen at once.
				if (!SceneScript.hasMoveTasks() && (SceneScript.current != null)
						&& SceneScript.current.blocking) {
					switchState(16);
					return;
				}
			} else if (SceneScript.waitTasks > 0
					&& (actor.waiting) && (screenId != 19)) {
				actor.waitStep();
				if (!SceneScript.hasWaitTasks() && (SceneScript.current != null)
						&& SceneScript.current.blocking) {
					switchState(16);
					return;
				}
			} else {
				// Frozen monsters skip tick but still think and move below. The player's effect
				// timer counts down each frame and runs updateEffect while it is positive.
				if (!MonsterActor.frozen || !(actor instanceof MonsterActor)) {
					if (actor == player && player.effectTimer-- > 0) {
						player.updateEffect();
					}
					actor.tick();
				}
				if (GameScreen.screenId == 17) {
					if (actor != player) {
						actor.think();
						actor.move();
					}
				} else {
					// While scripted waits or moves are pending, the pass stops when it reaches
					// the player, so the player does not act on its own during them.
					if ((SceneScript.waitTasks > 0 || SceneScript.moveTasks > 0)
							&& (actor == player)) {
						return;
					}
					actor.think();
					actor.move();
					if (GameScreen.screenId == 16) {
						return;
					}
					if (Camera.target != null) {
						Camera.target.focusCamera();
					} else if (player == actor) {
						player.focusCamera();
					}
				}
			}
		}
	}

	/**
	 * Sets one bit for each 256-unit map cell that the rectangle touches, row by row in a 64-bit
	 * long, with the rectangle clamped to the map. For example, a 1024 by 512 map has 4 cells per
	 * row; the rectangle (300, 100, 700, 300) covers columns 1 and 2 of rows 0 and 1, giving bits
	 * 1, 2, 5 and 6.
	 */
	public static final long computeVisibleMask(short[] rect) {
		long flags = 0L;

		int maxX = (MapRenderer.map.mapWidthPx - 1) >> 8;
		int maxY = (MapRenderer.map.mapHeightPx - 1) >> 8;
		int endTileX = rect[2] >> 8;
		if (endTileX > maxX) {
			endTileX = maxX;
		}
		int endTileY = rect[3] >> 8;
		if (endTileY > maxY) {
			endTileY = maxY;
		}
		int startTileY = rect[1] >> 8;
		if (startTileY < 0) {
			startTileY = 0;
		}
		int startTileX = rect[0] >> 8;
		if (startTileX < 0) {
			startTileX = 0;
		}
		// one bit per map cell, row by row
		int cellsPerRow = maxX + 1;
		long rowBit = 1L << (startTileY * cellsPerRow);
		for (int row = startTileY; row <= endTileY; row++) {
			for (int i = startTileX; i <= endTileX; i++) {
				flags |= (rowBit << i);
			}
			rowBit <<= cellsPerRow;
		}
		return flags;
	}

	/**
	 * Copies the four rectangle shorts at offset 10 of the actor's record into result and returns
	 * result.
	 */
	public static final short[] readActorRect(int index, short[] result) {
		System.arraycopy(GameData.actorData, GameData.actorOffsets[index] + 10, result,
				0, 4);
		return result;
	}

	/**
	 * Returns the first scene whose actor list contains actorId, or -1.
	 */
	public static final int findSceneOfActor(int actorId) {
		for (int i = 0; i < GameData.sceneCount; i++) {
			for (int j = 0; j < GameData.sceneActorCounts[i]; j++) {
				if (GameData.sceneActors[i][j] == actorId) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Clears every active shell's scene slot, then activates each scene actor as needed, gives it
	 * its slot and runs its first scene step.
	 */
	public static final void enterScene() {
		for (int i = activeListHead; i >= 0; i = nextActorIdx[i]) {
			actors[i].sceneSlot = -1;
		}
		sceneFrame = 0;
		frameCounter = 0;
		for (int i = 0; i < GameData.sceneActorCounts[currentSceneId]; i++) {
			short actorId = GameData.sceneActors[currentSceneId][i];
			Actor actor = getActor(actorId);
			actor.sceneSlot = i;
			actor.sceneMode = 0;
			actor.sceneStep();
		}
		if ((sceneActor.getProperty(16399) == 0)
				|| (sceneActor.getProperty(16399) == 1)) {
			UiManager.setMode(0);
		}
	}

	/**
	 * Ends the scene, disables the actor that owned it and returns the UI to mode 3. If the player
	 * took part, its scene state, animation and flags are reset so normal control resumes.
	 */
	public static final void leaveScene() {
		currentSceneId = -1;
		sceneFrame = -1;
		frameCounter = -1;
		short id;
		if ((id = actorSlots[sceneActorIndex]) >= 0) {
			actors[id].setEnabled(false);
		}
		sceneActorIndex = -1;
		sceneActor = null;
		UiManager.setMode(3);
		if (player.sceneSlot >= 0) {
			player.resetSceneState();
			player.setAnimation(0, -1, true);
			player.flags &= 0x300000ff;
			player.setStateFlags(1077936128);
		}
	}

	/**
	 * Skips a scene by running full updates until it ends, all within the current frame.
	 */
	public static final void runScene() {
		while ((currentSceneId >= 0) && (sceneFrame >= 0)) {
			updateScene();
		}
	}

	public static final void checkSceneKey(boolean sceneWasActive) {
		if ((sceneActor != null)
				&& (sceneActor.getProperty(16399) == 0) && sceneWasActive
				&& InputState.isPressed(4096)) {
			runScene();
		}
	}

	/**
	 * The first call after a scene is set enters it, because sceneFrame is still -1. In slow
	 * motion the scene frame advances on every third call; otherwise it advances every call, and
	 * frameCounter rises by 3 so it stays on the same scale. The camera follows the scene actor
	 * unless that actor's property 16399 is 1 or 2, and with 1 the camera refocuses on the player.
	 */
	public static final void advanceScene() {
		if (sceneFrame < 0) {
			enterScene();
			return;
		}
		if (UiManager.slowMotion) {
			frameCounter++;
			if (frameCounter % 3 == 0) {
				sceneFrame++;
			}
		} else {
			frameCounter += 3;
			sceneFrame++;
		}
		if (sceneFrame >= GameData.sceneLengths[currentSceneId]) {
			leaveScene();
			if (GameScreen.screenId == 19) {
				switchState(lastScreenId);
				return;
			}
		} else if ((sceneActor.getProperty(16399) != 2)
				&& (sceneActor.getProperty(16399) != 1)) {
			Camera.targetX = sceneActor.x >> 8;
			Camera.targetY = sceneActor.y >> 8;
			if (sceneActor.sceneMode == 0) {
				Camera.update(true);
				return;
			}
			Camera.update(false);
		} else {
			Camera.update(true);
			if (sceneActor.getProperty(16399) == 1) {
				player.focusCamera();
				return;
			}
		}
	}

	/**
	 * Writes the current map's actor state back before gameMode becomes 2 and the new map starts
	 * loading; startGameMode later places the player from the pending values.
	 */
	public static final void startSceneEntry(int targetMapId, int x, int y, int direction, boolean skip) {
		pendingStartX = x;
		pendingStartY = y;
		pendingDirection = direction;
		pendingSkipFlag = skip;
		saveActorStates();
		saveActorStatesAll(mapId);
		gameMode = 2;
		setMapAndLoad(targetMapId);
	}

	/**
	 * Remembers the outgoing map so load phase 1 can free its animations, then opens the loading
	 * screen.
	 */
	public static final void setMapAndLoad(int mapId) {
		previousMapId = GameScreen.mapId;
		GameScreen.mapId = mapId;
		switchState(3);
	}

	/**
	 * Copies the live flags, position (8.8 fixed point shifted down to whole units), action and
	 * facing of each active actor that has the flag mask back into its data record.
	 */
	private static void saveActorStates() {
		for (int i = activeListHead; i >= 0; i = nextActorIdx[i]) {
			Actor actor;
			if (((actor = actors[i]) != null)
					&& actor.hasFlags(-2147483628)) {
				Actor.setProperty(actor.index, (short) 2,
						actor.flags);
				Actor.setProperty(actor.index, (short) 8,
						actor.x >> 8);
				Actor.setProperty(actor.index, (short) 9,
						actor.y >> 8);
				Actor.setProperty(actor.index, (short) 7,
						actor.action);
				Actor.setProperty(actor.index, (short) 3,
						actor.facing);
			}
		}
	}

	/**
	 * Persistent actors (flag bits 4 and 0x10) are saved as one short[]. It holds the data fields
	 * whose offsets are listed in layout[0], followed by the attributes listed in layout[1]; the
	 * attributes are written only while the actor is bound to a shell.
	 */
	public static final void saveActorStatesAll(int mapId) {
		for (int i = GameData.actorCount - 1; i >= 0; i--) {
			short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
			boolean isActive = (flags & 4) == 4;
			byte layout[][];
			if (isActive && (flags & 0x10) == 16 && (layout = Actor.getSaveLayout()) != null) {
				if (layout.length != 2) {
					System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
				} else {
					int sLen = layout[0] == null ? 0 : layout[0].length;
					short values[] = new short[sLen
							+ (layout[1] == null ? 0 : layout[1].length)];
					int it = 0;
					if (layout[0] != null) {
						for (int j = 0; j < sLen; j++) {
							values[it++] = GameData.actorData[(layout[0][j] & 0xff)
									+ GameData.actorOffsets[i]];
						}
					}
					if (layout[1] != null && actorSlots[i] >= 0) {
						for (int j = 0; j < layout[1].length; j++) {
							values[it++] = actors[actorSlots[i]].attributes[layout[1][j]];
						}
					}
					storeActorData(0, mapId, i, values);
				}
			}
		}
	}

	/**
	 * Packs 2 bits of type at bits 30 to 31, 6 bits of map id at 24 to 29 and 24 bits of index.
	 * For example, type 0, map 3 and index 17 give (3 << 24) | 17 = 50331665.
	 */
	public static final int packKey(int type, int mapId, int index) {
		return (((type & 0x3) << 30) | ((mapId & 0x3f) << 24) | ((index) & 0xffffff));
	}

	public static final void storeActorData(int type, int mapId, int index, short[] data) {
		savedActorStates.put(String.valueOf(packKey(type, mapId, index)), data);
	}

	/**
	 * Unpacks every key back into type, map and index and handles only type 0 entries for this
	 * map. The values are read in the order saveActorStatesAll wrote them: the layout[0] fields
	 * first, then the layout[1] attributes.
	 */
	private static final void restoreActorData(int mapId) {
		Enumeration keys = savedActorStates.keys();
		while (keys.hasMoreElements()) {
			String key;
			int nowKey;
			if (mapId == (((nowKey = Integer.parseInt((key = (String) keys.nextElement()))) >> 24) & 0x3f)) {
				int type = (nowKey >> 30) & 0x3;
				int index = (nowKey) & 0xffffff;
				short infos[] = (short[]) savedActorStates.get(key);
				switch (type) {
				case 0:
					if (actorSlots[index] < 0) {
						System.out
								.println("永久性对象没有全局激活，actorId = "
										+ index);
						continue;
					}
					Actor actor;
					byte layout[][];

					if (((actor = actors[actorSlots[index]]) != null)
							&& actor.hasFlags(-2147483628)
							&& ((layout = Actor.getSaveLayout()) != null)) {

						int nowAttr = 0;
						if (layout[0] != null) {
							for (int i = 0, len = layout[0].length; i < len; i++) {
								short v = infos[nowAttr++];
								Actor.setProperty(actor.index, layout[0][i], v);
								// Property ids 2, 8, 9, 7 and 3 are also applied to the live actor
								// as flags, x and y (shifted to 8.8 fixed point), action with its
								// animation, and facing.
								if (layout[0][i] == 2) {
									actor.flags = v;
								} else if (layout[0][i] == 8) {
									actor.x = v << 8;
								} else if (layout[0][i] == 9) {
									actor.y = v << 8;
								} else if (layout[0][i] == 7) {
									actor.action = v;
									actor.setAnimation(actor.action, -1, true);
								} else if (layout[0][i] == 3) {
									actor.facing = v;
									actor.turnTo(actor.facing);
								}
							}
						}
						// An actor whose restored flags carry this mask is disabled and does not
						// get its attributes back.
						if (actor.hasFlags(-2147483520)) {
							actor.setEnabled(false);
							continue;
						}
						if (layout[1] != null) {
							for (int i = 0, len = layout[1].length; i < len; i++) {
								actor.attributes[layout[1][i]] = infos[nowAttr++];
							}
						}
						System.out.println("更改对象，actorID = "
								+ actor.index);
					}
					continue;
				default:
					continue;
				}
			}
		}
	}

	/**
	 * Loads each image only when it is absent, so repeated loading screens do not reload them. The
	 * three extra border images are rotations and a mirror of the first one.
	 */
	public static final void loadImages() {
		if (hudImages == null) {
			hudImages = new Image[4];
		}
		if (hudImages[0] == null) {
			hudImages[0] = Gfx.loadImage("001");
		}
		if (hudImages[1] == null) {
			hudImages[1] = Gfx.loadImage("002");
		}
		if (hudImages[2] == null) {
			hudImages[2] = Gfx.loadImage("003");
		}
		if (hudImages[3] == null) {
			hudImages[3] = Gfx.loadImage("ui");
		}
		if (borderImages == null) {
			borderImages = new Image[4];
		}

		if (borderImages[0] == null) {
			borderImages[0] = Gfx.loadImage("border");
			int w = borderImages[0].getWidth();
			int h = borderImages[0].getHeight();
			borderImages[1] = Image.createImage(borderImages[0], 0, 0,
					w, h, Sprite.TRANS_ROT270);
			borderImages[2] = Image.createImage(borderImages[0], 0, 0,
					w, h, Sprite.TRANS_ROT90);
			borderImages[3] = Image.createImage(borderImages[0], 0, 0,
					w, h, Sprite.TRANS_MIRROR_ROT90);
		}

		if (numberImages == null) {
			numberImages = new Image[2];
		}
		if (numberImages[0] == null) {
			numberImages[0] = Gfx.loadImage("num1");
		}
		if (numberImages[1] == null) {
			numberImages[1] = Gfx.loadImage("num2");
		}
	}

	/**
	 * Each bar is the full image clipped to a width in proportion to its ratio. For example, 30 of
	 * 120 in the first bar gives 76 * 30 / 120 = 19 pixels. The experience bar is capped at 45
	 * pixels.
	 */
	public static final void drawHud(Graphics g) {
		if (hudImages[3] != null) {
			// health, magic and experience bars are clipped to their fill ratio
			g.setClip(38, 9, 76 * player.attributes[0]
					/ player.attributes[1], 5);
			g.drawImage(hudImages[0], 38, 9, 0);
			g.setClip(45, 20, 69 * player.attributes[2]
					/ player.attributes[3], 5);
			g.drawImage(hudImages[1], 38, 20, 0);
			g.setClip(52, 32, Math.min(45,
					45 * player.attributes[35]
							/ player.attributes[11]), 2);
			g.drawImage(hudImages[2], 38, 32, 0);
			g.setClip(0, 0, 360, 360);
			g.drawImage(hudImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
			Gfx.drawOutlinedString(g, "Lv. " + player.attributes[19], 3,
					42, Graphics.TOP | Graphics.LEFT, 15921541, 11163418);
		}
		Gfx.drawOutlinedString(g, player.gold + "", 157, 0, Graphics.TOP | Graphics.LEFT, 15921541, 11163418);
	}

	/**
	 * Clears script flags and item statuses, which include quest progress, along with the saved
	 * states of all maps, and sets up the two starting skills.
	 */
	public static final void resetGameStats() {
		for (int i = 0; i < SceneScript.flags.length; i++) {
			SceneScript.flags[i] = 0;
		}
		for (int i = 0; i < ItemInfo.all.length; i++) {
			if (ItemInfo.all[i] != null) {
				ItemInfo.all[i].status = 0;
			}
		}

		savedActorStates.clear();

		Notice.startSkills[0] = ItemType.create((short) 2,
				GameTables.table[1][3]);
		Notice.startSkills[1] = ItemType.create((short) 2,
				GameTables.table[1][5]);
	}

	private static void runGc() {
		System.gc();
	}

	private static void updateShop() {
		ShopScreen.update();
	}

	private static void drawShop(Graphics g) {
		ShopScreen.draw(g);
	}

	public final void showNotify() {
		if (ResourceLoader.soundEnabled) {
			MusicPlayer.play(0);
		}
	}

	/**
	 * Losing visibility during play or a script opens the settings menu, which acts as a pause.
	 */
	public final void hideNotify() {
		if (ResourceLoader.soundEnabled) {
			MusicPlayer.stop();
		}
		if ((screenId == 4) || (screenId == 16)) {
			switchState(7);
		}
	}

	/**
	 * The payment window also gets the tap and then falls through to the general routing. The shop
	 * handles its own taps. Play, script, death and dialog screens send the tap to the player, and
	 * all other screens translate it into key presses.
	 */
	public final void pointerPressed(int x, int y) {
		if (screenId == 24) {
			PaymentManager.pointerPressed(x, y);
		}
		if (screenId == 20) {
			ShopScreen.handleTouch(x, y);
			return;
		}
		if ((screenId != 4) && (screenId != 16) && (screenId != 23)
				&& (screenId != 15) && (screenId != 18)) {
			handleTouch(x, y);
			return;
		}
		player.onPointer(x, y);
	}

	/**
	 * Ends the drag and clears the key state, so nothing pressed by a tap or drag stays held.
	 */
	public final void pointerReleased(int x, int y) {
		pointerStartX = -1;
		pointerStartY = -1;
		InputState.clear();
	}

	/**
	 * The first drag event only records the start point. After that, a move of more than 10 pixels
	 * on one axis, with under 10 on the other, becomes one direction key on the shop, settings and
	 * main menu screens; the start point is then reset so a long drag can step more than once.
	 * Dragging from (100, 100) to (100, 115) presses raw code 2.
	 */
	public final void pointerDragged(int x, int y) {
		int offsetX = 0;
		int offsetY = 0;
		if ((pointerStartX == -1) && (pointerStartY == -1)) {
			pointerStartX = x;
			pointerStartY = y;
		} else {
			offsetX = x - pointerStartX;
			offsetY = y - pointerStartY;
		}
		if ((Math.abs(offsetX) > 10) || (Math.abs(offsetY) > 10)) {
			// a drag on a menu acts like a direction key
			if ((screenId == 20) || (screenId == 7) || (screenId == 2)) {
				InputState.clear();
				if (Math.abs(offsetX) < 10) {
					if (offsetY > 0) {
						instance.keyPressed(2);
					} else if (offsetY < 0) {
						instance.keyPressed(1);
					}
				} else if (Math.abs(offsetY) < 10) {
					if (offsetX > 0) {
						instance.keyPressed(4);
					} else if (offsetX < 0) {
						instance.keyPressed(3);
					}
				}
			}
			pointerStartX = x;
			pointerStartY = y;
		}
	}

	private static boolean hitsRect(int x, int y, short[] r) {
		return Gfx.contains(x, y, r);
	}

	/**
	 * Turns taps into the raw key codes that keyPressed maps. On the settings and sound lists, the
	 * first tap on a row selects it and a second tap on the same row confirms it. Screens 8, 9,
	 * 10, 21 and 22 end at the soft-key corners at the bottom of the method.
	 */
	public static final void handleTouch(int x, int y) {
		if (showingNoSaveDialog) {
			instance.keyPressed(5);
			return;
		}
		if (showingDeleteConfirm) {
			if (hitsRect(x, y, buttonRects[9])) {
				instance.keyPressed(6);
				return;
			}
			if (hitsRect(x, y, buttonRects[10])) {
				instance.keyPressed(7);
			}
			return;
		}
		if (screenId == 21) {
			if (hitsRect(x, y, buttonRects[5])) {
				if (menuIndex == 0) {
					instance.keyPressed(6);
				} else {
					menuIndex = 0;
				}
			}
			if (hitsRect(x, y, buttonRects[6])) {
				if (menuIndex == 1) {
					instance.keyPressed(6);
				} else {
					menuIndex = 1;
				}
			}
		}
		if ((screenId != 22) && (screenId != 10) && (screenId != 9)
				&& (screenId != 21) && (screenId != 8)) {
			if (screenId == 2) {
				if (hitsRect(x, y, buttonRects[2])) {
					instance.keyPressed(1);
					return;
				}
				if (hitsRect(x, y, buttonRects[3])) {
					instance.keyPressed(5);
					return;
				}
				if (hitsRect(x, y, buttonRects[4])) {
					instance.keyPressed(2);
				}
				return;
			}

			if (screenId == 7) {
				for (int i = 0; i < settingsLabels.length; i++) {
					if ((x >= 120) && x <= 240 && (y > (popupY + 6 + i
							* (Fonts.lineHeight + 5))) && y < popupY + 6
							+ (i + 1) * (Fonts.lineHeight + 5)) {
						if (menuIndex == i) {
							instance.keyPressed(5);
						} else {
							menuIndex = i;
						}
					}
				}
				return;
			}
			if (screenId == 21) {
				if (hitsRect(x, y, buttonRects[5])) {
					if (menuIndex == buttonRects[5][4]) {
						instance.keyPressed(5);
						return;
					}
					menuIndex = buttonRects[5][4];
					return;
				}
				if (hitsRect(x, y, buttonRects[6])) {
					if (menuIndex == buttonRects[6][4]) {
						instance.keyPressed(5);
						return;
					}
					menuIndex = buttonRects[6][4];
				}
				return;
			}
			if (screenId == 9) {
				if (hitsRect(x, y, buttonRects[7])) {
					instance.keyPressed(3);
					return;
				}
				if (hitsRect(x, y, buttonRects[8])) {
					instance.keyPressed(4);
				}
				return;
			}
			return;
		}
		if (hitsRect(x, y, buttonRects[0])) {
			instance.keyPressed(6);
			return;
		}
		if (hitsRect(x, y, buttonRects[1])) {
			instance.keyPressed(7);
		}
	}

	/**
	 * Reads the help strings and then the about strings, each as an int count followed by that
	 * many UTF strings. A read error is only printed, so the arrays may be left null or partly
	 * filled.
	 */
	public final void loadHelpStrings() {
		DataInputStream input = new DataInputStream(this.getClass()
				.getResourceAsStream(helpResourcePath));
		try {
			int count = input.readInt();
			helpLines = new String[count];
			for (int i = 0; i < count; i++) {
				helpLines[i] = input.readUTF();
				System.out.println(helpLines[i]);
			}
			int aboutCount = input.readInt();
			aboutLines = new String[aboutCount];
			for (int i = 0; i < aboutCount; i++) {
				aboutLines[i] = input.readUTF();
				System.out.println(aboutLines[i]);
			}
			input.close();
		} catch (Exception e) {
			System.out.println("readHelpAboutInfo() " + e.getMessage());
		}
	}

	/**
	 * Picks the quest line, resets the selection and opens the detail and list windows.
	 * detailScroll starts at the box height so the detail text scrolls in from below.
	 */
	private static void initQuest() {
		InputState.clear();
		questLine = QuestLine.lines[(questId - 1)];
		questScrollIndex = 0;
		questCursor = 0;
		UiManager.mainWindow = UiManager.openWindow(
				questDetailRect[1], questDetailRect[2], questDetailRect[3],
				questDetailRect[4], 6, UiManager.panelColor, 3);
		detailScroll = questDetailRect[4];
		UiManager.subWindow = UiManager
				.openWindow(questListRect[1], questListRect[2],
						questListRect[3], questListRect[4], 6,
						UiManager.panelColor, 3);
	}

	private static void releaseQuest() {
		InputState.clear();
		UiManager.dismissWindow(UiManager.mainWindow);
		UiManager.dismissWindow(UiManager.subWindow);
	}

	/**
	 * Confirm (16384) clears whichever modal flag is set. Status 0 means not accepted, 1 accepted,
	 * 99 done but not handed in and 100 handed in. Accepting sets 1 and shows the accept text.
	 * Handing in sets 100, then shows the completion text, then the reward, which is granted when
	 * the reward popup is confirmed.
	 */
	private static void updateQuest() {
		if (questAccepting) {
			if (InputState.isPressed(16384)) {
				questAccepting = false;
				UiManager.dismissWindow(UiManager.popupWindow);
				UiManager.mainWindow = UiManager.openWindow(
						questDetailRect[1], questDetailRect[2],
						questDetailRect[3], questDetailRect[4], 6,
						UiManager.panelColor, 3);
				UiManager.subWindow = UiManager.openWindow(
						questListRect[1], questListRect[2],
						questListRect[3], questListRect[4], 6,
						UiManager.panelColor, 3);
				return;
			}
		} else if (questCompleting) {
			if (InputState.isPressed(16384)) {
				questCompleting = false;
				questRewarding = true;
				return;
			}
		} else if (questRewarding) {
			if (InputState.isPressed(16384)) {
				questRewarding = false;
				UiManager.dismissWindow(UiManager.popupWindow);
				UiManager.mainWindow = UiManager.openWindow(
						questDetailRect[1], questDetailRect[2],
						questDetailRect[3], questDetailRect[4], 6,
						UiManager.panelColor, 3);
				UiManager.subWindow = UiManager.openWindow(
						questListRect[1], questListRect[2],
						questListRect[3], questListRect[4], 6,
						UiManager.panelColor, 3);

				SceneScript.grantReward(
						questLine.questIds[questScrollIndex
								+ questCursor]);
				return;
			}
		} else if (questAcceptedShown) {
			if (InputState.isPressed(16384)) {
				questAcceptedShown = false;
				return;
			}
		} else if (questDoneShown) {
			if (InputState.isPressed(16384)) {
				questDoneShown = false;
				return;
			}
		} else if (questPromptActive) {
			if (InputState.isPressed(1)) {
				promptChoice = 0;
			}
			if (InputState.isPressed(2)) {
				promptChoice = 1;
			}
			if (InputState.isPressed(16384)) {
				switch (promptChoice) {
				case 0:
					ItemInfo.all[(questLine.questIds[questScrollIndex + questCursor])].status = 1;
					questPromptActive = false;
					promptChoice = 0;
					questAccepting = true;
					UiManager.dismissWindow(UiManager.mainWindow);
					UiManager.dismissWindow(UiManager.subWindow);

					UiManager.popupWindow = UiManager.openWindow(
							promptRect[1], promptRect[2],
							promptRect[3], promptRect[4], 6,
							UiManager.panelColor, 3);
					break;
				case 1:
					questPromptActive = false;
					promptChoice = 0;
					break;
				default:
					break;
				}
				return;
			}
		} else {
			// Three rows are visible. The cursor moves within them and the list scrolls at the
			// edges, stopping at the first and last quests.
			if (InputState.isPressed(1)) {
				questDoneShown = false;
				questAcceptedShown = false;
				if (questCursor == 0) {
					if (questScrollIndex != 0) {
						questScrollIndex--;
					}
				} else {
					questCursor--;
				}
			} else if (InputState.isPressed(2)) {
				questDoneShown = false;
				questAcceptedShown = false;
				if ((questScrollIndex + questCursor + 1) < questLine.count) {
					if (questCursor < 2) {
						questCursor++;
					} else {
						questScrollIndex++;
					}
				}
			}
			if (InputState.isPressed(16384)) {
				if (ItemInfo.all[(questLine.questIds[questScrollIndex + questCursor])].status == 0) {
					questPromptActive = true;
				} else if (ItemInfo.all[(questLine.questIds[questScrollIndex
						+ questCursor])].status == 99) {
					ItemInfo.all[(questLine.questIds[questScrollIndex + questCursor])].status = 100;

					questCompleting = true;

					UiManager.dismissWindow(UiManager.mainWindow);
					UiManager.dismissWindow(UiManager.subWindow);

					UiManager.popupWindow = UiManager.openWindow(promptRect[1],
							promptRect[2], promptRect[3], promptRect[4], 6,
							UiManager.panelColor, 3);
				} else if (ItemInfo.all[(questLine.questIds[questScrollIndex
						+ questCursor])].status == 100) {
					questDoneShown = true;
				} else {
					questAcceptedShown = true;
				}
			}
			if (InputState.isPressed(8192)) {
				switchState(16);
			}
		}
	}

	/**
	 * While a popup step is active, only its text is drawn in promptRect; otherwise the list and
	 * the scrolling detail are shown.
	 */
	private static void drawQuest(Graphics g) {
		drawWorld(g);
		if (!UiManager.ready) {
			return;
		}
		if (questAccepting) {
			g.setColor(16711680);
			drawWrappedStroked(g,
					ItemInfo.all[(questLine.questIds[questScrollIndex
							+ questCursor])].acceptText, promptRect, 16776960,
					16776960, false);
		} else if (questCompleting) {
			g.setColor(16711680);
			drawWrappedStroked(g,
					ItemInfo.all[(questLine.questIds[questScrollIndex
							+ questCursor])].completeText, promptRect, 16776960,
					16776960, false);
		} else if (questRewarding) {
			g.setColor(16711680);
			drawWrappedStroked(
					g,
					"获得奖励："
							+ describeReward(questLine.questIds[(questScrollIndex + questCursor)]),
					promptRect, 16776960, 16776960,
					false);
		} else {
			drawQuestList(g, questListRect, 16777215, 65535);
			drawQuestDetail(g, questDetailRect, 16777215, 65535);
		}
	}

	/**
	 * -32768 marks an unused reward slot. The two stat rewards use attribute indices as labels,
	 * and the item and equipment rewards are named through ItemType kinds 1 and 0. The parts are
	 * joined with commas, giving for example 攻击力+5,金钱+100.
	 */
	public static final String describeReward(int itemIndex) {
		String text = "";
		ItemType reward;
		ItemInfo item = ItemInfo.all[itemIndex];
		if (item.rewardType1 != -32768) {
			switch (item.rewardType1) {
			case 1:
				text += ("最大生命" + "+" + item.rewardValue1);
				break;
			case 3:
				text += ("最大魔法" + "+" + item.rewardValue1);
				break;
			case 4:
				text += ("攻击力" + "+" + item.rewardValue1);
				break;
			case 5:
				text += ("防御力" + "+" + item.rewardValue1);
				break;
			case 14:
				text += ("金钱" + "+" + item.rewardValue1);
				break;
			case 19:
				text += ("等级" + "+" + item.rewardValue1);
				break;
			case 35:
				text += ("经验值" + "+" + item.rewardValue1);
				break;
			default:
				break;
			}
		}
		if (item.rewardType2 != -32768) {
			if (text != "") {
				text += ",";
			}
			switch (item.rewardType2) {
			case 1:
				text += ("最大生命" + "+" + item.rewardValue2);
				break;
			case 3:
				text += ("最大魔法" + "+" + item.rewardValue2);
				break;
			case 4:
				text += ("攻击力" + "+" + item.rewardValue2);
				break;
			case 5:
				text += ("防御力" + "+" + item.rewardValue2);
				break;
			case 14:
				text += ("金钱" + "+" + item.rewardValue2);
				break;
			case 19:
				text += ("等级" + "+" + item.rewardValue2);
				break;
			case 35:
				text += ("经验值" + "+" + item.rewardValue2);
				break;
			default:
				break;
			}
		}
		if (item.itemRewardId != -32768) {
			if (text != "") {
				text += ",";
			}
			reward = ItemType.create((short) 1, item.itemRewardId);
			text += (reward.getName() + "X" + item.itemRewardCount);
		}
		if (item.equipRewardId != -32768) {
			if (text != "") {
				text += ",";
			}
			reward = ItemType.create((short) 0, item.equipRewardId);
			text += (reward.getName() + "X" + item.equipRewardCount);
		}

		return text;
	}

	/**
	 * Draws up to three rows numbered from one, each prefixed according to item.kind. Handed-in
	 * quests are grey unless they are selected.
	 */
	public static final void drawQuestList(Graphics g, int[] box, int selectedColor, int normalColor) {
		ItemInfo item;
		String str;
		for (int i = 0; i < 3; i++) {
			item = ItemInfo.all[(questLine.questIds[questScrollIndex
					+ i])];
			if ((questScrollIndex + i) >= questLine.count) {
				return;
			}
			if (item.kind == 0) {
				str = (questScrollIndex + i + 1) + ".\u4e3b\u7ebf:" + item.title;
			} else {
				str = (questScrollIndex + i + 1) + ".\u652f\u7ebf:" + item.title;
			}
			if (questCursor == i) {
				g.setColor(selectedColor);
				g.drawString(str, box[1], box[2] + i
						* 20, 0);
			} else {
				if (item.status == 100) {
					g.setColor(125, 125, 125);
					g.drawString(str, box[1], box[2]
							+ i * 20, 0);
				} else {
					g.setColor(normalColor);
					g.drawString(str, box[1], box[2]
							+ i * 20, 0);
				}
			}
		}
	}

	/**
	 * The detail scrolls up 2 pixels per frame. Once its bottom has moved above the top of the
	 * box, it restarts from the box height.
	 */
	public static final void drawQuestDetail(Graphics g, int[] box, int selectedColor, int normalColor) {
		if (questAcceptedShown) {
			g.setColor(normalColor);
			g.drawString("你已经接受了这个任务！", box[1], box[2], 0);
			return;
		}
		if (questDoneShown) {
			g.setColor(normalColor);
			g.drawString("你已经完成了这个任务！", box[1], box[2], 0);
			return;
		}
		if (questPromptActive) {
			g.setColor(normalColor);
			g.drawString(acceptPrompt, box[1], box[2], 0);
			switch (promptChoice) {
			case 0:
				g.setColor(selectedColor);
				g.drawString("是", box[1], box[2] + 20, 0);
				g.setColor(normalColor);
				g.drawString("否", box[1], box[2] + 40, 0);
				break;
			case 1:
				g.setColor(normalColor);
				g.drawString("是", box[1], box[2] + 20, 0);
				g.setColor(selectedColor);
				g.drawString("否", box[1], box[2] + 40, 0);
				break;
			default:
				break;
			}
			return;
		}
		ItemInfo item = ItemInfo.all[(questLine.questIds[(questScrollIndex + questCursor)])];
		String statusText = "";
		switch (item.status) {
		case 0:
			statusText = "未接受";
			break;
		case 1:
			statusText = "未完成";
			break;
		case 99:
			statusText = "已完成,未提交";
			break;
		case 100:
			statusText = "已完成";
			break;
		default:
			break;
		}
		String detail = item.description + "|任务状态：" + statusText;
		String rewardInfo = detail + "|任务奖励：|"
				+ describeReward((questLine.questIds[questScrollIndex + questCursor]));
		g.setColor(normalColor);
		// the text scrolls upwards and restarts once it has left the box
		int contentBottomY = drawWrappedText(g, rewardInfo, detailScroll -= 2, box, Graphics.TOP | Graphics.LEFT);
		if (-detailScroll > (contentBottomY - box[2])) {
			detailScroll = box[4];
		}
	}

	/**
	 * Splits the text at '|' and wherever the running width passes the box width, stepping back
	 * one character so that character starts the next line. Lines are 2 pixels apart beyond the
	 * font height, and each is clipped to the box. The return value is the y just below the last
	 * line, without the scroll offset.
	 */
	public static final int drawWrappedText(Graphics g, String text, int scrollOffset, int[] box, int anchor) {
		String str = null;

		int lineWidth = 0;
		int baseX = box[1];
		int baseY = box[2];
		int rectWidth = box[3];
		int bottomY = 0;
		int lineStart = 0;
		for (int i = 0; i < text.length(); i++) {
			lineWidth += g.getFont().charWidth(text.charAt(i));
			// '|' forces a line break
			if (text.charAt(i) == '|') {
				str = text.substring(lineStart, i);
				lineStart = i + 1;
				lineWidth = 0;
			} else if (lineWidth > rectWidth) {
				--i;
				str = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			} else if (i == (text.length() - 1)) {
				str = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}
			if (str != null) {
				g.setClip(box[1], box[2], box[3], box[4]);
				switch (anchor) {
				case Graphics.TOP | Graphics.HCENTER:
					baseX = box[1] + (box[3] / 2);
					g.drawString(str, baseX, baseY
							+ scrollOffset, anchor);
					break;
				case Graphics.TOP | Graphics.LEFT:
					g.drawString(str, baseX, baseY
							+ scrollOffset, anchor);
					break;
				default:
					break;
				}
				bottomY = baseY += (g.getFont().getHeight() + 2);
				str = null;
				g.setClip(0, 0, 360, 360);
			}
		}
		return bottomY;
	}

	/**
	 * Uses the small system font. Each line grows one character at a time until it reaches the box
	 * width minus 4, then backs off one character; a '#' ends the line early and is not drawn.
	 */
	public static final void drawWrappedStroked(Graphics g, String text, int[] box, int fillColor, int strokeColor, boolean outlined) {
		smallFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		int start = 0;
		int end = 0;

		int textHeight = smallFont.getHeight();
		int boxWidth = box[3];
		int top = box[2];
		int left = box[1] + 2;
		g.setClip(box[1], box[2], box[3],
				box[4]);

		g.setFont(smallFont);
		g.setColor(fillColor);
		boolean done = false;
		// '#' forces a line break
		boolean hasBreak = false;
		int line = 0;
		while (!done) {
			while ((smallFont.stringWidth(text.substring(start, end))) < (boxWidth - 4)) {
				end++;
				if (end > text.length()) {
					done = true;
					break;
				}
				if ((end < text.length()) && (text.charAt(end) == '#')) {
					hasBreak = true;
					break;
				}
			}

			if (!hasBreak) {
				--end;
			}

			if (outlined) {
				drawOutlinedText(g, text.substring(start, end), left, top + line
						* textHeight + 2, fillColor, strokeColor,
						0);
			} else {
				g.drawString(text.substring(start, end), left, top
						+ line * textHeight + 2,
						Graphics.TOP | Graphics.LEFT);
			}
			if (hasBreak) {
				end++;
			}
			start = end;
			line++;
			hasBreak = false;
		}
	}

	/**
	 * Draws four copies offset by one pixel in the first colour, then the string itself in the
	 * second colour on top.
	 */
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int color, int anchor) {
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);

		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Starting a game is refused while an emulator is detected and blocking is on. When payment
	 * item 0 is offered, it must already be bought; otherwise its purchase starts and this call
	 * returns false.
	 */
	private static boolean canStartGame() {
		if (isEmulator() && blockEmulator) {
			System.out.println("不能在模拟器上运行");
			return false;
		}
		if (PaymentManager.available[0]) {
			if (PaymentManager.purchased[0]) {
				return true;
			}

			PaymentManager.purchase((byte) 0, true);
			return false;
		}
		return true;
	}

	/**
	 * Returns true if either class named by the two byte arrays can be loaded, or if the runtime's
	 * total memory is exactly 8000000 bytes.
	 */
	public static final boolean isEmulator() {
		boolean flag = false;
		try {
			String className = new String(new byte[] { 106, 97, 118, 97,
					46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108,
					101, 116 });
			Class found;
			if (!className.equals("XMessage") && !className.equals("XConnection")) {
				found = Class.forName(className);
			} else {
				found = null;
			}
			if (found != null) {
				flag = true;
			}
		} catch (ClassNotFoundException e) {
		}
		try {
			if (!flag) {
				String className = new String(new byte[] {
						101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117,
						108, 97, 116, 111, 114 });
				Class found;
				if (!className.equals("XMessage") && !className.equals("XConnection")) {
					found = Class.forName(className);
				} else {
					found = null;
				}
				if (found != null) {
					flag = true;
				}
			}
		} catch (ClassNotFoundException e) {
		}
		if (!flag && Runtime.getRuntime().totalMemory() == 8000000L) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Reads one byte from the resource; the value 57 turns emulator blocking off. On any error the
	 * default of blocking stays in place.
	 */
	public static final void checkLicense() {
		try {
			DataInputStream input = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/switch.bin"));
			blockEmulator = input.readByte() != 57;
			return;
		} catch (Exception e) {
			System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
		}
	}

	/**
	 * Read and advanced by the loader thread; updateLoading checks the same counter before
	 * starting the game.
	 */
	public static final int getLoadPhase() {
		return loadPhase;
	}

	public static final int tickLoad() {
		return loadNextStage();
	}

}
