package unnamed;

/*
* Key state: bits held down now, and bits pressed since the last poll.
*/
public final class Input {

	/**
	 * Config gives keys that map to no action bit 20, which none of these masks contains.
	 */
	public static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, PAUSE = 65536;
	private static int held = 0;
	private static int pressed = 0;

	/**
	 * Synchronized because key events and the game loop run on different threads.
	 */
	public static synchronized void press(int mask) {
		held |= mask;
		pressed |= mask;
	}

	public static synchronized void release(int mask) {
		// Only held is cleared. A pressed bit stays until the next poll, so a tap released within
		// one frame is still seen.
		held &= ~mask;
	}

	// Clears the pressed keys.
	public static synchronized void poll() {
		pressed = 0;
	}

	// A key counts as held from its press until the next poll, so a short tap is still seen.
	public static synchronized boolean isHeld(int mask) {
		return ((held | pressed) & mask) != 0;
	}

	public static synchronized boolean wasPressed() {
		return pressed != 0;
	}

	public static synchronized boolean wasPressed(int mask) {
		return (pressed & mask) != 0;
	}
}
