package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/*
* A sprite sheet: animations of frames. Each frame is 14 shorts: the image region (x, y, w, h),
* the anchor in the frame (the foot point), the body box and the attack box, both relative to the
* foot point of a sprite facing right. An attack box of zero size does not hit.
*/
public final class Level {

	public static final int REGION = 0, ANCHOR = 4, BODY = 6, ATTACK = 10, SIZE = 14;

	public Image image;
	public short[][][] frames;		// animation, frame, value

	public Level(String datPath, Image image) {
		this.image = image;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(datPath));
			// Layout: a byte with the animation count, then for each animation a byte with its
			// frame count, followed by SIZE big-endian shorts per frame.
			frames = new short[in.readByte()][][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new short[in.readByte()][SIZE];
				for (int f = 0; f < frames[a].length; f++) {
					for (int i = 0; i < SIZE; i++) {
						frames[a][f][i] = in.readShort();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("Cannot read sheet " + datPath);
			e.printStackTrace();
		}
	}
}
