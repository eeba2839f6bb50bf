/*
 * onCreate marks the centre as opened, readies the game engine, opens the catalogue through
 * DbHandler, wires the title taps and list clicks, and shows the Home page. onResume then fills
 * the Home page and both lists from the DB, so their contents are read again every time the screen
 * returns. showPage keeps mCurrent, the displayed flipper child and the three titles in step.
 * Every click ends in openList, in the app page from RemoteInTab, or in an ACTION_VIEW.
 */
package info.selnorex.appcenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.engineinterface.GameEngineUtil;

import java.util.Vector;

/**
 * The app centre's home screen (layout appcenter): a flipper of the pages Models (the emulator
 * models), Category (the new and top lists, the search and the catalogue's categories) and Home
 * (the featured items, HomeItemViews in a HomeView), with the neighbouring pages named in the title
 * bar. Choosing a list opens ZAppListActivity with catgname and catgtype. A featured item's onclick
 * is "catg:TYPE" (a category), "app:APKID" (an app's page) or "url:ADDRESS" (a web page).
 * Opening the centre sets HappyBayLaunchedAlready, after which the launchers come here directly.
 */
public class AppCenter extends Activity {

	private static final String SEARCH_NAME = "Search Games";

	private DbHandler db;
	private ViewFlipper mFlipper;
	/**
	 * Home is the first page shown, and its ordinal picks the flipper child.
	 */
	private EnumAppsLists mCurrent = EnumAppsLists.Home;
	private TextView mPreviousTitle;
	private TextView mCurrentTitle;
	private TextView mNextTitle;
	private HomeView mHomeView;
	private ListView mCatgList;
	private ListView mModelList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sPref = getSharedPreferences(AppConfig.PREFS_NAME, MODE_PRIVATE);
		// commit writes synchronously, before the rest of the setup runs.
		sPref.edit().putBoolean("HappyBayLaunchedAlready", true).commit();
		// the engine that ApkInfo's Play runs, readied as the launcher's Play does
		GameEngineUtil.initEngineRes(this);
		GameEngineUtil.initGameEngine(this);

		db = new DbHandler(this);
		setContentView(R.layout.appcenter);

		mFlipper = (ViewFlipper) findViewById(R.id.list_flipper);
		mPreviousTitle = (TextView) findViewById(R.id.previous_title);
		mCurrentTitle = (TextView) findViewById(R.id.current_title);
		mNextTitle = (TextView) findViewById(R.id.next_title);
		mHomeView = (HomeView) findViewById(R.id.workspace);
		mCatgList = (ListView) findViewById(R.id.applist_lists);
		mModelList = (ListView) findViewById(R.id.title_list);

		mPreviousTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showPage blanks any title whose neighbour is the current page itself, so a tap
				// on a blank title just redisplays that page.
				showPage(EnumAppsLists.getPrevious(mCurrent));
			}
		});
		mNextTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(EnumAppsLists.getNext(mCurrent));
			}
		});

		// Both lists share this listener: every row is a CatgNode, so its typename and type go
		// straight to the list screen.
		AdapterView.OnItemClickListener openList = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CatgNode node = (CatgNode) parent.getItemAtPosition(position);
				openList(node.typename, node.type);
			}
		};
		mCatgList.setOnItemClickListener(openList);
		mModelList.setOnItemClickListener(openList);

		showPage(mCurrent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// the catalogue may have been synced meanwhile
		fillHome();
		// New adapters on each resume re-read the DB's categories and each model's app count.
		mCatgList.setAdapter(new CatgAdapter(getCategoryLists()));
		mModelList.setAdapter(new CatgAdapter(getModelLists()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showPage(EnumAppsLists page) {
		mCurrent = page;
		// This relies on the flipper's children being in EnumAppsLists order.
		mFlipper.setDisplayedChild(page.ordinal());
		mCurrentTitle.setText(pageTitle(page));
		EnumAppsLists previous = EnumAppsLists.getPrevious(page);
		EnumAppsLists next = EnumAppsLists.getNext(page);
		// When getPrevious or getNext gives back the page itself, there is no neighbour on that
		// side, and that title is left empty.
		mPreviousTitle.setText(previous != page ? getString(pageTitle(previous)) : "");
		mNextTitle.setText(next != page ? getString(pageTitle(next)) : "");
	}

	private int pageTitle(EnumAppsLists page) {
		switch (page) {
		case Models:
			return R.string.home_model;
		case Category:
			return R.string.home_category;
		default:
			return R.string.home_home;
		}
	}

	/**
	 * The fixed New, Top and Search entries come first, then the DB's categories ordered by ord
	 * and type.
	 */
	private Vector<CatgNode> getCategoryLists() {
		Vector<CatgNode> lists = new Vector<CatgNode>();
		lists.add(listNode("New Games", AppConfig.CATG_NEW));
		lists.add(listNode("Top Games", AppConfig.CATG_TOP));
		lists.add(listNode(SEARCH_NAME, AppConfig.CATG_SEARCH));
		lists.addAll(db.getCatgNodes());
		return lists;
	}

	private Vector<CatgNode> getModelLists() {
		Vector<CatgNode> lists = new Vector<CatgNode>();
		// Both bounds are inclusive. Each model's count is the number of distinct apps that
		// getAllByModel returns for its package type.
		for (int type = AppConfig.CATG_MAME; type <= AppConfig.CATG_GBA; type++) {
			CatgNode node = listNode(AppConfig.getCatgName(type), type);
			node.count = db.getAllByModel(AppConfig.getModelType(type)).size();
			lists.add(node);
		}
		return lists;
	}

	private static CatgNode listNode(String name, int type) {
		CatgNode node = new CatgNode();
		node.typename = name;
		node.fullname = name;
		node.type = type;
		// -1 means no count; CatgAdapter shows an empty count for any negative value.
		node.count = -1;
		return node;
	}

	private void openList(String name, int type) {
		Intent intent = new Intent(this, ZAppListActivity.class);
		intent.putExtra("catgname", name);
		intent.putExtra("catgtype", type);
		startActivity(intent);
	}

	/** Rebuilds the featured page from the DB's home items. */
	private void fillHome() {
		mHomeView.removeAllViews();
		for (HomeItemNode item : db.getHomeItems()) {
			HomeItemView view = new HomeItemView(this);
			view.setRect(item.left, item.top, item.left + item.width, item.top + item.height);
			view.setImageUrl(item.imageUrl, item.imageLocalPath);
			if (item.textvalue != null && item.valign != null) {
				view.setTextParseResult(item.textvalue, item.halign, item.valign, item.size, item.color,
						item.margin);
			}
			// The text is split at its first colon. "catg:12" gives kind catg and info 12, and
			// "app:abc" gives kind app and info abc. With no colon, indexOf returns -1, so kind is
			// empty and info is the whole text. A colon at index 0 also gives an empty kind. Every
			// kind other than catg and app becomes a URL item.
			String onclick = item.onclick != null ? item.onclick : "";
			int colon = onclick.indexOf(':');
			String kind = colon > 0 ? onclick.substring(0, colon) : "";
			String info = onclick.substring(colon + 1);
			if (kind.equals("catg")) {
				view.setType(HomeItemView.TYPE_CATG);
			} else if (kind.equals("app")) {
				view.setType(HomeItemView.TYPE_SHORTCUT);
			} else {
				view.setType(HomeItemView.TYPE_URL);
			}
			view.setInfo(info);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onHomeItemClick((HomeItemView) v);
				}
			});
			mHomeView.addView(view, new FrameLayout.LayoutParams(item.width, item.height));
		}
	}

	private void onHomeItemClick(HomeItemView item) {
		String info = item.getInfo();
		switch (item.getType()) {
		case HomeItemView.TYPE_CATG: {
			// A non-numeric id leaves the click without effect. When the DB has a category of that
			// type, its typename replaces AppConfig's name; if several match, the last one wins.
			int type;
			try {
				type = Integer.parseInt(info);
			} catch (NumberFormatException e) {
				return;
			}
			String name = AppConfig.getCatgName(type);
			for (CatgNode node : db.getCatgNodes()) {
				if (node.type == type) {
					name = node.typename;
				}
			}
			openList(name, type);
			break;
		}
		case HomeItemView.TYPE_SHORTCUT: {
			ApkNode node = db.getApkNode(info);
			if (node != null) {
				// An apkid that is no longer in the catalogue leaves the click without effect.
				startActivity(RemoteInTab.apkInfoIntent(this, db, node));
			}
			break;
		}
		default:
			// An empty address, such as one from a null onclick, is ignored. Otherwise the address
			// goes to ACTION_VIEW with whatever scheme it has.
			if (info.length() > 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info)));
			}
			break;
		}
	}

	/** Rows of gamecenter_catglist: the list's name and, where known, its number of apps. */
	private class CatgAdapter extends BaseAdapter {
		private Vector<CatgNode> mNodes;

		CatgAdapter(Vector<CatgNode> nodes) {
			mNodes = nodes;
		}

		public int getCount() {
			return mNodes.size();
		}

		public Object getItem(int position) {
			return mNodes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView rows are reused, so both text fields are set on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(AppCenter.this).inflate(R.layout.gamecenter_catglist, parent, false);
			CatgNode node = mNodes.get(position);
			((TextView) row.findViewById(R.id.name)).setText(node.typename);
			((TextView) row.findViewById(R.id.cat_count)).setText(node.count >= 0 ? String.valueOf(node.count) : "");
			return row;
		}
	}
}
