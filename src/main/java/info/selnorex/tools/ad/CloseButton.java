/*
 * Draws a close icon, a translucent black circle behind a white X, with sizes scaled by screen
 * density. initCloseButton fixes every size once, and onMeasure and onDraw only read them.
 */
package info.selnorex.tools.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

public class CloseButton extends View {

	private static final float LINE_SIZE = 0.3f;
	private float density;
	private Paint mCirclePaint;
	private Paint mLinePaint;

	private int width;
	private int height;
	private float radius;
	private float length;

	private ButtonType mButtonType;

	public static final int SIZE = 30;
	private static final int WIDTH = 30;
	private static final int HEIGHT = 50;
	private static final int HEIGHT_TABLET = 90;

	public enum ButtonType {
		Rect, Round
	};

	/* Constructors */

	public CloseButton(Context context) {
		this(context, ButtonType.Rect);
	}

	public CloseButton(Context context, ButtonType buttonType) {
		super(context);
		mButtonType = buttonType;
		initCloseButton(context);
	}

	private final void initCloseButton(Context context) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		// At density 2 this gives a width of 60px, and a height of 100px on a phone or 180px on a
		// tablet.
		width = (int) (WIDTH * density);
		if (AdUtil.isTablet(context)) {
			height = (int) (HEIGHT_TABLET * density);
		} else {
			height = (int) (HEIGHT * density);
		}

		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setStyle(Paint.Style.FILL);
		// Alpha 0x80 makes the black roughly half transparent.
		mCirclePaint.setColor(0x80000000);

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(0xFFFFFFFF);
		mLinePaint.setStrokeWidth(5);

		// Round gives a 10dp radius and a 4.5dp half-stroke. Rect gives a 30dp radius, which
		// reaches past the view's 15dp half-width.
		if (mButtonType == ButtonType.Round) {
			radius = density * WIDTH / 3;
			length = density * 9 / 2;
		} else {
			radius = density * WIDTH;
			length = density * 9;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs, so the view always asks for its fixed pixel size.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int centerX = width / 2;
		int centerY = height / 2;
		canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
		// The two diagonals cross at the center, each 2 × length long.
		canvas.drawLine(centerX - length, centerY - length, centerX + length, centerY + length, mLinePaint);
		canvas.drawLine(centerX + length, centerY - length, centerX - length, centerY + length, mLinePaint);
	}

}
