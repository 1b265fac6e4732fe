package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* The game's screen and frame loop, and the settings and progress that the scenes share.
* Each frame the current scene takes its keys, runs its logic and is painted.
*/
public final class Config extends Canvas implements Runnable {

	public static boolean introOpen = false;		// the once-per-level dialog is open
	public static boolean inputLocked = false;
	public static boolean dialogOpen = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getHeight();	// dialog line height
	public static int padding = 2;
	public static int resultLabelWidth = 124;
	public static int stageIndex = 0;
	public static int unlockedStages = 1;
	public static int round = 0;
	public static int roundCount = 4;
	public static boolean stage0EventShown = false;	// the first round's event has run
	public static boolean stage1EventShown = false;
	public static boolean stage2EventShown = false;
	public static boolean introShown = false;
	public static boolean resultShown = false;
	public static long hintTime = 0L;
	public static boolean hintsOff = false;
	private static String[] texts = null;
	private static Image shade = null;
	public boolean running = true;

	public Config() {
		setFullScreenMode(true);
		SceneManager.owner = this;
	}

	// Text n of /texts.txt, one text a line.
	public static String getText(int n) {
		// The file is read once, on first use; later calls read the cached array.
		if (texts == null) {
			Vector lines = new Vector();
			try {
				InputStream in = Config.class.getResourceAsStream("/texts.txt");
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer line = new StringBuffer();
				// Splits on '\n' and drops '\r', so files with CRLF line endings give the same
				// texts.
				for (int c = reader.read(); c != -1; c = reader.read()) {
					if (c == '\n') {
						lines.addElement(line.toString());
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char) c);
					}
				}
				// The last line is kept even without a final newline. A file ending in a newline
				// gives one trailing empty text.
				lines.addElement(line.toString());
				reader.close();
			} catch (Exception e) { e.printStackTrace(); }
			// If reading fails, the lines read so far are kept and texts is still set, so the file
			// is not tried again.
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		// An index past the end gives an empty string.
		return n < texts.length ? texts[n] : "";
	}

	// Dims the whole screen.
	public static void drawOverlay(Graphics g) {
		if (shade == null) {
			// The shade is sized to a fixed 128x160 screen. 0x80000000 is black at half alpha.
			int[] argb = new int[128 * 160];
			for (int i = 0; i < argb.length; i++) {
				argb[i] = 0x80000000;
			}
			shade = Image.createRGBImage(argb, 128, 160, true);
		}
		g.drawImage(shade, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Text n on a panel of the given colour, its bottom-left corner at (x, y).
	public static void drawPanel(Graphics g, int x, int colour, int y, int n) {
		String text = getText(n);
		// The panel is the text width plus 2, leaving a 1 px margin on each side, and one font
		// height tall above y.
		Renderer.fillRect(g, colour, x, y - font.getHeight(), font.stringWidth(text) + 2, font.getHeight());
		Widgets.drawLabel(g, text, font, x + 1, y, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
	}

	// Boxes are {x, y, w, h}.
	public static boolean intersects(int[] a, int[] b) {
		// Strict comparisons: boxes that only touch do not overlap. For example, {0,0,10,10} and
		// {10,0,5,5} do not intersect.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public void run() {
		while (running) {
			// The mark is taken before the work, so logic and painting both count against the 80
			// ms frame.
			Clock.mark();
			try {
				SceneManager.current.handleKeys();
				SceneManager.current.update();
			} catch (Exception e) { e.printStackTrace(); }
			repaint();
			// serviceRepaints waits for the paint to finish, so painting is inside the timed
			// frame.
			serviceRepaints();
			try {
				// The sleep is never under 5 ms, even when the frame overran.
				Thread.sleep(Math.max(5L, Clock.remaining()));
			} catch (InterruptedException e) { }
		}
	}

	protected void paint(Graphics g) {
		if (SceneManager.current != null) {
			SceneManager.current.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		Input.press(mask(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Input.release(mask(keyCode));
	}

	protected void showNotify() {
		if (SceneManager.current != null) {
			SceneManager.current.onShow();
		}
	}

	protected void hideNotify() {
		if (SceneManager.current != null) {
			SceneManager.current.onHide();
		}
	}

	// Soft keys pause; other keys that are no game action count only as a press.
	private int mask(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			return Input.PAUSE;
		}
		int action = 0;
		try {
			// getGameAction throws on an invalid key code; such a key then counts as no action.
			action = getGameAction(keyCode);
		} catch (Exception e) { }
		switch (action) {
			case LEFT: return Input.LEFT;
			case RIGHT: return Input.RIGHT;
			case UP: return Input.UP;
			case DOWN: return Input.DOWN;
			case FIRE: return Input.FIRE;
		}
		// Bit 20 is outside every Input mask. wasPressed() sees it, but isHeld of a direction or
		// FIRE does not.
		return 1 << 20;
	}
}
