package info.selnorex.tools.ad.CustomAd;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.RelativeLayout;

/**
 * Base ad view. A failure clears the listener; after a received ad it stays set so that taps still
 * reach it through presentScreen (the adapter itself acts on only the first outcome).
 */
public abstract class AdViewBase extends RelativeLayout {
	/* Data */
	private final Handler handler = new Handler();
	protected AdListener adListener = null;

	/* Constructors and destroy */

	public AdViewBase(Context context) {
		super(context);

		setBackgroundColor(Color.WHITE);
	}
	
	/* Public methods */
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	/* Protected methods */
	protected void adReceived() {
		// Posted so the listener runs after the subclass constructor that called this has
		// finished.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onReceiveAd(AdViewBase.this);
				}
			}
		}, 1);
	}

	protected void failedToReceiveAd() {
		if (adListener != null) {
			adListener.onFailedToReceiveAd(AdViewBase.this);
			adListener = null;
		}
	}

	protected void presentScreen() {
		if (adListener != null) {
			adListener.onPresentScreen(AdViewBase.this);
		}
	}

	public void destroy() {
		setAdListener(null);
		setOnTouchListener(null);
	}
}
