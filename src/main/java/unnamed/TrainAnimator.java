package unnamed;

/*
* The train's animation player: ready once the animation it plays has run through.
*/
public final class TrainAnimator extends Sprite2 {

	public TrainAnimator(Level level) {
		super(level);
	}

	public boolean isReady() {
		// True after the first full run of the animation, until it is restarted.
		return isFinished();
	}

	public void start(int n) {
		setAnimation(n);
	}

	public void reset() {
		setAnimation(0);
	}
}
