/*
 * Shows suggested games and categories loaded from a remote XML feed. onCreate takes an optional
 * feed address and title from the intent extras, builds the views and starts a worker thread
 * running readSuggestGame, which downloads the feed and parses it with MoreGameHandler into mGames
 * and mCategories. Results reach the UI by posting refreshGameList through mHandler, which fills a
 * two-column grid used as the list header and a category list below it; errors post showLoadFailed
 * instead. A category link with the suggest scheme opens another instance of this activity on a
 * sub-feed, and any other link goes to ACTION_VIEW.
 */
package info.selnorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.AsyncImageLoader;
import info.selnorex.appcenter.RemoteImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MoreGameActivity extends Activity {
	private String NORMAL_SUGGESTGAME_URL = "http://m.vendor.example/suggest/suggest.xml";
	private String SUGGESTGAME_ROOT = "http://m.vendor.example/suggest/";
    private LayoutInflater mInflater;
    public ProgressBar mRecommendProgressBar;
    public ListView mRecommendList;
    public GridView mRecommendGrid;
    /**
     * Filled on the worker thread by readSuggestGame and read by both adapters; null until the
     * feed is parsed.
     */
    private Vector<SuggestGame> mGames;
    private Vector<Category> mCategories;
    /**
     * Created during construction on the main thread, so posts from the worker run there.
     */
    private Handler mHandler = new Handler();
    private String mSuggestGameURL = NORMAL_SUGGESTGAME_URL;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Intent intent = this.getIntent();
		if(intent != null)
		{
			Bundle b = intent.getExtras();
			if(b != null)
			{
				String suggestxml = b.getString("suggestgamexml");
				// A non-empty feed address replaces the default; an empty one keeps it.
				if(suggestxml.length() > 0)
				{
					this.mSuggestGameURL = suggestxml;
				}
				
				String title = b.getString("title");
				if(title.length() > 0)
				{
					this.setTitle(title);
				}
			}
		}
		
		Log.i("ZZCS", " suggest game is ************** " + this.mSuggestGameURL);
        
        mInflater = (LayoutInflater) getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.suggest_list);
        this.setProgressBarIndeterminateVisibility(true);
        
        mRecommendProgressBar = (ProgressBar) findViewById(R.id.recommend_progress);
        mRecommendList = (ListView) findViewById(R.id.recommend_list);
        // Built in code rather than in the layout, because refreshGameList adds it to the list as
        // a header view.
        this.mRecommendGrid = new GridView(this);
        mRecommendGrid.setNumColumns(2);
        
        // Network access and parsing run off the UI thread; views are touched only later through
        // mHandler.
        Thread reader = new Thread(new Runnable() {
    		public void run() {
    			readSuggestGame();
    		}
    	});
    	
    	reader.start();
        
        MobclickAgent.onEvent(this, "openGameList");
    }
    
    private void refreshGameList()
    {
    	mRecommendProgressBar.setVisibility(View.GONE);
    	setProgressBarIndeterminateVisibility(false);
    	SuggestGameAdapter gameadapter = new SuggestGameAdapter();
    	// Item height scales with density from a 240 baseline: mDpi 320 gives (int)(122 * 1.333) =
    	// 162.
    	int itemheight = (int)(122.0f * (GameConfig.mDpi / 240.0f));
    	// Rounds up for two columns: 5 games give (5 + 1) / 2 = 3 rows, so total is 366 at 240
    	// dpi.
    	int rows = (this.mGames.size() + 1) / 2;
    	int total = itemheight * rows;
    	// The grid gets a fixed height covering every row, so all items show inside the list
    	// header without the grid scrolling on its own.
    	mRecommendGrid.setLayoutParams(new AbsListView.LayoutParams(
    			AbsListView.LayoutParams.FILL_PARENT, total));
    	mRecommendGrid.setCacheColorHint(0);
    	mRecommendGrid.setBackgroundColor(getResources().getColor(R.color.suggestgame_background));
    
    	mRecommendGrid.setHorizontalSpacing(2);
    	mRecommendGrid.setVerticalSpacing(2);
    		
    	mRecommendGrid.setAdapter(gameadapter);
        // Added before setAdapter below, as older ListView versions reject header views added
        // after an adapter is set.
        mRecommendList.addHeaderView(mRecommendGrid);
        mRecommendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid positions map straight onto mGames; the grid has no header of its own.
                SuggestGame suggest = mGames.get(position);
                try
                {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(suggest.mPkgLocation));
	    			startActivity(intent);
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
    		}
        });
        CategoryAdapter adapter = new CategoryAdapter();
        mRecommendList.setAdapter(adapter);

		mRecommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			try
    			{
    				// the grid is the list header, so shift the index back by one
    				if(position > 0)
    					position -= 1;
    				else
    					position = 0;
					// Example: list position 3 opens category 2. A link with no scheme makes
					// getScheme return null, and the catch below absorbs the exception, so the
					// click does nothing.
					String link = mCategories.get(position).mLink;
					Uri uri = Uri.parse(link);
					if(uri.getScheme().equals("suggest"))
					{
						String body = uri.getAuthority();
						String suggestpath = SUGGESTGAME_ROOT + body;
						Intent intent = new Intent(MoreGameActivity.this, MoreGameActivity.class);
						intent.putExtra("suggestgamexml", suggestpath);
						intent.putExtra("title", mCategories.get(position).mText);
						MoreGameActivity.this.startActivity(intent);
					}
					else
					{					
			       		Intent intent = new Intent(Intent.ACTION_VIEW);
			    		intent.setData(uri);
			    		MoreGameActivity.this.startActivity(intent);
					}
    			}catch(Exception e)
    			{
    				
    			}
    		}
		});

    }
    
    /**
     * Runs on the worker thread started in onCreate; UI work is posted to mHandler.
     */
    private void readSuggestGame()
  	{
    	
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	
        try
        {
	    	SAXParser sp = spf.newSAXParser();
	    	XMLReader xr = sp.getXMLReader();
	    	MoreGameHandler moreGameHandler = new MoreGameHandler(this);
	    	xr.setContentHandler(moreGameHandler);
	    	xr.setErrorHandler(moreGameHandler);
	    	Log.i("ZZCS", " read suggest game *************** ");
			// The millisecond timestamp query makes each request address unique, so no cache
			// returns an old copy; setUseCaches(false) below adds the same.
			URL url = new URL(mSuggestGameURL + "?" + System.currentTimeMillis());
			URLConnection con = url.openConnection();
			AppUtils.setHttpHeader(this, con);
			// Limits only connecting to 15 seconds; no read timeout is set here.
			con.setConnectTimeout(15000);
			con.setUseCaches(false);
			InputStream httpis;
			try {
				httpis = con.getInputStream();
				if (httpis == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showLoadFailed();
				return;
			}

			InputSource is = new InputSource(
					httpis);
	    	try {
	    		// Parsing fills the handler's vectors; the finally closes the stream even if parse
	    		// throws, after which the outer catch reports failure.
	    		xr.parse(is);
	    	} finally {
	    		httpis.close();
	    	}
	    	
	    	// Assigned before the post below, so refreshGameList sees the parsed data.
	    	mGames = moreGameHandler.getTopGames();
	    	mCategories = moreGameHandler.getCategories();
	    	mHandler.post(new Runnable() {
	    		public void run() {
	    			refreshGameList();
	    	    	return;
	    		}
	    	});
	    	
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	showLoadFailed();
        }
  	}

    /**
     * Callable from the worker thread: the view changes and the toast are posted to the main
     * thread.
     */
    private void showLoadFailed()
    {
    	mHandler.post(new Runnable() {
    		public void run() {
    			mRecommendProgressBar.setVisibility(View.GONE);
    			setProgressBarIndeterminateVisibility(false);
    			Toast.makeText(MoreGameActivity.this, R.string.push_download_fail, Toast.LENGTH_LONG).show();
    		}
    	});
    }

    private class SuggestGameAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			Log.i("ZZCS", " get category list size ********** " + mGames.size());
			return mGames.size();
		}

		@Override
		public Object getItem(int idx) {
			return mGames.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the grid offers one, otherwise inflates a new one.
			View v = (null != convertView) ? convertView : mInflater
				.inflate(R.layout.moregame_item, parent, false);
			final SuggestGame game = mGames.get(position);
			
			String suggestsDir = GameConfig.getStoragePath() + "/.zzcs/suggests/";
			String localFile = suggestsDir + game.mIconUrl + ".png";
			String urlPath = SUGGESTGAME_ROOT + game.mIconUrl + ".png";
			
			TextView t = (TextView) v.findViewById(R.id.suggest_name);
			t.setText(game.mGameName);
			TextView download = (TextView)v.findViewById(R.id.download);
			download.setText(game.mGameType);
			RemoteImageView rImageView = (RemoteImageView) v.findViewById(R.id.icon);
			// Placeholder first, so a recycled view never shows the previous game's icon while its
			// own loads.
			rImageView.setImageResource(R.drawable.applist_snap_item_default_bg);
			
			// The position tag lets the load callback find this view later; a recycled view gets a
			// new tag, so a late callback for its old position finds nothing.
			String tag="pic"+position;
			rImageView.setTag(tag);
			
			// Icon names come from the feed, and one containing parts such as .. could resolve
			// outside the suggests cache; such rows keep the placeholder and load nothing.
			if (!isInsideDir(new File(suggestsDir), new File(localFile))) {
				return v;
			}
			
			// Searching the list by tag reaches the grid items because the grid is the list's
			// header.
			Drawable cachedDrawable = AsyncImageLoader.loadDrawable(localFile, urlPath, tag, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String tag) {
					RemoteImageView imageView = (RemoteImageView) mRecommendList
							.findViewWithTag(tag);
					if (imageView != null) {
						imageView.setImageDrawable(imageDrawable);
						
						AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);//设置渐变
				        // 200 ms fade from transparent to opaque.
				        alpha.setDuration(200);
				        alpha.initialize(10, 10, 10, 10);
				        imageView.startAnimation(alpha);
					}
				}
			});
			// A non-null result is shown at once; otherwise the placeholder stays until
			// imageLoaded supplies the drawable.
			if (cachedDrawable != null) { //如果该image的初始值不为空
				Log.i("ZZCS", " load icon ******** " + cachedDrawable.getIntrinsicWidth());
				rImageView.setImageDrawable(cachedDrawable);
			}
			return v;
		}
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. The added separator stops a
     * sibling with the same prefix: base /x/suggests does not accept /x/suggests2/a.png. The base
     * itself is also rejected, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
    	try {
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		return targetPath.startsWith(basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Backs the category list below the grid header; position here is the category index.
     */
    private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public Object getItem(int idx) {
			// Returns null; the click handler reads mCategories directly instead.
			return null;
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("ZZCS", " get view *********** " + position);
			View v = (null != convertView) ? convertView : mInflater
				.inflate(R.layout.moregame_category, parent, false);
			TextView t = (TextView) v.findViewById(R.id.header);
			t.setText(mCategories.get(position).mText);
			return v;
		}
    }

}
