/*
 * Monster stats come from its record. Each think, the monster walks toward a player within the
 * Manhattan range in record field 6 and hits when within 20 px on both axes. hurt awards
 * experience and gold on death, disables the monster and starts its script.
 */
package unnamed;

/** A monster: chases the player in sight and hits it in reach. */
public final class MonsterActor extends Actor {

	public static boolean frozen;
	int cooldown;

	public void init() {
		super.init();
		short[] a = attributes;
		// Record fields 14..19 are health (current and max), attack, defence, crit chance,
		// experience reward (slot 35) and gold reward (slot 14).
		a[0] = a[1] = (short) record(14);
		a[4] = (short) record(15);
		a[5] = (short) record(16);
		a[6] = (short) record(17);
		a[35] = (short) record(18);
		a[14] = (short) record(19);
		// Clears the 0x80 mark that hurt sets on death.
		flags = (flags | 0x08) & ~0x80;
		cooldown = 0;
	}

	public void think() {
		vx = vy = 0;
		PlayerActor p = GameScreen.player;
		if (frozen || (flags & 2) != 0 || p.attributes[0] <= 0) {
			return;
		}
		cooldown--;
		int dx = (p.x >> 8) - (x >> 8), dy = (p.y >> 8) - (y >> 8);
		int ax = Math.abs(dx), ay = Math.abs(dy);
		if (ax + ay > record(6)) {
			setAnimation(0, -1, false);
			return;
		}
		turnTo(ax > ay ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
		// One hit per 20 thinks, since cooldown drops by one each think.
		if (ax < 20 && ay < 20) {
			if (cooldown <= 0 && GameScreen.screenId == 4) {
				p.hurt(this);
				setAnimation(2, 1, true);
				cooldown = 20;
			}
			return;
		}
		// A 2-px dead zone per axis stops the monster jittering around the player's line.
		if (ax > 2) {
			vx = dx < 0 ? -speed : speed;
		}
		if (ay > 2) {
			vy = dy < 0 ? -speed : speed;
		}
		setAnimation(1, -1, false);
	}

	void hurt(Actor by) {
		attributes[0] = (short) Math.max(0, attributes[0] - damage(by, this));
		if (attributes[0] == 0) {
			PlayerActor p = GameScreen.player;
			p.gainExp(attributes[35]);
			p.addGold(attributes[14]);
			flags |= 0x80;
			setEnabled(false);
			if (record(5) >= 0) {
				SceneScript.start(record(5));
			}
		}
	}
}
