/*
 * Reads tables.bin in one pass. First comes a count of short arrays, each prefixed by its length.
 * Then, for item types 0 to 2, comes a row count followed by a name, a description and a
 * fixed-width short row for each entry. The type-2 rows are also published as SkillTable.rows. A
 * read error is printed, and the arrays filled before it stay in place.
 */
package unnamed;

import java.io.DataInputStream;

/** Reads tables.bin: the game's small tables, the item rows and the skill rows. */
public final class GameTables {

	public static short[][] table;

	public static void load() {
		try {
			DataInputStream in = GameData.open("/bin/tables.bin");
			table = new short[in.readShort()][];
			for (int i = 0; i < table.length; i++) {
				table[i] = GameData.readShorts(in, in.readShort());
			}
			// Row widths for equipment, goods and skills. A row is read as exactly this many
			// shorts, so the widths must match what MakeData writes for each type.
			int[] widths = { 12, 5, 7 };
			for (int type = 0; type < 3; type++) {
				int n = in.readShort();
				ItemType.rows[type] = new short[n][];
				ItemType.names[type] = new String[n];
				ItemType.descriptions[type] = new String[n];
				for (int i = 0; i < n; i++) {
					ItemType.names[type][i] = in.readUTF();
					ItemType.descriptions[type][i] = in.readUTF();
					ItemType.rows[type][i] = GameData.readShorts(in, widths[type]);
				}
			}
			SkillTable.rows = ItemType.rows[2];
			in.close();
		} catch (Exception e) {
			System.out.println("tables.bin: " + e);
		}
	}
}
