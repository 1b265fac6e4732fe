package unnamed;

import javax.microedition.lcdui.Graphics;

/*
* The splash screen.
*/
public final class SplashScreen {


	/**
	* Paints this splash screen, showing a text and a progress bar.
	*
	* @param  g		 Graphics to paint the splash screen.
	* @param  time	 Loading progress in percent (0-100).
	*/
	public final void paint(Graphics g, int time) {

		try {
               
			// Clears the whole 128x160 screen to black before drawing, so nothing from the
			// previous frame shows through.
			Renderer.fillRect(g, 0, 0, 0, 128, 160);
			drawProgress(g, time);
            
		} catch (Exception e) { e.printStackTrace(); }

    }
	
	
	// Shows loading progress.
	private static void drawProgress(Graphics g, int time) {
		
		// 100 * 41 >> 12 maps 0-100 percent to a bar width of about 0-100 pixels
		int width = (100 * time) * 41 >> 12;
		
		// Anchor 33 is BOTTOM|HCENTER, so the text is centred on x 64 (half of 128) and sits just
		// above the bar at y 74.
		Widgets.drawLabel(g, Config.getText(13), Config.font, 64, 72, 33, 0xFFFFFF);
		Renderer.drawRect(g, 0xFFFFFF, 12, 74, 103, 6);
		Renderer.fillRect(g, 0xFFFFFF, 14, 76, width, 3);
	}
	

}
