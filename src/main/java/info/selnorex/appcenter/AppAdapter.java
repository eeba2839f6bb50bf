package info.selnorex.appcenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.GameConfig;

import java.util.Vector;

/**
 * The grid of a category's apps (ZAppListActivity): one item layout per app with its icon, name
 * and rating. Icons come through AsyncImageLoader; one that arrives later is put in whichever grid
 * cell still shows that app.
 */
public class AppAdapter extends BaseAdapter {

	protected Vector<ApkNode> mApps;
	protected int mLayout;
	private GridView mGrid;
	protected LayoutInflater mInflater;

	public AppAdapter(Context context, Vector<ApkNode> apps, int layout, GridView grid) {
		mApps = apps;
		mLayout = layout;
		mGrid = grid;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mApps.size();
	}

	public Object getItem(int position) {
		return mApps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
		ApkNode node = mApps.get(position);
		((TextView) item.findViewById(R.id.app_name)).setText(node.name);
		((RatingBar) item.findViewById(R.id.stars)).setRating(node.rat);
		ImageView icon = (ImageView) item.findViewById(R.id.app_icon);
		showIcon(icon, node, mGrid);
		return item;
	}

	/**
	 * Shows the app's icon from the cache or its local copy at once, else the default picture until
	 * the download ends; the late icon goes to the view of container that is tagged with its path.
	 */
	static void showIcon(ImageView icon, ApkNode node, final ViewGroup container) {
		String dir = GameConfig.getDefaultZZCSDir(node.apkid);
		String localPath = dir + "icon.png";
		icon.setTag(localPath);
		Drawable d = null;
		if (node.iconurl != null) {
			GameConfig.ensureDir(dir);
			d = AsyncImageLoader.loadDrawable(localPath, node.iconurl, localPath,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageTag) {
							View v = container != null ? container.findViewWithTag(imageTag) : null;
							if (v instanceof ImageView && imageDrawable != null) {
								((ImageView) v).setImageDrawable(imageDrawable);
							}
						}
					});
		}
		if (d != null) {
			icon.setImageDrawable(d);
		} else {
			icon.setImageResource(R.drawable.applist_snap_item_default_bg);
		}
	}
}
