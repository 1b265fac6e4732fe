package unnamed;

/*
* A hit spark, gone when its animation has run through.
*/
public final class Particle extends Actor {

	public Particle(GameScene scene, Level level) {
		super(scene, level);
	}

	public boolean isExpired() {
		// True once the animation, stepped by each draw, has run through once.
		return sprite.isFinished();
	}
}
