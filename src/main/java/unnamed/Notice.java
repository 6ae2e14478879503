/*
 * Saves and loads two record stores. The progress store holds the map id, the player's pixel
 * position, the scene flags, quest status bytes, and saved actor states keyed by an int. The
 * player store holds the attributes, gold, items coded as type << 12 | id with 13 data shorts
 * each, and the skills. load reads fields in the order save writes them, into the statics and into
 * savedPlayer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/** The two record stores of the game: "CL_GAME_TL" progress and "CL_GAME_RL" player. */
public final class Notice {

	public static PlayerActor savedPlayer;
	public static ItemType[] startSkills = new ItemType[2];

	public static boolean hasSave() {
		return read("CL_GAME_TL", 1) != null;
	}

	/**
	 * The store is opened without creating it; a missing store, a missing record or an empty
	 * record all give null.
	 */
	static byte[] read(String store, int record) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				byte[] data = rs.getRecord(record);
				return data != null && data.length > 0 ? data : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean load(String store, int record) {
		byte[] data = read(store, record);
		if (data == null) {
			return false;
		}
		if (savedPlayer == null) {
			savedPlayer = new PlayerActor();
		}
		PlayerActor p = savedPlayer;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			if (store.equals("CL_GAME_TL")) {
				GameScreen.mapId = in.readByte();
				p.x = in.readShort() << 8;
				p.y = in.readShort() << 8;
				// The stored count must not exceed the length of SceneScript.flags, or the read
				// throws and load returns false with state partly written.
				for (int i = 0, n = in.readShort(); i < n; i++) {
					SceneScript.flags[i] = in.readShort();
				}
				for (int i = 0, n = in.readShort(); i < n; i++) {
					byte status = in.readByte();
					// Needs ItemInfo.all to be loaded already.
					if (ItemInfo.all[i] != null) {
						ItemInfo.all[i].status = status;
					}
				}
				GameScreen.savedActorStates.clear();
				for (int i = 0, n = in.readShort(); i < n; i++) {
					String key = String.valueOf(in.readInt());
					GameScreen.savedActorStates.put(key, GameData.readShorts(in, in.readShort()));
				}
			} else {
				p.attributes = GameData.readShorts(in, in.readShort());
				p.gold = in.readInt();
				p.items.clear();
				for (int i = 0, n = in.readShort(); i < n; i++) {
					short code = in.readShort();
					// For example, code 4100 is type 1, id 4.
					p.items.put(String.valueOf(code), readItem(in, code >> 12, code & 0xFFF));
				}
				p.skills = new ItemType[in.readShort()];
				for (int i = 0; i < p.skills.length; i++) {
					p.skills[i] = readItem(in, 2, in.readShort());
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println("load " + store + ": " + e);
			return false;
		}
	}

	static ItemType readItem(DataInputStream in, int type, int id) throws Exception {
		// All 13 shorts are always consumed, even for an empty slot (id -1), to keep the stream
		// aligned.
		short[] data = GameData.readShorts(in, 13);
		if (id < 0) {
			return null;
		}
		ItemType item = ItemType.create((short) type, (short) id);
		item.data = data;
		return item;
	}

	static void writeShorts(DataOutputStream out, short[] a) throws Exception {
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public static void save(String store, int record) {
		PlayerActor p = GameScreen.player;
		if (p == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (store.equals("CL_GAME_TL")) {
				out.writeByte(GameScreen.mapId);
				out.writeShort(p.x >> 8);
				out.writeShort(p.y >> 8);
				out.writeShort(SceneScript.flags.length);
				writeShorts(out, SceneScript.flags);
				out.writeShort(ItemInfo.all.length);
				for (int i = 0; i < ItemInfo.all.length; i++) {
					out.writeByte(ItemInfo.all[i] == null ? 0 : ItemInfo.all[i].status);
				}
				out.writeShort(GameScreen.savedActorStates.size());
				for (Enumeration e = GameScreen.savedActorStates.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					short[] state = (short[]) GameScreen.savedActorStates.get(key);
					out.writeInt(Integer.parseInt(key));
					out.writeShort(state.length);
					writeShorts(out, state);
				}
			} else {
				out.writeShort(p.attributes.length);
				writeShorts(out, p.attributes);
				out.writeInt(p.gold);
				out.writeShort(p.items.size());
				for (Enumeration e = p.items.elements(); e.hasMoreElements();) {
					ItemType item = (ItemType) e.nextElement();
					out.writeShort(item.type << 12 | item.id);
					writeShorts(out, item.data);
				}
				out.writeShort(p.skills.length);
				for (int i = 0; i < p.skills.length; i++) {
					ItemType skill = p.skills[i];
					out.writeShort(skill == null ? -1 : skill.id);
					// An empty skill slot is written as id -1 followed by 13 zero shorts, which
					// readItem turns back into null.
					writeShorts(out, skill == null ? new short[13] : skill.data);
				}
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				// Record ids start at 1; when the store has fewer records, the data is added,
				// taking the next free id.
				if (rs.getNumRecords() < record) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(record, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("save " + store + ": " + e);
		}
	}
}
