/*
 * Gives a Gallery one ImageView per drawable in the array passed at construction, reusing recycled
 * views, fitting each image to the gallery's height and labelling it with the app name and its
 * position counted from 1.
 */
package info.selnorex.appcenter.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery adapter over an app's screenshots: one ImageView per drawable (a slot may be null when
 * its screenshot could not be had), described by the app's name.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private Drawable[] mImages;
	private String mAppName;

	public ImageAdapter(Context context, Drawable[] images, String appName) {
		mContext = context;
		mImages = images;
		mAppName = appName;
	}

	public int getCount() {
		return mImages.length;
	}

	public Object getItem(int position) {
		return mImages[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; any other view is replaced by a
		// new one.
		ImageView image = (convertView instanceof ImageView) ? (ImageView) convertView
				: new ImageView(mContext);
		image.setImageDrawable(mImages[position]);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setAdjustViewBounds(true);
		// Before the gallery is laid out its height is 0, so MATCH_PARENT stands in; a gallery 300
		// px high gives each image a height of 300.
		int height = parent.getHeight() > 0 ? parent.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
		image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
		// Position 0 of "Chess" is described as "Chess 1".
		image.setContentDescription(mAppName + " " + (position + 1));
		return image;
	}
}
