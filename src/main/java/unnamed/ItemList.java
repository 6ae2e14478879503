/*
 * Builds the list of entries a menu screen shows for one of 11 modes. The selection is kept as top
 * (the first visible entry) plus cursor (the row within the window). setMode saves the old mode's
 * position, restores or zeroes the new one and refills the list through refresh, which filters
 * table rows through fits. update moves the selection with wrap-around, and place scrolls so that
 * it stays visible. Every selection change is passed to SceneManager.selectText so that the
 * matching text restarts its scroll.
 */
package unnamed;

import java.util.Vector;

/** The list of items a shop screen shows, by mode, with its cursor. */
public final class ItemList {

	public static ItemList instance = new ItemList();
	/**
	 * Number of visible rows for each mode, indexed by mode 0 to 10.
	 */
	private static final int[] VISIBLE = { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 2 };
	public int cursor, top;
	int mode = -1;
	Vector entries = new Vector();
	/**
	 * Remembered cursor and top for each mode, so that returning to a mode without reset restores
	 * its old position.
	 */
	int[] cursors = new int[11], tops = new int[11];

	public void setMode(int mode, boolean reset) {
		// A mode of -1 means the list is closed, so there is no position to save.
		if (this.mode >= 0) {
			cursors[this.mode] = cursor;
			tops[this.mode] = top;
		}
		this.mode = mode;
		cursor = reset ? 0 : cursors[mode];
		top = reset ? 0 : tops[mode];
		refresh();
		SceneManager.selectText(getSelectedIndex());
	}

	public boolean update() {
		int n = entries.size(), old = top + cursor, sel = old;
		if (InputState.isPressed(1)) {
			// Moving up from entry 0 wraps to the last entry, and moving down from the last entry
			// wraps to 0. With an empty list sel becomes -1, which the check below rejects.
			sel = sel > 0 ? sel - 1 : n - 1;
		} else if (InputState.isPressed(2)) {
			sel = sel < n - 1 ? sel + 1 : 0;
		}
		if (n == 0 || sel == old) {
			return false;
		}
		place(sel);
		SceneManager.selectText(sel);
		return true;
	}

	/** Puts the selection on entry sel (clamped), scrolling top so it shows. */
	private void place(int sel) {
		int n = entries.size(), v = getVisibleCount();
		sel = Math.max(0, Math.min(sel, n - 1));
		// Scrolls top as little as possible so that sel lies within v rows. Example with n = 10, v
		// = 3: top 0 and sel 5 give max(min(0, 7, 5), 3) = 3 and cursor 2; then sel 1 gives
		// max(min(3, 7, 1), 0) = 1 and cursor 0. An empty list ends with top 0 and cursor 0.
		top = Math.max(Math.min(Math.min(top, n - v), sel), Math.max(0, sel - v + 1));
		cursor = sel - top;
	}

	private boolean fits(int type, int kind) {
		switch (mode) {
		case 1: case 2: case 3:
			// Mode 1 takes equipment of kind 0, mode 2 kind 1 and mode 3 kind 4.
			return type == 0 && kind == (mode == 3 ? 4 : mode - 1);
		case 4:
			return type == 1 && kind <= 1;
		case 5: case 8:
			return type == 0;
		case 6: case 7:
			return type == 1 && kind == mode - 4;
		default:
			// Modes 0 and 10 never reach this switch, so this default serves mode 9: goods of kind
			// 0 to 2.
			return type == 1 && kind <= 2;
		}
	}

	public void refresh() {
		entries.removeAllElements();
		PlayerActor p = GameScreen.player;
		if (mode == 0) {
			for (int i = 0; i < 3; i++) {
				// Mode 0 looks entries up by the player's attributes 20, 21 and 24, turned into
				// string keys.
				entries.addElement(p.items.get(String.valueOf(p.attributes[i == 2 ? 24 : 20 + i])));
			}
		} else if (mode == 10) {
			for (int i = 0; i < p.skills.length; i++) {
				if (p.skills[i] != null) {
					entries.addElement(p.skills[i]);
				}
			}
		} else if (mode > 0) {
			if (mode < 4) {
				// Modes 1 to 3 begin with a null entry, so getItem(0) returns null for them.
				entries.addElement(null);
			}
			for (int t = 0; t < 2; t++) {
				for (int id = 0; id < ItemType.rows[t].length; id++) {
					if (fits(t, ItemType.rows[t][id][0])) {
						// Keys join type and id as t << 12 | id in decimal; goods id 11 gives 4096
						// | 11 = "4107". Modes below 8 list only what the player holds, while
						// modes 8 and up create new items with a count of 1.
						Object item = mode < 8 ? p.items.get(String.valueOf(t << 12 | id)) : ItemType.create((short) t, (short) id);
						if (item != null) {
							entries.addElement(item);
						}
					}
				}
			}
		}
		// Puts the old selection index back on the new list, clamped in case the list got shorter.
		place(top + cursor);
	}

	public void close() {
		entries.removeAllElements();
		mode = -1;
		// Fresh arrays forget every saved position, so the next setMode starts at 0 even without
		// reset.
		cursors = new int[11];
		tops = new int[11];
		cursor = top = 0;
	}

	public void select(int row) {
		// A row past the end of the list leaves the cursor where it is, but the selection is still
		// reported.
		if (top + row < entries.size()) {
			cursor = row;
		}
		SceneManager.selectText(getSelectedIndex());
	}

	public int getCount() {
		return entries.size();
	}

	public int getVisibleCount() {
		// A closed list shows no rows.
		return mode < 0 ? 0 : VISIBLE[mode];
	}

	public ItemType getSelected() {
		return getItem(top + cursor);
	}

	public int getSelectedIndex() {
		return top + cursor;
	}

	public ItemType getItem(int index) {
		return index >= 0 && index < entries.size() ? (ItemType) entries.elementAt(index) : null;
	}
}
