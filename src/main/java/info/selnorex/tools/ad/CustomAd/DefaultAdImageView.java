/*
 * A fallback ad built from bundled images with a fixed link. Rect uses its own image list, and
 * every other size uses the banner list. Taps are ignored.
 */
package info.selnorex.tools.ad.CustomAd;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import info.selnorex.tools.ad.AdLayout.AdSize;

import java.io.IOException;
import java.io.InputStream;

public class DefaultAdImageView extends AdImageView {

	private static final String BannerList[] = { "/info/selnorex/tools/assets/defaultad/NoNetwork.jpg" };
	private static final String RectList[] = { "/info/selnorex/tools/assets/defaultad/NetworkUnavailable.jpg" };
	/**
	 * Shared by all instances and advanced only inside the synchronized getDefaultAdImage.
	 */
	private static int banner_index = 0;
	private static int rect_index = 0;

	public DefaultAdImageView(Activity activity, AdSize size, boolean border) {
		super(activity, getDefaultAdImage(activity, size), false);
		setLink("http://m.promo.example/promo/?from=zzcs-default-banner&utm_source=zzcstools&utm_medium=default-banner&utm_campaign=zzcs%2Bdefault%2Bbanner");
		adReceived();
	}

	private synchronized static Drawable getDefaultAdImage(Activity activity, AdSize size) {
		String images[];
		int position;
		if (size == AdSize.Rect) {
			images = RectList;
			position = rect_index;
		} else {
			images = BannerList;
			position = banner_index;
		}

		int count = images.length;
		String fname = images[position];
		// Wraps to 0 at the end of the list; with one entry, position goes from 0 to 1 and back to
		// 0, so the same image is shown each time.
		position++;
		if (position == count) {
			position = 0;
		}

		if (size == AdSize.Rect) {
			rect_index = position;
		} else {
			banner_index = position;
		}

		InputStream is = activity.getClass().getResourceAsStream(fname);
		Drawable drawable = Drawable.createFromStream(is, fname);
		try {
			is.close();
		} catch (IOException e) {
		}
		return drawable;
	}

	@Override
	public void onClick(View v) {
		// Do nothing
	}
}
