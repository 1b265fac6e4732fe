package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*
* Plays the animations of one Level. Each draw shows the current frame and steps to the next; an
* animation loops and counts as finished once its last frame has been shown.
*/
public class Sprite2 {

	public Level level;
	public int animation = 0;
	public int currentFrame = 0;
	public boolean flipped = false;		// facing left
	private boolean finished = false;

	public Sprite2(Level level) {
		this.level = level;
	}

	private short[] frame() {
		return level.frames[animation][currentFrame];
	}

	public final int getWidth() {
		return frame()[Level.REGION + 2];
	}

	public final int getHeight() {
		return frame()[Level.REGION + 3];
	}

	public final int getFrameCount() {
		return level.frames[animation].length;
	}

	public final int getBoxWidth() {
		return frame()[Level.ATTACK + 2];
	}

	public final int getBoxHeight() {
		return frame()[Level.ATTACK + 3];
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void restart() {
		currentFrame = 0;
		finished = false;
	}

	public final void setAnimation(int n) {
		animation = n;
		restart();
	}

	public final void setAnimationFrame(int anim, int frame) {
		animation = anim;
		setFrame(frame);
	}

	public final void setFrame(int n) {
		// Wraps: frame 7 of a 5-frame animation is 2. finished is left as it was.
		currentFrame = n % getFrameCount();
	}

	public final void step() {
		// finished stays true after the wrap until restart, while the animation keeps looping.
		if (++currentFrame >= getFrameCount()) {
			currentFrame = 0;
			finished = true;
		}
	}

	/*
	* Box of the current frame around the foot point (x, y), mirrored when flipped: {x, y, w, h}.
	*/
	public final int[] box(int x, int y, int which) {
		short[] f = frame();
		int w = f[which + 2];
		// Flipped, the offset is measured leftward. For x 50, offset 5 and w 10, the box spans
		// 55..65 facing right and 35..45 flipped.
		return new int[] { flipped ? x - f[which] - w : x + f[which], y + f[which + 1], w, f[which + 3] };
	}

	public final void draw(Graphics g, int x, int y) {
		short[] f = frame();
		int w = f[2];
		// The anchor mirrors the same way: the left edge is x - ax, or x + ax - w when flipped.
		int left = flipped ? x + f[Level.ANCHOR] - w : x - f[Level.ANCHOR];
		g.drawRegion(level.image, f[0], f[1], w, f[3], flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, y - f[Level.ANCHOR + 1], Graphics.TOP | Graphics.LEFT);
		// Each paint steps one frame, so animation speed is tied to the frame rate.
		step();
	}
}
