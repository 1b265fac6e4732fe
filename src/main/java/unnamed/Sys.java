package unnamed;

/*
* System time in milliseconds.
*/
public final class Sys {

	public static long now() {
		// Wall-clock milliseconds, so a change to the system clock shifts every timer.
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return now();
	}
}
