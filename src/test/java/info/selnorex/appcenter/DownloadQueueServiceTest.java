/*
 * Drives DownloadQueueService through a failed and then a successful download of app b1. A
 * Messenger on the main looper registers with the service for b1 and records the what code of
 * every reply, and waitFor pumps the looper until a given code arrives. The first queueDownload
 * finds no package on the server and must report 106 with status left at 0. After a zip is put at
 * pkg/b1.zip, queueing again must report 201 and set status to 1.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import info.selnorex.ContentServerRule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueServiceTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	/**
	 * Filled on the main looper by the client Handler and read by waitFor.
	 */
	private final List<Integer> received = new ArrayList<Integer>();

	/**
	 * Idles the main looper so queued replies reach the Handler, up to 200 rounds of 50 ms, about
	 * 10 s. It returns silently on timeout, so callers assert afterwards.
	 */
	private void waitFor(int what) throws InterruptedException {
		for (int i = 0; i < 200 && !received.contains(what); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void aFailedDownloadReports106AndCanBeQueuedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Catalogue.putCatalogue(server);
		Catalogue.sync(app);
		DownloadQueueService service = Robolectric.setupService(DownloadQueueService.class);
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				received.add(msg.what);
			}
		});
		// what 101 with obj set to the apk id and replyTo set to the client registers for b1; the
		// idle after send delivers it before any download is queued.
		Message register = Message.obtain(null, 101);
		register.obj = "b1";
		register.replyTo = client;
		((DownloadQueueService.DownloadQueueBinder) service.onBind(null)).getMessenger().send(register);
		shadowOf(Looper.getMainLooper()).idle();

		// the package is not on the server yet
		BaseManagement.queueDownload("b1", 3, false);
		waitFor(106);
		assertTrue(received.contains(106));
		DbHandler db = new DbHandler(app);
		// Status is still 0, which lets b1 be queued again.
		assertEquals(0, db.getApkNode("b1").status);

		// A zip with a single config.xml entry is the package served for the second attempt.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("config.xml"));
		zip.write("<config/>".getBytes("UTF-8"));
		zip.close();
		server.put(Catalogue.CENTER, "pkg/b1.zip", bytes.toByteArray());
		// Cleared so the second wait sees only replies to the second queueDownload.
		received.clear();
		BaseManagement.queueDownload("b1", 3, false);
		// The test waits for 202 but asserts 201, so both codes are expected from a successful
		// download.
		waitFor(202);
		assertTrue(received.contains(201));
		assertEquals(1, db.getApkNode("b1").status);
	}
}
