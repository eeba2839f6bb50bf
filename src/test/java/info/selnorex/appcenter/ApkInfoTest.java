/*
 * Covers ApkInfo from a push link to play. It shows catalogue details and a screenshot gallery,
 * downloads the game package with progress, unpacks it into the game folder, and starts
 * InsAdvActivity with the rom named in the package. The content server provides the catalogue,
 * screenshot JSON, PNGs and a zip built here. DownloadQueueService is bound through the shadow
 * application. Since loading and downloading run in the background, waitFor polls the main looper
 * until a condition holds.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.ActivityGroupSupport;
import info.selnorex.ContentServerRule;
import info.selnorex.GameConfig;
import info.selnorex.Start;
import info.selnorex.ads.InsAdvActivity;
import info.selnorex.engineinterface.GameEngineUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 times, with 50 ms sleeps (about ten seconds), and does not fail by
		// itself. The assertions after the call do that.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs callbacks posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 8×8 PNG, so the screenshot views get a decodable image and a non-null drawable.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static byte[] gamePackage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("config.xml"));
		// The RomName in config.xml is what the Play intent should carry as romname.
		zip.write("<config><RomName value=\"a1rom\"/></config>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("a1rom.nes"));
		// 64 KiB of zeros as the rom body. The "200KB" shown comes from the catalogue, not from
		// this zip.
		zip.write(new byte[64 * 1024]);
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void showsScreenshotsDownloadsWithProgressThenPlays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Catalogue.putCatalogue(server);
		Catalogue.sync(app);
		server.put("appcenter.example", "client/1/screens/a1/3/json",
				"{\"urlbase\":\"http://appcenter.example/shots/\",\"listing\":[\"s1.png\",\"s2.png\"],\"desc\":\"Shoot the stars\"}");
		server.put("appcenter.example", "shots/s1.png", png());
		server.put("appcenter.example", "shots/s2.png", png());
		server.put(Catalogue.CENTER, "pkg/a1.zip", gamePackage());

		DownloadQueueService service = Robolectric.setupService(DownloadQueueService.class);
		// Binding this component hands back this service's binder, so the download runs in the
		// instance created above.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadQueueService.class), service.onBind(null));

		// a fresh start: no engine loaded by the launcher's Play; the push's RemoteInTab opens the page
		GameEngineUtil.mInited = false;
		GameEngineUtil.mNeedUpdateEngineLib = null;
		GameEngineUtil.mSetSaveLoadMethod = null;
		RemoteInTab tab = Robolectric.buildActivity(RemoteInTab.class, new Intent().putExtra("push_gameid", "a1")).setup().get();
		// RemoteInTab, given push_gameid "a1", is expected to start ApkInfo. That intent is used
		// as is.
		ApkInfo info = Robolectric.buildActivity(ApkInfo.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		assertEquals("Star Fighter", ((TextView) info.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Game Type: NES", ((TextView) info.findViewById(R.id.gametype)).getText().toString());
		assertEquals("Size: 200KB", ((TextView) info.findViewById(R.id.sizedesc)).getText().toString());

		final CoverFlow gallery = info.findViewById(R.id.galleryScreens);
		// The gallery becomes visible only after the screenshot JSON is loaded. It lists two
		// images, and its desc fills the description.
		waitFor(() -> gallery.getVisibility() == View.VISIBLE);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("Shoot the stars", ((TextView) info.findViewById(R.id.descript)).getText().toString());
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		ImageView shot = ShadowDialog.getLatestDialog().findViewById(R.id.image);
		assertTrue(shot.getDrawable() != null);

		info.mConfirmButton.performClick();
		final DbHandler db = new DbHandler(app);
		// Done when the database marks a1 with status 1 and the progress bar is hidden. The bar
		// must then read 100.
		waitFor(() -> db.getApkNode("a1").status == 1 && info.mProgress.getVisibility() == View.INVISIBLE);
		ProgressBar progress = info.mProgress;
		assertEquals(100, progress.getProgress());
		String dir = GameConfig.getDefaultZZCSDir("a1");
		assertTrue(new File(dir, "config.xml").exists());
		assertTrue(new File(dir, "a1rom.nes").exists());
		assertEquals(R.drawable.appinfo_bottombar_btn_play,
				shadowOf(info.mConfirmButton.getBackground()).getCreatedFromResId());

		// After the download the same button plays: pkgtype 2 and the rom name from the package's
		// config.xml.
		info.mConfirmButton.performClick();
		Intent play = shadowOf(info).getNextStartedActivity();
		assertEquals(InsAdvActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("a1rom", play.getStringExtra("romname"));
		assertEquals(2, play.getIntExtra("pkgtype", -1));
		ActivityGroupSupport.enable();
		InsAdvActivity game = Robolectric.buildActivity(InsAdvActivity.class, play).setup().get();
		assertNotNull("the engine shows the rom", Start.find(game.getWindow().getDecorView(), "a1rom"));
	}
}
