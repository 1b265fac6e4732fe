package unnamed;

/*
* Hints: each is shown once, as a dialog.
*/
public final class Director {

	/**
	 * Keeps the time, sets hintsOff, and opens text n as the dialog.
	 */
	public static void showHint(GameScene scene, int n) {
		Config.hintTime = Sys.now();
		Config.hintsOff = true;
		Config.dialogOpen = true;
		Layout.select(n);
	}
}
