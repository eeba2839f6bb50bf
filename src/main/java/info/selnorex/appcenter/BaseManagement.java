package info.selnorex.appcenter;

/**
 * Entry to the download queue for the screens: DownloadQueueService registers itself here while
 * it runs (ApkInfo keeps it bound), and queueDownload hands an app to it.
 */
public class BaseManagement {

	public static DownloadQueueService downloadQueueService = null;

	/**
	 * Queues the app's package in the running DownloadQueueService; with no service running
	 * nothing is queued.
	 */
	public static void queueDownload(String apkid, int vercode, boolean update) {
		if (downloadQueueService != null) {
			downloadQueueService.queueDownload(apkid, vercode, update);
		}
	}
}
