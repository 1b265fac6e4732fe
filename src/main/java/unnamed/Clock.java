package unnamed;

/*
* Frame timing: the loop waits out the frame period from the last mark.
*/
public final class Clock {

	public static final int FRAME_MS = 80;
	public static long lastMark = 0L;

	public static void mark() {
		lastMark = Sys.now();
	}

	// Milliseconds left of the frame begun at the last mark.
	public static long remaining() {
		// This is negative once the frame has overrun; the loop then sleeps its 5 ms minimum.
		return FRAME_MS - (Sys.now() - lastMark);
	}
}
