/*
 * Activity that shows the apps of one category, named by the intent extras, as a two-column grid
 * or as a list. The same mApkList backs both adapters and is indexed by the item-click handler.
 * When the category name is "Search Games", a search bar rebuilds that list and both adapters from
 * a database search. Tapping an item opens ApkInfo for a result, and a returned apkid and version
 * are handed to BaseManagement.queueDownload.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;

import java.util.Vector;

public class ZAppListActivity extends Activity {
	private static PackageManager mPm;
	private static PackageInfo pkginfo;
	/**
	 * The database handle and context are static, set in onCreate, and used by doSearch and the
	 * click listener.
	 */
	private static DbHandler db = null;
	private static Context mctx = null;
	private String mCatgName;
	private int mCatgType;
	private TextView mTitleView;
	private GridView mAppSnapList;
	private ListView mAppTextList;
	private AppAdapter mAppAdapter;
	protected static SharedPreferences.Editor prefEdit;
	protected static SharedPreferences sPref;
	private static String order_lst = "abc";
	private View mSearchBar = null;
	private boolean mSearch = false;
	private ImageButton mSearchBtn = null;
	private EditText mSearchEdit = null;
	/**
	 * Click positions index this list, so it must be replaced together with both adapters, as
	 * doSearch and onCreate do.
	 */
	Vector<ApkNode> mApkList = null;

	/**
	 * Replaces mApkList with the search result for the typed text and builds fresh grid and list
	 * adapters over it, so the positions in both views stay in line with the list.
	 */
	private void doSearch() {
		if (db != null) {
			mApkList = db.getSearch(mSearchEdit.getText().toString());
			AppAdapter appAdapter = new AppAdapter(mctx, mApkList,
					R.layout.applist_snap_item, mAppSnapList);
			mAppSnapList.setAdapter(appAdapter);

			AppListAdapter listAdapter = new AppListAdapter(mctx, mApkList,
					R.layout.applist_list_item);
			mAppTextList.setAdapter(listAdapter);
		}
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPm = getPackageManager();
		db = new DbHandler(this);
		mctx = this;
		sPref = getSharedPreferences("appcenter_prefs", MODE_PRIVATE);
		prefEdit = sPref.edit();
		order_lst = sPref.getString("order_lst", "abc");

		Intent intent = getIntent();
		// The intent must carry extras with catgname and catgtype; without them, data or mCatgName
		// is null and a later call throws.
		Bundle data = intent.getExtras();
		mCatgName = data.getString("catgname");
		mCatgType = data.getInt("catgtype");

		setContentView(R.layout.zapplistactivity_main);
		
		mSearchBar = findViewById(R.id.appsearch);
		// Exact, case-sensitive match decides whether the search bar is shown.
		if (mCatgName.equals("Search Games"))
			mSearchBar.setVisibility(View.VISIBLE);
		else
			mSearchBar.setVisibility(View.GONE);
		
		mSearchBtn = (ImageButton)findViewById(R.id.appsearch_button);
		mSearchEdit = (EditText)findViewById(R.id.appsearch_edit);
		
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});
		
		mAppSnapList = (GridView) findViewById(R.id.applist_gridview);
		mAppSnapList.setNumColumns(2);
		// Spacing and padding scale with the truncated GameConfig.mDpi relative to 240: at 480
		// they are 24 and 48, and at 160 they are 8 and 16, with integer division dropping
		// fractions.
		int space = (int) GameConfig.mDpi * 12 / 240;
		int gridPadding = (int) GameConfig.mDpi * 24 / 240;
		mAppSnapList.setVerticalSpacing(space);
		mAppSnapList.setHorizontalSpacing(space);
		mAppSnapList.setPadding(gridPadding, gridPadding, gridPadding,
				gridPadding);
		mAppTextList = (ListView) findViewById(R.id.applist_listview);
		// The grid starts visible and the list hidden; the switch button below swaps the two.
		mAppTextList.setVisibility(View.GONE);
		ImageButton viewSwitch = (ImageButton) findViewById(R.id.applist_viewswitch);
		viewSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mAppTextList.getVisibility() == View.VISIBLE) {
					mAppTextList.setVisibility(View.GONE);
					mAppSnapList.setVisibility(View.VISIBLE);
				} else {
					mAppTextList.setVisibility(View.VISIBLE);
					mAppSnapList.setVisibility(View.GONE);
				}
			}
		});
		// This call must come before the list adapter is built, because that method reads the
		// mApkList this one assigns.
		AppAdapter adapter = getGivenCatgAppAdapter(mCatgName, mCatgType);
		mAppSnapList.setAdapter(adapter);
		mAppSnapList.setVerticalScrollBarEnabled(false);
		AppListAdapter listAdapter = getGivenCatgAppListAdapter(mCatgName,
				mCatgType);
		mAppTextList.setAdapter(listAdapter);
		mAppTextList.setVerticalScrollBarEnabled(false);

		mTitleView = (TextView) findViewById(R.id.applist_title);
		mTitleView.setText(mCatgName);

		// Listeners are attached after setContentView, since they look up views by id.
		initItemClickEvent();
	}

	/**
	 * create item click event
	 */
	private void initItemClickEvent() {
		// One listener serves both views, which works because both adapters are built over the
		// same mApkList that position indexes.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("ZZCS", " on item click ******** " + id + " "
						+ mApkList.size());
				ApkNode node = mApkList.get(position);
				Intent apkinfo = new Intent(mctx, ApkInfo.class);
				apkinfo.putExtra("name", node.name);
				apkinfo.putExtra("icon", node.iconurl);
				apkinfo.putExtra("apk_id", node.apkid);
				String descript = db.getDescript(node.apkid);
				apkinfo.putExtra("rat", node.rat);
				apkinfo.putExtra("pkgtype", node.pkgtype);
				apkinfo.putExtra("ctgtype", node.catgtype);
				apkinfo.putExtra("status", node.status);
				apkinfo.putExtra("vercode", node.vercode);
				// A null description from the database falls back to the app_pop_up_no_info string
				// resource.
				if (descript != null) {
					apkinfo.putExtra("about", descript);
				} else {
					apkinfo.putExtra("about",
							getText(R.string.app_pop_up_no_info));
				}
				// The request code is the one that onActivityResult checks.
				startActivityForResult(apkinfo, AppConfig.INSTALL_APK);
			}
		};
		mAppSnapList.setOnItemClickListener(itemClickListener);
		mAppTextList.setOnItemClickListener(itemClickListener);

		ImageButton back = (ImageButton) findViewById(R.id.applist_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onResume() {
		super.onResume();
		// Analytics session calls are paired: onResume starts tracking and onPause stops it.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 
	 * @param name
	 *            : catg name
	 * @param type
	 *            : catg type
	 */
	protected AppAdapter getGivenCatgAppAdapter(String name, int type) {
		// New and top are fixed lists. The model lists are filtered by the model type that
		// AppConfig maps them to. Any other value is treated as a category type.
		switch (type) {
		case AppConfig.CATG_NEW:
			mApkList = db.getNewApps();
			break;
		case AppConfig.CATG_TOP:
			mApkList = db.getTopApps();
			break;
		case AppConfig.CATG_MAME:
		case AppConfig.CATG_NES:
		case AppConfig.CATG_SNES:
		case AppConfig.CATG_MD:
		case AppConfig.CATG_GBA:
			// The model categories share one query; AppConfig.getModelType turns the category
			// constant into the value that getAllByModel filters on.
			mApkList = db.getAllByModel(AppConfig.getModelType(type));
			break;
		default:
			mApkList = db.getAll(type);
			break;
		}
		Log.i("ZZCS", " load given catg ********* " + type + " "
				+ mApkList.size());

		AppAdapter adapter = new AppAdapter(mctx, mApkList,
				R.layout.applist_snap_item, mAppSnapList);
		return adapter;
	}

	protected AppListAdapter getGivenCatgAppListAdapter(String name, int type) {
		// If this runs before getGivenCatgAppAdapter has set mApkList, the size call throws
		// NullPointerException.
		Log.i("ZZCS", " load given catg ********* " + type + mApkList.size());

		AppListAdapter adapter = new AppListAdapter(mctx, mApkList,
				R.layout.applist_list_item);
		return adapter;
	}

	// hook activity result
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("RemoteInTab Result", resultCode + " " + requestCode + " " + data);

		// Only results for the install request with data are handled; a download is queued only
		// when both apkid and version are present.
		if (requestCode == AppConfig.INSTALL_APK && data != null) {
			if (data.hasExtra("apkid") && data.hasExtra("version")) {
				String apk_id = data.getStringExtra("apkid");
				BaseManagement.queueDownload(apk_id,
						data.getIntExtra("version", 0), false);
			}
		}
	}

}
