/*
 * An item made from one row of the tables.bin tables. create copies the row into data and sets the
 * count in data[12] to 1; shorter goods and skill rows leave the unused slots at 0. getStats moves
 * equipment columns 7 to 11 into a seven-slot stat array and adds the inlay bonus for the item's
 * kind. The inlay level in data[4] moves between 1 and the slot count in data[5].
 */
package unnamed;

/**
 * An item of a row of tables.bin. Type 0 equipment {kind, icon, price, level, inlay level, slots, stone,
 * max hp, max mp, attack, defence, crit}; 1 goods {kind, icon, price, amount, 0}; 2 skills {kind, icon,
 * next stage, 0, level, 0, cap}. data[12] is the count.
 */
public final class ItemType {

	static short[][][] rows = new short[3][][];
	static String[][] names = new String[3][];
	static String[][] descriptions = new String[3][];
	/**
	 * Success rate for each level; getSuccessRate caps the level at 10.
	 */
	private static final int[] successRates = { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 };
	/**
	 * Indexed by equipment kind: kind 0 puts its inlay bonus in stat slot 4, kind 1 in slot 5 and
	 * kind 4 in slot 6. Kinds 2 and 3 map to slot 0 with a step of 0, so they get no bonus.
	 */
	private static final int[] statIndex = { 4, 5, 0, 0, 6 };
	private static final int[] inlayStep = { 3, 2, 0, 0, 1 };

	public short[] data = new short[13];
	int type;
	int id;

	public static ItemType create(short type, short id) {
		ItemType item = new ItemType();
		item.type = type;
		item.id = id;
		System.arraycopy(rows[type][id], 0, item.data, 0, rows[type][id].length);
		item.data[12] = 1;
		return item;
	}

	public int getId() {
		return id;
	}

	public int getKind() {
		return data[0];
	}

	public String getName() {
		return names[type][id];
	}

	public String getDescription() {
		return descriptions[type][id];
	}

	public int getIconId() {
		return data[1];
	}

	public int getPrice() {
		// Skills have no price; for items, data[2] holds the price.
		return type == 2 ? 0 : data[2];
	}

	public int getCount() {
		return data[12];
	}

	public short[] getStats() {
		short[] stats = new short[7];
		if (type == 0) {
			stats[1] = data[7];
			stats[3] = data[8];
			stats[4] = data[9];
			stats[5] = data[10];
			stats[6] = data[11];
			// Each inlay level above 1 adds the kind's step. Kind 0 at inlay level 3 gets (3 - 1)
			// * 3 = 6 added to stat slot 4; level 1 adds nothing.
			stats[statIndex[data[0]]] += (data[4] - 1) * inlayStep[data[0]];
		}
		return stats;
	}

	public short getInlayCount() {
		return data[4];
	}

	public short[] getInlayBonus(short level) {
		short[] bonus = new short[7];
		if (level >= 2) {
			// Below level 2 the bonus array stays all zeros.
			bonus[statIndex[data[0]]] = (short) inlayStep[data[0]];
		}
		return bonus;
	}

	public int getRequiredStones(int level) {
		return level - 1;
	}

	public int getSuccessRate(int level) {
		return successRates[Math.min(level, 10)];
	}

	public boolean isSlotsFull() {
		return data[4] >= data[5];
	}

	public void addInlay() {
		// The inlay level never goes above the slot count in data[5], and removeInlay never takes
		// it below 1.
		if (data[4] < data[5]) {
			data[4]++;
		}
	}

	public void removeInlay() {
		if (data[4] > 1) {
			data[4]--;
		}
	}

	public int getNextLevel() {
		return type == 2 ? data[2] : -1;
	}

	public int getTableIndex() {
		return id;
	}

	public int getStoneId() {
		return type == 0 ? data[6] : -1;
	}
}
