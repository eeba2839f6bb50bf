package info.selnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import info.selnorex.appcenter.DownloadQueueService;

/**
 * The start: runs one activity of the app under Robolectric, started from its intent as Android
 * starts it, lets it work for a few seconds, then prints the texts it shows and writes
 * target/screen.png. Not a test (surefire's default patterns leave it out); README says how to run it.
 * -Dactivity=class, -Dextras="key=value;key:int=1;key:bool=true;key:long=2",
 * -Dseconds=N, -Dthen="back;click:Text;longclick:Text;type:Text;menu;follow;notification;alarm;
 * broadcast:ACTION" (actions after the first wait; follow starts the activity last started and goes
 * on with it), -Dprefs="file:key=value;..." (SharedPreferences strings put before the start, e.g. the
 * online parameters umeng_online_params), -Dsdcard=DIR (copied onto the SD card before the start) or
 * -Dsdcard=unmounted (no SD card).
 * It does the system's part around the app as it goes: started services are created once and get
 * each start, notifications, toasts and started activities are printed, and an activity that
 * finishes hands its result to the one that started it for one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** An activity Start started, and the one that started it for a result (or null). */
	private static class Started {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
	}

	private static Application app;
	/** The activity the actions go to. */
	private static Activity activity;
	private static final List<Started> stack = new ArrayList<>();
	/** Every context the app was given, whose system services (alarms) it may have used. */
	private static final List<Context> contexts = new ArrayList<>();
	private static final Map<String, Service> services = new HashMap<>();
	private static int startId;
	private static final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
	private static Notification newest;
	private static int toasts;
	private static Intent started;
	private static Activity startedBy;
	private static int startedCode;

	@Test
	public void start() throws Exception {
		HostContentHandlerFactory.install();
		app = RuntimeEnvironment.getApplication();
		contexts.add(app);
		String name = System.getProperty("activity", "info.selnorex.GameEntryActivity");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.quaratix.slammasters", name));
		for (String extra : System.getProperty("extras", "").split(";")) {
			int eq = extra.indexOf('=');
			if (eq < 0) continue;
			String key = extra.substring(0, eq), value = extra.substring(eq + 1);
			if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
			else if (key.endsWith(":long")) intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
			else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
			else intent.putExtra(key, value);
		}
		// -Dprefs="file:key=value;..." puts string values in SharedPreferences files before the start
		// (e.g. umeng_online_params, which the MobclickAgent stand-in reads)
		for (String pref : System.getProperty("prefs", "").split(";")) {
			int colon = pref.indexOf(':'), eq = pref.indexOf('=');
			if (colon < 0 || eq < colon) continue;
			app.getSharedPreferences(pref.substring(0, colon), 0).edit()
					.putString(pref.substring(colon + 1, eq), pref.substring(eq + 1)).commit();
		}
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		// a device with its SD card in (unless -Dsdcard=unmounted), and the app's bound download
		// service at hand (Robolectric creates no service on bindService)
		String sdcard = System.getProperty("sdcard", "");
		boolean unmounted = sdcard.equals("unmounted");
		ShadowEnvironment.setExternalStorageState(unmounted ? Environment.MEDIA_UNMOUNTED : Environment.MEDIA_MOUNTED);
		// no card: nothing at its mount point
		if (unmounted) ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("nocard").resolve("sdcard"));
		// -Dsdcard=DIR: what DIR holds is put on the SD card first (e.g. a game's .zzcs/roms/<apkid>/)
		if (!sdcard.isEmpty() && !unmounted) {
			Path from = Paths.get(sdcard), to = Environment.getExternalStorageDirectory().toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Path target = to.resolve(from.relativize(f).toString());
					if (Files.isDirectory(f)) Files.createDirectories(target);
					else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ComponentName queue = new ComponentName(app, DownloadQueueService.class);
		DownloadQueueService queueService = Robolectric.setupService(DownloadQueueService.class);
		services.put(queue.getClassName(), queueService);
		contexts.add(queueService);
		shadowOf(app).setComponentNameAndServiceForBindService(queue, queueService.onBind(new Intent().setComponent(queue)));
		// native graphics readied on the main thread: an image file decoded first on another thread
		// (AsyncImageLoader's) aborts the JVM ("JniConstants: Class not found")
		File png = File.createTempFile("ready", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(png.getPath());
		ActivityGroupSupport.enable(); // an ActivityGroup (InsAdvActivity) embeds its game only with this
		open(intent, null, -1);
		run(seconds);
		show();
		for (String action : System.getProperty("then", "").split(";")) {
			if (action.isEmpty()) continue;
			System.out.println("== " + action);
			if (action.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			// the menu key goes to the focused window: an ActivityGroup's, to its embedded activity
			else if (action.equals("menu")) shadowOf(activity instanceof ActivityGroup
					? ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity() : activity).clickMenuItem(0);
			// starts the activity the last one started, from that intent, and goes on with it
			else if (action.equals("follow") && started != null) open(started, startedBy, startedCode);
			else if (action.equals("notification")) notification();
			else if (action.equals("alarm")) alarm();
			else if (action.startsWith("broadcast:")) app.sendBroadcast(new Intent(action.substring(10)));
			else if (action.startsWith("click:")) tap(action.substring(6), false);
			else if (action.startsWith("longclick:")) tap(action.substring(10), true);
			else if (action.startsWith("type:")) {
				// into the text field of the top window that has one
				List<View> windows = roots();
				View field = null;
				for (int r = windows.size() - 1; r >= 0 && field == null; r--)
					field = find(windows.get(r), v -> v instanceof EditText);
				if (field == null) System.out.println("no text field");
				else ((EditText) field).setText(action.substring(5));
			}
			run(seconds);
			show();
		}
		View decor = activity.getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		List<View> windows = roots();
		// drawn in the order Android stacks them: application windows, sub-windows, system windows
		windows.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
		for (View root : windows) {
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	/** Starts an activity from its intent and goes on with it; caller started it for requestCode. */
	private static void open(Intent intent, Activity caller, int requestCode) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Started next = new Started();
		next.caller = requestCode >= 0 ? caller : null;
		next.requestCode = requestCode;
		next.controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(next);
		activity = next.controller.get();
		contexts.add(activity);
	}

	/** A tap (or long press) on the view that shows text, as on a screen. */
	private static void tap(String text, boolean longPress) {
		View v = find(roots(), text);
		if (v == null) {
			System.out.println("no view shows " + text);
			return;
		}
		// it reaches the nearest view around the text that takes it, or the row of a list it sits in
		Predicate<View> takes = longPress ? View::isLongClickable : View::isClickable;
		View target = v;
		while (!takes.test(target) && !(target.getParent() instanceof AdapterView) && target.getParent() instanceof View)
			target = (View) target.getParent();
		if (!takes.test(target) && target.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) target.getParent();
			int position = list.getPositionForView(target);
			if (longPress) list.showContextMenuForChild(target);
			else list.performItemClick(target, position, list.getItemIdAtPosition(position));
			return;
		}
		View at = takes.test(target) ? target : v;
		if (longPress) at.performLongClick();
		else at.performClick();
	}

	/** Opens the newest notification's content intent; an activity of the app goes on as follow does. */
	private static void notification() throws Exception {
		if (newest == null) {
			System.out.println("notification: none");
			return;
		}
		started = null;
		newest.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		poll();
		if (started != null) open(started, startedBy, startedCode);
	}

	/** Fires the next alarm the app set, from any of its contexts. */
	private static void alarm() {
		ShadowAlarmManager owner = null;
		ShadowAlarmManager.ScheduledAlarm next = null;
		for (Context context : contexts) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			if (alarm != null && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
				next = alarm;
				owner = alarms;
			}
		}
		if (next == null) {
			System.out.println("alarm: none");
			return;
		}
		System.out.println("alarm: " + shadowOf(next.operation).getSavedIntent());
		owner.fireAlarm(next);
	}

	private static void run(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			poll();
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
	}

	/** The system's part: started activities and services, notifications, toasts, finished activities. */
	private static void poll() throws Exception {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity(); // the same start, in Robolectric's other list
			Intent intent = next.intent;
			System.out.println("started: " + intent + (intent.getData() != null ? " " + intent.getDataString() : "") + " " + intent.getExtras());
			if (intent.getComponent() != null) {
				started = intent;
				startedBy = activity;
				startedCode = next.requestCode;
			}
		}
		// Android creates a service once and hands it each start
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service: " + start);
			String name = start.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
				service = Robolectric.buildService(cls, start).create().get();
				services.put(name, service);
				contexts.add(service);
			}
			service.onStartCommand(start, 0, ++startId);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (notified.add(n)) {
				newest = n;
				System.out.println("notification: " + n.tickerText);
			}
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		while (toasts < shown.size())
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
		// a finished activity goes; one started for a result hands it to the activity that started
		// it (to the embedded one, where that is an ActivityGroup), and the run goes on with that one
		for (int i = stack.size() - 1; i >= 0; i--) {
			Started done = stack.get(i);
			Activity finished = done.controller.get();
			if (!finished.isFinishing()) continue;
			stack.remove(i);
			System.out.println("finished: " + finished.getLocalClassName());
			done.controller.close();
			if (done.caller != null) {
				Activity host = done.caller;
				String who = host instanceof ActivityGroup ? ((ActivityGroup) host).getLocalActivityManager().getCurrentId() : null;
				Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class,
						int.class, Intent.class, ComponentCaller.class, String.class);
				dispatch.setAccessible(true);
				dispatch.invoke(host, who, done.requestCode, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent(), null, "Start");
				activity = host;
			}
			else if (finished == activity && !stack.isEmpty()) activity = stack.get(stack.size() - 1).controller.get();
		}
	}

	private static void show() {
		for (View root : roots()) {
			System.out.println("-- window " + root.getClass().getSimpleName());
			texts(root);
		}
	}

	private static void texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.println(t);
		}
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
			System.out.println("page: " + shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i));
		}
	}

	private static View find(List<View> roots, String text) {
		for (int r = roots.size() - 1; r >= 0; r--) {
			View v = find(roots.get(r), text);
			if (v != null) return v;
		}
		return null;
	}

	/** The visible view under v that shows text (tests look up views by what they show, too). */
	public static View find(View v, String text) {
		return find(v, view -> view instanceof TextView && text.trim().equals(((TextView) view).getText().toString().trim())
				|| text.equals(view.getContentDescription()));
	}

	private static View find(View v, Predicate<View> match) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (match.test(v)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<View> roots() {
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			return new ArrayList<>((List<View>) views.get(instance));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
