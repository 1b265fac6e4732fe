package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
* A text dialog over the play field, in pages of cellCount lines; a key turns the page, and the
* last page closes it.
*/
public final class Layout {

	public static int headerHeight = 10;
	public static int lineHeight = 0;
	public static int cellSize = 0;
	public static int usableHeight = 0;
	public static int cellCount = 1;
	private static int id = 0;
	private static int page = 0;
	private static String[] lines = new String[0];

	// Opens text n, wrapped to the dialog's width.
	public static void select(int n) {
		id = n;
		page = 0;
		Vector wrapped = new Vector();
		String line = "";
		// The trailing space makes the last word end at a space too, so the loop takes it.
		String text = Config.getText(n) + " ";
		// Each pass cuts the text after the next space. Two spaces in a row yield an empty word.
		for (int end = text.indexOf(' '); end >= 0; text = text.substring(end + 1), end = text.indexOf(' ')) {
			String word = text.substring(0, end);
			// The usable width is 120 minus padding on both sides. A word wider than that alone
			// still gets a line of its own and is never split.
			if (line.length() > 0 && Config.font.stringWidth(line + " " + word) > 120 - (Config.padding << 1)) {
				wrapped.addElement(line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
		}
		wrapped.addElement(line);
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		// Clears the key that opened the dialog, so it does not turn the first page.
		Input.poll();
	}

	public static void drawLayout(Graphics g) {
		Renderer.fillRect(g, 0x202050, 4, headerHeight, 120, usableHeight);
		Renderer.drawRect(g, 0xFFFFFF, 4, headerHeight, 119, usableHeight - 1);
		// Page p shows lines p*cellCount onward, at most cellCount of them.
		for (int i = 0; i < cellCount && page * cellCount + i < lines.length; i++) {
			Widgets.drawLabel(g, lines[page * cellCount + i], Config.font, 4 + Config.padding + 2, headerHeight + Config.padding + i * cellSize, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		}
	}

	// The ending dialog leads back to the stage select.
	public static void confirm() {
		if (!Input.wasPressed()) {
			return;
		}
		Input.poll();
		// The page advances first. With 5 lines and cellCount 2, the first two presses show pages
		// 1 and 2, and the third closes the dialog.
		if (++page * cellCount < lines.length) {
			return;
		}
		Config.dialogOpen = false;
		Config.introOpen = false;
		if (id == 26) {
			SceneManager.changeScene(2, 5);
		}
	}
}
