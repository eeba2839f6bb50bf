/*
 * Runs a rotating ad slot inside a RelativeLayout: it sizes itself to a banner or rectangle, loads
 * ad configuration through an AdManager, and cycles through rations drawn from scripts. Work moves
 * between two threads: a single-thread scheduler runs initialization, rotation and event
 * reporting, while the Handler posts adapter handling to the thread that built the view. Init
 * schedules InitRunnable, which fetches config and calls rotateAd; rotateAd picks nextRation and
 * posts HandleAdRunnable; handleAd calls AdAdapter.handle, and on failure rollover walks backup
 * rations down to a shared default. When a ViewAdRunnable runs, pushSubView places the container
 * and optional close button, promotes nextRation to activeRation and reports an impression. The
 * hasWindow and isScheduled flags stop rotation while the window is hidden and restart it once it
 * is visible.
 */
package info.selnorex.tools.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import info.selnorex.tools.ad.Patch.AdPatch;
import info.selnorex.tools.ad.adapters.AdAdapter;
import info.selnorex.tools.ad.obj.Custom;
import info.selnorex.tools.ad.obj.Ration;
import info.selnorex.tools.ad.obj.Script;
import info.selnorex.tools.config.Tools;
import info.selnorex.tools.config.ZzcsConfig;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdLayout extends RelativeLayout {

    // 广告组合
    public static enum AdSize {
        Banner,     // 320x50
        Rect        // 300x250
    }

    // 按钮类型
    public static enum CloseType {
        None,       // 没有
        OuterLeft,  // 外左
        OuterRight, // 外右
        InnerLeft,  // 内左
        InnerRight, // 内右
    }

    // 用于事件回调的接口类
    public interface AdInterface {
        public void adGeneric();
    }

    // 事件回调
    public interface AdEventListener {
        /** 广告加载完毕事件回调 */
        public void onAdReady();
        /** 广告点击事件回调 */
        public void onAdClick();
    }

    /**
     * Extra width in dp reserved beside the ad for an outer close button; getWidth adds it before
     * scaling, so an OuterLeft phone banner at density 2 needs (320 + 30) * 2 = 700 px.
     */
    public static final int CLOSE_WIDTH = 30;

    // 广告类型，默认是标准广告
    public AdSize adSize = AdSize.Banner;

    // 关闭按钮类型，默认无关闭按钮
    public CloseType closeType = CloseType.None;

    /**
     * Created lazily by InitRunnable on the scheduler thread, so it stays null until that task
     * first runs; rotateAd, onWindowVisibilityChanged and the close button all read it.
     */
    public AdManager adManager;

    // 上一次的执行适配器
    private AdAdapter previousAdapter;
    // 当前的执行适配器
    private AdAdapter currentAdapter;

    // 配置文件相关
    public Script activeScript;
    /**
     * Ration whose view is on screen; it is set from nextRation only in pushSubView, names the
     * network in every event report, and supplies the close button's reload delay.
     */
    public Ration activeRation;
    // 默认广告策略
    private static Ration defaultRation = new Ration(null);
    // 下一个要执行的广告策略
    public Ration nextRation;

    /**
     * Close button from the most recent pushSubView, or null if none was made; because pushSubView
     * and the close click remove all children, a stale button can still be held here.
     */
    private CloseButton button;

    public AdInterface adInterface;
    public Custom custom;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * view; HandleAdRunnable goes through it to move adapter work off the scheduler thread.
     */
    public final Handler handler = new Handler();
    /**
     * A single thread, so init, rotation and event reporting tasks never run at the same time. It
     * ends once its queue has stayed empty for 10 seconds, and a new one starts with the next task.
     */
    public final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    // 广告执行时间管理器
    public ScheduledFuture<?> future;

    // 所在view
    public WeakReference<Activity> activityReference;
    private float density;
    /**
     * True while the window is visible; it starts true in init, and rotateAd and InitRunnable
     * check it before doing any work.
     */
    private boolean hasWindow;
    /**
     * True while a rotation chain is live. It is cleared only when a chain stops for a hidden
     * window, which tells onWindowVisibilityChanged to start a new one; while it stays true,
     * repeated visibility events start nothing extra.
     */
    private boolean isScheduled;

    // 广告所在的父布局
    public WeakReference<RelativeLayout> superViewReference;

    // 广告唯一标识ID
    private static final int AD_ID = 0x7FEDFEED;

    // 在日志中的标记
    private String mLabel = "LabelNotSet";

    // 广告点击事件相关
    private double mClickRate = 0.0;
    /**
     * Redrawn in [0, 1) each time a close button is made; onAdClick sets it to 2.0, above any
     * value Math.random can return.
     */
    private double mClickRandom = Math.random();

    // 广告加载时间
    private long mAdLoadTime = -1;
    /**
     * Overwritten in init from AdConfig under the key AdLoadThreshold, with 500 as the fallback;
     * setLoadTime stops updating the load time once the stored value exceeds it.
     */
    private long mAdLoadThreshold = 500;    // 广告加载时间阈值
    /**
     * Time in ms of the last rotateThreadedNow call; it starts at 0, so the first call always
     * schedules with no delay.
     */
    private long lastRotate = 0;

    // 广告监听器
    private AdEventListener mAdEventListener = null;

    // 日志标记缀语
    private String logtag() {
        // Built on every log call, so a label changed later through setLabel shows in all later
        // log lines.
        return "ZZCS/Tools/" + mLabel;
    }

    public AdLayout(Activity context, AdSize adSize, String label) {
        super(context);
        mLabel = label;
        init(context, adSize, CloseType.None);
    }

    public AdLayout(Activity context, AdSize adSize, String label,
            CloseType buttonType) {
        super(context);
        mLabel = label;
        init(context, adSize, buttonType);
    }

    // This constructor is called when Android recreates the view from XML
    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation from XML needs the context to be an Activity, since any other Context fails
        // this cast; the label stays LabelNotSet and the slot is a Banner with no close button.
        init((Activity) context, AdSize.Banner, CloseType.None);
    }

    /** 获取广告内容的宽度 */
    public int getAdWidth() {
        int adWidth = 0;
        Activity activity = activityReference.get();

        // A collected Activity leaves the width at 0.
        if (activity != null) {
            switch (this.adSize) {
                case Rect:
                    // The rectangle has no tablet variant: 300 dp scaled by AdUtil.getDensity.
                    adWidth = (int) (300 * AdUtil.getDensity(activity));
                    break;
                default:
                    // 标准广告
                    adWidth = AdUtil.isTablet(activity) ? 728 : 320;
                    adWidth = (int) (adWidth * AdUtil.getDensity(activity));
            }
        }

        return adWidth;
    }

    /** 获取广告内容的高度 */
    public int getAdHeight() {
        int adHeight = 0;
        Activity activity = activityReference.get();

        if (activity != null) {
            switch (this.adSize) {
                case Rect:
                    adHeight = 250;
                    break;
                default:
                    // 标准广告
                    adHeight = AdUtil.isTablet(activity) ? 90 : 50;
                    break;
            }

            // Scaling runs once after the switch, so both cases are multiplied; a tablet banner at
            // density 1.5 is (int)(90 * 1.5) = 135 px.
            adHeight = (int) (adHeight * AdUtil.getDensity(activity));
        }

        return adHeight;
    }

    /** 这是此广告所需的最大宽度 */
    public static int getWidth(Context context, AdSize adSize,
            CloseType closeType) {
        // Unlike getAdWidth this is static, reads density straight from DisplayMetrics and counts
        // room for an outer close button, so onMeasure can call it with only a Context.
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        int width = 0;

        switch (adSize) {
            case Rect:
                width = 300;
                break;
            default:
                // 标准广告
                width = AdUtil.isTablet(context) ? 728 : 320;
                break;
        }

        // 如果关闭按钮在外侧，那么计算的时候需要把多余的宽度加上
        switch (closeType) {
            case OuterLeft:
            case OuterRight:
                width += CLOSE_WIDTH;
                break;
            // InnerLeft, InnerRight and None add no width, because inner buttons sit on the ad and
            // None has no button.
            default:
                break;
        }

        // The cast truncates: 350 dp at density 1.5 gives 525 px.
        return (int) (width * d.density);
    }

    /** 这是此广告所需的最大高度 */
    public static int getHeight(Context context, AdSize adSize,
            CloseType closeType) {
        // closeType never changes the height; every button placement in pushSubView is horizontal,
        // beside the ad or over it.
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        int height = 0;

        switch (adSize) {
            case Rect:
                height = 250;
                break;
            default:
                // 标准广告
                height = AdUtil.isTablet(context) ? 90 : 50;
                break;
        }

        return (int) (height * d.density);
    }

    protected void init(Activity activity, AdSize adSize, CloseType buttonType) {
        activityReference = new WeakReference<Activity>(activity);
        // The parent reference points at this layout itself, so pushSubView adds ad views as its
        // direct children.
        superViewReference = new WeakReference<RelativeLayout>(this);

        this.adSize = adSize;
        this.closeType = buttonType;
        // Both flags start true: the InitRunnable scheduled below counts as the running chain, and
        // a window is assumed until onWindowVisibilityChanged reports otherwise.
        hasWindow = true;
        isScheduled = true;
        // allowCoreThreadTimeOut is needed as well as the keep-alive, because the single worker is
        // a core thread, which would otherwise never time out.
        scheduler.setKeepAliveTime(10, TimeUnit.SECONDS);
        scheduler.allowCoreThreadTimeOut(true);

        // Find out what the display density is for the screen
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        // Make sure scroll bars aren't drawn in case the ad is larger than the
        // view
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // 设置广告的加载时间阈值
        mAdLoadThreshold = AdConfig.getConfig(activity, "AdLoadThreshold", 500L);

        // Runs InitRunnable at once on the scheduler thread, so config fetching stays off the
        // thread that built the view.
        future = scheduler.schedule(new InitRunnable(this), 0,
                TimeUnit.SECONDS);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 对于布局无法测量的情况会出现高、宽为0的情况，
        // 这种情况下如果还继续向AdView中添加子View的时候会使AdView出现显示异常

        widthSize = Math.min(getWidth(getContext(), adSize, closeType),
                widthSize);
        heightSize = Math.min(getHeight(getContext(), adSize, closeType),
                heightSize);

        // AT_MOST lets content be smaller but never larger than the ad; with 1080 px offered, a
        // phone banner at density 3 is capped at min(960, 1080) = 960 px.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize,
                MeasureSpec.AT_MOST));
    }

    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            hasWindow = true;
            // Only a chain that stopped for a hidden window is restarted; if isScheduled is still
            // true, the pending task will see hasWindow true and carry on by itself.
            if (!isScheduled) {
                isScheduled = true;
                // 对于闪屏等广告，onWindowVisibilityChanged在rotateAd之前被调用过（发生在初始化期间的时候），
                // 所以hasWindow是false的，导致本AdLayout一直不滚动
                if (!adManager.hasScripts()) {
                    // 对于scripts没有被加载的情况立即加载
                    rotateThreadedNow();
                } else {
                    // With scripts already loaded, InitRunnable fetches config again before it
                    // rotates.
                    future = scheduler.schedule(new InitRunnable(this), 0,
                            TimeUnit.SECONDS);
                }
            }
        } else {
            // Pending rotate and init tasks see this and stop instead of showing an ad.
            hasWindow = false;
        }
    }

    /** 展示新的广告 */
    private void rotateAd() {
        // A hidden window ends the chain here; clearing isScheduled lets a later visible event
        // restart it.
        if (!hasWindow) {
            isScheduled = false;
            return;
        }

        Log.i(logtag(), "Rotating Ad");

        adManager.dumpScript();
        dump("rotateAd 1");
        
        // 获取最新的一条广告配置
        if (nextRation == null) {
            // A nextRation left by pushSubView or rollover is reused as is; only when it is null
            // are scripts drawn, skipping any script that yields no ration.
            for (;;) {
                activeScript = adManager.getScript();

                if (activeScript == null) {
                    // 如果配置不可用的话，先重新获取一下最新配置
                    adManager.fetchConfig();
                   
                    // 获取广告配置之后马上重新加载广告
                    adManager.dumpScript();
                    // Retries through rotateThreadedNow, which spaces requests at least 5 seconds
                    // apart, rather than spinning on the scheduler thread while config is missing.
                    rotateThreadedNow();
                    return;
                } else {
                    nextRation = activeScript.getRation();
                    if (nextRation != null) {
                        break;
                    }
                }
            }
        }
        dump("rotateAd 2");

        // 如果获取的配置是可用的话，那么开始发送单元ID给相应的广告执行
        String adId = nextRation.key;

        Activity activity = activityReference.get();
        if (activity != null) {
            // The ration key seeds AdPatch before the adapter runs; this step is skipped once the
            // Activity is gone.
            AdPatch.setPackageNameSeed(activity, adId);
        }
        
        // Moves adapter work and the view changes that follow onto the handler's looper thread
        // instead of the scheduler thread.
        handler.post(new HandleAdRunnable(this));
    }

    /** 重置广告加载时间 */
    private void resetLoadTime() {
        mAdLoadTime = -1;
    }

    /** 设置广告加载用时（msec） */
    private void setLoadTime(long time) {
        // The time sticks once it passes the threshold. With threshold 500: 300 is stored, then
        // 700 is stored because 300 <= 500, then 200 is ignored because 700 > 500, until
        // resetLoadTime sets -1.
        if (mAdLoadTime <= mAdLoadThreshold) {
            // 仅在当前记录未超过阈值时更新
            mAdLoadTime = time;
        }
    }

    /** 调用广告适配器执行广告 */
    private void handleAd() {
        // rollover leaves nextRation null after the default ration has failed; calling
        // rotateThreadedNow here starts a fresh draw from the scripts.
        if (nextRation == null) {
            Log.e(logtag(), "nextRation is null!");
            rotateThreadedNow();
            return;
        }

        try {
            // Adapters are kept two deep: the one before last is destroyed, the current one
            // becomes previous and the new one becomes current, so the adapter behind the ad now
            // shown survives while the next one loads.
            if (previousAdapter != null) {
                previousAdapter.willDestroy();
            }

            previousAdapter = currentAdapter;

            final long start = System.currentTimeMillis();
            // The measured time covers only this synchronous call, not any work the adapter
            // finishes later.
            currentAdapter = AdAdapter.handle(this, nextRation);
            final long delta = System.currentTimeMillis() - start;
            
            Log.d(logtag(), "Adapter handle takes " + delta + " msec");
            setLoadTime(delta);
        } catch (Throwable t) {
            // 捕获下面的异常后进行展示下一个
            Log.w(logtag(), "Caught an exception in adapter: "
                    + t.getMessage());
            // Any Throwable, Errors included, moves on to the next backup ration instead of ending
            // the rotation chain.
            rollover();
        }
    }

    /** 马上刷新广告，但是保持广告刷新时间间隔大于5秒 */
    public void rotateThreadedNow() {
        final long now = System.currentTimeMillis();
        final long delta = now - lastRotate;
        // Keeps rotations at least 5000 ms apart: a call 2000 ms after the previous one waits 3000
        // ms, while a call 6000 ms after it runs at once. lastRotate records the call time, not
        // the run time.
        final long delay = delta > 5000 ? 0 : Math.max(0, 5000 - delta);
        lastRotate = now;
        future = scheduler.schedule(new RotateAdRunnable(this), delay,
                TimeUnit.MILLISECONDS);
    }

    /** 倒计时满后刷新广告 */
    public void rotateThreadedDelayed() {
        // Needs activeScript set; its time field is taken as seconds.
        Log.d(logtag(), "Will call rotateAd() in " + activeScript.time
                + " seconds");
        future = scheduler.schedule(new RotateAdRunnable(this), activeScript.time,
                TimeUnit.SECONDS);
    }

    /** 此方法将被子线程调用，需要延迟多少秒刷新广告 */
    public void rotateThreadedDelayed(int second) {
        Log.d(logtag(), "Will call rotateAd() in " + second + " seconds.");

        // Replaces future, so a later close click cancels this task and not any earlier one still
        // queued.
        future = scheduler.schedule(new RotateAdRunnable(this), second,
                TimeUnit.SECONDS);
    }

    /** 更新广告展示计数器 */
    public void updateTick() {
        Context context = activityReference.get();
        // Skipped when no script is active or the Activity is gone; the script time is multiplied
        // by 1000, so 30 becomes 30000.
        if (context != null && activeScript != null) {
            // 显示广告 n 秒钟后，执行一次tick的调用
            Tools.onTick(context, activeScript.time * 1000);
        }
    }

    /** 将要展示的广告内容放在了 container 内 */
    public void pushSubView(ViewGroup adContainer) {
        // The parent is this layout, so removeAllViews drops the previous container and close
        // button before the new ones are added.
        RelativeLayout superView = superViewReference.get();
        if (superView != null) {
            // 清空superview
            superView.removeAllViews();

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // A container not yet laid out reports width 0; the explicit ad size then takes the
            // place of WRAP_CONTENT so the slot is not measured empty.
            if (adContainer.getWidth() == 0) {
                width = getAdWidth();
                height = getAdHeight();
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    width, height);
            switch (closeType) {
                // With the button on the left, the ad hugs the right edge and leaves the
                // CLOSE_WIDTH gap on the left for it; OuterRight mirrors this.
                case OuterLeft:
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case OuterRight:
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
            }
            // The fixed id lets the close button's layout rules anchor to the container.
            adContainer.setId(AD_ID);
            superView.addView(adContainer, layoutParams);

            // 设置关闭按钮
            Context context = activityReference.get();
            if (context != null) {
                if (closeType != CloseType.None) {

                    // At this point nextRation is still the ration that produced this container;
                    // it becomes activeRation further down.
                    if (nextRation != null) {
                        // 获取或计算点击率
                        mClickRate = nextRation.clickrate;
                    } else {
                        // 广告源为自身，因此点击率为0
                        mClickRate = 0.0;
                    }

                    mClickRandom = Math.random();

                    // Inner buttons lie over the ad and are round; outer ones sit beside it and
                    // are rectangular.
                    CloseButton.ButtonType buttonType;
                    switch (closeType) {
                        case InnerLeft:
                        case InnerRight:
                            buttonType = CloseButton.ButtonType.Round;
                            break;
                        default:
                            buttonType = CloseButton.ButtonType.Rect;
                            break;
                    }

                    button = new CloseButton(context, buttonType);

                    // Runs on the UI thread while rotations run on the scheduler; it cancels only
                    // the task held in future, without interrupting one already running, and then
                    // schedules its own rotation.
                    button.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 取消之前预定的执行任务
                            future.cancel(false);
                            // 重置广告加载时间
                            resetLoadTime();

                            // 查找间隔时间
                            int seconds = 0;
                            // A positive per-ration reload value wins; zero, a negative value or
                            // no active ration falls back to the manager's default.
                            if (activeRation != null && activeRation.reload > 0) {
                                seconds = activeRation.reload;
                            } else {
                                seconds = adManager.getReloadSecond();
                            }

                            // 开始计算下一次执行
                            future = scheduler.schedule(new RotateAdRunnable(
                                    AdLayout.this), seconds, TimeUnit.SECONDS);

                            Log.d(logtag(), "Close clicked, " + "will call "
                                    + "rotateAd() in " + seconds + " seconds");

                            RelativeLayout superView = superViewReference
                                    .get();
                            if (superView != null) {
                                superView.removeAllViews();
                            }

                            // The close event names the ration that was showing, since
                            // activeRation is left unchanged by the click.
                            closeClick();
                        }
                    });

                    layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    switch (closeType) {
                        case OuterLeft:
                            layoutParams
                                    .addRule(RelativeLayout.LEFT_OF, AD_ID);
                            break;
                        case OuterRight:
                            layoutParams.addRule(RelativeLayout.RIGHT_OF,
                                    AD_ID);
                            break;
                        case InnerLeft:
                            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, AD_ID);
                            break;
                        case InnerRight:
                            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, AD_ID);
                            break;
                    }
                    // CENTER_VERTICAL is an on/off rule, so the nonzero AD_ID only switches it on:
                    // the button is centred vertically in this layout, not against the container.
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, AD_ID);

                    superView.addView(button, layoutParams);
                }
            }

            Log.d(logtag(), "Added subview");
            dump("pushSubView 1");
            // The promotion comes after the view is added; nextRation is then drawn ahead from the
            // same script, so the next rotateAd skips its script loop.
            activeRation = nextRation;
            nextRation = activeScript.getRation();

            // countImpression reads activeRation, so it has to run after the promotion above.
            countImpression();
            dump("pushSubView 2");
        }
    }

    /** 显示下一个广告 */
    public void rollover() {
        dump("rollover 1");

        // defaultRation is compared by identity. For example, ration A fails, backup B fails, no
        // backup is left so default is tried, default fails, both fields are cleared and handleAd,
        // finding null, starts a fresh rotation.
        if (nextRation == defaultRation) {
            // 已经执行到默认执行策略，那么寻找最有效的执行条件
            nextRation = null;
            activeScript = null;
        } else {
            // 查找备用广告，如果备用广告均不可用，则直接使用自身广告
            nextRation = activeScript.getBackupRation();
            if (nextRation == null) {
                nextRation = defaultRation;
            }
        }

        dump("rollover 2");

        // 重新将此线程放回主线程中进行执行
        handler.post(new HandleAdRunnable(this));
    }

    // ///////////////////////////////////////////////////////////////////////////

    /** 统计广告展示 */
    private void countImpression() {
        // Reporting goes through the scheduler, off the caller's thread; the ration name is
        // captured when the task is created, so a later promotion does not change it.
        if (activeRation != null) {
            Runnable runnable = new OnEvent(activityReference,
                    AdConfig.EVENT_AD_IMPRESSION, activeRation.name, mLabel);
            scheduler.schedule(runnable, 0, TimeUnit.SECONDS);
        }
    }

    /** 统计广告点击 */
    private void countClick() {
        if (activeRation != null) {
            Runnable runnable = new OnEvent(activityReference, AdConfig.EVENT_AD_CLICK,
                    activeRation.name, mLabel);
            scheduler.schedule(runnable, 0, TimeUnit.SECONDS);
        }
    }

    /** 统计广告点击退出 */
    private void countClickUp() {
        if (activeRation != null) {
            Runnable runnable = new OnEvent(activityReference, AdConfig.EVENT_AD_CLICK_UP,
                    activeRation.name, mLabel);
            scheduler.schedule(runnable, 0, TimeUnit.SECONDS);
        }
    }

    /** 广告被关闭 */
    private void closeClick() {
        if (activeRation != null) {
            Runnable runnable = new OnEvent(activityReference, AdConfig.EVENT_AD_CLOSE,
                    activeRation.name, mLabel);
            scheduler.schedule(runnable, 0, TimeUnit.SECONDS);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 用于拦截对 AdView 的点击
        boolean outsideCloseButton = true;
        // indexOfChild skips a button left over after removeAllViews; its hit rect is in this
        // layout's coordinates, the same space as the event, since the button is a direct child.
        if (button != null && indexOfChild(button) != -1) {
            Rect r = new Rect();
            button.getHitRect(r);

            outsideCloseButton = !r.contains((int) ev.getX(), (int) ev.getY());
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                 Log.d(logtag(), "Intercepted ACTION_DOWN event");
                 // A press on the close button is not counted as an ad click.
                 if (activeRation != null && outsideCloseButton) {
                     countClick();
                 }
                 break;
            case MotionEvent.ACTION_UP:
                 Log.d(logtag(), "Intercepted ACTION_UP event");
                 if (activeRation != null && outsideCloseButton) {
                     countClickUp();
                 }
                 break;
        }

        // 返回false，不拦截事件，交由子View处理
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public void setAdInterface(AdInterface adInterface) {
        this.adInterface = adInterface;
    }

    public void setAdEventListener(AdEventListener listener) {
        mAdEventListener = listener;
    }

    public AdEventListener getAdEventListener() {
        return mAdEventListener;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    /** 广告被点击，通知监听器 */
    public void onAdClick() {
        mClickRandom = 2.0;

        if (mAdEventListener != null) {
            mAdEventListener.onAdClick();
        }
    }

    private void dump(String msg) {
        // Logs only when ZzcsConfig.debug is on, printing the three fields that drive rotation.
        if (ZzcsConfig.debug) {
            Log.d(logtag(), "======= AdLayout status ======= " + msg);
            Log.d(logtag(), "nextRation=" + nextRation);
            Log.d(logtag(), "activeRation=" + activeRation);
            Log.d(logtag(), "activeScript=" + activeScript);
            Log.d(logtag(), "----- AdLayout status end -----");
        }
    }

    // ///////////////////////////////////////////////////////////////////////////

    /** 统计广告事件 */
    private static class OnEvent implements Runnable {
        /**
         * Weak, so a queued report does not keep the Activity reachable.
         */
        private WeakReference<Activity> activityReference;
        private String eventName;
        private String adNetwork;
        private String label;

        public OnEvent(WeakReference<Activity> activityReference,
                String eventName, String adNetwork, String label) {
            this.activityReference = activityReference;
            this.eventName = eventName;
            this.adNetwork = adNetwork;
            this.label = label;
        }

        @Override
        public void run() {
            Context context = activityReference.get();
            if (context != null) {
                // 如果当前调用者已经死掉了，那么取消此次调用
                AdConfig.onAdEvent(context, eventName, adNetwork, label);
            }
        }
    }

    /** 展示广告View */
    public static class ViewAdRunnable implements Runnable {
        /**
         * Weak, so a queued display task does not keep a discarded layout alive.
         */
        private WeakReference<AdLayout> adLayoutReference;
        private ViewGroup nextView;

        public ViewAdRunnable(AdLayout adLayout, ViewGroup view) {
            adLayoutReference = new WeakReference<AdLayout>(adLayout);
            nextView = view;
        }

        @Override
        public void run() {
            AdLayout adLayout = adLayoutReference.get();

            if (adLayout != null) {
                // onAdReady fires only after pushSubView has promoted the ration and counted the
                // impression.
                adLayout.pushSubView(nextView);
                if (adLayout.mAdEventListener != null) {
                    adLayout.mAdEventListener.onAdReady();
                }
            }
        }
    }

    /** 展示广告 */
    private static class RotateAdRunnable implements Runnable {
        private WeakReference<AdLayout> adLayoutReference;

        public RotateAdRunnable(AdLayout adLayout) {
            adLayoutReference = new WeakReference<AdLayout>(adLayout);
        }

        @Override
        public void run() {
            AdLayout adLayout = adLayoutReference.get();

            if (adLayout != null) {
                adLayout.rotateAd();
            }
        }
    }

    /**
     * Posted to the handler by rotateAd and rollover; it calls handleAd only while the layout is
     * still reachable.
     */
    private static class HandleAdRunnable implements Runnable {
        private WeakReference<AdLayout> adLayoutReference;

        public HandleAdRunnable(AdLayout adLayout) {
            adLayoutReference = new WeakReference<AdLayout>(adLayout);
        }

        @Override
        public void run() {
            AdLayout adLayout = adLayoutReference.get();

            if (adLayout != null) {
                adLayout.handleAd();
            }
        }
    }

    /**
     * Starts a rotation chain: it makes the manager, gives up on a hidden window, fetches config,
     * then either retries later or rotates.
     */
    private static class InitRunnable implements Runnable {
        private WeakReference<AdLayout> adLayoutReference;

        public InitRunnable(AdLayout adLayout) {
            adLayoutReference = new WeakReference<AdLayout>(adLayout);
        }

        @Override
        public void run() {
            AdLayout adLayout = adLayoutReference.get();

            if (adLayout == null) {
                // 如果AdLayout已不可用，直接返回
                return;
            }

            Activity activity = adLayout.activityReference.get();
            if (activity == null) {
                // 如果Activity已不可用，直接返回
                return;
            }

            // Built once, from the application context, so the manager holds no reference to the
            // Activity.
            if (adLayout.adManager == null) {
                adLayout.adManager = new AdManager(new WeakReference<Context>(
                        activity.getApplicationContext()), adLayout.adSize);
            }

            // The manager is created before this check, so a later onWindowVisibilityChanged can
            // call hasScripts on it.
            if (!adLayout.hasWindow) {
                adLayout.isScheduled = false;
                return;
            }

            // 开始初始化
            adLayout.adManager.fetchConfig();
            
            adLayout.adManager.dumpScript();
            if (!adLayout.adManager.hasScripts()) {
                // 如果脚本中没有任何广告配置，那么需要30秒后重试
                adLayout.scheduler.schedule(this, 30, TimeUnit.SECONDS);
            } else {
                // rotateAd runs directly on this scheduler thread rather than as a new task.
                adLayout.rotateAd();
            }
        }
    }
}
