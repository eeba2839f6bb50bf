/*
 * Lays out a vertically scrolling set of HomeItemView children and moves them with drags and
 * flings. Each child is placed at its own rect, shifted right by mCoorLeft so that a layout 480 px
 * wide at 240 dpi sits centered on the screen. A vertical drag past the touch slop, caught in
 * onInterceptTouchEvent or onTouchEvent, enters the SCROLLING state and moves the target offset
 * mTouchY. computeScroll then eases the real scroll offset toward that target frame by frame. On
 * release, the measured velocity starts FlingRunnable, which scrolls the view itself on posted
 * frames. mTouchState is shared by all three paths, and a state other than FLING when the runnable
 * runs ends the fling.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class HomeView extends FrameLayout {

    /**
     * REST means no gesture owns the view; SCROLLING means a drag moves mTouchY and computeScroll
     * follows it; FLING means FlingRunnable moves the view directly.
     */
    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    private static final int TOUCH_STATE_FLING = 2;

    private static final float SMOOTHING_SPEED = 0.75f;

    /**
     * Negative because ln 0.75 is below zero, so exp(elapsed / SMOOTHING_CONSTANT) in
     * computeScroll equals 0.75 raised to elapsed / 0.016: 0.75 after 16 ms, 0.5625 after 32 ms.
     */
    private static final float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(SMOOTHING_SPEED));

    /**
     * Divides System.nanoTime() into seconds, the unit SMOOTHING_CONSTANT is built on.
     */
    private static final float NANOTIME_DIV = 1000000000.0f;

    private int mCurrentScreen;

    /**
     * Pending screen index for computeScroll to apply; INVALID_SCREEN means none is pending.
     */
    private int mNextScreen = INVALID_SCREEN;

    private Scroller mScroller;

    /**
     * Obtained on the first event of a gesture and recycled on release, so it is null between
     * gestures.
     */
    private VelocityTracker mVelocityTracker;

    private int mTouchState = TOUCH_STATE_REST;

    private float mLastMotionX;

    /**
     * Y of the last handled event; drag deltas and the slop test are measured from it.
     */
    private float mLastMotionY;

    private FlingRunnable mFlingRunnable;

    /**
     * Target vertical scroll offset that the SCROLLING branch of computeScroll eases toward.
     */
    private float mTouchY;

    /**
     * Time in seconds of the last change to mTouchY or the last smoothing step; computeScroll
     * measures elapsed time from it.
     */
    private float mSmoothingTime;

    private int mTouchSlop;

    private int mMaximumVelocity;

    private static final int INVALID_SCREEN = -1;

    /**
     * Cleared once a gesture moves past the slop, so the long press is cancelled only once per
     * gesture.
     */
    private boolean mAllowLongPress = true;

    private float mCoorLeft = 0.0f;

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        float layoutDpi = 240.0f;
        int screenDpi = dm.densityDpi;
        int layoutWidth = 480;
        // Width of the 480 px layout scaled from 240 dpi to this screen. At 320 dpi scaledWidth
        // = 640, and on a 1080 px wide screen mCoorLeft = 220.
        float scaledWidth = layoutWidth * screenDpi / layoutDpi;
        // Horizontal offset that centers a layout 480 pixels wide at 240 dpi
        mCoorLeft = (screenWidth - scaledWidth) / 2.0f;

        // Use the Scroller to simulate "fling".
        mScroller = new Scroller(context);
        mCurrentScreen = 0;

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Movement must exceed this many pixels before a gesture counts as a drag.
        mTouchSlop = configuration.getScaledTouchSlop();
        // Upper bound for the velocity computed on release.
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        // This bottom padding is added to the scroll limit in onTouchEvent and FlingRunnable,
        // which leaves a 10 px gap below the last child.
        this.setPadding(0, 0, 0, 10);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int ccount = getChildCount();
        for (int i = 0; i < ccount; i++) {
            // Every child must be a HomeItemView; any other view type fails this cast.
            HomeItemView child = (HomeItemView) getChildAt(i);
            // Only left and right are shifted; top and bottom come straight from the item's rect.
            final Rect childRect = child.getRect();
            // Each item sits at its own rect, shifted right by mCoorLeft
            child.layout((int) mCoorLeft + childRect.left, childRect.top,
                    (int) mCoorLeft + childRect.right, childRect.bottom);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // The only time we want to intercept motion events is if we are in the
        // drag mode.
        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
            // Once a drag or fling owns the gesture, moves go straight to onTouchEvent without
            // being tracked here.
            return true;
        }

        // Track the velocity of the gesture.
        acquireVelocityTrackerAndAddMovement(ev);

        final float x = ev.getX();
        final float y = ev.getY();

        // Masking strips the pointer index, so ACTION_POINTER_UP matches below.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch.
                // This will be used later to determine if this is a tap or a
                // scroll.
                mLastMotionX = x;
                mLastMotionY = y;

                // A new press may be a long press again.
                mAllowLongPress = true;

                // Start scrolling if we are currently flinging.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                        : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_MOVE:
                // Start scrolling if the touch event has dragged beyond
                // the touch slop size.
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                final int touchSlop = mTouchSlop;

                // Both axes are tested, but only vertical movement starts scrolling; sideways
                // movement past the slop only cancels the long press.
                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;

                if (xMoved || yMoved) {
                    if (yMoved) {
                        // Taking the drag resets the reference Y and starts mTouchY at the current
                        // offset, so scrolling continues from where the view is instead of
                        // jumping.
                        mTouchState = TOUCH_STATE_SCROLLING;
                        mLastMotionY = y;
                        mTouchY = getScrollY();
                        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                    }

                    // Cancel the long press once the finger has moved.
                    if (mAllowLongPress) {
                        mAllowLongPress = false;
                        // The long press is cancelled on the child at mCurrentScreen, which only
                        // the mNextScreen branch of computeScroll changes.
                        final View currentScreen = getChildAt(mCurrentScreen);
                        currentScreen.cancelLongPress();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Release the drag.
                mTouchState = TOUCH_STATE_REST;
                mAllowLongPress = false;
                releaseVelocityTracker();
                break;
        }

        // True once a drag has started, which takes the rest of the gesture away from the child
        // under the finger.
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event handled here feeds the velocity tracker, which the UP and CANCEL case reads
        // before releasing it.
        acquireVelocityTrackerAndAddMovement(ev);

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stop a running scroll animation.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                setDrawingCacheEnabled(true);
                // Press Y is the reference for the slop test in the MOVE case.
                mLastMotionY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final int childCount = getChildCount();
                // Only a release during a drag flings; a tap, or a release with no children, falls
                // back to REST.
                if (mTouchState == TOUCH_STATE_SCROLLING && childCount > 0) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second (units of 1000 ms), clamped to
                    // mMaximumVelocity in either direction.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int velocityY = (int) velocityTracker.getYVelocity();

                    // Created once and reused for later flings.
                    if (mFlingRunnable == null) {
                        mFlingRunnable = new FlingRunnable();
                    }
                    mFlingRunnable.start(velocityY);
                    mTouchState = TOUCH_STATE_FLING;
                }
                // A state of FLING is left as it is, so this release does not cut off the fling it
                // just started.
                if (mTouchState != TOUCH_STATE_FLING) {
                    mTouchState = TOUCH_STATE_REST;
                }
                releaseVelocityTracker();
            }
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag that began where no child took the press never passes
                // onInterceptTouchEvent, so it starts scrolling here the same way (with children
                // to scroll: the edge check below reads the last one).
                if (mTouchState == TOUCH_STATE_REST && getChildCount() > 0
                        && Math.abs(ev.getY() - mLastMotionY) > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                    mLastMotionY = ev.getY();
                    mTouchY = getScrollY();
                    mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                }
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final float y = ev.getY();
                    // A positive deltaY means the finger moved up, which raises the offset and
                    // shows lower content: last Y 500 and now 480 give deltaY 20.
                    float deltaY = mLastMotionY - y;

                    // Don't scroll past the top or the bottom of the content
                    boolean atEdge = false;
                    // Blocks further pulls down once the offset is already above the top.
                    if (getScrollY() < 0 && deltaY < 0) {
                        atEdge = true;
                    }
                    // The limit is the last child's bottom plus bottom padding minus the view
                    // height: bottom 1200, padding 10 and height 800 give 410. The test reads the
                    // current offset, not the offset plus deltaY.
                    if (getScrollY() > getChildAt(getChildCount() - 1).getBottom()
                            + getPaddingBottom() - getHeight() && deltaY > 0) {
                        atEdge = true;
                    }
                    if (atEdge) {
                        deltaY = 0;
                    }

                    // The reference Y moves even when the step is dropped, so a blocked pull does
                    // not build up a delta for later moves.
                    mLastMotionY = y;
                    if (deltaY != 0) {
                        mTouchY += deltaY;
                        // Restarts the interval that the next smoothing step in computeScroll
                        // measures.
                        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                        // The redraw leads to computeScroll, where the SCROLLING branch eases
                        // toward the new mTouchY.
                        invalidate();
                    } else {
                        awakenScrollBars();
                    }
                }
                break;
        }

        // Always consumes the event so that the view keeps getting the rest of the gesture.
        return true;
    }

    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // Three exclusive cases, checked in order: a running mScroller animation, a pending screen
        // change, then drag smoothing.
        if (mScroller.computeScrollOffset()) {
            mTouchY = mScroller.getCurrX();
            scrollTo(getScrollX(), (int) mTouchY);
            mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {

            // Out-of-range targets wrap around: with 3 children, 3 becomes 0 and -2 becomes 2 (-1
            // is INVALID_SCREEN and never reaches here).
            if (mNextScreen >= getChildCount()) {
                mNextScreen = 0;
            } else if (mNextScreen < 0) {
                mNextScreen = getChildCount() - 1;
            }

            // Clamp the current screen to [0, childCount - 1].
            mCurrentScreen = Math
                    .max(0, Math.min(mNextScreen, getChildCount() - 1));
            mNextScreen = INVALID_SCREEN;
        } else if (mTouchState == TOUCH_STATE_SCROLLING) {
            final float now = System.nanoTime() / NANOTIME_DIV;
            // With 16 ms since the last step, e is 0.75, so a gap dy of 100 gives a scrollBy of
            // 75.
            final float e = (float) Math.exp((now - mSmoothingTime)
                    / SMOOTHING_CONSTANT);
            final float dy = mTouchY - getScrollY();
            // The cast drops the fraction, so a step below one pixel does not move the view.
            scrollBy(0, (int) (dy * e));
            mSmoothingTime = now;

            // Keep generating points as long as we're more than 1 pixel away
            // from the target
            if (dy > 1.f || dy < -1.f) {
                postInvalidate();
            }
        }
    }

    /**
     * Drives a fling one step per posted frame. It uses its own Scroller, so it never touches
     * mScroller.
     */
    private class FlingRunnable implements Runnable {
        private final Scroller mFlingScroller;

        /**
         * Scroller position on the previous frame; each frame scrolls by the difference.
         */
        private int mLastFlingY;

        FlingRunnable() {
            mFlingScroller = new Scroller(getContext());
        }

        void start(int initialVelocity) {
            // The scroller's range is 0 to Integer.MAX_VALUE, so a negative velocity starts at the
            // top of that range to have room to fall, and a positive one starts at 0.
            mLastFlingY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;

            mFlingScroller.fling(0, mLastFlingY,
                    0, initialVelocity,
                    0, Integer.MAX_VALUE,
                    0, Integer.MAX_VALUE);

            // Set here as well as by the caller, so run sees FLING on its first frame.
            mTouchState = TOUCH_STATE_FLING;
            post(this);
        }

        private void endFling() {
            mTouchState = TOUCH_STATE_REST;
            // Drops any frame already posted, so no further step runs.
            removeCallbacks(this);
        }

        public void run() {
            // In any other state, such as REST or SCROLLING set by a new touch, run returns
            // without posting, which stops the fling.
            switch (mTouchState) {
                case TOUCH_STATE_FLING: {
                    if (getChildCount() == 0) {
                        endFling();
                        return;
                    }

                    final Scroller scroller = mFlingScroller;
                    boolean more = scroller.computeScrollOffset();
                    final int y = scroller.getCurrY();

                    // Flip sign to convert finger direction to list items
                    // direction
                    // (e.g. finger moving down means list is moving towards the
                    // top)
                    int delta = mLastFlingY - y;

                    // Check to see if we have bumped into the scroll limit
                    boolean atEdge = false;
                    // Same limit as a drag, but clamped to 0 when the content is shorter than the
                    // view, so such content never scrolls.
                    int bottom = getChildAt(getChildCount() - 1).getBottom()
                            + getPaddingBottom() - getHeight();
                    if (bottom <= 0)
                        bottom = 0;
                    final int oldTop = 0;
                    int newTop = getScrollY() + delta;

                    // The fling clamps to the edge and stops: from offset 30, a delta of -50 gives
                    // newTop -20, so delta becomes -30, the view lands at 0 and the fling ends.
                    if (newTop < 0) {
                        atEdge = true;
                        delta = oldTop - getScrollY();
                    } else if (newTop > bottom) {
                        atEdge = true;
                        delta = bottom - getScrollY();
                    }

                    scrollBy(0, delta);
                    // Continues only while the scroller still moves and no edge was reached; the
                    // next frame is posted back onto this view.
                    if (more && !atEdge) {
                        invalidate();
                        mLastFlingY = y;
                        post(this);
                    } else {
                        endFling();
                    }
                }
                    break;

            }
        }
    }
}
