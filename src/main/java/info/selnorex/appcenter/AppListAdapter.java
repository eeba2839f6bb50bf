/*
 * Reuses AppAdapter's app list, layout and inflater, but fills list rows instead of grid cells and
 * has no grid of its own.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import java.util.Vector;

/**
 * The list of a category's apps (ZAppListActivity): one row per app with its icon, name, size and
 * rating.
 */
public class AppListAdapter extends AppAdapter {

	public AppListAdapter(Context context, Vector<ApkNode> apps, int layout) {
		super(context, apps, layout, null);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
		// The size below is size / 1024 cut down to a whole number, so 2560 gives 2KB.
		ApkNode node = mApps.get(position);
		((TextView) row.findViewById(R.id.name)).setText(node.name);
		((TextView) row.findViewById(R.id.sizedesc)).setText((int) (node.size / 1024.0f) + "KB");
		((RatingBar) row.findViewById(R.id.stars)).setRating(node.rat);
		// parent, the list itself, is where a late icon looks for the row tagged with its path.
		AppAdapter.showIcon((ImageView) row.findViewById(R.id.icon), node, parent);
		return row;
	}
}
