/*
 * An image ad whose link is set at construction. adReceived posts its callback, so a listener set
 * right after the constructor still hears it.
 */
package info.selnorex.tools.ad.CustomAd;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class CustomAdImageView extends AdImageView {

	/* Constructors and destroy */

	public CustomAdImageView(Activity activity, Drawable drawable, String link, boolean border) {
		super(activity, drawable, border);
		setLink(link);
		adReceived();
	}
}
