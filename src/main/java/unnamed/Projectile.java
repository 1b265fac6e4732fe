package unnamed;

import javax.microedition.lcdui.Graphics;

/*
* A weapon (kind 1): held over a fighter's body, or lying on the ground until the hero takes it.
* Or a shot (kind 4) that flies straight on and hurts the hero on contact.
*/
public final class Projectile extends Actor {

	/**
	 * Indexed by weapon 0..2; any other index throws.
	 */
	private static final int[] DAMAGE = { 30, 40, 60 };

	public int weapon = 0;
	private boolean left = false;
	private int speedX = 0;
	private int speedY = 0;
	private boolean done = false;

	public Projectile(GameScene scene, Level level, int weapon) {
		super(scene, level);
		this.kind = 1;
		this.weapon = weapon;
	}

	/*
	* A shot of the given kind: 1 drifts up or down, 5 (near the band's edge) keeps its row,
	* 3 is fast and 4 slow. dir true flies left.
	*/
	public Projectile(GameScene scene, Level level, int x, int y, byte shotKind, boolean dir) {
		super(scene, level);
		this.kind = 4;
		// type holds the shot kind for shots.
		this.type = shotKind;
		this.posX = x;
		this.posY = y;
		// Drawn and boxed 20 px above the foot point.
		this.offsetY = -20;
		this.left = dir;
		this.sprite.flipped = dir;
		// Pixels per frame: kind 3 moves 9, kind 4 moves 4, all others 6.
		this.speedX = shotKind == 3 ? 9 : (shotKind == 4 ? 4 : 6);
		// Kind 1 draws one drift of -2..2 per frame when created and keeps it.
		this.speedY = shotKind == 1 ? MathUtil.randomRange(-2, 2) : 0;
	}

	public int getHitCount() {
		// Weapon 0 gives 2 sparks, weapon 2 gives 4.
		return weapon + 2;
	}

	public int getDamage() {
		return DAMAGE[weapon];
	}

	public boolean knocksDown(Pickup target) {
		return weapon == 2;
	}

	public void drawAt(Graphics g, int x, int y) {
		sprite.draw(g, x, y);
	}

	public void paintOverlay(Graphics g) {
		paint(g);
	}

	public boolean isDone() {
		return done;
	}

	public void advance() {
		TileMap stage = scene.stage;
		posX += left ? -speedX : speedX;
		posY = stage.clampToLevelY(posY + speedY);
		Pickup player = scene.player;
		// Needs a hittable hero within 10 px in depth. He turns to face the shot and is pushed 5
		// px away from it.
		if (player.isHittable() && MathUtil.abs(player.posY - posY) < 10 && Config.intersects(getAttackBox(), player.getBodyBox())) {
			player.damage(20);
			player.face(!left);
			player.changeState((byte) 2);
			player.shove(-5);
			done = true;
		}
		// More than 20 px past either side of the view, the shot is done.
		if (posX < stage.scrollX - 20 || posX > stage.scrollX + stage.viewWidth + 20) {
			done = true;
		}
	}
}
