/*
 * ImageView that draws itself normally and then adds a translucent overlay while it is pressed.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RemoteImageView extends ImageView {
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas cv) {
		super.onDraw(cv);
		if (isPressed()) {
			// translucent blue overlay while pressed
			cv.drawColor(0x330000FF);
		}
	}
}
