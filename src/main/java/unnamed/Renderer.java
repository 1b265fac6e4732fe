/*
 * Each helper sets its colour on the Graphics it is given before drawing, so that colour stays set
 * for whatever is drawn next; drawRegion always draws unmirrored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
* Drawing primitives. MIDP draws at once, so begin and flush have nothing to batch.
*/
public final class Renderer {

	public static void fillRect(Graphics g, int colour, int x, int y, int w, int h) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int colour, int x, int y, int w, int h) {
		g.setColor(colour);
		// MIDP's drawRect outlines w+1 by h+1 pixels, so callers pass one less for an exact box.
		g.drawRect(x, y, w, h);
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
		g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	public static void begin(Graphics g) {
	}

	public static void flush(Graphics g) {
	}
}
