package info.selnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import info.selnorex.appcenter.DownloadQueueService;

/**
 * The start: runs one activity of the app under Robolectric, started from its intent as Android
 * starts it, lets it work for a few seconds, then prints the texts it shows and writes
 * target/screen.png. Not a test (surefire's default patterns leave it out); README says how to run it.
 * -Dactivity=class, -Dextras="key=value;key:int=1;key:bool=true;key:long=2",
 * -Dseconds=N, -Dthen="back;click:Text;menu;follow" (actions after the first wait; follow starts the
 * activity last started and goes on with it), -Dprefs="file:key=value;..." (SharedPreferences strings
 * put before the start, e.g. the online parameters umeng_online_params), -Dsdcard=DIR (copied onto the
 * SD card before the start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HostContentHandlerFactory.install();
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
			RuntimeEnvironment.getApplication().getSharedPreferences(pref.substring(0, colon), 0).edit()
					.putString(pref.substring(colon + 1, eq), pref.substring(eq + 1)).commit();
		}
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		// a device with its SD card in, and the app's bound download service at hand (Robolectric
		// creates no service on bindService)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// -Dsdcard=DIR: what DIR holds is put on the SD card first (e.g. a game's .zzcs/roms/<apkid>/)
		String sdcard = System.getProperty("sdcard", "");
		if (!sdcard.isEmpty()) {
			Path from = Paths.get(sdcard), to = Environment.getExternalStorageDirectory().toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Path target = to.resolve(from.relativize(f).toString());
					if (Files.isDirectory(f)) Files.createDirectories(target);
					else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ComponentName queue = new ComponentName(RuntimeEnvironment.getApplication(), DownloadQueueService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(queue,
				Robolectric.setupService(DownloadQueueService.class).onBind(new Intent().setComponent(queue)));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		ActivityGroupSupport.enable(); // an ActivityGroup (InsAdvActivity) embeds its game only with this
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		run(seconds);
		show(activity);
		for (String action : System.getProperty("then", "").split(";")) {
			if (action.isEmpty()) continue;
			System.out.println("== " + action);
			if (action.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			else if (action.equals("menu")) shadowOf(activity).clickMenuItem(0);
			else if (action.equals("follow") && started != null) {
				// starts the activity the last one started, from that intent, and goes on with it
				@SuppressWarnings("unchecked")
				Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				activity = Robolectric.buildActivity(next, started).setup().get();
			}
			else if (action.startsWith("click:")) {
				View v = find(roots(), action.substring(6));
				if (v == null) System.out.println("no view shows " + action.substring(6));
				else {
					// a tap on a view that takes none goes to the nearest one around it that does, as on a screen
					View target = v;
					while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
					(target.isClickable() ? target : v).performClick();
				}
			}
			run(seconds);
			show(activity);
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

	private static void run(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static Intent started;

	private static void show(Activity activity) {
		Intent next;
		while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("started: " + next + " " + next.getExtras());
			if (next.getComponent() != null) started = next;
		}
		if (activity.isFinishing()) System.out.println("finished: " + activity.getLocalClassName());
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
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (text.equals(v.getContentDescription())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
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
