package unnamed;

/*
* A cart in the scene's sprite table (kind 2).
*/
public final class Truck extends Actor {

	public Truck(GameScene scene, Level level) {
		super(scene, level);
		// Set after super, so it replaces the default kind 0.
		this.kind = 2;
	}
}
