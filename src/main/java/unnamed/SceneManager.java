package unnamed;

/*
* Switches scenes: 1 is the game, 2 the stage select.
*/
public final class SceneManager {

	public static SplashScreen splash = null;		// paints the game's loading
	public static Config owner = null;
	public static GameObject current = null;

	public static void changeScene(int scene, int startPhase) {
		if (current != null) {
			// The old scene's onStop runs before the new scene is built.
			current.onStop();
		}
		current = scene == 2 ? (GameObject) new StageSelect(owner, scene) : new GameScene(owner, scene);
		// startPhase is set before the first tick, so that tick sees it.
		current.startPhase = startPhase;
		current.tick();
	}
}
