/*
 * Shows one tile as a FrameLayout inflated with an image, a title and a rating bar. Setters store
 * the bounds, image source, type, rating and text styling. The image itself is resolved only in
 * onAttachedToWindow: an http URL goes through AsyncImageLoader behind a placeholder and fades in,
 * and a color URL becomes a solid fill. setRect must be called before attachment for those two
 * schemes, since mRect is read there.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.GameConfig;

public class HomeItemView  extends FrameLayout{
	private String mInfo;
	/**
	 * Only TYPE_CATG changes behavior in this class: it keeps the rating bar hidden.
	 */
	public static final int TYPE_CATG=0;
	public static final int TYPE_SHORTCUT=1;
	public static final int TYPE_URL=2;
	private int mType;
	private int mRat;
	private String mImageUrl;
	private String mImageLocalPath;
	public RemoteImageView mRemoteImageView;
	private TextView mTitleView;
	private String mText;
	private int mTextSize;
	private int mTextColor;
	private int mTextMargin;
	private View mContentView; 
	private Rect mRect;
	private RatingBar mRatingBar;
	public HomeItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as root, the inflated children are attached here and this view is
		// returned, so mContentView is this view.
		mContentView = inflater.inflate(R.layout.home_item, this);
		mRemoteImageView = (RemoteImageView) mContentView.findViewById(R.id.homeitem_icon);
		mTitleView = (TextView) mContentView.findViewById(R.id.homeitem_name);
		mRatingBar = (RatingBar) mContentView.findViewById(R.id.homeitem_stars);
		// A zero rating hides the bar but keeps its space until setRating receives a nonzero
		// value.
		setRating(0);
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
     boolean ret = super.onTouchEvent(event);
     // Pressed on DOWN and MOVE, and cleared on every other action such as UP or CANCEL; super
     // still sees each event for click handling.
     if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
     	setPressed(true);
     else
    	 setPressed(false);
     postInvalidate();
     return ret;
    }

    @Override
    public void dispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
        if( isPressed() ){
            // ARGB 0x330000ff is blue at alpha 0x33, about 20% opacity, drawn over the children.
            canvas.drawColor(0x330000ff );
        }
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A null URL leaves the layout's own image. A URL set after attachment takes effect only
		// on the next attach.
		if (mImageUrl != null) {
			Uri uri = Uri.parse(mImageUrl);
			String protocol = uri.getScheme();
			if ( protocol != null ){
				// The scheme check is exact and case-sensitive, so https or HTTP matches neither
				// branch and the image is left unchanged.
				if (protocol.equals("http")) {
					final String imageTag = mImageLocalPath;
					final String imageUrl = mImageUrl;
					final String imageLocalPath = mImageLocalPath;
					RemoteImageView rImageView = mRemoteImageView;
					// placeholder until the remote image is loaded
					if( mRect.width() > 300 * GameConfig.mDpi / 240)
					{
						rImageView.setImageResource(R.drawable.home_item_default_bg_long);
					} else
					{
						rImageView.setImageResource(R.drawable.home_item_default_bg_small);
					}
					// The local path serves as the cache key, the download destination and the
					// callback tag.
					Drawable cached = AsyncImageLoader
							.loadDrawable(imageLocalPath,imageUrl,imageTag,new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageTag) {
									RemoteImageView imageView = mRemoteImageView;
									if (imageView != null) {
										// After a failed download the drawable is null, which
										// clears the placeholder.
										imageView.setImageDrawable(imageDrawable);
										AlphaAnimation alpha = new AlphaAnimation(0, 1);
										alpha.setDuration(200);
										alpha.initialize(10,10,10,10);
										imageView.startAnimation(alpha);
									}
								}
							});
					// A non-null result came from the cache or the disk, so no callback follows
					// and the image appears without the fade.
					if (cached != null) {
						Log.i("ZZCS", " load cache drawable ********* " + cached.getIntrinsicHeight() + " " + cached.getIntrinsicWidth());
						rImageView.setImageDrawable(cached);
					}
				}else if( protocol.equals("color")){
					Drawable bd;
					try {
						// For example, color:ff8800 becomes #ff8800. parseColor accepts #RRGGBB or
						// #AARRGGBB; anything else throws, and the default background is used.
						String colFormat = "#"+mImageUrl.substring(mImageUrl.indexOf(":")+1);
						bd = new ColorDrawable(Color.parseColor(colFormat));
						bd.setBounds(0, 0,mRect.width(), mRect.height());						
					} catch (Exception e) {
						bd=getContext().getResources().getDrawable(R.drawable.applist_snap_item_default_bg);
					}
					mRemoteImageView.setImageDrawable(bd);
				}
					
			}
		}
	}
	
	/**
	 * Right and bottom are exclusive, so the width is right - left; a rect of 0,0,400,200 counts
	 * as wide at mDpi 240.
	 */
	public void setRect(int left,int top,int right, int bottom) {
		mRect =new Rect(left,top,right,bottom);
	}
	public Rect getRect() {
		return mRect;
	}
	
	public void setImageUrl(String url,String localPath) {
		mImageUrl= url;
		mImageLocalPath=localPath;
	}
	
	public String getImageUrl(){return mImageUrl;}
	public void setType(int type) {
		mType = type;
		// Only TYPE_CATG changes visibility here; setRating shows the bar for a nonzero rating of another type.
		if( mType == TYPE_CATG ){
			mRatingBar.setVisibility(View.GONE);
		}
	}
	
	public void setInfo(String info) {
		mInfo = info;
	}
	
	public int getType() {
		return mType;
	}	
	
	public String getInfo() {
		return mInfo;
	}
	public void setRating(int rat){
		mRat = rat;
		// A nonzero rating sets the stars and shows the bar, except on a category tile.
		if( mRat == 0){
			mRatingBar.setVisibility(View.INVISIBLE);
		} else {
			mRatingBar.setRating(mRat);
			mRatingBar.setVisibility(mType == TYPE_CATG ? View.GONE : View.VISIBLE);
		}
	}
	public int getRating() {
		return mRat;
	}
	public void setTextParseResult(String text, String halign,
			String valign, int size, String color, int margin) {
		mText = text;
		mTitleView.setText(mText);
		// The cast requires the title view's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mTitleView.getLayoutParams();
		// valign must not be null. Other values add no rule, and rules added on repeated calls
		// stay on the same LayoutParams.
		if( valign.equals("top")) { 
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}else if( valign.equals("center")) {
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}else if( valign.equals("bottom")) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		mTextMargin=margin;
		lp.leftMargin = mTextMargin;
		mTitleView.setLayoutParams(lp);
		mTextSize = size;
		// setTextSize takes scaled pixels (sp), while the margin above is in raw pixels.
		mTitleView.setTextSize(mTextSize);
		try {
			// A null or unparseable color, such as "#12", falls back to opaque white.
			mTextColor = Color.parseColor(color);
		} catch (Exception e) {
			mTextColor =AppConfig.HOMEITEM_DEFAULT_TEXT_COLOR;			
		}
		mTitleView.setTextColor(mTextColor);
	}
}
