package unnamed;

/*
* A fighter: states with their start times, health, and the moves, aim and hit effects that the
* hero and the enemies share.
*/
public class Actor2 extends Actor {

	public byte state = 0;
	public byte prevState = 0;
	public long stateStartTime = 0L;
	public long deathTime = 0L;
	public int hitW = 4;					// step and arrival tolerance
	public int hitH = 4;
	public int health = 0;
	public int maxHealth = 1;
	public boolean alive = true;
	public boolean blinking = false;
	public boolean hidden = false;
	public int shakeOffset = 0;				// hurt shake, -1 or 1
	public int frame = 0;
	public int toggle = 0;
	public int verticalDir = 0;
	public Projectile overlay = null;		// weapon drawn over the body

	public Actor2(GameScene scene, Level level) {
		super(scene, level);
	}

	public boolean isDone() {
		return !alive;
	}

	/**
	 * Records when the state began; the timed states measure their length from this.
	 */
	public void applyState(byte s) {
		state = s;
		stateStartTime = Sys.now();
	}

	// The current animation has run through.
	public boolean canAct() {
		return sprite.isFinished();
	}

	// Inside the camera view.
	public boolean canSee(TileMap stage) {
		// Only the horizontal position counts; a fighter above or below the view still passes.
		return posX >= stage.scrollX && posX <= stage.scrollX + stage.viewWidth;
	}

	// Takes this fighter out of the scene's sprite table.
	public void removeFromScene(TileMap stage) {
		// Clears every slot that holds this fighter, not just the first.
		Actor[] table = scene.sprites;
		for (int i = 0; i < table.length; i++) {
			if (table[i] == this) {
				table[i] = null;
			}
		}
	}

	public void despawn() {
		hidden = true;
	}

	public boolean facingLeft() {
		return sprite.flipped;
	}

	public int getDx(int x) {
		return MathUtil.abs(posX - x);
	}

	public int getDy(int y) {
		return MathUtil.abs(posY - y);
	}

	public int getPlayerDistance(Pickup player) {
		int dx = getDx(player.posX);
		int dy = getDy(player.posY);
		// Cheap distance without a square root: the long side plus half the short. For dx 10 and
		// dy 4 it gives 12, where the true value is about 10.8.
		return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
	}

	// Frame of the current animation.
	public int getCurrentFrame() {
		return sprite.currentFrame;
	}

	public boolean hasReached(int x, int y, int w, int h) {
		return getDx(x) <= w && getDy(y) <= h;
	}

	// Steps at most w and h pixels toward (x, y); false when the scene's bounds refuse the step.
	public boolean moveTo(int x, int y, int w, int h) {
		// Each axis is clamped to the step size. A target 10 px away with w 4 moves 4 px; a closer
		// target is reached exactly.
		int nx = posX + Math.max(-w, Math.min(w, x - posX));
		int ny = posY + Math.max(-h, Math.min(h, y - posY));
		// A refused step leaves both coordinates unchanged.
		if (!scene.isInBounds(this, nx, ny)) {
			return false;
		}
		posX = nx;
		posY = ny;
		return true;
	}

	// Player to the left of this fighter.
	public boolean isClearLeft(Pickup player) {
		return posX >= player.posX;
	}

	// Player above this fighter.
	public boolean isClearRight(Pickup player) {
		return posY >= player.posY;
	}

	public int[] getBodyBox() {
		return sprite.box(posX, posY, Level.BODY);
	}

	public boolean isDeathDone() {
		return sprite.isFinished();
	}

	// Moves n pixels forward; a negative n pushes back.
	public void knockback(int n) {
		// The step limit equals the distance, so an allowed move lands exactly n pixels away.
		moveTo(posX + (facingLeft() ? -n : n), posY, MathUtil.abs(n), 0);
	}

	public void moveAtAngle(int a, int dx, int dy) {
		double r = Math.toRadians(a);
		int nx = posX + (int) (Math.cos(r) * dx);
		int ny = posY + (int) (Math.sin(r) * dy);
		// Screen y grows downward, so angle 90 moves down. The limits equal the move itself, so
		// the whole move is taken or none.
		moveTo(nx, ny, MathUtil.abs(nx - posX), MathUtil.abs(ny - posY));
	}

	// A beaten enemy drops the weapon it held.
	public void onDefeated() {
		if (overlay != null && scene.canDropWeapon()) {
			scene.dropWeapon(overlay.weapon, posX, posY);
		}
	}

	public void setAim(Pickup player) {
		sprite.flipped = player.posX < posX;
	}

	// n sparks: the first at the hit point, the others within the struck body box.
	public void showHit(int[] box, int x, int y, int n) {
		for (int i = 0; i < n; i++) {
			Particle spark = new Particle(scene, scene.effectSpriteSheet);
			// random(w) gives 0..w-1, so each spark lies inside the box.
			spark.posX = i == 0 ? x : box[0] + MathUtil.random(box[2]);
			spark.posY = i == 0 ? y : box[1] + MathUtil.random(box[3]);
			scene.particles[scene.findFreeSlot()] = spark;
		}
	}

	// Ends the hurt shake.
	public void tick() {
		shakeOffset = 0;
	}

	// Blinks while the death animation plays.
	public void startDeathBlink() {
		blinking = true;
		markDeath(Sys.now());
	}

	public void markDeath(long time) {
		deathTime = time;
	}

	// Slides back on the first frames of a fall.
	public void animateFall(int frame, boolean left) {
		// The slide goes against the facing: facing left moves 3 px right. Only frames 0 and 1
		// move.
		if (frame < 2) {
			moveTo(posX + (left ? 3 : -3), posY, 3, 0);
		}
	}
}
