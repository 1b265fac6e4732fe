package unnamed;

/*
* Story events: an event shows its text, and marks the current stage's first round as done.
*/
public final class Scheduler {

	public static void schedule(GameScene scene, int n) {
		// Any stage index other than 0 and 1 marks stage 2's flag.
		if (Config.stageIndex == 0) {
			Config.stage0EventShown = true;
		} else if (Config.stageIndex == 1) {
			Config.stage1EventShown = true;
		} else {
			Config.stage2EventShown = true;
		}
		Config.dialogOpen = true;
		Layout.select(n);
	}
}
