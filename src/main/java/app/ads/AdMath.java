package app.ads;

import java.util.Random;

public class AdMath {
	private static final Random random = new Random();

	/**
	 * A value from 1 to bound, so that a network of weight w wins w chances in the total.
	 */
	public static int nextRandom(int bound) {
		// nextInt throws for a bound of 0 or less, so callers must pass a positive total. Bound 3
		// gives 1, 2 or 3.
		return random.nextInt(bound) + 1;
	}

	/**
	 * A value from 0 to below bound; 0 when bound is not positive.
	 */
	public static int randomUpTo(int bound) {
		return bound > 0 ? random.nextInt(bound) : 0;
	}
}
