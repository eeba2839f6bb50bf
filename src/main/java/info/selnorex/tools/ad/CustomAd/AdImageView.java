/*
 * An ad view that shows one drawable stretched to fill it, optionally covered by a nine-patch
 * frame. When a link is set, a tap opens it in a new task and reports presentScreen to the
 * listener. Subclasses supply the link and report receipt of the ad.
 */
package info.selnorex.tools.ad.CustomAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class AdImageView extends AdViewBase implements View.OnClickListener {

	/* Data */
	private ImageView image;
	/**
	 * Exists only when a border was requested.
	 */
	private View frameview;
	/**
	 * While null, taps do nothing.
	 */
	private String link = null;

	/* Constructors and destroy */

	public AdImageView(Activity activity, Drawable drawable, boolean border) {
		super(activity);
		init(activity, drawable, border);
	}

	/**
	 * Skips init(), leaving image null, so destroy() must tolerate null.
	 */
	public AdImageView(Context context) {
		super(context);
	}

	private final void init(Activity activity, Drawable drawable, boolean border) {
		/*
		 * Create a new ImageView for our image and center that
		 * new image in this view
		 */
		image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageDrawable(drawable);

		// The same params are reused for the frame, so image and frame cover the same area.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(image, layoutParams);

		// Overlay a nine-patch frame chosen by screen density
		if (border) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int densityDpi = metrics.densityDpi;

			String fname;
			// Screens at 160 dpi or below get the mdpi frame and all others the hdpi one.
			if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
				fname = "/info/selnorex/tools/assets/mdpi/frame.9.png";
			} else {
				fname = "/info/selnorex/tools/assets/hdpi/frame.9.png";
			}

			InputStream is = getClass().getResourceAsStream(fname);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
			byte[] chunk = bitmap.getNinePatchChunk();
			// The empty Rect gives the frame zero padding.
			NinePatchDrawable frame = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
			frameview = new View(activity);
			frameview.setBackgroundDrawable(frame);
			addView(frameview, layoutParams);
		}

		setOnClickListener(this);
	}

	@Override
	public void destroy() {
		super.destroy();

		if (image != null) {
			// Clearing the drawable detaches it from the view before the reference is dropped.
			image.setImageDrawable(null);
			image = null;
		}
	}

	/* Public methods */

	public void setLink(String link) {
		this.link = link;
	}

	/* Event handlers */

	@Override
	public void onClick(View v) {
		if (link != null) {
			Uri uri = Uri.parse(link);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets the start succeed whatever kind of context the view holds.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			presentScreen();
		}
	}
}
