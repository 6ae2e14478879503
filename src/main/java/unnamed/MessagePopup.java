/*
 * With a sequence length n > 0, id picks a sequence of n frames, which advances one frame every 4
 * updates and is drawn bottom-centred at the feet. After one full pass, update sets mode bit 4
 * while playback keeps looping. With n = 0, id is a single frame, drawn centred.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Plays an animation: an actor's sprite, a portrait, an emotion or an icon. */
public final class MessagePopup {

	public int x, y;
	public int animFrame;
	public int mode;
	AnimationLoader animation;
	int id;

	public MessagePopup(AnimationLoader animation, int x, int y, int id) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		this.id = id;
	}

	public void setIcon(int id) {
		this.id = id;
		animFrame = mode = 0;
	}

	public void update() {
		if (animFrame >= 0 && animation != null && ++animFrame >= 4 * Math.max(animation.seqLen, 1)) {
			mode |= 4;
		}
	}

	public void draw(Graphics g) {
		if (animation != null) {
			int n = animation.seqLen;
			// For example, n 3, id 2 and animFrame 7 draw frame 2 * 3 + 1 = 7.
			animation.draw(g, n > 0 ? id * n + Math.max(animFrame, 0) / 4 % n : id, x, y,
					n > 0 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.VCENTER | Graphics.HCENTER, 0);
		}
	}

	public void render(Graphics g, Rect clip) {
		draw(g);
	}

	public boolean hasState(int state) {
		return (mode & state) != 0;
	}

	public void release() {
		animation = null;
	}
}
