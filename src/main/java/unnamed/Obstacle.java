package unnamed;

/*
* An obstacle in the scene's sprite table (kind 3).
*/
public final class Obstacle extends Actor {

	public Obstacle(GameScene scene, Level level) {
		super(scene, level);
		// Set after super, so it replaces the default kind 0.
		this.kind = 3;
	}
}
