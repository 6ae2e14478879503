/*
 * Each frame on screen 4, think turns keys into talking, attacking or a velocity for Actor.move.
 * Items sit in a Hashtable keyed by the decimal string of type << 12 | id, with the stack count in
 * data[12]. Attribute slots 20..24 hold the ids of equipped items, and equip and unequip add or
 * remove their stats. startNew or loadFrom set up the stats, and Notice saves them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** The hero: walks with the keys, fights, carries items, gold, equipment and skills. */
public final class PlayerActor extends Actor {

	public static boolean dead;
	public int gold;
	public Hashtable items = new Hashtable();
	public ItemType[] skills = new ItemType[2];
	public int effectTimer;
	boolean hidden;
	int attackTimer;

	public PlayerActor() {
		attributes[1] = attributes[3] = attributes[11] = 1;
		attributes[20] = attributes[21] = attributes[24] = -1;
	}

	public void startNew() {
		short[] a = attributes;
		for (int i = 0; i < 38; i++) {
			a[i] = 0;
		}
		// Starting stats: health 100, second pool 30, attack 12, defence 4, crit 5 %, 100
		// experience to the next level, level 1.
		a[0] = a[1] = 100;
		a[2] = a[3] = 30;
		a[4] = 12;
		a[5] = 4;
		a[6] = 5;
		a[11] = 100;
		a[19] = a[36] = 1;
		a[20] = a[21] = a[24] = -1;
		gold = 200;
		items = new Hashtable();
		add(4096);
		// The second add of 4096 raises that entry's count instead of adding a new entry.
		add(4096);
		add(4100);
		skills = new ItemType[] { Notice.startSkills[0], Notice.startSkills[1] };
		effectTimer = attackTimer = 0;
		hidden = false;
		setAnimation(0, -1, true);
	}

	public void think() {
		vx = vy = 0;
		// Bit 0x40000000 is set for the player by Actor.init.
		if (attributes[0] <= 0 || (flags & 0x40000000) == 0 || GameScreen.screenId != 4) {
			return;
		}
		// After an attack, input is ignored for 6 thinks.
		if (attackTimer > 0) {
			attackTimer--;
			return;
		}
		if (InputState.isPressed(16384)) {
			for (int i = 0; i < GameData.actorCount; i++) {
				Actor a = active(i);
				int s;
				// Talking beats attacking. facing ^ 1 turns the NPC to the opposite direction
				// (0↔1, 2↔3), toward the player; action 17 blocks attacking and animation changes.
				if (a instanceof NpcActor && (s = a.record(5)) >= 0 && inFront(a)) {
					a.turnTo(facing ^ 1);
					SceneScript.start(s);
					return;
				}
			}
			if (action != 17) {
				attack();
			}
			return;
		}
		// Only the first held direction, in the order up, down, left, right, is used, so there is
		// no diagonal movement.
		for (int i = 0; i < 4; i++) {
			if (InputState.isHeld(1 << i)) {
				turnTo(i);
				// Even directions (up, left) move negatively.
				int s = (i & 1) == 0 ? -speed : speed;
				if (i < 2) {
					vy = s;
				} else {
					vx = s;
				}
				if (action != 17) {
					setAnimation(1, -1, false);
				}
				return;
			}
		}
		if (action != 17) {
			setAnimation(0, -1, false);
		}
	}

	static Actor active(int i) {
		int s = GameScreen.actorSlots[i];
		return s < 0 ? null : GameScreen.actors[s];
	}

	/** a's body meets the 20x20 box centred 14 px ahead of (px, py-8). */
	boolean inFront(Actor a) {
		// Facing right, an actor 14 px to the right on the same row gives dx 0, dy 8, which is
		// inside the box.
		int dx = ((a.x - x) >> 8) - (facing == 2 ? -14 : facing == 3 ? 14 : 0);
		int dy = ((a.y - y) >> 8) + 8 - (facing == 0 ? -14 : facing == 1 ? 14 : 0);
		return dx >= -17 && dx <= 17 && dy >= -9 && dy <= 25;
	}

	void attack() {
		setAnimation(2, 1, true);
		attackTimer = 6;
		for (int i = 0; i < GameData.actorCount; i++) {
			Actor a = active(i);
			// Every enabled monster in front is hit, not just the first.
			if (a instanceof MonsterActor && (a.flags & 2) == 0 && inFront(a)) {
				((MonsterActor) a).hurt(this);
			}
		}
	}

	void hurt(Actor by) {
		// Hits need bit 0x00400000, and effectTimer gives 20 frames of immunity after each hit.
		if (attributes[0] > 0 && (flags & 0x00400000) != 0 && effectTimer <= 0) {
			attributes[0] = (short) Math.max(0, attributes[0] - damage(by, this));
			effectTimer = 20;
			if (attributes[0] == 0) {
				dead = true;
			}
		}
	}

	void gainExp(int exp) {
		short[] a = attributes;
		a[35] += exp;
		// Levels repeat while experience covers the need, which grows by half each time; 250
		// experience at a need of 100 gives two levels, leaving 0 and a need of 225.
		while (a[35] >= a[11]) {
			a[35] -= a[11];
			a[19]++;
			a[11] = (short) (a[11] * 3 / 2);
			a[0] = a[1] += 20;
			a[2] = a[3] += 5;
			a[4] += 2;
			a[5]++;
			a[36]++;
			showMessage(0, "等级提升！", (byte) 2);
		}
	}

	public void updateEffect() {
		// The hero blinks, hidden whenever bit 2 of effectTimer is set.
		hidden = effectTimer > 0 && (effectTimer & 2) != 0;
	}

	public void showMessage(int type, String text, byte seconds) {
		Hud.text = text;
		Hud.color = GameScreen.getColorFor(type);
		Hud.frames = seconds * 20;
	}

	public boolean useItem(int itemCode) {
		ItemType it = (ItemType) items.get(String.valueOf(itemCode));
		// Only type-1 items whose data[0] is 0 or 1 qualify; data[0] picks the attribute pair (0,
		// 1) or (2, 3), and data[3] is restored, capped at the pair's maximum.
		if (it == null || it.data[12] <= 0 || (itemCode >> 12) != 1 || it.data[0] > 1) {
			return false;
		}
		int i = it.data[0] * 2;
		attributes[i] = (short) Math.min(attributes[i] + it.data[3], attributes[i + 1]);
		consumeItem(itemCode, 1);
		return true;
	}

	public void addGold(int amount) {
		gold = Math.max(0, gold + amount);
	}

	public void setPosition(int px, int py) {
		x = px << 8;
		y = py << 8;
	}

	public int directionFor(int direction) {
		return direction >= 0 && direction < 4 ? direction : facing;
	}

	public void equip(short look, boolean silent) {
		attributes[37] = look;
		// init reloads the sprite with the new sheet offset.
		init();
		if (!silent) {
			effectTimer = 20;
		}
	}

	public void resetSceneState() {
		sceneSlot = -1;
		sceneMode = 0;
		vx = vy = 0;
	}

	public void setStateFlags(int stateFlags) {
		flags |= stateFlags;
	}

	void add(int code) {
		String k = String.valueOf(code);
		ItemType it = (ItemType) items.get(k);
		if (it == null) {
			items.put(k, ItemType.create((short) (code >> 12), (short) (code & 0xFFF)));
		} else {
			it.data[12]++;
		}
	}

	public void addGoods(ItemType item) {
		add(4096 | item.getId());
	}

	public void loadFrom(PlayerActor saved) {
		// Tables are copied, but the ItemType objects in items and skills stay shared with saved.
		System.arraycopy(saved.attributes, 0, attributes, 0, 38);
		gold = saved.gold;
		items = new Hashtable();
		for (Enumeration e = saved.items.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			items.put(k, saved.items.get(k));
		}
		skills = new ItemType[saved.skills.length];
		System.arraycopy(saved.skills, 0, skills, 0, skills.length);
	}

	public void addItem(ItemType item) {
		add(item.getId());
	}

	public void removeItem(ItemType item, int count) {
		ItemType own = (ItemType) items.get(String.valueOf(item.getId()));
		// Removing the whole stack first takes off the item if it is worn.
		if (own != null && own.data[12] <= count) {
			unequip(own);
		}
		consumeItem(item.getId(), count);
	}

	public void removeGoods(ItemType item, int count) {
		consumeItem(4096 | item.getId(), count);
	}

	public void useItem(ItemType item) {
		useItem(4096 | item.getId());
	}

	public boolean equip(ItemType item) {
		// item.data[3] is the required level.
		if (item == null || attributes[19] < item.data[3]) {
			return false;
		}
		int slot = 20 + item.getKind();
		ItemType worn = (ItemType) items.get(String.valueOf(attributes[slot]));
		if (worn != null) {
			unequip(worn);
		}
		attributes[slot] = (short) item.getId();
		addStats(item, 1);
		return true;
	}

	void addStats(ItemType item, int sign) {
		short[] s = item.getStats();
		// Slots 1 and 3..6 change: both maxima, attack, defence and crit; current values 0 and 2
		// do not.
		for (int i = 1; i < 7; i++) {
			if (i != 2) {
				attributes[i] += sign * s[i];
			}
		}
	}

	public void unequip(ItemType item) {
		int slot = 20 + item.getKind();
		if (attributes[slot] == item.getId()) {
			addStats(item, -1);
			attributes[slot] = -1;
			// Current values are clamped to the lowered maxima.
			attributes[0] = (short) Math.min(attributes[0], attributes[1]);
			attributes[2] = (short) Math.min(attributes[2], attributes[3]);
		}
	}

	public ItemType[] getInlayableItems() {
		ItemType[] w = new ItemType[3];
		int n = 0;
		// Only slots 20, 21 and 24 are searched, so there are at most 3 results.
		for (int i = 20; i < 25; i++) {
			Object it = i == 22 || i == 23 ? null : items.get(String.valueOf(attributes[i]));
			if (it != null) {
				w[n++] = (ItemType) it;
			}
		}
		if (n == 0) {
			return null;
		}
		ItemType[] r = new ItemType[n];
		System.arraycopy(w, 0, r, 0, n);
		return r;
	}

	public int countStones(ItemType item) {
		// Stones are type-1 items (4096 | id).
		ItemType s = (ItemType) items.get(String.valueOf(4096 | item.getStoneId()));
		return s == null ? 0 : s.data[12];
	}

	public void consumeItem(int itemCode, int count) {
		String k = String.valueOf(itemCode);
		ItemType it = (ItemType) items.get(k);
		// A missing code is ignored; an entry is dropped once its count reaches 0 or below.
		if (it != null && (it.data[12] -= count) <= 0) {
			items.remove(k);
		}
	}

	public void onPointer(int px, int py) {
		GameScreen s = GameScreen.instance;
		int dx = px - ((x >> 8) - Camera.x), dy = py - ((y >> 8) - 8 - Camera.y);
		// The bottom corners act as the soft keys. A tap within 16 px of the player's centre, or
		// any tap off the map screen, counts as select; otherwise the dominant axis picks a
		// direction code for keyPressed.
		if (px < 50 && py > 325) {
			s.keyPressed(6);
		} else if (px > 310 && py > 325) {
			s.keyPressed(7);
		} else if (GameScreen.screenId != 4 || Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
			s.keyPressed(5);
		} else if (Math.abs(dx) > Math.abs(dy)) {
			s.keyPressed(dx < 0 ? 3 : 4);
		} else {
			s.keyPressed(dy < 0 ? 1 : 2);
		}
	}
}
