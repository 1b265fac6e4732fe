/*
 * enter sets the first choice, handleKeys moves it once per frame and starts the game scene, and
 * paint redraws the whole list each time; update and the show and stop hooks do almost nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
* Lists the unlocked stages; UP and DOWN choose, FIRE starts the chosen one.
* state holds the chosen stage.
*/
public final class StageSelect extends GameObject {

	public StageSelect(Config config, int n) {
		super(config, n);
	}

	public void enter() {
		// The choice never starts past the last unlocked stage: with stageIndex 2 but one stage
		// unlocked, it starts on 0.
		state = Math.min(Config.stageIndex, Config.unlockedStages - 1);
		Input.poll();
	}

	public void handleKeys() {
		if (Input.wasPressed(Input.UP) && state > 0) {
			state--;
		} else if (Input.wasPressed(Input.DOWN) && state < Config.unlockedStages - 1) {
			state++;
		} else if (Input.isHeld(Input.FIRE)) {
			// Clears the press first, so the FIRE that starts the stage is not counted again by
			// wasPressed.
			Input.poll();
			Config.stageIndex = state;
			SceneManager.changeScene(1, 0);
			return;
		}
		Input.poll();
	}

	public void paint(Graphics g) {
		Renderer.fillRect(g, 0, 0, 0, 128, 160);
		Widgets.drawLabel(g, Config.getText(30), Config.font, 64, 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		for (int i = 0; i < Config.unlockedStages; i++) {
			int y = 50 + i * 20;
			if (i == state) {
				Renderer.drawRect(g, 0xFFFFFF, 24, y - 2, 80, 18);
			}
			Widgets.drawLabel(g, Config.getText(31) + " " + (i + 1), Config.font, 64, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		}
	}

	public void onShow() {
	}

	public void onHide() {
		Input.poll();
	}

	public void onStop() {
	}

	public void update() {
	}
}
