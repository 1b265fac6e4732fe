package unnamed;

import javax.microedition.lcdui.Graphics;

/*
* The hero. Actions: 0 stand, 1 walk, 2 hurt, 4 attack, 5 fall, 8 down, 6 get up. A weapon taken
* from the ground is used by his hits until its ammo runs out.
*/
public final class Pickup extends Actor2 {

	public byte action = 0;
	public int hurtTimer = 0;				// frames he cannot be hit
	public byte mode = 0;
	public int ammo = 0;
	public int maxAmmo = 1000;
	public boolean ammoDirty = false;
	public boolean fastReload = false;
	private Projectile weapon = null;
	private static int lastWeapon = 0;		// kept with the ammo into the next round
	private boolean struck = false;		// the current attack has landed

	public Pickup(GameScene scene, Level level) {
		super(scene, level);
		maxHealth = 1000;
		// Health and ammo continue from the scene's saved values.
		health = scene.savedHealth;
		ammo = scene.savedAmmo;
		if (ammo > 0) {
			// The weapon is rebuilt from lastWeapon only when ammo is left.
			weapon = new Projectile(scene, scene.whSprites[lastWeapon], lastWeapon);
		}
	}

	public boolean isDown() {
		return action == 5 || action == 8;
	}

	public boolean isHittable() {
		// He cannot be hit while the hurt timer runs, while falling, lying or getting up, or once
		// beaten.
		return hurtTimer == 0 && !isDown() && action != 6 && health > 0;
	}

	// The field dims once he is beaten.
	public boolean isBeaten() {
		return health <= 0;
	}

	public void changeState(byte s) {
		action = s;
		applyState(s);
		sprite.setAnimation(s);
		if (s == 2) {
			// 12 frames without being hit; paint skips the body on odd counts, so he blinks.
			hurtTimer = 12;
		}
	}

	public void damage(int n) {
		// Health never drops below 0.
		health = Math.max(0, health - n);
	}

	public void shove(int n) {
		knockback(n);
	}

	public void face(boolean left) {
		sprite.flipped = left;
	}

	public void setMode(byte m) {
		mode = m;
	}

	// The keys of one play frame: FIRE attacks, the directions walk.
	public void handleKeys() {
		// Only standing and walking take keys; other actions ignore them, but the keys are still
		// polled.
		if (action == 0 || action == 1) {
			if (Input.isHeld(Input.FIRE)) {
				changeState((byte) 4);
				struck = false;
			} else {
				int dx = (Input.isHeld(Input.LEFT) ? -4 : 0) + (Input.isHeld(Input.RIGHT) ? 4 : 0);
				int dy = (Input.isHeld(Input.UP) ? -3 : 0) + (Input.isHeld(Input.DOWN) ? 3 : 0);
				if (dx != 0) {
					face(dx < 0);
				}
				// Each axis is tried alone, so a refused vertical step does not stop the
				// horizontal one. A refused or zero step does not count as moving.
				boolean moved = moveTo(posX + dx, posY, 4, 0) && dx != 0;
				moved |= moveTo(posX, posY + dy, 0, 3) && dy != 0;
				byte s = moved ? (byte) 1 : (byte) 0;
				// Changes state only on a change, so the walk animation is not restarted every
				// frame.
				if (s != action) {
					changeState(s);
				}
			}
		}
		// Polled every frame, so a press is seen on one frame only.
		Input.poll();
	}

	public void advance() {
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		takeWeapon();
		// The fall starts once; isDown keeps it from restarting on later frames.
		if (health <= 0 && !isDown()) {
			changeState((byte) 5);
		}
		long time = Sys.now() - stateStartTime;
		if (action == 4) {
			strike();
			if (canAct()) {
				changeState((byte) 0);
			}
		} else if (action == 2 && time > 300L) {
			changeState((byte) 0);
		} else if (action == 5) {
			animateFall(getCurrentFrame(), facingLeft());
			if (canAct()) {
				changeState((byte) 8);
			}
		} else if (action == 8 && health <= 0) {
			// After 1 s down while beaten, phase 1 becomes 4 with the losing result. The phase
			// check makes this happen once.
			if (time > 1000L && scene.phase == 1) {
				scene.loadResultImage(false);
				scene.phase = 4;
				Input.poll();
			}
		} else if (action == 8 && time > 800L) {
			changeState((byte) 6);
		} else if (action == 6 && canAct()) {
			changeState((byte) 0);
			// 10 frames without being hit after getting up.
			hurtTimer = 10;
		}
	}

	// Walking onto a lying weapon takes it, with full ammo.
	private void takeWeapon() {
		Actor[] table = scene.sprites;
		for (int i = 0; i < table.length; i++) {
			// Only while standing or walking, within 12 px across and 8 px in depth. Every match
			// is taken in one pass, and the last one sets the weapon.
			if (table[i] != null && table[i].kind == 1 && (action == 0 || action == 1) && getDx(table[i].posX) < 12 && getDy(table[i].posY) < 8) {
				int w = lastWeapon = ((Projectile) table[i]).weapon;
				weapon = new Projectile(scene, scene.whSprites[w], w);
				// 1000 ammo at 100 a hit gives 10 hits.
				ammo = maxAmmo;
				ammoDirty = true;
				table[i] = null;
			}
		}
	}

	// The weapon follows his position, facing, animation and frame.
	private void holdWeapon() {
		weapon.posX = posX;
		weapon.posY = posY;
		weapon.sprite.flipped = sprite.flipped;
		// The weapon plays the hero's action number as its animation, at the same frame wrapped to
		// its own frame count.
		weapon.sprite.setAnimationFrame(action, sprite.currentFrame);
	}

	// On a frame with an attack box, the first attack to land hits every enemy it overlaps.
	private void strike() {
		Actor hitter = this;
		if (weapon != null) {
			holdWeapon();
			hitter = weapon;
		}
		// One landing per attack. Frames whose attack box has zero width never hit. The landing
		// frame hits every enemy it overlaps.
		if (struck || hitter.sprite.getBoxWidth() == 0) {
			return;
		}
		int[] box = hitter.getAttackBox();
		for (int i = 0; i < scene.sprites.length; i++) {
			if (!scene.isTarget(i) || !(scene.sprites[i] instanceof Character)) {
				continue;
			}
			Character enemy = (Character) scene.sprites[i];
			int[] body = enemy.getBodyBox();
			// Besides the box overlap, the enemy must be within 10 px in depth.
			if (enemy.isOutOfFight() || getDy(enemy.posY) >= 10 || !Config.intersects(box, body)) {
				continue;
			}
			struck = true;
			// Sparks start at the centre of the attack box.
			int x = box[0] + (box[2] >> 1);
			int y = box[1] + (box[3] >> 1);
			// A block still counts as the landing; it shows one spark and does no damage.
			if (enemy.tryBlock()) {
				showHit(body, x, y, 1);
				continue;
			}
			int damage = weapon != null ? weapon.getDamage() : 25;
			// Scores only on the hit that takes health from above 0 to 0 or below. Health 20 hit
			// for 25 scores; the next hit at -5 does not.
			if (enemy.health > 0 && (enemy.health -= damage) <= 0) {
				scene.scoreValue += enemy.points;
			}
			// Only weapon 2 knocks down; other hits hurt.
			enemy.setState(weapon != null && weapon.knocksDown(this) ? (byte) 5 : (byte) 2);
			showHit(body, x, y, weapon != null ? weapon.getHitCount() : 2);
			if (weapon != null) {
				// Each enemy hit costs 100. When ammo runs out in mid-swing, later enemies in the
				// same swing take the bare-hand 25.
				ammo -= 100;
				ammoDirty = true;
				if (ammo <= 0) {
					ammo = 0;
					weapon = null;
				}
			}
		}
	}

	public void paint(Graphics g) {
		TileMap stage = scene.stage;
		int x = posX + stage.viewX - stage.scrollX;
		int y = posY + stage.viewY - stage.scrollY;
		// The shadow is drawn even on blink frames.
		g.drawImage(scene.shadow0Image, x, y, Graphics.VCENTER | Graphics.HCENTER);
		if ((hurtTimer & 1) == 0) {
			if (weapon != null) {
				// Synced before the body draw, because drawing steps the body's frame; the weapon
				// shows the same frame.
				holdWeapon();
			}
			sprite.draw(g, x, y);
			if (weapon != null) {
				weapon.drawAt(g, x, y);
			}
		}
	}
}
