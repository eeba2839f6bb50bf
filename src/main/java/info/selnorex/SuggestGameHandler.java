package info.selnorex;

import android.content.Context;

import java.util.Vector;

/**
 * Reads the suggest XML for SuggestGameActivity: the same Game elements that MoreGameHandler reads.
 */
public class SuggestGameHandler extends MoreGameHandler {

	public SuggestGameHandler(Context context) {
		super(context);
	}

	public Vector<SuggestGame> getSuggestGames() {
		return getTopGames();
	}
}
