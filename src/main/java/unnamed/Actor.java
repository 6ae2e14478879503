/*
 * Actors keep their position in fixed point with 8 fraction bits, so pixel = x >> 8. bind copies
 * one record of the shared GameData.actorData table into the fields, and it must come before init,
 * because record() reads through index. Each frame, tick, think and move run, and draw puts the
 * actor on screen. moveTo and waitFor raise the SceneScript task counters, and moveStep and
 * waitStep lower them when done. sceneStep instead places the actor from keyframes of the running
 * scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A thing on the map, bound to a record of the map's actor data. */
public class Actor {

	/**
	 * Shared scratch rectangle, overwritten by every caller that fills it; use its contents before
	 * the next such call.
	 */
	public static short[] tempRect = new short[4];
	public static int globalTimer;
	/**
	 * x and y are pixels << 8; facing 0..3 is up, down, left, right, as moveStep picks it.
	 */
	public int x, y, flags, action, facing;
	public int index = -1;
	public int status = -1;
	public int layer;
	/**
	 * Slots used across actors: 0 is lowered by damage and capped by 1, 4 is attack, 5 is defence,
	 * 6 is crit chance in percent, 35 is experience reward or total, and 37 is the player's sheet
	 * offset.
	 */
	public short[] attributes = new short[38];
	public MessagePopup sprite;
	public int sceneSlot = -1;
	public int sceneMode;
	public boolean moving, waiting;
	int speed;
	int vx, vy;
	int timer, destX, destY, emotionTimer;
	boolean once;
	MessagePopup emotion;

	int record(int field) {
		return GameData.actorData[GameData.actorOffsets[index] + field];
	}

	/**
	 * A negative index leaves the actor unbound, with only flag 0x08 set. Record fields used: 2
	 * flags, 3 facing, 4 speed, 7 action, 8 and 9 pixel position.
	 */
	public boolean bind(short shell, int actorIndex, boolean force) {
		if (actorIndex < 0) {
			flags = 0x08;
			return force;
		}
		int o = GameData.actorOffsets[actorIndex];
		short[] d = GameData.actorData;
		// Record flag bit 2 refuses the binding unless force is set.
		if ((d[o + 2] & 2) != 0 && !force) {
			return false;
		}
		index = actorIndex;
		flags = d[o + 2] & 0xFFFF;
		facing = d[o + 3];
		speed = d[o + 4];
		action = d[o + 7];
		x = d[o + 8] << 8;
		y = d[o + 9] << 8;
		layer = d[o + 9];
		status = 0;
		sceneSlot = -1;
		moving = waiting = false;
		return true;
	}

	public void init() {
		int a = record(1);
		// The player's sheet is shifted by attributes[37], so a different look picks a different
		// animation.
		if (a >= 0 && this == GameScreen.player) {
			a += attributes[37];
		}
		// Four icons per action, one per facing; for example action 1 facing 3 gives icon 7.
		sprite = a < 0 || GameData.animations[a] == null ? null : new MessagePopup(GameData.animations[a], 0, 0, action * 4 + facing);
		if (this == GameScreen.player) {
			// 0x40000000 lets PlayerActor.think read the keys, and 0x00400000 lets
			// PlayerActor.hurt take damage.
			flags |= 0x40400008;
		}
	}

	public void release() {
		if (sprite != null) {
			sprite.release();
		}
		sprite = null;
		status = -1;
	}

	public boolean canRelease() {
		// Actors in a scripted move or wait, or placed by a running scene, stay loaded; the others
		// go once their body box leaves Camera.viewRect.
		if (this == GameScreen.player || moving || waiting || sceneSlot >= 0 && GameScreen.currentSceneId >= 0) {
			return false;
		}
		return !Gfx.intersects(Camera.viewRect, body(tempRect, 0));
	}

	/** The body box (px-8..px+7, py-16..py-1) grown by g px. */
	short[] body(short[] r, int g) {
		// For example, pixel (100, 200) with g 0 gives left 92, top 184, right 107, bottom 199.
		r[0] = (short) ((x >> 8) - 8 - g);
		r[1] = (short) ((y >> 8) - 16 - g);
		r[2] = (short) ((x >> 8) + 7 + g);
		r[3] = (short) ((y >> 8) - 1 + g);
		return r;
	}

	public void tick() {
		// Flag 2 is the disabled bit that setEnabled sets; disabled actors neither animate nor
		// move.
		if ((flags & 2) != 0) {
			return;
		}
		if (sprite != null) {
			sprite.update();
			// A play-once animation falls back to action 0 after MessagePopup.update marks one
			// full pass with mode bit 4.
			if (once && sprite.hasState(4)) {
				setAnimation(0, -1, true);
			}
		}
		layer = y >> 8;
		if (emotionTimer > 0) {
			emotionTimer--;
		}
		if (this == GameScreen.player) {
			// Only the player's tick counts, so this advances once per frame while the player
			// ticks.
			globalTimer++;
		}
	}

	public void think() {
		// Only bound actors of class 2 that have a script in record field 5 can trigger, and only
		// on screen 4 while no scene is running.
		if (index < 0 || GameData.classIds[record(0)] != 2 || (flags & 2) != 0 || record(5) < 0
				|| GameScreen.screenId != 4 || GameScreen.currentSceneId >= 0) {
			return;
		}
		int px = GameScreen.player.x >> 8, py = GameScreen.player.y >> 8;
		// The trigger area is the inclusive pixel box in record fields 10..13 (left, top, right,
		// bottom).
		if (px >= record(10) && px <= record(12) && py >= record(11) && py <= record(13)) {
			GameScreen.currentSceneId = record(5);
			GameScreen.sceneActorIndex = index;
			GameScreen.sceneActor = this;
			GameScreen.sceneFrame = -1;
		}
	}

	public void move() {
		if ((flags & 2) != 0) {
			return;
		}
		// Each axis is tried on its own, so a blocked x step still lets y slide along a wall; vx
		// and vy are whole pixels.
		if (vx != 0 && free(x + (vx << 8), y)) {
			x += vx << 8;
		}
		if (vy != 0 && free(x, y + (vy << 8))) {
			y += vy << 8;
		}
	}

	private static boolean free(int nx, int ny) {
		int px = nx >> 8, py = ny >> 8;
		// This checks the 16-px tiles under the lower half of the body, rows py-8..py-1 and
		// columns px-8..px+7; px 40 covers column 2 only, px 41 covers columns 2..3. Marker 1
		// blocks.
		for (int r = (py - 8) >> 4; r <= (py - 1) >> 4; r++) {
			for (int c = (px - 8) >> 4; c <= (px + 7) >> 4; c++) {
				if (MapRenderer.map.markerAt(c, r) == 1) {
					return false;
				}
			}
		}
		return true;
	}

	public void draw(Graphics g) {
		if (this instanceof PlayerActor && ((PlayerActor) this).hidden) {
			return;
		}
		int sx = (x >> 8) - Camera.x, sy = (y >> 8) - Camera.y;
		if (sprite != null) {
			sprite.x = sx;
			sprite.y = sy;
			sprite.draw(g);
		}
		if (emotionTimer > 0) {
			emotion.x = sx;
			// The emotion is drawn 56 px above the feet.
			emotion.y = sy - 56;
			emotion.draw(g);
		}
	}

	public boolean hasFlags(int mask) {
		int m = mask & 0x7fffffff;
		// The sign bit of mask picks the test: 0x80000006 needs both bits 2 and 4, while 6 needs
		// either one.
		return mask < 0 ? (flags & m) == m : (flags & m) != 0;
	}

	public void setAnimation(int action, int loops, boolean restart) {
		boolean changed = action != this.action;
		this.action = action;
		// Any loops value of 1 or more plays the animation once; tick then reverts to action 0.
		once = loops >= 1;
		if (sprite != null && (restart || changed)) {
			sprite.setIcon(action * 4 + facing);
		}
	}

	public void turnTo(int direction) {
		if (direction >= 0 && direction <= 3) {
			facing = direction;
			if (sprite != null && sprite.id != action * 4 + facing) {
				sprite.setIcon(action * 4 + facing);
			}
		}
	}

	public void focusCamera() {
		Camera.targetX = x >> 8;
		Camera.targetY = (y >> 8) - 16;
	}

	/**
	 * The write goes into the shared record, so a later bind of that index reads it back; a
	 * negative index is ignored.
	 */
	public static void setProperty(int actorIndex, short property, int value) {
		if (actorIndex >= 0) {
			GameData.actorData[GameData.actorOffsets[actorIndex] + property] = (short) value;
		}
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			// Bits 0x08 and 0x02 are kept exclusive. The low 16 bits are stored in record field 2
			// so that a rebind restores the state.
			flags = flags & ~0x02 | 0x08;
		} else {
			flags = flags & ~0x08 | 0x02;
			vx = vy = 0;
		}
		setProperty(index, (short) 2, flags & 0xFFFF);
	}

	static int damage(Actor a, Actor d) {
		// Base is attack minus defence, at least 1, plus a random 0..base/4, doubled when a 1..100
		// roll is at most a.attributes[6]. For example, attack 12 and defence 4 give 8..10, or
		// 16..20 on a crit.
		int b = Math.max(1, a.attributes[4] - d.attributes[5]);
		int n = b + Gfx.random(0, b / 4);
		return Gfx.random(1, 100) <= a.attributes[6] ? n * 2 : n;
	}

	public void moveTo(int px, int py) {
		destX = px;
		destY = py;
		moving = true;
		// The counter is lowered by moveStep on arrival; SceneScript reads it.
		SceneScript.moveTasks++;
	}

	public void waitFor(int frames) {
		timer = frames;
		waiting = true;
		SceneScript.waitTasks++;
	}

	public void moveStep() {
		// The step is at least 2 px. Facing follows the larger axis, and a tie goes horizontal.
		int s = Math.max(speed, 2), dx = destX - (x >> 8), dy = destY - (y >> 8);
		if (dx != 0 || dy != 0) {
			turnTo(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
			setAnimation(1, -1, false);
		}
		// destX - dx is the current pixel, so the step is clamped to ±s; from 10 toward 15 with s
		// 2 the actor lands on 12.
		x = (destX - dx + Math.max(-s, Math.min(s, dx))) << 8;
		y = (destY - dy + Math.max(-s, Math.min(s, dy))) << 8;
		// Within s on both axes, the clamped step above has already landed exactly on the
		// destination.
		if (Math.abs(dx) <= s && Math.abs(dy) <= s) {
			moving = false;
			setAnimation(0, -1, false);
			SceneScript.moveTasks--;
		}
	}

	public void waitStep() {
		// waitFor(0) ends on the first step.
		if (--timer <= 0) {
			waiting = false;
			SceneScript.waitTasks--;
		}
	}

	public void sceneStep() {
		// A track holds rows of 9 bytes: frame (2 bytes), x (2), y (2), action, facing, mode.
		byte[] t = GameData.sceneData[GameScreen.currentSceneId][sceneSlot];
		int f = GameScreen.sceneFrame, n = t.length / 9, k = 0;
		// Picks the last key whose frame is at most the current frame, or key 0 if there is none.
		while (k + 1 < n && key(t, k + 1, 0) <= f) {
			k++;
		}
		int o = k * 9, px = key(t, k, 2), py = key(t, k, 4);
		turnTo(t[o + 7]);
		if (t[o + 6] != action) {
			setAnimation(t[o + 6], -1, true);
		}
		sceneMode = t[o + 8];
		// Mode 0 interpolates linearly toward the next key; keys at frames 0 and 10 with x 0 and
		// 100 give x 50 at frame 5.
		if (sceneMode == 0 && k + 1 < n) {
			int f0 = key(t, k, 0), d = key(t, k + 1, 0) - f0;
			px += (key(t, k + 1, 2) - px) * (f - f0) / d;
			py += (key(t, k + 1, 4) - py) * (f - f0) / d;
		}
		x = px << 8;
		y = py << 8;
	}

	private static int key(byte[] t, int k, int field) {
		// Reads a signed big-endian 16-bit field of key k.
		return (short) ((t[k * 9 + field] << 8) | (t[k * 9 + field + 1] & 0xFF));
	}

	public int getProperty(int property) {
		// Bit 0x4000 selects record field (property & 0x3FFF), which reads 0 when unbound; other
		// values index attributes.
		if (property >= 0x4000) {
			return index < 0 ? 0 : record(property & 0x3FFF);
		}
		return attributes[property];
	}

	public static byte[][] getSaveLayout() {
		// Record fields 2, 3, 7, 8 and 9 are flags, facing, action and position, all of which bind
		// reads back.
		return new byte[][] { { 2, 3, 7, 8, 9 }, null };
	}

	void showEmotion(int emotion) {
		// The popup is reused when the same emotion is shown again; tick counts the 20 frames
		// down.
		if (this.emotion == null || this.emotion.id != emotion) {
			this.emotion = new MessagePopup(GameData.animations[2], 0, 0, emotion);
		}
		emotionTimer = 20;
	}
}
