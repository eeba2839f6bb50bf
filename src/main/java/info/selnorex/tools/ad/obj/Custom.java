package info.selnorex.tools.ad.obj;

import android.graphics.drawable.Drawable;

import info.selnorex.tools.ad.AdLayout.AdSize;

/**
 * A self-served ad as AdManager.getCustom reads it from a "custom" ration's params.
 */
public class Custom {

	public AdSize size;
	public String link;
	public String image_url;
	public String html_url;
	public Drawable image;
	public boolean border;
}
