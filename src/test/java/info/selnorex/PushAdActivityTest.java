/*
 * Drives PushAdActivity with the extras GameService's push notification gives it, serving a
 * 20,000-byte APK. A wrong MD5 must show an error toast and offer no install. The right MD5, in
 * upper case, must show the push image, the size label and a Back confirmation. It must then
 * download to 100% and start the package installer on a file in the app's own files directory,
 * readable by others but not writable.
 */
package info.selnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.quaratix.slammasters.R;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushAdActivityTest {

	@Rule public ContentServerRule server = new ContentServerRule();

	private static final String URL = "http://suggest.example/push/game.apk";

	@Test
	public void downloadsChecksMd5AndAsksToInstall() throws Exception {
		byte[] apk = new byte[20000];
		Arrays.fill(apk, (byte) 7);
		server.put("suggest.example", "push/game.apk", apk);
		// The digest as 32 lowercase hex digits: signum 1 keeps the BigInteger positive, and %032x
		// pads leading zeros.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		// the app's storage is the device's external storage (the page downloads there)
		GameConfig.STORAGEPATH = Environment.getExternalStorageDirectory().getPath();
		android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
		// A 40 × 20 PNG, whose width of 40 the ad image later shows.
		try (FileOutputStream out = new FileOutputStream(GameConfig.getLocalPushImagePath())) {
			image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}

		// a wrong MD5: the error shows and nothing is offered for install
		Activity wrong = start("0123456789abcdef0123456789abcdef");
		// Even on an MD5 mismatch, click still expects the activity to finish.
		click(wrong);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.md5_auto_update_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wrong).getNextStartedActivity());

		// The upper-cased digest must still match, so the comparison is expected to ignore case.
		Activity right = start(md5.toUpperCase());
		ImageView adimage = (ImageView) right.findViewById(R.id.adimage);
		assertEquals(40, ((BitmapDrawable) adimage.getDrawable()).getBitmap().getWidth());
		Button button = (Button) right.findViewById(R.id.downloadbutton);
		// 20,000 bytes is a few hundredths of a megabyte, which shows as 0.0M.
		assertEquals("Download(0.0M)", button.getText().toString());
		// Back asks whether to cancel
		right.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// Dismissed so that the activity stays open for the download click.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(right);
		// The label must read 100% once the whole 20,000 bytes are in.
		assertEquals("Downloading100%", button.getText().toString());
		Intent install = shadowOf(right).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// kept in the app's own files, which the installer may read and no other app may change
		java.io.File file = new java.io.File(install.getData().getPath());
		// The file lands in the activity's files directory, not at the pushlocaltmppath the intent
		// names.
		assertEquals(right.getFilesDir(), file.getParentFile());
		java.util.Set<PosixFilePermission> rights = Files.getPosixFilePermissions(file.toPath());
		assertTrue(rights.contains(PosixFilePermission.OTHERS_READ));
		assertFalse(rights.contains(PosixFilePermission.OTHERS_WRITE));
	}

	/**
	 * The temporary path names a directory that does not exist.
	 */
	private Activity start(String md5) {
		// as GameService's push notification starts it
		Intent intent = new Intent().putExtra("pushurl", URL).putExtra("pushmd5sum", md5)
				.putExtra("pushapksize", 20000).putExtra("pushlocaltmppath", "/nonexistent/TMP1.apk");
		return Robolectric.buildActivity(PushAdActivity.class, intent).setup().get();
	}

	/**
	 * After the tap, waits up to 100 rounds of 100 ms, idling the main looper, and asserts that
	 * the activity finished, whether it failed or installed.
	 */
	private void click(Activity activity) throws InterruptedException {
		activity.findViewById(R.id.downloadbutton).performClick();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
	}
}
