package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
* The start: shows the game's screen, opens the stage select and runs the frame loop.
*/
public final class GameMIDlet extends MIDlet {

	private Config config = null;

	protected void startApp() {
		// startApp runs again after a pause; this guard keeps one canvas and one loop thread.
		if (config == null) {
			config = new Config();
			Display.getDisplay(this).setCurrent(config);
			// Scene 2 is the stage select.
			SceneManager.changeScene(2, 0);
			new Thread(config).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop ends after the frame in progress.
		config.running = false;
	}
}
