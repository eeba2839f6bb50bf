package info.selnorex.ads;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * The window the quit panel (AdsView) shows in.
 */
public class MyPopupWindow extends PopupWindow {

	public MyPopupWindow(Context context) {
		super(context);
	}
}
