package info.selnorex.tools.ad.CustomAd;

import android.widget.RelativeLayout;

/**
 * This listener provides callback methods that inform the application about
 * several events associated with passing ad requests and display the ads
 * returned the results of those requests.
 */
public interface AdListener {

	/**
	 * Called when an ad request has been sent and an ad has been received and
	 * displayed.
	 * 
	 * @param adView
	 *            The instance of AdView sending the message.
	 */
	public void onReceiveAd(RelativeLayout adView);

	/**
	 * Called when an ad request failed to load an ad.
	 * 
	 * @param adView
	 *            The instance of AdView sending the message.
	 */
	public void onFailedToReceiveAd(RelativeLayout adView);

	/**
	 * Called whenever a full screen view is put on top of the current activity.
	 * This can be triggered by the user tapping on an ad.
	 * 
	 * @param adView
	 *            The instance of AdView sending the message.
	 */
	public void onPresentScreen(RelativeLayout adView);
}
