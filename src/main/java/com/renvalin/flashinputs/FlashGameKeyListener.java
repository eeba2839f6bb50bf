/*
 * Callback told the game key value each time it changes.
 */
package com.renvalin.flashinputs;

public interface FlashGameKeyListener {
	public void onGameKeyChanged(int gameKey);
}
