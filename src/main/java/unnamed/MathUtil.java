package unnamed;

import java.util.Random;

/*
* Integer helpers: random numbers, angles and rounding.
*/
public final class MathUtil {

	private static final Random random = new Random();

	// True with a chance of p in 100.
	public static boolean chance(int p) {
		return random(100) < p;
	}

	// 0 .. n-1.
	public static int random(int n) {
		// >>> 1 clears the sign bit before %, so the result is never negative. n <= 0 gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	// a .. b, both included.
	public static int randomRange(int a, int b) {
		// randomRange(-2, 2) gives -2..2.
		return a + random(b - a + 1);
	}

	public static int randomBetween(int a, int b) {
		return randomRange(a, b);
	}

	public static int randomBelow(int n) {
		return random(n);
	}

	// Direction from (x1, y1) to (x2, y2) in degrees 0..359, 0 pointing right and 90 down.
	public static int angle(int x1, int y1, int x2, int y2) {
		// Scans every whole degree for the largest dot product; ties keep the lower angle. (0,0)
		// to (0,5) gives 90, and equal points give 0.
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		for (int a = 0; a < 360; a++) {
			double r = Math.toRadians(a);
			double dot = (x2 - x1) * Math.cos(r) + (y2 - y1) * Math.sin(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * These truncate toward zero like Java's operators: remainder(-1, 16) is -1 and quotient(-1,
	 * 16) is 0.
	 */
	public static int remainder(int a, int b) {
		return a % b;
	}

	public static int quotient(int a, int b) {
		return a / b;
	}

	// Rounds toward negative infinity: mod(-1, 16) is 15.
	public static int mod(int a, int b) {
		return a - floorDiv(a, b) * b;
	}

	// Rounds toward negative infinity: floorDiv(-1, 16) is -1.
	public static int floorDiv(int a, int b) {
		int q = a / b;
		// Java's / gives 0 for -1/16. With a remainder and opposite signs, this steps down one, to
		// -1.
		return (a % b != 0 && ((a < 0) != (b < 0))) ? q - 1 : q;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}
}
