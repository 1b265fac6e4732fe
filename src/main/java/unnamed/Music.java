package unnamed;

import javax.microedition.media.Player;

/*
* Background music. No music ships, so player stays null until a track is played.
*/
public final class Music {

	public static Player player = null;

	public static void stop() {
		try {
			// Failures from the player are logged, not thrown.
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
