package com.renvalin.flashinputs;

/**
 * Power-of-two helpers for padding textures to sizes OpenGL ES accepts.
 */
public class FlashShared {

	public static boolean isPowerOf2(int n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	/**
	 * The smallest power of two that is not below n: 100 gives 128, 64 gives 64, 0 gives 1.
	 */
	public static int nextPowerOf2(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}
}
