package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Animated sprite.
*/
public final class Sprite extends Actor {


	public TileMap map = null;			// the tile map that gives the visible scroll range
	public byte kind = 0;					// type drawable (0 = animation; 1 = image)
	public byte state = 0;					// state of drawable
	public Image image = null;				// image drawable


	/*
	* Constructs a new animated sprite.
	*
	* @param  scene		  Current scene.
	* @param  anim		  Animation object.
	* @param  map		  Tile map.
	* @param  active	  Active flag.
	* @param  posX		  X position.
	* @param  posY		  Y position.
	* @param  kind		  Sprite kind.
	* @param  state		  Default state of the sprite.
	*/
	public Sprite(GameScene scene, Level anim, TileMap map, byte active, int posX, int posY, byte kind, byte state) {

 		super(scene, anim);

		this.map = map;
		this.posX = posX;
		this.posY = posY;
		this.active = active;
		this.state = state;
		this.kind = kind;

		sprite.setFrame(0);
    }


    public Sprite(GameScene scene, Image image, TileMap map, byte active, int posX, int posY, byte kind, byte state) {

 		// No animation is passed here, so this sprite is drawn from its image when kind is 1.
 		super(scene, null);

		this.map = map;
		this.posX = posX;
		this.posY = posY;
		this.active = active;
		this.state = state;
		this.kind = kind;
		this.image = image;
    }
	
	
	/**
	* Update the sprite logic.
	*/
	public final void update() {

		try {
			
            // Uses the same visible window as render, so animate is called on every update while
            // an animated sprite is in range.
            if ((posX + 100) >= map.minScroll && posX <= map.maxScroll && kind == 0) {
				animate();
            }
            
		} catch (Exception e) { e.printStackTrace(); }
	}
	

	/**
	* Render the sprite.
	* @param g	Graphics to draw the sprite.
	*/
	public final void render(Graphics g) {

		try {
            
            // Skips drawing when the sprite lies outside the tile map's scroll window, with the
            // same 100-pixel margin on the left.
            if ((posX + 100) < map.minScroll || posX > (map.maxScroll)) {
                return;
            }
            
            // World to screen: with viewX 0, posX 300, scrollX 250 and offsetX 0, the sprite is
            // drawn at x 50.
            int x = map.viewX + posX - map.scrollX + offsetX;
            int y = map.viewY + posY - map.scrollY + offsetY;
            
			if (kind == 0) {
                sprite.draw(g, x, y);
            } else if (kind == 1) {
				
				// Anchor 36 is BOTTOM|LEFT and 20 is TOP|LEFT, so on stage 2 the image hangs
				// upward from y.
				if (Config.stageIndex == 2) {
 					g.drawImage(image, x, y, 36);
				} else {
 					g.drawImage(image, x, y, 20);
				}
            } else {
                
                return;
            }

		} catch (Exception e) { e.printStackTrace(); }
	}

	
	/**
	* Checks if the actor blocks other actors.
	*
	* @return  True, if the actor blocks other actors; false, otherwise.
	*/
	public final boolean isBlocking() {
		return false;
	}

}
