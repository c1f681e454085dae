/*
 * Gives the SDK one shared java.util.Random, which init can reseed from the nano clock mixed with
 * the wall clock.
 */
package com.zz.sdk2.util;

import java.util.Random;

/** One shared Random, usable from class load on. */
public class RandomHolder {
	public static final Random random = new Random();

	/** Reseeds the shared Random from the clock. */
	public static void init() {
		random.setSeed(System.nanoTime() ^ System.currentTimeMillis());
	}
}
