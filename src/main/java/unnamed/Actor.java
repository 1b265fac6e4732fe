package unnamed;

import javax.microedition.lcdui.Graphics;

/*
* Anything the scene moves and draws: a position in the map and an animation.
*/
public class Actor {

	public GameScene scene;
	public int posX = 0;					// foot point in the map
	public int posY = 0;
	public int offsetX = 0;					// drawing offset from the foot point
	public int offsetY = 0;
	public int active = 0;
	public int kind = 0;					// table category: 0 fighter, 1 weapon, 2 truck, 3 obstacle, 4 shot
	public int type = 0;					// enemy kind 0..4
	public int index = 0;
	public Sprite2 sprite = null;

	public Actor(GameScene scene, Level level) {
		this.scene = scene;
		if (level != null) {
			sprite = new Sprite2(level);
		}
	}

	public void paint(Graphics g) {
		TileMap stage = scene.stage;
		// Map to screen: view origin plus foot point minus scroll, then the drawing offset.
		// Drawing also steps the animation.
		sprite.draw(g, posX + stage.viewX - stage.scrollX + offsetX, posY + stage.viewY - stage.scrollY + offsetY);
	}

	public void advance() {
	}

	public boolean isDone() {
		return false;
	}

	// Steps the animation.
	public void animate() {
		if (sprite != null) {
			sprite.step();
		}
	}

	public int[] getAttackBox() {
		// The box is taken at the drawing offset's height, so a raised image such as a shot is hit
		// where it is drawn.
		return sprite.box(posX, posY + offsetY, Level.ATTACK);
	}
}
