/*
 * Loads each map's scripts and texts from the script resource and runs them as a small instruction
 * interpreter that update steps each frame. start checks a script's conditions, makes it current
 * and switches to screen 16. update then picks the entry script, steps blocking actor tasks, or
 * runs instructions until current is cleared or active drops. Opcodes 0 and 12 clear current;
 * blocking moves and waits drop active. flags are sized by init and left alone by load, so they
 * persist across maps; the other tables are replaced per map.
 */
package unnamed;

import java.io.DataInputStream;

/** The scripts of the map: talk, dialogs, choices, quests, camera pans, scenes and map changes. */
public final class SceneScript {

	public static short[] flags;
	public static byte[] flagTypes;
	/**
	 * scripts[i][j] is instruction j of script i; its first byte is the opcode.
	 */
	public static byte[][][] scripts;
	/**
	 * Each condition is 5 bytes: source, index, comparison, then a big-endian 16-bit value.
	 */
	public static byte[][][] conditions;
	public static String[] texts;
	public static short[][] textSigns;
	public static SceneScript current;
	public static boolean active;
	/**
	 * Read here to decide when a blocking step ends; load resets both to zero.
	 */
	public static int moveTasks, waitTasks;
	public boolean blocking;
	/**
	 * Script tried whenever none is running; a negative value disables it.
	 */
	static int entry;
	/**
	 * pc is the index of the next instruction in scripts[id].
	 */
	int id, pc;

	public static void init() {
		try {
			DataInputStream in = GameData.open("/bin/script.bin");
			flags = new short[in.readShort()];
			flagTypes = new byte[flags.length];
			in.readFully(flagTypes);
			in.close();
		} catch (Exception e) {
			System.out.println("script.bin: " + e);
		}
	}

	public static void load(int mapId) {
		current = null;
		active = false;
		MonsterActor.frozen = false;
		moveTasks = waitTasks = 0;
		try {
			DataInputStream in = GameData.open("/bin/script.bin");
			// The leading short is the flag count, and flag types take one byte each, so this
			// skips the type table.
			in.skipBytes(in.readShort());
			in.readShort();
			for (int m = 0; m < mapId; m++) {
				in.skipBytes(in.readInt());
			}
			in.readInt();
			entry = in.readShort();
			int n = in.readShort();
			scripts = new byte[n][][];
			conditions = new byte[n][][];
			for (int i = 0; i < n; i++) {
				conditions[i] = new byte[in.readByte()][5];
				for (int j = 0; j < conditions[i].length; j++) {
					in.readFully(conditions[i][j]);
				}
				scripts[i] = new byte[in.readByte()][];
				for (int j = 0; j < scripts[i].length; j++) {
					scripts[i][j] = new byte[in.readByte()];
					in.readFully(scripts[i][j]);
				}
			}
			n = in.readShort();
			texts = new String[n];
			textSigns = new short[n][];
			for (int i = 0; i < n; i++) {
				texts[i] = in.readUTF();
				// A count followed by three shorts per entry: a count of 2 reads 6 shorts.
				textSigns[i] = new short[in.readShort() * 3];
				for (int j = 0; j < textSigns[i].length; j++) {
					textSigns[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("script.bin: " + e);
		}
	}

	/**
	 * Does nothing when the conditions fail; a new runner starts at pc 0.
	 */
	public static void start(int scriptId) {
		if (!holds(scriptId)) {
			return;
		}
		current = new SceneScript();
		current.id = scriptId;
		MonsterActor.frozen = true;
		InputState.clear();
		if (GameScreen.screenId != 16) {
			GameScreen.switchState(16);
		}
	}

	static boolean holds(int scriptId) {
		byte[][] c = conditions[scriptId];
		for (int i = 0; i < c.length; i++) {
			// Source 0 reads a flag, 1 an item status, any other value a choice result.
			int v = c[i][0] == 0 ? flags[c[i][1]] : c[i][0] == 1 ? ItemInfo.all[c[i][1]].status : GameData.choiceResults[c[i][1]];
			int w = sh(c[i], 3);
			// Comparison 0 is ==, 1 is !=, 2 is >=, anything else <. {0,5,2,0,3} holds when
			// flags[5] >= 3.
			if (!(c[i][2] == 0 ? v == w : c[i][2] == 1 ? v != w : c[i][2] == 2 ? v >= w : v < w)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The high byte is sign-extended: {0xFF,0xFE} gives -2.
	 */
	static short sh(byte[] b, int o) {
		return (short) ((b[o] << 8) | (b[o + 1] & 0xFF));
	}

	static void end() {
		current = null;
		MonsterActor.frozen = false;
	}

	public static void update() {
		if (current == null) {
			if (entry >= 0 && holds(entry)) {
				start(entry);
			} else {
				end();
				GameScreen.switchState(4);
			}
		} else if (current.blocking) {
			// in screen 16 GameScreen's actor loop stops at the first idle actor: step the tasks behind it here
			boolean idle = false;
			// A task counts only while its counter is positive.
			for (int i = GameScreen.activeListHead; i >= 0; i = GameScreen.nextActorIdx[i]) {
				Actor a = GameScreen.actors[i];
				boolean m = a.moving && moveTasks > 0, w = a.waiting && waitTasks > 0;
				if (idle && m) {
					a.tick();
					a.moveStep();
				} else if (idle && w) {
					a.waitStep();
				}
				idle |= !m && !w;
			}
			GameScreen.updateScene();
			// Unblocks only when both counters have reached zero.
			if (moveTasks <= 0 && waitTasks <= 0) {
				current.blocking = false;
			}
		} else {
			active = true;
			while (active && current != null) {
				byte[][] s = scripts[current.id];
				// Past the end, a one-byte zero instruction runs opcode 0, which ends the script
				// and returns to screen 4.
				byte[] b = current.pc < s.length ? s[current.pc] : new byte[1];
				// pc advances before run, so an opcode-15 jump that sets pc to 0 is not
				// overwritten.
				current.pc++;
				run(b);
			}
			active = false;
		}
	}

	static void run(byte[] b) {
		PlayerActor p = GameScreen.player;
		switch (b[0]) {
		case 0:
			end();
			GameScreen.switchState(4);
			break;
		case 1:
			GameScreen.dialogKind = b[1];
			// Layout: kind, actor id short, dialog index short, bubble, layout mode.
			GameScreen.dialogActorId = sh(b, 2);
			GameScreen.dialogIndex = sh(b, 4);
			GameScreen.bubbleId = b[6];
			GameScreen.layoutMode = b[7];
			GameScreen.switchState(15);
			break;
		case 2:
			GameScreen.choiceSet = b[1];
			GameScreen.switchState(18);
			break;
		case 3:
			// Shifted left 8 bits to the 8-bit fixed-point scale of actor positions.
			GameScreen.targetX = sh(b, 1) << 8;
			GameScreen.targetY = sh(b, 3) << 8;
			GameScreen.moveSpeed = b[5] << 8;
			GameScreen.switchState(17);
			break;
		case 4:
			GameScreen.questId = b[1];
			GameScreen.switchState(14);
			break;
		case 5:
			// Read unsigned, so statuses from 0 to 255 (such as 99) fit.
			ItemInfo.all[b[1]].status = b[2] & 0xFF;
			break;
		case 6:
			GameScreen.currentSceneId = b[1];
			GameScreen.sceneActorIndex = sh(b, 2);
			GameScreen.sceneActor = GameScreen.getActor(sh(b, 2));
			GameScreen.sceneFrame = -1;
			GameScreen.switchState(19);
			break;
		case 7:
			ShopScreen.setSection((byte) 0);
			ShopScreen.setState(b[1]);
			GameScreen.switchState(20);
			ShopScreen.cursor = 0;
			InputState.clear();
			break;
		case 8:
			// b[4] copies of type sh(b,2); b[1] 0 gives items, otherwise goods.
			for (int i = 0; i < b[4]; i++) {
				ItemType t = ItemType.create(b[1], sh(b, 2));
				if (b[1] == 0) {
					p.addItem(t);
				} else {
					p.addGoods(t);
				}
			}
			break;
		case 9:
			p.addGold(sh(b, 1));
			break;
		case 10:
			flags[b[1]] = sh(b, 2);
			break;
		case 11:
			GameScreen.saveActorStatesAll(GameScreen.mapId);
			Notice.save("CL_GAME_TL", 1);
			Notice.save("CL_GAME_RL", 1);
			break;
		case 12:
			end();
			// end runs first, so no script carries on into the new map.
			GameScreen.startSceneEntry(b[1], sh(b, 2), sh(b, 4), b[6], b[7] != 0);
			break;
		case 13:
		case 14:
			Actor a = GameScreen.getActor(sh(b, 1));
			if (b[0] == 13) {
				a.moveTo(sh(b, 3), sh(b, 5));
			} else {
				a.waitFor(sh(b, 3));
			}
			// A nonzero last byte blocks, and update steps the tasks until both counters are zero.
			if (b[b.length - 1] != 0) {
				current.blocking = true;
				active = false;
			}
			break;
		case 15:
			// Conditional jump: switches to script b[1] from its start only when its conditions
			// hold; otherwise execution continues.
			if (holds(b[1])) {
				current.id = b[1];
				current.pc = 0;
			}
			break;
		}
	}

	public static boolean hasMoveTasks() {
		return moveTasks > 0;
	}

	public static boolean hasWaitTasks() {
		return waitTasks > 0;
	}

	public static Actor findActor(short sceneActorId) {
		// Null for an out-of-range id or a slot below zero.
		if (sceneActorId >= 0 && sceneActorId < GameData.actorCount && GameScreen.actorSlots[sceneActorId] >= 0) {
			return GameScreen.actors[GameScreen.actorSlots[sceneActorId]];
		}
		return null;
	}

	public static void grantReward(int questId) {
		ItemInfo q = ItemInfo.all[questId];
		reward(q.rewardType1, q.rewardValue1);
		reward(q.rewardType2, q.rewardValue2);
		// -32768 marks an absent reward.
		for (int i = 0; q.itemRewardId != -32768 && i < q.itemRewardCount; i++) {
			GameScreen.player.addGoods(ItemType.create((short) 1, q.itemRewardId));
		}
		for (int i = 0; q.equipRewardId != -32768 && i < q.equipRewardCount; i++) {
			GameScreen.player.addItem(ItemType.create((short) 0, q.equipRewardId));
		}
	}

	/**
	 * Type 14 is gold, 35 is experience, any other is an attribute index. For t 1 or 3 the
	 * attribute below is raised too: t=1, v=20 adds 20 to attributes[1] and attributes[0].
	 */
	static void reward(int t, int v) {
		PlayerActor p = GameScreen.player;
		if (t == 14) {
			p.addGold(v);
		} else if (t == 35) {
			p.gainExp(v);
		} else if (t != -32768) {
			p.attributes[t] += v;
			if (t == 1 || t == 3) {
				p.attributes[t - 1] += v;
			}
		}
	}

	public static int[] getActiveQuests() {
		int n = 0;
		// Statuses 1 and 99 count as active.
		int[] r = new int[ItemInfo.all.length];
		for (int i = 0; i < r.length; i++) {
			if (ItemInfo.all[i].status == 1 || ItemInfo.all[i].status == 99) {
				r[n++] = i;
			}
		}
		int[] a = new int[n];
		System.arraycopy(r, 0, a, 0, n);
		return a;
	}
}
