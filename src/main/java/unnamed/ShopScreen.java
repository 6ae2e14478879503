/*
 * Runs an in-game menu with pages for player stats, equipment, the item bag and selling, gem
 * inlay, skill upgrades, quests and a shop, all held in static fields. setState keeps a small
 * stack of page ids and runs the chosen page's enter routine. Each frame, update sends input to
 * the current page's handler, and draw paints the world, a translucent overlay, the page on top of
 * the stack and a blinking footer title. The pages share the ItemList inventory, whose setMode
 * picks what it lists, plus the player, one icon popup and boolean dialog flags that take input
 * before the page does. handleTouch turns taps into key codes, choosing targets by screenId, which
 * follows the visible page or sub-dialog.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
   /**
    * Shared list widget used by the equip, bag, skill and shop pages. Each page selects its
    * contents with setMode when it is entered or when a tab changes.
    */
   public static ItemList inventory;
   /**
    * Page whose update handler runs each frame. setState sets it to the same id it pushes onto, or
    * finds on, the stack.
    */
   private static int currentState;
   /**
    * Page ids reached so far, with room for 15. setState pushes new ids and cuts back to an
    * earlier entry when that id is already present.
    */
   private static int[] stateStack;
   /**
    * Index of the top stack entry, or -1 while the stack is empty. draw reads
    * stateStack[stackTop], so setState must run before the first draw.
    */
   private static int stackTop;
   /**
    * Set from GameScreen.player when the category page is entered. Later pages read gold,
    * attributes and items through it.
    */
   public static PlayerActor player;
   /**
    * Created on first use by showPopup and then reused for every icon on every page. It is moved
    * and given a new icon just before each drawPopup call.
    */
   public static MessagePopup popup;
   public static GameScreen gameScreen;
   private static String shopTitle;
   /**
    * Frame counter for the footer title colour. drawState cycles it through ten frames.
    */
   public static int tick;
   /**
    * Highlighted button on the category page, kept in 0..5 by wrap-around in updateCategory.
    * handleTouch can also set it directly.
    */
   public static int cursor;
   /**
    * One row per active quest: [i][0] is the title with a status suffix and [i][1] is the
    * description. loadQuests rebuilds it.
    */
   public static String[][] entries;
   /**
    * Index of the first quest shown. The selected quest is always scrollTop + scrollIndex.
    */
   public static int scrollTop;
   /**
    * Highlight position inside the visible quest window, from 0 to at most 3.
    */
   public static int scrollIndex;
   /**
    * Labels for the three slot rows of the equip page, indexed by absolute list position.
    */
   private static final String[] categoryNames;
   /**
    * Stat changes from equipping the candidate item, computed from item stats 1, 3, 4, 5 and 6 in
    * that order. drawEquip reads them in the same order.
    */
   public static short[] statDelta;
   /**
    * State of the equip page: false while choosing one of the three slots, true while choosing an
    * item for that slot.
    */
   private static boolean actionMode;
   /**
    * Attribute value of the chosen slot (attribute 20, 21 or 24), captured when the item list
    * opens.
    */
   private static int pendingSlot;
   /**
    * Message dialog on the equip page, set when player.equip refuses an item. The next key press
    * clears it.
    */
   public static boolean showingMessage;
   public static String levelMessage;
   /**
    * Three colours used by every drawFrame call on these pages: fill, outer border and inner
    * border.
    */
   private static int frameFillColor;
   private static int frameBorderColor;
   private static int frameInnerColor;
   /**
    * Items eligible for inlay. When getInlayableItems returns null, the inlay page does nothing
    * and draws nothing.
    */
   public static ItemType[] ownedItems;
   /**
    * Index into ownedItems. It wraps in both directions while at least two items exist.
    */
   public static int selectedItem;
   /**
    * itemName, itemInfo and itemEffect are text cached by refreshCraftInfo and drawn as they are
    * by drawCraft.
    */
   public static String itemName;
   public static String itemInfo;
   public static String itemEffect;
   /**
    * Set by refreshCraftInfo. updateCraft checks it before rolling, so a full item shows
    * slotFullMessage instead of consuming stones.
    */
   public static boolean slotsFull;
   /**
    * Set by refreshCraftInfo when the player owns fewer stones than the next level needs.
    * updateCraft then blocks the attempt.
    */
   public static boolean notEnoughStones;
   /**
    * Each xxxShown flag shows its message dialog, and any key press clears it. While one is set,
    * the page handler does nothing else.
    */
   public static boolean successShown;
   public static String successMessage;
   public static boolean slotFullShown;
   public static String slotFullMessage;
   public static boolean stoneShortShown;
   public static String stoneShortMessage;
   /**
    * Prompt shown after a failed inlay attempt. It takes confirm and cancel, unlike the
    * single-message dialogs.
    */
   public static boolean failPrompt;
   public static String failMessage;
   /**
    * Selected tab of the bag page, from 0 to 3. Tab 0 uses list mode 4 and offers use or sell;
    * tabs 1 to 3 use modes 5 to 7 and go straight to selling.
    */
   private static int menuCursor;
   /**
    * Two-option popup for tab 0. actionIndex 0 uses the selected item and 1 opens the sell dialog.
    */
   private static boolean actionOpen;
   private static int actionIndex;
   /**
    * Sell-count dialog. quantity wraps between 1 and the selected stack's count.
    */
   private static boolean quantityOpen;
   private static int quantity;
   private static String sellLabel;
   private static boolean cannotSellShown;
   private static String cannotSellMessage;
   private static boolean skillUpShown;
   private static String skillUpMessage;
   private static boolean noSkillPointShown;
   private static String noSkillPointMessage;
   private static boolean maxLevelShown;
   private static String maxLevelMessage;
   /**
    * Only stored and returned here. updateState resets it to 0 whenever key 16 opens the shop.
    */
   private static byte section;
   /**
    * Shop tab. 0 lists inventory mode 8 and adds purchases with addItem; 1 lists mode 9 and adds
    * them with addGoods.
    */
   private static int buyMode;
   /**
    * buyOpen shows the purchase-count dialog, and buyCount is the number of units being bought,
    * never below 1 once the dialog opens.
    */
   private static boolean buyOpen;
   private static int buyCount;
   private static boolean buySuccessShown;
   /**
    * Prompt shown when a purchase costs more than the player's gold. Confirming it starts payment
    * option 3.
    */
   public static boolean goldPromptShown;
   private static String buySuccessMessage;
   private static String goldShortMessage;
   /**
    * Set when the gold prompt hands over to a purchase. Nothing in this class reads it.
    */
   public static boolean paymentRequested;
   /**
    * GameScreen.lastScreenId captured before leaving the shop for a gold purchase.
    */
   public static int savedState;
   /**
    * Fixed screen rectangles {x, y, w, h}, tested by hitTest without scroll offset. [0] holds the
    * six category buttons, [1] the two count-dialog buttons, [2] the two prompt buttons, [3] a
    * button tested only on the category page, and [4] a button tested on every page.
    */
   private static final short[][][] buttonRects;
   /**
    * Id that handleTouch switches on. setState sets it to the page id, opening the action popup or
    * count dialog changes it to 9 or 12, and closing them restores 3 or 11.
    */
   public static int screenId;

   static {
      inventory = ItemList.instance;
      stateStack = new int[15];
      // -1 marks an empty stack. The first setState call pushes into slot 0.
      stackTop = -1;
      shopTitle = "进入随身的商店";
      tick = 0;
      cursor = 0;
      categoryNames = new String[]{"武器", "护甲", "饰品"};
      statDelta = new short[5];
      actionMode = false;
      levelMessage = "等级不够，无法装备";
      frameFillColor = 6764332;
      frameBorderColor = 13536842;
      frameInnerColor = 16762213;
      successMessage = "恭喜，镶嵌成功！";
      slotFullMessage = "装备插槽已满";
      stoneShortMessage = "宝石不够";
      failMessage = "很遗憾，打造失败！&是否购买打造保级？";
      menuCursor = 0;
      actionOpen = false;
      quantityOpen = false;
      quantity = 1;
      sellLabel = "出售";
      cannotSellShown = false;
      cannotSellMessage = "无法出售！";
      skillUpShown = false;
      skillUpMessage = "恭喜，技能已升级！";
      noSkillPointShown = false;
      noSkillPointMessage = "没有技能点了";
      maxLevelShown = false;
      maxLevelMessage = "技能已达最高等级";
      section = 0;
      buyMode = 0;
      buyOpen = false;
      buyCount = 0;
      buySuccessShown = false;
      goldPromptShown = false;
      buySuccessMessage = "购买成功";
      goldShortMessage = "金钱不足，是否购买金币？";
      paymentRequested = false;
      // These are absolute screen coordinates. For example, the first category button covers x
      // 90..120 and y 235..280. The buttons are 28 pixels apart but 30 pixels wide, so neighbours
      // overlap.
      buttonRects = new short[][][]{{{90, 235, 30, 45}, {118, 235, 30, 45}, {146, 235, 30, 45}, {174, 235, 30, 45}, {202, 235, 30, 45}, {230, 235, 30, 45}}, {{95, 240, 40, 25}, {220, 240, 40, 25}}, {{0, 220, 45, 24}, {315, 220, 45, 24}}, {{315, 330, 45, 30}}, {{70, 330, 220, 30}}};
   }

   /**
    * 绘制一个简易的竖向比例条，用于表示滚动列表的当前位置。
    *
    * <p>滑块高度按可见数与总数的比例计算，位置按 {@code selected} 在总数范围内的偏移
    * 线性插值。若总数不超过可见数（即无需滚动）则不绘制。注意：该方法会修改传入的
    * 图形上下文的裁剪区（{@code setClip}）。</p>
    *
    * @param graphics 图形上下文
    * @param state    当前画面状态
    * @param rowIndex 行号
    * @param total    列表总项数
    * @param visible  可见项数
    * @param selected 当前选中项索引
    * @param barColor 滑块颜色
    */
   public static final void fillBar(Graphics graphics, int state, int rowIndex, int total, int visible, int selected, int barColor) {
      if (total > visible) {
         // The layout rectangle is in scene coordinates, so the scroll offset is subtracted to get
         // the on-screen position.
         short[] row = SceneManager.getRect(state, rowIndex);
         int x = row[0] - SceneManager.offsetX;
         int y = row[1] - SceneManager.offsetY;
         short w = row[2];
         short h = row[3];
         int barHeight;
         int barY;
         if (total <= visible) {
            barHeight = h;
            barY = y;
         } else {
            // Example: total 10, visible 4, height 100 gives a knob 40 high. selected 9 gives y +
            // 9 * 60 / 9 = y + 60, flush with the bottom, and selected 0 sits at the top.
            barHeight = visible * h / total;
            barY = y + selected * (h - barHeight) / (total - 1);
         }

         graphics.setClip(x, barY, w, barHeight);
         graphics.setColor(barColor);
         graphics.fillRect(x, barY, w, barHeight);
      }
   }

   /**
    * 计算 {@code item} 与当前已装备同槽位物品的属性差值，结果写入 {@code statDelta}。
    * 差值为 {@code (新 - 旧)}，旧物品为空时按 0 计。
    *
    * <p>item 为 {@code null} 时将所有差值清零。</p>
    *
    * @param item 待装备物品
    */
   public static final void computeStatDelta(ItemType item) {
      int equipIndex;
      short[] newData;
      if (item == null) {
         for(equipIndex = 0; equipIndex < statDelta.length; ++equipIndex) {
            statDelta[equipIndex] = 0;
         }

      } else {
         newData = item.getStats();
         short[] oldData = null;
         ItemType oldItem = null;
         equipIndex = -1;
         // Item kinds 0, 1 and 4 map to attributes 20, 21 and 24. These are the same slot
         // attributes updateEquip reads for rows 0, 1 and 2.
         switch(item.getKind()) {
         case 0:
            equipIndex = 20;
            break;
         case 1:
            equipIndex = 21;
            break;
         case 4:
            equipIndex = 24;
            break;
         }

         // The slot attribute holds the key of the equipped item in player.items as a number. A
         // negative value means the slot is empty, and then the old stats count as zero.
         if (player.attributes[equipIndex] >= 0) {
            oldItem = (ItemType)player.items.get(String.valueOf(player.attributes[equipIndex]));
            if (oldItem != null) {
               oldData = oldItem.getStats();
            } else {
               System.out.println("------------------当前武器为空");
            }
         }

         // Example: a new item with stat 1 of 30, replacing one with 25, gives statDelta[0] = 5.
         // With the slot empty it would be 30.
         statDelta[0] = (short)(newData[1] - (oldData != null ? oldData[1] : 0));
         statDelta[1] = (short)(newData[3] - (oldData != null ? oldData[3] : 0));
         statDelta[2] = (short)(newData[4] - (oldData != null ? oldData[4] : 0));
         statDelta[3] = (short)(newData[5] - (oldData != null ? oldData[5] : 0));
         statDelta[4] = (short)(newData[6] - (oldData != null ? oldData[6] : 0));
      }
   }

   /**
    * Centres the shared popup on a layout element and gives it the icon. An iconId of -1 skips all
    * of this, leaving the popup where it was.
    */
   public static final void showPopup(int state, int rowIndex, int iconId) {
      if (iconId != -1) {
         short[] rect = SceneManager.getRect(state, rowIndex);
         // Example: rect x 100, width 40 and offsetX 0 give a centre x of 120.
         int x = rect[0] + rect[2] / 2 - SceneManager.offsetX;
         int y = rect[1] + rect[3] / 2 - SceneManager.offsetY;
         if (popup == null) {
            // Building the popup reads the icon image sheet, so the animation data is refreshed
            // right after creation.
            popup = new MessagePopup(Constants.images[Constants.iconIndex], x, y, iconId);
            AnimationLoader.refresh(Constants.animationData);
         }

         popup.x = x;
         popup.y = y;
         popup.setIcon(iconId);
      }
   }

   public static final void update() {
      // Input only. The frame's drawing happens separately in draw.
      updateState(currentState);
   }

   /**
    * Paints bottom to top: cleared screen, world layers, a 360x360 translucent overlay, then the
    * top page and footer.
    */
   public static final void draw(Graphics graphics) {
      GameScreen.clearScreen(graphics, 0);
      AnimationLoader.refresh(Constants.animationData);
      GameScreen.drawWorldLayers(graphics);
      // The clip is reset to the full screen because fillBar and the skill bars change it during
      // the previous frame.
      graphics.setClip(0, 0, 360, 360);
      Gfx.fillAlphaRect(graphics, 0, 0, 360, 360, 1610612736);
      graphics.setFont(Fonts.defaultFont);
      drawState(graphics, stateStack[stackTop]);
   }

   /**
    * Moves to a page. If the id is already on the stack, entries above it are dropped, so stack
    * [0, 2] with setState(0) returns to [0]; otherwise the id is pushed.
    */
   public static final void setState(int newState) {
      gameScreen = CMIDlet.gameScreen;
      screenId = newState;
      boolean found = false;

      // Searches from the bottom, so the first matching entry wins.
      for(int i = 0; i <= stackTop; ++i) {
         if (stateStack[i] == newState) {
            found = true;
            stackTop = i;
            currentState = stateStack[stackTop];
            break;
         }
      }

      if (!found) {
         currentState = newState;
         ++stackTop;
         stateStack[stackTop] = currentState;
      }

      // Runs on every call, including when returning to a page already on the stack. Page state
      // such as list mode and cursors is therefore reset each time.
      enterState(currentState);
   }

   private static void enterState(int state) {
      // Page 1 (stats) needs no setup. Pages without a case keep their previous fields.
      switch(state) {
      case 0:
         enterCategory();
         break;
      case 1:
         break;
      case 2:
         enterEquip();
         break;
      case 3:
         enterInlay();
         break;
      case 4:
         enterCraft();
         break;
      case 5:
         enterSkill();
         break;
      case 6:
         loadQuests();
         break;
      case 11:
         enterBuy();
      }

   }

   private static void updateState(int state) {
      // The page handler runs first, then the global keys below, which apply on every page.
      switch(state) {
      case 0:
         updateCategory();
         break;
      case 1:
         updateStats();
         break;
      case 2:
         updateEquip();
         break;
      case 3:
         updateInlay();
         break;
      case 4:
         updateCraft();
         break;
      case 5:
         updateSkill();
         break;
      case 6:
         updateQuests();
         break;
      case 11:
         updateBuy();
      }

      if (InputState.anyKeyPressed()) {
         // Any key press restarts scrolling of long text from its beginning.
         SceneManager.textScroll = 0;
      }

      // Key 16 jumps from any page to the shop (page 11) with section 0 and cursor 0. Clearing
      // input stops the same press from acting again.
      if (InputState.isPressed(16)) {
         setSection((byte)0);
         setState(11);
         cursor = 0;
         InputState.clear();
      }

   }

   private static void drawState(Graphics graphics, int state) {
      switch(state) {
      case 0:
         drawCategory(graphics);
         break;
      case 1:
         drawStats(graphics);
         break;
      case 2:
         drawEquip(graphics);
         break;
      case 3:
         drawInlay(graphics);
         break;
      case 4:
         drawCraft(graphics);
         break;
      case 5:
         drawSkill(graphics);
         break;
      case 6:
         drawQuests(graphics);
         break;
      case 11:
         drawBuy(graphics);
      }

      // Colour cycle: tick 0..7 picks one colour and 8 the other. At 9 the tick resets without
      // choosing a colour, so the title keeps the last colour the page set; one full cycle is ten
      // frames.
      if (tick > 8) {
         tick = 0;
      } else if (tick > 7) {
         graphics.setColor(16777215);
      } else {
         graphics.setColor(304360);
      }

      ++tick;
      // Dark footer strip behind the title, drawn after the page so it covers the bottom edge.
      Gfx.fillAlphaRect(graphics, 0, 333, 360, 30, -1879048192);
      graphics.drawString(shopTitle, 180, 357, Graphics.BOTTOM | Graphics.HCENTER);
   }

   public static final void drawRows(Graphics graphics, int group) {
      // Draws every element of the layout group in index order, so later elements paint over
      // earlier ones.
      for(int index = 0; index < SceneManager.layouts[group].length; ++index) {
         SceneManager.drawElement(graphics, group, index);
      }

   }

   private static void enterCategory() {
      // The category page is the usual entry point, so the player reference is refreshed here
      // before any sub-page uses it.
      player = GameScreen.player;
   }

   private static void updateCategory() {
      // Left and right wrap the highlight over six buttons: from 0, left goes to 5, and from 5,
      // right goes to 0.
      if (InputState.isPressed(4)) {
         if (cursor > 0) {
            --cursor;
         } else {
            cursor = 5;
         }
      }

      if (InputState.isPressed(8)) {
         if (cursor < 5) {
            ++cursor;
         } else {
            cursor = 0;
         }
      }

      // Confirm opens page cursor + 1, so the six buttons lead to pages 1 to 6.
      if (InputState.isPressed(20480)) {
         setState(cursor + 1);
      }

      // Key mask 8192 is the exit key on every page. Here it leaves the menu for game state 4.
      if (InputState.isPressed(8192)) {
         GameScreen.switchState(4);
      }

   }

   private static void drawCategory(Graphics graphics) {
      SceneManager.drawElement(graphics, 0, 1);
      // Only the highlighted button's element, 2 + cursor, is drawn, at no extra offset.
      SceneManager.drawElementAt(graphics, 0, 2 + cursor, new short[]{0, 0});
      SceneManager.drawElement(graphics, 0, 8);
      graphics.setColor(15793873);
      graphics.drawString("返回", 359, 359, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private static void updateStats() {
      if (InputState.isPressed(8192) || InputState.isPressed(20480)) {
         setState(0);
      }

   }

   private static void drawStats(Graphics graphics) {
      drawRows(graphics, 1);
      // Each value goes into its own text element of layout group 1. Some show one attribute and
      // some show a slash-joined pair of attributes.
      SceneManager.drawText(graphics, GameScreen.player.attributes[5] + "", 1, 19, 0, 240895, -1, 19);
      SceneManager.drawText(graphics, GameScreen.player.attributes[4] + "", 1, 20, 0, 240895, -1, 20);
      SceneManager.drawText(graphics, GameScreen.player.attributes[6] + "%", 1, 25, 0, 240895, -1, 25);
      SceneManager.drawText(graphics, GameScreen.player.attributes[2] + "/" + GameScreen.player.attributes[3], 1, 21, 0, 240895, -1, 21);
      SceneManager.drawText(graphics, GameScreen.player.attributes[0] + "/" + GameScreen.player.attributes[1], 1, 22, 0, 240895, -1, 22);
      SceneManager.drawText(graphics, GameScreen.player.attributes[35] + "/" + GameScreen.player.attributes[11], 1, 23, 0, 240895, -1, 23);
      SceneManager.drawText(graphics, GameScreen.player.attributes[19] + "", 1, 24, 0, 240895, -1, -1);
      SceneManager.drawText(graphics, GameScreen.player.gold + "", 1, 18, 0, 240895, -1, -1);
      // Attribute 37 selects which of the two footer groups, 14 or 15, is drawn.
      if (GameScreen.player.attributes[37] == 0) {
         drawRows(graphics, 14);
      } else {
         drawRows(graphics, 15);
      }

   }

   /**
    * Builds the quest rows from SceneScript's active quest indexes. Status 99 gets one suffix and
    * every other status gets the other.
    */
   private static void loadQuests() {
      int[] idx = SceneScript.getActiveQuests();
      entries = new String[idx.length][2];

      for(int i = 0; i < idx.length; ++i) {
         entries[i][0] = ItemInfo.all[idx[i]].title;
         if (ItemInfo.all[idx[i]].status == 99) {
            entries[i][0] = entries[i][0] + "(未提交)";
         } else {
            entries[i][0] = entries[i][0] + "(未完成)";
         }

         entries[i][1] = ItemInfo.all[idx[i]].description;
      }

      // Scrolling and the text selection restart at the first quest each time the page is entered.
      scrollTop = 0;
      scrollIndex = 0;
      SceneManager.textId = -1;
      SceneManager.selectText(0);
   }

   private static void updateQuests() {
      if (InputState.isPressed(8192)) {
         setState(0);
      } else if (InputState.isPressed(1)) {
         if (scrollIndex > 0) {
            --scrollIndex;
         } else if (scrollTop > 0) {
            --scrollTop;
         }

         SceneManager.selectText(scrollIndex + scrollTop);
      } else if (InputState.isPressed(2)) {
         // Down moves the highlight to the last visible row, then scrolls. With 6 quests,
         // scrollIndex stops at 3 and scrollTop at 2. With none, neither value moves.
         int visible = Math.min(4, entries.length);
         if (scrollIndex < visible - 1) {
            ++scrollIndex;
         } else if (scrollTop < entries.length - 4) {
            ++scrollTop;
         }

         SceneManager.selectText(scrollIndex + scrollTop);
      }

   }

   private static void drawQuests(Graphics graphics) {
      drawRows(graphics, 6);
      drawFrame(graphics, SceneManager.getRect(6, 5), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(6, 9), frameFillColor, frameBorderColor, frameInnerColor, true);
      if (entries.length > 0) {
         // The highlight element is drawn only when there is at least one quest to highlight.
         SceneManager.drawElementAt(graphics, 6, 14 + scrollIndex, null);
      }

      int visible = Math.min(4, entries.length);

      for(int i = 0; i < visible; ++i) {
         short[] row = SceneManager.getRect(6, 18 + i);
         Rect area = new Rect(row[0] - SceneManager.offsetX, row[1] - SceneManager.offsetY, row[2], row[3]);
         SceneManager.drawTextIn(graphics, entries[scrollTop + i][0], area, 240895, -1, i + scrollTop);
      }

      // Guards the description lookup, because with no quests the selected index 0 is out of
      // range.
      if (scrollIndex + scrollTop < entries.length) {
         SceneManager.drawText(graphics, entries[scrollIndex + scrollTop][1], 6, 12, SceneManager.getAnchor(6, 12), 240895, -1, scrollIndex + scrollTop);
      }

   }

   private static void enterEquip() {
      // Opens on the three-slot view, with the stat preview zeroed and list mode 0.
      actionMode = false;
      computeStatDelta(null);
      inventory.setMode(0, true);
   }

   private static void updateEquip() {
      if (showingMessage) {
         if (InputState.anyKeyPressed()) {
            showingMessage = false;
         }

      } else {
         ItemType newItem = null;
         boolean changed = inventory.update();
         newItem = inventory.getSelected();
         // Stats are recomputed only when the list selection changed while choosing an item, not
         // every frame.
         if (changed && actionMode) {
            computeStatDelta(newItem);
         }

         if (actionMode) {
            if (InputState.isPressed(8192)) {
               actionMode = false;
               computeStatDelta(null);
               inventory.setMode(0, false);
            }

            if (InputState.isPressed(20480)) {
               // List position 0 is the back row (drawEquip labels it so) and closes without
               // equipping. For any other row, player.equip runs, and a refusal opens the level
               // message instead of closing.
               if (inventory.getSelectedIndex() != 0 && !player.equip(newItem)) {
                  showingMessage = true;
               } else {
                  actionMode = false;
                  computeStatDelta(null);
                  inventory.setMode(0, false);
               }
            }

         } else {
            if (InputState.isPressed(8192)) {
               // When the menu was opened from game screens 15, 16 or 18, exit returns to game
               // state 16 instead of the category page.
               if (GameScreen.lastScreenId == 15 || GameScreen.lastScreenId == 16 || GameScreen.lastScreenId == 18) {
                  GameScreen.switchState(16);
                  return;
               }

               setState(0);
            } else if (InputState.isPressed(20480)) {
               actionMode = true;
               // Rows 0, 1 and 2 open list modes 1, 2 and 3 and capture slot attributes 20, 21 and
               // 24, matching the kind mapping in computeStatDelta.
               switch(inventory.getSelectedIndex()) {
               case 0:
                  inventory.setMode(1, true);
                  pendingSlot = player.attributes[20];
                  break;
               case 1:
                  inventory.setMode(2, true);
                  pendingSlot = player.attributes[21];
                  break;
               case 2:
                  inventory.setMode(3, true);
                  pendingSlot = player.attributes[24];
               }
            }

         }
      }
   }

   private static void drawEquip(Graphics graphics) {
      drawRows(graphics, 2);
      drawFrame(graphics, SceneManager.getRect(2, 5), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(2, 10), frameFillColor, frameBorderColor, frameInnerColor, true);

      for(int stat = 0; stat < statDelta.length; ++stat) {
         int statIndex = 0;
         // Maps the preview index to the attribute shown, using the same order computeStatDelta
         // uses for item stats.
         switch(stat) {
         case 0:
            statIndex = 1;
            break;
         case 1:
            statIndex = 3;
            break;
         case 2:
            statIndex = 4;
            break;
         case 3:
            statIndex = 5;
            break;
         case 4:
            statIndex = 6;
            break;
         default:
         }

         byte anchor = 0;
         String arrow = " ";
         int color;
         // The sign of the change picks the colour and the arrow label. Zero shows a blank arrow
         // in the normal text colour.
         if (statDelta[stat] > 0) {
            color = 0xFF00;
            arrow = "升";
         } else if (statDelta[stat] < 0) {
            color = 16711680;
            arrow = "降";
         } else {
            color = 240895;
         }

         // The fifth stat is drawn in its own element pair with a percent sign. The others use
         // elements 16 - stat and 36 - stat.
         if (stat == 4) {
            SceneManager.drawText(graphics, GameScreen.player.attributes[statIndex] + statDelta[stat] + "%", 2, 38, anchor, color, -1, 16 - stat);
            SceneManager.drawText(graphics, arrow, 2, 39, anchor, color, -1, 36 - stat);
         } else {
            // Shows the projected value. For example, attribute 1 at 50 with a delta of -5 prints
            // 45.
            SceneManager.drawText(graphics, GameScreen.player.attributes[statIndex] + statDelta[stat] + "", 2, 16 - stat, anchor, color, -1, 16 - stat);
            SceneManager.drawText(graphics, arrow, 2, 36 - stat, anchor, color, -1, 36 - stat);
         }
      }

      if (actionMode) {
         int count = Math.min(inventory.getVisibleCount(), inventory.getCount());
         SceneManager.drawElementAt(graphics, 2, 19 + inventory.cursor, null);

         for(int i = 0; i < count; ++i) {
            // Absolute position 0 of the item list is the back row, whatever the scroll position.
            if (i + inventory.top == 0) {
               SceneManager.drawText(graphics, pendingSlot < 0 ? "返回" : "返回", 2, 19, 0, 240895, -1, 19);
            } else {
               ItemType item = inventory.getItem(i + inventory.top);
               SceneManager.drawText(graphics, "装备" + item.getName(), 2, 19 + i, 0, 240895, -1, 19);
            }
         }
      } else {
         SceneManager.drawElementAt(graphics, 2, 19 + inventory.cursor, null);
         ItemType equipped = null;

         for(int i = 0; i < inventory.getVisibleCount(); ++i) {
            // Each slot row uses three layout elements spaced three apart: label at 22 + 3i, icon
            // at 23 + 3i, item name at 24 + 3i.
            SceneManager.drawText(graphics, categoryNames[i + inventory.top], 2, 22 + i * 3, 0, 240895, -1, 22);
            equipped = inventory.getItem(i + inventory.top);
            if (equipped != null) {
               SceneManager.drawText(graphics, equipped.getName(), 2, 24 + i * 3, 0, 240895, -1, 24);
               showPopup(2, 23 + i * 3, equipped.getIconId());
               GameScreen.drawPopup(graphics, popup);
            } else {
               SceneManager.drawText(graphics, "未装备", 2, 24 + i * 3, 0, 240895, -1, 24);
            }
         }
      }

      if (inventory.getCount() > 0) {
         // Scroll indicator in element 31, drawn only when the list has entries.
         fillBar(graphics, 2, 31, inventory.getCount(), inventory.getVisibleCount(), inventory.getSelectedIndex(), 16711680);
      }

      if (inventory.getSelected() != null) {
         SceneManager.drawText(graphics, inventory.getSelected().getDescription(), 2, 18, 17, 240895, -1, 19 + inventory.getSelectedIndex());
      }

      if (showingMessage) {
         // Drawn last so the dialog sits above the page.
         Gfx.drawDialog(graphics, levelMessage, null, null, 240895, 0);
      }

   }

   private static void enterInlay() {
      // Dialogs close and the bag opens on tab 0, list mode 4.
      quantityOpen = false;
      actionOpen = false;
      menuCursor = 0;
      inventory.setMode(4, true);
   }

   private static void updateInlay() {
      // Input priority: cannot-sell message, then the count dialog, then the use/sell popup, then
      // the list itself.
      if (cannotSellShown) {
         if (InputState.anyKeyPressed()) {
            cannotSellShown = false;
         }

      } else if (quantityOpen) {
         if (InputState.isPressed(4)) {
            if (quantity > 1) {
               --quantity;
            } else {
               // Pressing left at 1 wraps to the full stack count, and pressing right at the full
               // count wraps back to 1.
               quantity = inventory.getSelected().getCount();
            }
         } else if (InputState.isPressed(8)) {
            if (quantity < inventory.getSelected().getCount()) {
               ++quantity;
            } else {
               quantity = 1;
            }
         } else if (InputState.isPressed(20480)) {
            // Tab 1 removes through removeItem. Tabs 0, 2 and 3 remove through removeGoods.
            switch(menuCursor) {
            case 1:
               player.removeItem(inventory.getSelected(), quantity);
               break;
            default:
               player.removeGoods(inventory.getSelected(), quantity);
            }

            // Items whose name contains the checked character sell for a twentieth of their price,
            // and others for half. Example: price 100 and quantity 3 pay 15 or 150 gold.
            if (inventory.getSelected().getName().indexOf("石") != -1) {
               player.addGold(quantity * inventory.getSelected().getPrice() / 20);
            } else {
               player.addGold(quantity * inventory.getSelected().getPrice() / 2);
            }

            quantityOpen = false;
            screenId = 3;
            // The list is refreshed because counts changed and the stack may be gone.
            inventory.refresh();
         } else if (InputState.isPressed(8192)) {
            quantityOpen = false;
            screenId = 3;
         }

      } else if (actionOpen) {
         // Up and down toggle between the popup's two options.
         if (InputState.isPressed(1) || InputState.isPressed(2)) {
            if (actionIndex == 0) {
               actionIndex = 1;
            } else {
               actionIndex = 0;
            }
         }

         if (InputState.isPressed(20480)) {
            switch(actionIndex) {
            case 0:
               actionOpen = false;
               // Option 0 uses the item at once. Refreshing the list accounts for it being
               // consumed.
               GameScreen.player.useItem(inventory.getSelected());
               inventory.refresh();
               screenId = 3;
               break;
            case 1:
               actionOpen = false;
               quantityOpen = true;
               screenId = 12;
               quantity = 1;
            }
         }

         if (InputState.isPressed(8192)) {
            actionOpen = false;
            screenId = 3;
         }

      } else {
         // List navigation and tab changes only run while no dialog or popup is open.
         inventory.update();
         int oldMenuCursor = menuCursor;
         if (InputState.isPressed(4)) {
            if (menuCursor > 0) {
               --menuCursor;
            } else {
               menuCursor = 3;
            }
         }

         if (InputState.isPressed(8)) {
            if (menuCursor < 3) {
               ++menuCursor;
            } else {
               menuCursor = 0;
            }
         }

         // A tab change clears the text selection and loads that tab's list, modes 4 to 7.
         if (oldMenuCursor != menuCursor) {
            SceneManager.textId = -1;
            switch(menuCursor) {
            case 0:
               inventory.setMode(4, true);
               break;
            case 1:
               inventory.setMode(5, true);
               break;
            case 2:
               inventory.setMode(6, true);
               break;
            case 3:
               inventory.setMode(7, true);
            }
         }

         if (InputState.isPressed(20480)) {
            // Confirm on an empty list is ignored, because the branches below need a selected
            // item.
            if (inventory.getCount() <= 0) {
               return;
            }

            ItemType item = inventory.getSelected();
            switch(menuCursor) {
            case 0:
               actionOpen = true;
               actionIndex = 0;
               screenId = 9;
               break;
            case 1:
            case 2:
            case 3:
               // An item priced at zero or less cannot be sold and shows a message instead of the
               // count dialog.
               if (item.getPrice() <= 0) {
                  cannotSellShown = true;
                  return;
               }

               quantityOpen = true;
               screenId = 12;
               quantity = 1;
            }
         }

         if (InputState.isPressed(8192)) {
            setState(0);
         }

      }
   }

   private static void drawInlay(Graphics graphics) {
      // Tabs are layout elements 5 to 8 of group 3. The override gives the selected one its
      // focused frame and image only while group 3 draws.
      int tabRow = 5 + menuCursor;
      // highlight the selected tab while the layout is drawn, then reset it
      SceneManager.setFrameOverride(3, tabRow, SceneManager.getFocusFrame(3, tabRow));
      SceneManager.setImageOverride(3, tabRow, SceneManager.getFocusImage(3, tabRow));
      drawRows(graphics, 3);
      drawFrame(graphics, SceneManager.getRect(3, 15), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(3, 24), frameFillColor, frameBorderColor, frameInnerColor, true);
      SceneManager.setFrameOverride(3, tabRow, (short)-1);
      SceneManager.setImageOverride(3, tabRow, (short)-1);
      // Rows show at most as many items as the list holds. Each row uses name 30 + 3i, count 31 +
      // 3i and icon 29 + 3i.
      int count = Math.min(inventory.getCount(), inventory.getVisibleCount());
      ItemType item = null;
      SceneManager.drawElementAt(graphics, 3, 25 + inventory.cursor, null);

      for(int i = 0; i < count; ++i) {
         item = inventory.getItem(i + inventory.top);
         SceneManager.drawText(graphics, item.getName(), 3, 30 + i * 3, 0, 240895, -1, 30);
         SceneManager.drawText(graphics, item.getCount() + "", 3, 31 + i * 3, 0, 240895, -1, 31);
         showPopup(3, 29 + i * 3, item.getIconId());
         GameScreen.drawPopup(graphics, popup);
      }

      if (inventory.getSelected() != null) {
         SceneManager.drawText(graphics, inventory.getSelected().getDescription(), 3, 21, 17, 240895, -1, inventory.getSelectedIndex());
      }

      if (inventory.getCount() > 0) {
         fillBar(graphics, 3, 42, inventory.getCount(), inventory.getVisibleCount(), inventory.getSelectedIndex(), 16711680);
      }

      // The popup and the count dialog are drawn over the list. Only one is open at a time.
      if (actionOpen) {
         SceneManager.setFrameOverride(9, 2 + actionIndex, SceneManager.getFocusFrame(9, 2 + actionIndex));
         SceneManager.setImageOverride(9, 2 + actionIndex, SceneManager.getFocusImage(9, 2 + actionIndex));
         drawRows(graphics, 9);
         SceneManager.setFrameOverride(9, 2 + actionIndex, (short)-1);
         SceneManager.setImageOverride(9, 2 + actionIndex, (short)-1);
      } else if (quantityOpen) {
         drawRows(graphics, 12);
         SceneManager.drawText(graphics, sellLabel, 12, 5, 17, 240895, -1, 5);
         SceneManager.drawText(graphics, inventory.getSelected().getName(), 12, 7, 17, 240895, -1, 7);
         SceneManager.drawText(graphics, quantity + "", 12, 4, 17, 240895, -1, 4);
         // Uses the same price divisor as updateInlay, so the shown total equals the gold the sale
         // adds.
         int priceDiv = 2;
         if (inventory.getSelected().getName().indexOf("石") != -1) {
            priceDiv = 20;
         }

         SceneManager.drawText(graphics, quantity * inventory.getSelected().getPrice() / priceDiv + "", 12, 6, 17, 240895, -1, 6);
      }

      if (cannotSellShown) {
         Gfx.drawDialog(graphics, cannotSellMessage, null, null, 240895, 0);
      }

   }

   private static void enterCraft() {
      // With null, the method returns before resetting selection and flags, and the update and
      // draw routines stay idle.
      ownedItems = GameScreen.player.getInlayableItems();
      if (ownedItems == null) {
         return;
      }

      selectedItem = 0;
      notEnoughStones = false;
      slotsFull = false;
      refreshCraftInfo();
   }

   private static void updateCraft() {
      // Input priority: success, stone-shortage and slot-full messages, then the failure prompt,
      // then normal controls.
      if (successShown) {
         if (InputState.anyKeyPressed()) {
            refreshCraftInfo();
            successShown = false;
         }

      } else if (stoneShortShown) {
         if (InputState.anyKeyPressed()) {
            stoneShortShown = false;
         }

      } else if (slotFullShown) {
         if (InputState.anyKeyPressed()) {
            slotFullShown = false;
         }

      } else if (failPrompt) {
         // Confirm while payment option 5 is available starts that purchase. The level rollback in
         // the next branch is skipped.
         if (InputState.isPressed(20480) && PaymentManager.available[5]) {
            refreshCraftInfo();
            PaymentManager.purchase((byte)5, false);
            Notice.save("CL_GAME_RL", 1);
         } else if (InputState.isPressed(8192) || PaymentManager.pendingRetry || !PaymentManager.available[5]) {
            refreshCraftInfo();
            // a failed inlay takes back the bonus of the current level
            short[] bonus = ownedItems[selectedItem].getInlayBonus(ownedItems[selectedItem].getInlayCount());

            for(int i = 0; i < bonus.length; ++i) {
               GameScreen.player.attributes[i] -= bonus[i];
            }

            ownedItems[selectedItem].removeInlay();
            failPrompt = false;
            setState(0);
         }

         // Runs every frame while the prompt is open, clearing the retry flag and recording the
         // notice.
         PaymentManager.pendingRetry = false;
         Notice.save("CL_GAME_RL", 1);
      } else {
         if (InputState.isPressed(8192)) {
            if (GameScreen.lastScreenId != 15 && GameScreen.lastScreenId != 16 && GameScreen.lastScreenId != 18) {
               setState(0);
            } else {
               GameScreen.switchState(16);
            }
         }

         if (ownedItems == null) {
            return;
         }

         if (InputState.isPressed(20480)) {
            if (slotsFull) {
               slotFullShown = true;
               return;
            }

            if (notEnoughStones) {
               stoneShortShown = true;
               return;
            }

            // Rolls 1 to 100 against the next level's success rate. With a rate of 80, rolls 1 to
            // 80 succeed.
            int roll = Gfx.random(1, 100);
            int level = ownedItems[selectedItem].getInlayCount() + 1;
            if (roll <= ownedItems[selectedItem].getSuccessRate(level)) {
               // Unequips the item, adds the inlay and equips it again, in that order, so
               // equipping sees the item at its new level.
               GameScreen.player.unequip(ownedItems[selectedItem]);
               ownedItems[selectedItem].addInlay();
               GameScreen.player.equip(ownedItems[selectedItem]);
               // Stones are consumed on success and on failure. The key is the item's stone id
               // combined with 4096.
               GameScreen.player.consumeItem(4096 | ownedItems[selectedItem].getStoneId(), ownedItems[selectedItem].getRequiredStones(level));
               successShown = true;
               Notice.save("CL_GAME_RL", 1);
               return;
            }

            GameScreen.player.consumeItem(4096 | ownedItems[selectedItem].getStoneId(), ownedItems[selectedItem].getRequiredStones(level));
            failPrompt = true;
            // Clearing input stops the confirm press from answering the new failure prompt in the
            // same frame.
            InputState.clear();
            return;
         }

         // With fewer than two items there is nothing to switch to, so the left and right handling
         // is skipped.
         if (ownedItems.length < 2) {
            return;
         }

         if (InputState.isPressed(4)) {
            --selectedItem;
            if (selectedItem < 0) {
               selectedItem = ownedItems.length - 1;
            }

            refreshCraftInfo();
         } else if (InputState.isPressed(8)) {
            ++selectedItem;
            if (selectedItem >= ownedItems.length) {
               selectedItem = 0;
            }

            refreshCraftInfo();
         }

      }
   }

   private static void drawCraft(Graphics graphics) {
      // The second null check below repeats this one, so nothing is drawn when no items are
      // eligible.
      if (ownedItems == null) {
         return;
      }

      drawRows(graphics, 4);
      if (ownedItems == null) {
         return;
      }

      drawFrame(graphics, SceneManager.getRect(4, 3), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(4, 6), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(4, 5), frameFillColor, frameBorderColor, frameInnerColor, true);
      AnimationLoader.refresh(Constants.animationData);
      showPopup(4, 14, ownedItems[selectedItem].getIconId());
      GameScreen.drawPopup(graphics, popup);
      SceneManager.drawText(graphics, itemName, 4, 13, 17, 240895, -1, 13);
      short[] rect = SceneManager.getRect(4, 19);
      // The info text may hold several lines, so it is wrapped inside element 19.
      SceneSkill.drawWrappedText(graphics, itemInfo, 0, rect[0] - SceneManager.offsetX, rect[1] - SceneManager.offsetY, rect[2], rect[3], Graphics.TOP | Graphics.HCENTER, 240895, -1);
      SceneManager.drawText(graphics, itemEffect, 4, 15, 17, 240895, -1, 15);
      if (successShown) {
         Gfx.drawDialog(graphics, successMessage, null, null, 240895, 0);
      }

      if (stoneShortShown) {
         Gfx.drawDialog(graphics, stoneShortMessage, null, null, 240895, 0);
      }

      if (slotFullShown) {
         Gfx.drawDialog(graphics, slotFullMessage, null, null, 240895, 0);
      }

      if (failPrompt) {
         Gfx.drawDialog(graphics, failMessage, "确定", "取消", 240895, 0);
      }

   }

   /**
    * Rebuilds the cached texts and the two blocking flags for ownedItems[selectedItem]. It runs on
    * entry, after each selection change and after a dialog closes.
    */
   public static final void refreshCraftInfo() {
      if (ownedItems == null) {
         return;
      }

      SceneManager.textId = -1;
      ItemType item = ownedItems[selectedItem];
      itemName = item.getName();
      if (item.isSlotsFull()) {
         itemInfo = "装备插槽已满！";
         itemEffect = " ";
         slotsFull = true;
      } else {
         int needed = item.getInlayCount() + 1;
         short kind = (short)item.getKind();
         // Kind 0, kind 1 and every other kind each name a different stone in the info text.
         String stoneName = kind == 0 ? "力量石" : (kind == 1 ? "金刚石" : "必杀石");
         int required = item.getRequiredStones(needed);
         int owned = GameScreen.player.countStones(item);
         if (required > owned) {
            notEnoughStones = true;
         } else {
            notEnoughStones = false;
         }

         // Example: an item with 2 inlays has needed = 3 and shows rates[3] = 85. The shown rate
         // comes from this table, while updateCraft rolls against getSuccessRate.
         int[] rates = new int[]{100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30};
         // The inlaid count shown is getInlayCount() - 1 out of data[5] - 1.
         itemInfo = "有" + stoneName + owned + "&" + "已镶嵌宝石" + (item.getInlayCount() - 1) + "/" + (item.data[5] - 1) + "&成功率：" + rates[needed] + "%";
         short[] bonus = item.getInlayBonus((short)(item.getInlayCount() + 1));
         // Bonus entries 4, 5 and 6 are shown for kind 0, kind 1 and other kinds.
         short atk = bonus[4];
         short def = bonus[5];
         short crit = bonus[6];
         if (kind == 0) {
            itemEffect = "攻击 + " + atk;
         } else if (kind == 1) {
            itemEffect = "防御 + " + def;
         } else {
            itemEffect = "暴击 + " + crit + "%";
         }

         slotsFull = false;
      }
   }

   private static void enterSkill() {
      inventory.setMode(10, true);
      // Clearing input stops the confirm that opened this page from immediately spending a point.
      InputState.clear();
   }

   private static void updateSkill() {
      PlayerActor actor = GameScreen.player;
      // While the no-point or max-level message is up, only the final else runs, and any key
      // closes it.
      if (!noSkillPointShown && !maxLevelShown) {
         if (skillUpShown && InputState.anyKeyPressed()) {
            maxLevelShown = false;
            noSkillPointShown = false;
            skillUpShown = false;
            InputState.clear();
            inventory.refresh();
         }

         inventory.update();
         if (InputState.isPressed(8192)) {
            if (GameScreen.lastScreenId != 15 && GameScreen.lastScreenId != 16 && GameScreen.lastScreenId != 18) {
               setState(0);
               return;
            }

            GameScreen.switchState(16);
            return;
         }

         // A held confirm also counts, so holding it spends one point per frame until a dialog
         // stops it.
         if (InputState.isPressed(20480) || InputState.isHeld(20480)) {
            // Attribute 36 is the pool of points spent here. When it is zero or less, nothing
            // changes.
            if (actor.attributes[36] <= 0) {
               noSkillPointShown = true;
               return;
            }

            if (inventory.getSelected().getNextLevel() < 0) {
               maxLevelShown = true;
               return;
            }

            // Column 6 of the skill's table row is the level at which the skill changes. Reaching
            // it, for example going from 4 to 5 with a cap of 5, swaps in the skill built from
            // column 2.
            short levelCap = SkillTable.rows[inventory.getSelected().getTableIndex()][6];
            actor.attributes[36]--;
            inventory.getSelected().data[4]++;
            if (inventory.getSelected().data[4] >= levelCap) {
               // the skill is replaced by its next stage
               ItemType upgraded = ItemType.create((short)2, SkillTable.rows[inventory.getSelected().getTableIndex()][2]);

               // The upgraded skill replaces the old item in every actor.skills slot that holds
               // the same object.
               for(int i = 0; i < actor.skills.length; ++i) {
                  if (actor.skills[i] == inventory.getSelected()) {
                     actor.skills[i] = upgraded;
                  }
               }

               skillUpShown = true;
               InputState.clear();
            }
         }

      } else if (InputState.anyKeyPressed()) {
         maxLevelShown = false;
         noSkillPointShown = false;
         skillUpShown = false;
         InputState.clear();
      }
   }

   private static void drawSkill(Graphics graphics) {
      drawRows(graphics, 5);
      drawFrame(graphics, SceneManager.getRect(5, 1), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(5, 3), frameFillColor, frameBorderColor, frameInnerColor, true);
      SceneManager.drawText(graphics, player.attributes[36] + "", 5, 15, 17, 240895, -1, 15);
      SceneManager.drawElementAt(graphics, 5, 8 + inventory.cursor, new short[]{0, 0});

      for(int i = 0; i < Math.min(inventory.getVisibleCount(), inventory.getCount()); ++i) {
         short[] row = SceneManager.getRect(5, 11 + i);
         Rect rect = new Rect(row[0] - SceneManager.offsetX, row[1] - SceneManager.offsetY, row[2], row[3]);
         short total = SkillTable.rows[inventory.getItem(i + inventory.top).getTableIndex()][6];
         short level = inventory.getItem(i + inventory.top).data[4];
         if (total > 0) {
            // Example: row width 100, level 2, cap 5 gives a fill 40 wide. A cap of 0 or less
            // draws no fill, which avoids dividing by zero.
            int displaywidth = row[2] * level / total;
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(16763648);
            graphics.fillRoundRect(row[0] - SceneManager.offsetX, row[1] - SceneManager.offsetY + 1, displaywidth, row[3] - 2, 3, 3);
         }

         // The last argument picks text style 0 for the highlighted row and 1 for the others.
         SceneManager.drawTextIn(graphics, inventory.getItem(i + inventory.top).getName() + " " + level + "/" + total, rect, 240895, -1, i == inventory.cursor ? 0 : 1);
      }

      SceneManager.drawText(graphics, inventory.getSelected().getDescription(), 5, 6, 17, 240895, -1, inventory.getSelectedIndex());
      if (GameScreen.player.attributes[37] == 0) {
         drawRows(graphics, 14);
      } else {
         drawRows(graphics, 15);
      }

      // Only one message is drawn. The success message takes precedence over the other two.
      if (skillUpShown) {
         Gfx.drawDialog(graphics, skillUpMessage, null, null, 240895, 0);
      } else if (noSkillPointShown) {
         Gfx.drawDialog(graphics, noSkillPointMessage, null, null, 240895, 0);
      } else if (maxLevelShown) {
         Gfx.drawDialog(graphics, maxLevelMessage, null, null, 240895, 0);
      }

   }

   public static final void setSection(byte s) {
      section = s;
   }

   public static final byte getSection() {
      return section;
   }

   public static final void enterBuy() {
      // Every dialog closes and the shop opens on tab 0, list mode 8.
      goldPromptShown = false;
      buySuccessShown = false;
      buyCount = 0;
      buyOpen = false;
      buyMode = 0;
      inventory.setMode(8, true);
   }

   public static final void closeInventory() {
      inventory.close();
   }

   public static final void updateBuy() {
      // Input priority: success message, then the gold prompt, then the count dialog, then the
      // list.
      if (buySuccessShown) {
         if (InputState.anyKeyPressed()) {
            buySuccessShown = false;
         }

      } else if (goldPromptShown) {
         if (InputState.isPressed(20480)) {
            // The current lastScreenId is saved, and the shop closes before payment option 3
            // starts.
            savedState = GameScreen.lastScreenId;
            GameScreen.switchState(4);
            closeInventory();
            paymentRequested = true;
            PaymentManager.purchase((byte)3, false);
            goldPromptShown = false;
         } else if (InputState.isPressed(8192)) {
            goldPromptShown = false;
         }

      } else if (buyOpen) {
         // The count can't go below 1 and has no upper limit. The cost is recomputed every frame
         // from the selected price.
         if (InputState.isPressed(4) && buyCount > 1) {
            --buyCount;
         }

         if (InputState.isPressed(8)) {
            ++buyCount;
         }

         int cost = inventory.getSelected().getPrice() * buyCount;
         if (InputState.isPressed(20480)) {
            // Example: price 30 and count 4 cost 120. With 100 gold this opens the gold prompt and
            // the dialog stays open.
            if (cost > player.gold) {
               goldPromptShown = true;
               return;
            }

            buyOpen = false;
            buySuccessShown = true;
            player.addGold(-cost);
            // Gold is deducted once for the total, then each unit is added separately through the
            // tab's add method.
            switch(buyMode) {
            case 0:
               for(int n = 0; n < buyCount; ++n) {
                  player.addItem(inventory.getSelected());
               }
               break;
            case 1:
               for(int n = 0; n < buyCount; ++n) {
                  player.addGoods(inventory.getSelected());
               }
            }

            screenId = 11;
         }

         if (InputState.isPressed(8192)) {
            buyOpen = false;
            screenId = 11;
            buyCount = 0;
         }

      } else {
         // Left and right switch between the two shop tabs and reload the list. Otherwise the list
         // handles navigation.
         if (InputState.isPressed(4) || InputState.isPressed(8)) {
            if (buyMode == 0) {
               buyMode = 1;
            } else {
               buyMode = 0;
            }

            inventory.setMode(buyMode == 0 ? 8 : 9, true);
         } else {
            inventory.update();
         }

         if (InputState.isPressed(8192) || InputState.isPressed(16)) {
            // Returns to game state 16 when the shop was opened from there, and to state 4
            // otherwise. The list is closed in both cases.
            if (GameScreen.lastScreenId == 16) {
               closeInventory();
               GameScreen.switchState(GameScreen.lastScreenId);
            } else {
               closeInventory();
               GameScreen.switchState(4);
            }
         }

         if (InputState.isPressed(20480)) {
            // Opening the count dialog always starts at one unit.
            buyCount = 1;
            buyOpen = true;
            screenId = 12;
         }

      }
   }

   public static final void drawBuy(Graphics graphics) {
      drawRows(graphics, 11);
      drawFrame(graphics, SceneManager.getRect(11, 8), frameFillColor, frameBorderColor, frameInnerColor, true);
      drawFrame(graphics, SceneManager.getRect(11, 21), frameFillColor, frameBorderColor, frameInnerColor, true);
      SceneManager.drawElementAt(graphics, 11, 10 + buyMode, new short[]{0, 0});
      SceneManager.drawElement(graphics, 11, 14);
      SceneManager.drawElement(graphics, 11, 16);
      SceneManager.drawText(graphics, player.gold + "", 11, 28, 17, 240895, -1, 28);
      int count = Math.min(inventory.getVisibleCount(), inventory.getCount());
      SceneManager.drawElementAt(graphics, 11, 23 + inventory.cursor, new short[]{0, 0});
      ItemType item = null;

      for(int i = 0; i < count; ++i) {
         item = inventory.getItem(i + inventory.top);
         // Each row places the name at element 31 + 2i, the icon at 30 + 2i and the price at 40 +
         // i.
         SceneManager.drawText(graphics, item.getName(), 11, 31 + i * 2, 0, 240895, -1, 37);
         showPopup(11, 30 + i * 2, item.getIconId());
         GameScreen.drawPopup(graphics, popup);
         SceneManager.drawText(graphics, item.getPrice() + "", 11, 40 + i, 0, 240895, -1, 40);
      }

      if (inventory.getCount() > 0) {
         fillBar(graphics, 11, 29, inventory.getCount(), inventory.getVisibleCount(), inventory.getSelectedIndex(), 16711680);
      }

      if (inventory.getSelected() != null) {
         SceneManager.drawText(graphics, inventory.getSelected().getDescription(), 11, 19, 17, 240895, -1, inventory.getSelectedIndex());
      }

      if (buyOpen) {
         drawRows(graphics, 12);
         SceneManager.drawText(graphics, "购买", 12, 5, 17, 240895, -1, 5);
         SceneManager.drawText(graphics, inventory.getSelected().getName(), 12, 7, 17, 240895, -1, 7);
         SceneManager.drawText(graphics, buyCount + "", 12, 4, 17, 240895, -1, 4);
         // Same cost formula as updateBuy, so the shown total matches the gold deducted.
         SceneManager.drawText(graphics, inventory.getSelected().getPrice() * buyCount + "", 12, 6, 17, 240895, -1, 6);
      }

      if (buySuccessShown) {
         Gfx.drawDialog(graphics, buySuccessMessage, null, null, 240895, 0);
      } else if (goldPromptShown) {
         // The success message takes precedence over the gold prompt when both flags are set.
         Gfx.drawDialog(graphics, goldShortMessage, "确定", "取消", 240895, 0);
      }

   }

   public static final void handleTouch(int touchX, int touchY) {
      // While any single-message dialog is open, any tap sends key 5 instead of hitting page
      // elements.
      if (!cannotSellShown && !slotFullShown && !stoneShortShown && !successShown && !buySuccessShown && !noSkillPointShown && !skillUpShown && !showingMessage) {
         // The failure prompt and gold prompt only accept their two buttons in buttonRects[2],
         // which send keys 6 and 7.
         if (!failPrompt && !goldPromptShown) {
            int n;
            // Outside the category page, elements 17 and 16 of layout group 1 send keys 7 and 6.
            // On the category page, buttonRects[3][0] sends 7.
            if (screenId != 0) {
               if (hitTest(touchX, touchY, SceneManager.getRect(1, 17), false)) {
                  gameScreen.keyPressed(7);
                  return;
               }

               if (hitTest(touchX, touchY, SceneManager.getRect(1, 16), false)) {
                  gameScreen.keyPressed(6);
                  return;
               }
            } else if (hitTest(touchX, touchY, buttonRects[3][0], true)) {
               gameScreen.keyPressed(7);
               return;
            }

            // This bottom rectangle is tested on every page and sends key 48.
            if (hitTest(touchX, touchY, buttonRects[4][0], true)) {
               gameScreen.keyPressed(48);
               return;
            }

            switch(screenId) {
            case 0:
               for(n = 0; n < 6; ++n) {
                  // Tapping the highlighted button confirms it with key 5. Tapping another button
                  // only moves the highlight.
                  if (hitTest(touchX, touchY, buttonRects[0][n], true)) {
                     if (cursor == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        cursor = n;
                     }
                  }
               }

            case 1:
               return;
            case 2:
               for(n = 0; n < 3; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(2, 19 + n), false)) {
                     if (inventory.cursor == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        inventory.select(n);
                     }
                  }
               }

               // The stat preview is recomputed after a tap, because select changes the list
               // without going through updateEquip's change check.
               computeStatDelta(inventory.getSelected());
               return;
            case 3:
               // Tapping a tab switches the list mode just as left and right do in updateInlay.
               for(n = 0; n < 4; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(3, 5 + n), false)) {
                     menuCursor = n;
                     switch(menuCursor) {
                     case 0:
                        inventory.setMode(4, true);
                        break;
                     case 1:
                        inventory.setMode(5, true);
                        break;
                     case 2:
                        inventory.setMode(6, true);
                        break;
                     case 3:
                        inventory.setMode(7, true);
                     }
                  }
               }

               for(n = 0; n < 4; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(3, 25 + n), false)) {
                     if (inventory.cursor == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        inventory.select(n);
                     }
                  }
               }

               return;
            case 4:
               // The three page elements send keys 5, 4 and 3 in turn.
               if (hitTest(touchX, touchY, SceneManager.getRect(4, 1), false)) {
                  gameScreen.keyPressed(5);
                  return;
               }

               if (hitTest(touchX, touchY, SceneManager.getRect(4, 2), false)) {
                  gameScreen.keyPressed(4);
                  return;
               }

               if (hitTest(touchX, touchY, SceneManager.getRect(4, 12), false)) {
                  gameScreen.keyPressed(3);
                  return;
               }
               break;
            case 5:
               for(n = 0; n < 2; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(5, 11 + n), false)) {
                     if (inventory.cursor == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        inventory.select(n);
                     }
                  }
               }

               SceneManager.selectText(inventory.getSelectedIndex());
               return;
            case 6:
               // Only visible quest rows respond. A tap moves the highlight without scrolling.
               for(n = 0; n < Math.min(4, entries.length); ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(6, 14 + n), false)) {
                     scrollIndex = n;
                     SceneManager.selectText(scrollIndex + scrollTop);
                  }
               }

               return;
            case 9:
               for(n = 0; n < 2; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(9, 2 + n), false)) {
                     if (actionIndex == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        actionIndex = n;
                     }
                  }
               }

               return;
            case 11:
               for(n = 0; n < 2; ++n) {
                  // Tapping a tab switches buyMode and reloads the list, matching the key toggle
                  // in updateBuy.
                  if (hitTest(touchX, touchY, SceneManager.getRect(11, 10 + n), false)) {
                     buyMode = n;
                     inventory.setMode(buyMode == 0 ? 8 : 9, true);
                  }
               }

               for(n = 0; n < 5; ++n) {
                  if (hitTest(touchX, touchY, SceneManager.getRect(11, 23 + n), false)) {
                     if (inventory.cursor == n) {
                        gameScreen.keyPressed(5);
                     } else {
                        inventory.select(n);
                     }
                  }
               }

               return;
            case 12:
               // The count dialog's two buttons send keys 6 and 7, and its elements 3 and 2 send
               // keys 3 and 4.
               if (hitTest(touchX, touchY, buttonRects[1][0], true)) {
                  gameScreen.keyPressed(6);
                  return;
               }

               if (hitTest(touchX, touchY, buttonRects[1][1], true)) {
                  gameScreen.keyPressed(7);
                  return;
               }

               if (hitTest(touchX, touchY, SceneManager.getRect(12, 3), false)) {
                  gameScreen.keyPressed(3);
                  return;
               }

               if (hitTest(touchX, touchY, SceneManager.getRect(12, 2), false)) {
                  gameScreen.keyPressed(4);
                  return;
               }
            default:
            }
         } else {
            if (hitTest(touchX, touchY, buttonRects[2][0], true)) {
               gameScreen.keyPressed(6);
               return;
            }

            if (hitTest(touchX, touchY, buttonRects[2][1], true)) {
               gameScreen.keyPressed(7);
            }

         }
      } else {
         gameScreen.keyPressed(5);
      }
   }

   /**
    * When direct is false, the tap is moved into scene coordinates by adding the scroll offset,
    * because layout rectangles are stored without it. The comparisons are strict, so a tap on an
    * edge misses.
    */
   private static boolean hitTest(int touchX, int touchY, short[] rect, boolean direct) {
      if (!direct) {
         touchX += SceneManager.offsetX;
         touchY += SceneManager.offsetY;
      }

      // Example: rect {90, 235, 30, 45} accepts x 91 to 119 and y 236 to 279.
      return touchX > rect[0] && touchX < rect[0] + rect[2] && touchY > rect[1] && touchY < rect[1] + rect[3];
   }

   /**
    * Fills the rectangle, outlines it in the border colour, then draws a second outline inside.
    * doubleEdge puts that outline 2 pixels in, in the inner colour; otherwise it sits 1 pixel in,
    * in the border colour.
    */
   private static void drawFrame(Graphics graphics, short[] rect, int fillColor, int borderColor, int innerColor, boolean doubleEdge) {
      graphics.setColor(fillColor);
      graphics.fillRect(rect[0] - SceneManager.offsetX, rect[1] - SceneManager.offsetY, rect[2], rect[3]);
      graphics.setColor(borderColor);
      graphics.drawRect(rect[0] - SceneManager.offsetX, rect[1] - SceneManager.offsetY, rect[2], rect[3]);
      if (doubleEdge) {
         graphics.setColor(innerColor);
         // Example: a 100-wide frame gets an inner outline 96 wide, starting 2 pixels in.
         graphics.drawRect(rect[0] + 2 - SceneManager.offsetX, rect[1] + 2 - SceneManager.offsetY, rect[2] - 4, rect[3] - 4);
      } else {
         graphics.drawRect(rect[0] + 1 - SceneManager.offsetX, rect[1] + 1 - SceneManager.offsetY, rect[2] - 2, rect[3] - 2);
      }

   }
}
