package unnamed;

/*
* Story events: an event shows its text, and marks the current stage's first round as done.
*/
public final class Scheduler {

	public static void schedule(GameScene scene, int n) {
		if (Config.stageIndex == 0) {
			Config.stage0Cleared = true;
		} else if (Config.stageIndex == 1) {
			Config.stage1Cleared = true;
		} else {
			Config.stage2Cleared = true;
		}
		Config.dialogOpen = true;
		Layout.select(n);
	}
}
