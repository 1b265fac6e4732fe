/*
 * drawLabel leaves its font and colour set on the Graphics afterward.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
* Text labels.
*/
public final class Widgets {

	public static void drawLabel(Graphics g, String text, Font font, int x, int y, int anchor, int colour) {
		g.setFont(font);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	// Cuts text to fit width pixels.
	public static String formatLabel(String text, Font font, int width) {
		int n = text.length();
		// Drops one character a pass from the end; if even one character is too wide, the result
		// is empty.
		while (n > 0 && font.substringWidth(text, 0, n) > width) {
			n--;
		}
		return text.substring(0, n);
	}
}
