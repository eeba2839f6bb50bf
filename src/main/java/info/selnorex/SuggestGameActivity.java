/*
 * Shows a list of suggested games read from an XML feed. onCreate starts a background thread that
 * takes the feed URL from remote config or a default, downloads the feed and parses it with
 * SuggestGameHandler. That thread then posts refreshGameList to the UI thread, which fills the
 * ListView from mSuggestGameVector. Each row loads its icon through AsyncImageLoader from a local
 * cache path or the server, and tapping a row opens the game's location with ACTION_VIEW. Load
 * failures hide the progress bar and show a toast.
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
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.AsyncImageLoader;
import info.selnorex.appcenter.RemoteImageView;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SuggestGameActivity extends Activity {
	
	private LayoutInflater mInflater;
	/**
	 * Filled on the loader thread before refreshGameList is posted; the adapter and click listener
	 * read it only after that.
	 */
	private Vector<SuggestGame> mSuggestGameVector;
	
	/** List of suggested games */
	public ListView mRecommendList;
	/** Progress for waiting for the information of suggestgame */
	public ProgressBar mRecommendProgressBar;
	private String NORMAL_SUGGESTGAME_URL = "http://suggest.example/suggest/suggest.xml";
	/**
	 * Base for icon URLs; each row appends its icon name and .png.
	 */
	private String SUGGESTGAME_ROOT = "http://suggest.example/suggest/";
	private Handler mHandler = new Handler();
	/**
	 * Starts at the default; readSuggestGame replaces it with the remote config value when that
	 * value is non-empty.
	 */
	private String mSuggestGameURL = NORMAL_SUGGESTGAME_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.game_list);

        mRecommendProgressBar = (ProgressBar) findViewById(R.id.recommend_progress);
        mRecommendList = (ListView) findViewById(R.id.recommend_list);

        // Network and parsing run off the UI thread, and results come back through mHandler.
        new Thread(new Runnable() {
            public void run() {
            	readSuggestGame();
            }
        }).start();
        
        MobclickAgent.onEvent(this, "openGameList");
    }
    
    /**
     * Runs on the UI thread once the feed is parsed: it hides the spinner and binds a new adapter.
     */
    private void refreshGameList() {
    	mRecommendProgressBar.setVisibility(View.GONE);
    	SuggestGameAdapter adapter = new SuggestGameAdapter();
    	mRecommendList.setAdapter(adapter);
    	
    	mRecommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The position equals the vector index, because the adapter serves the vector in
            	// order.
            	SuggestGame suggest = mSuggestGameVector.get(position);
            	
            	// A location that no app can open throws here and is only logged.
            	try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(suggest.mPkgLocation));
            		SuggestGameActivity.this.startActivity(intent);
            	}catch(Exception e) {
            		e.printStackTrace();
            	}

            }
        });
    }
    
    private class SuggestGameAdapter extends BaseAdapter {
        public int getCount() {
            return mSuggestGameVector.size();
        }

        public Object getItem(int position) {
            return mSuggestGameVector.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows. Each row is tagged pic plus its position (row 3 is pic3) so the
         * icon callback can find it again; if the row has since been recycled to another position,
         * the lookup returns null and the image is dropped.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v;
            
        	if (convertView == null) {
                v = mInflater.inflate(R.layout.game_list_item, parent, false);
            } else {
                v = convertView;
            }
        	
        	SuggestGame game = mSuggestGameVector.get(position);
        	// The local cache file under the storage path and the server URL use the same icon
        	// name from the feed.
        	String localFile = GameConfig.getStoragePath() + "/.zzcs/suggests/" + game.mIconUrl+".png";
        	String urlPath = SUGGESTGAME_ROOT + game.mIconUrl+".png";

    		TextView name = (TextView) v.findViewById(R.id.suggest_name);
    		name.setText(game.mGameName);
    		
    		TextView download = (TextView) v.findViewById(R.id.download);
    		download.setText("GameType: " + game.mGameType);
    		
    		RemoteImageView rImageView = (RemoteImageView) v.findViewById(R.id.icon);
    		rImageView.setImageResource(R.drawable.applist_snap_item_default_bg);
            String tag="pic" + position;
            rImageView.setTag(tag);
            
            // A non-null result is shown at once. The callback handles an icon delivered later by
            // finding its row by tag and fading it in over 200 ms.
            Drawable cachedDrawable = AsyncImageLoader.loadDrawable(localFile, urlPath, tag, new AsyncImageLoader.ImageCallback() {
            	public void imageLoaded(Drawable imageDrawable, String viewTag) {
            		RemoteImageView imageView = (RemoteImageView)mRecommendList.findViewWithTag(viewTag);
            		if(imageView != null) {
	                    imageView.setImageDrawable(imageDrawable);
	                    AlphaAnimation alpha = new AlphaAnimation(0,1);
	                    alpha.setDuration(200);
	                    alpha.initialize(10, 10,10, 10);
	                    imageView.startAnimation(alpha);
            		}
                }
            });
            
            if (cachedDrawable != null) {
            	Log.i("ZZCS", " load icon ******** " + cachedDrawable.getIntrinsicWidth());
            	rImageView.setImageDrawable(cachedDrawable);
            }
        		
        	return v;
        }
    }
    
	/**
	 * Runs on the loader thread. Any exception ends in showLoadFailed, while a null stream returns
	 * without posting anything.
	 */
	private void readSuggestGame() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			SuggestGameHandler suggestHandler = new SuggestGameHandler(this);
			xr.setContentHandler(suggestHandler);
			xr.setErrorHandler(suggestHandler);
			// never resolve external entities from the downloaded document
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Log.i("ZZCS", " read suggest game *************** ");

			try {
				// The remote config key suggestGameUrl can redirect the feed; an exception, null
				// or empty value keeps the default.
				mSuggestGameURL = MobclickAgent.getConfigParams(this, "suggestGameUrl");	
			} catch (Exception e1) {
				mSuggestGameURL = NORMAL_SUGGESTGAME_URL;
			} 
			if (mSuggestGameURL == null || mSuggestGameURL.length() == 0) {
				mSuggestGameURL = NORMAL_SUGGESTGAME_URL;
			}
    		
			// Appending the current time in milliseconds makes every request URL distinct, so no
			// cache answers it; setUseCaches(false) does the same for the connection.
			URLConnection con = (new URL(mSuggestGameURL + "?"+System.currentTimeMillis())).openConnection();
			AppUtils.setHttpHeader(this, con);

			// Connection setup is limited to 15 seconds; no read timeout is set.
			con.setConnectTimeout(15000);
			con.setUseCaches(false);
			InputStream stream;
			try {
				stream = con.getInputStream();
				if (stream == null) {
					return;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				showLoadFailed();
				return;
			}
			
			InputSource is = new InputSource(stream);
			try {
				// The stream is closed even when parsing throws, and the exception then reaches
				// the outer catch.
				xr.parse(is);
			} finally {
				stream.close();
			}
			
			mSuggestGameVector = suggestHandler.getSuggestGames();
			
			mHandler.post(new Runnable() {
                public void run() {
                	refreshGameList();
                }
            });
			
		} catch (Exception e1) {
			e1.printStackTrace();
			showLoadFailed();
		}
	}

	/**
	 * Posts to the UI thread, because it is called from the loader thread.
	 */
	private void showLoadFailed() {
		mHandler.post(new Runnable() {
			public void run() {
				mRecommendProgressBar.setVisibility(View.GONE);
				Toast.makeText(SuggestGameActivity.this, R.string.push_download_fail, Toast.LENGTH_LONG).show();
			}
		});
	}
   
}
