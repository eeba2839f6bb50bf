/*
 * Static helpers that extract a bundled swf archive to external storage, check installed packages,
 * post an app-suggestion notification driven by online config, and fit the Flash view to the
 * screen. ReleaseSwfTask runs checkFolder and then releaseSwf off the main thread, but only when
 * external storage is mounted. It then calls its listener on the main thread. releaseSwf joins
 * numbered asset parts into a zip, unpacks it under ROOT_PATH and deletes the zip.
 */
package com.renvalin.flash;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.GameConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SwfUtil {

	/**
	 * FLASH_PATH lies inside ROOT_PATH, so ROOT_PATH has to be created first.
	 */
	public static final String 	ROOT_PATH 	= GameConfig.getStoragePath() + "/.zzcs/";
	public static final String 	FLASH_PATH 	= GameConfig.getStoragePath() + "/.zzcs/flash";

	/**
	 * mkdir creates only the last path level, which is why ROOT_PATH comes first; a plain file in
	 * either place is deleted and replaced by a directory.
	 */
	public static void checkFolder(){
		File makeDir = new File(ROOT_PATH);
		if(!makeDir.exists()){		
			makeDir.mkdir();
		}else{
			if(!makeDir.isDirectory()){
				makeDir.delete();
				makeDir.mkdir();
			}
		}
		makeDir = new File(FLASH_PATH);
		if(!makeDir.exists()){		
			makeDir.mkdir();
		}else{
			if(!makeDir.isDirectory()){
				makeDir.delete();
				makeDir.mkdir();
			}
		}
	}
	
	/**
	 * Takes a package name and returns true only if the package manager finds it.
	 */
	public static boolean isPackageInstall(Context context, String uri){
		boolean installed = false;
		try{
			context.getPackageManager().getPackageInfo(uri, 0);
			installed = true;
		}catch(NameNotFoundException e){
		}
		
		return installed;
	}
	
	public static void releaseSwf(Context context, String swfName, String destApkPath, int zipFileNum, String zipFilePath){
		File apkFile = new File(destApkPath);
		// Whether destApkPath exists is the only thing that decides whether any work is done.
		if(!apkFile.exists()){
			AssetManager am = context.getAssets();
			File outfile = new File(zipFilePath);
			if(outfile.exists()){
				outfile.delete();
			}
			try {
				FileOutputStream zipOut = new FileOutputStream(outfile);
				// Parts are assets named swfName plus a two-digit index, so swfName "game" with
				// zipFileNum 3 appends game00, game01 and game02 in that order.
				for(int i = 0; i < zipFileNum; i++){
					try {
						String num = String.format("%02d", i);
						InputStream partIn = am.open(swfName + num);
						byte[] data = new byte[4096];
						int size;
						while((size = partIn.read(data)) >= 0){
							zipOut.write(data, 0 ,size);
						}
						zipOut.flush();
						partIn.close();
					} catch (Exception e) {
						zipOut.close();
						break;
					}

				}
				
				if(zipOut != null){
					zipOut.close();
				}

				ZipFile zipFile;
				zipFile = new ZipFile(zipFilePath);

				Enumeration<?> entries = zipFile.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					if (entry.isDirectory()) {
						// Entry names are appended to ROOT_PATH, so an entry "flash/a.swf" is
						// written to ROOT_PATH + "flash/a.swf".
						new File(ROOT_PATH + entry.getName()).mkdirs();
						continue;
					}
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
					File file = new File(ROOT_PATH + entry.getName());
					File parent = file.getParentFile();
					// Creates the parent folders when the archive has no directory entry for them,
					// or lists it later.
					if (parent != null && (!parent .exists())) {
						parent.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
					byte[] data = new byte[4096];
					int size = 0;
					while ((size = bis.read(data, 0 , 4096)) != -1){
						bos.write(data, 0, size);
					}
					bos.flush();
					bos.close();
					bis.close();
				}
				
				zipFile.close();
				zipFile = null;
				
				// The temporary zip is deleted only after extraction succeeds; on an IOException
				// it stays on disk.
				outfile = new File(zipFilePath);
				if(outfile.exists()){
					outfile.delete();
				}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * CenterPkgName may hold several package names separated by '|'; for "a.b|c.d", a.b is checked
	 * first and the method returns true at the first installed package. The built-in default
	 * applies only if the lookup throws.
	 */
	public static boolean hasAppCenterInstalled(Context context) {
		boolean installed = false;
		PackageInfo pkginfo = null;
		PackageManager mPm = context.getPackageManager();

		String centerPkgName = "info.selnorex.appcenter";
		try {
			centerPkgName = MobclickAgent.getConfigParams(context, "CenterPkgName");
		} catch (Exception e) {
		}

		String[] pkgNames = centerPkgName.split("\\|");
		for (int i = 0; i < pkgNames.length; ++i) {
			try {
				pkginfo = mPm.getPackageInfo(pkgNames[i], 0);
			} catch (NameNotFoundException e) {
				Log.e("zzcs", "NameNotFoundException:" + pkgNames[i]);
			}

			if (null != pkginfo) {
				installed = true;
				break;
			}
		}

		return installed;
	}

	/**
	 * Returns early unless no app center is installed, OpenSuggestApk is neither empty nor "off",
	 * and SuggestApkName is set and not yet installed.
	 */
	public static void suggestAppNotification(Context context) {
		if (hasAppCenterInstalled(context)) {
			return;
		}

		String flag = "off";
		try {
			flag = MobclickAgent.getConfigParams(context, "OpenSuggestApk");
		} catch (Exception e) {
		}

		if (flag.equals("off") || flag.length() == 0) {
			return;
		}

		String pkgname = "";
		try {
			pkgname = MobclickAgent.getConfigParams(context, "SuggestApkName");
		} catch (Exception e) {
		}

		if (pkgname.length() == 0) {
			return;
		}

		// check if the suggested app has been installed
		PackageManager pm = context.getPackageManager();

		PackageInfo pkginfo = null;
		try {
			pkginfo = pm.getPackageInfo(pkgname, 0);
		} catch (NameNotFoundException e) {
		}

		if (null != pkginfo) {
			return;
		}

		// get suggested app url
		String url = "";
		try {
			url = MobclickAgent.getConfigParams(context, "SuggestApk");
		} catch (Exception e) {
		}

		// get notification text
		String notificationText = "Get more games:-)";
		try {
			notificationText = MobclickAgent.getConfigParams(context, "SuggestNotification");
		} catch (Exception e) {
		}
		String clickText = "Get more classic games in HappyBay. Have a try now:-)";
		try {
			clickText = MobclickAgent.getConfigParams(context, "SuggestClickText");
		} catch (Exception e) {
		}

		// construct notification
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.suggest_notification);
		contentView.setImageViewResource(R.id.suggest_notification_icon, R.drawable.ic_notification);
		contentView.setTextViewText(R.id.suggest_notification_text, clickText);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notification = new Notification(R.drawable.ic_notification, notificationText, System.currentTimeMillis());
		// AUTO_CANCEL removes the notification when it is tapped; NO_CLEAR keeps "clear all" from
		// removing it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.defaults |= Notification.DEFAULT_SOUND;
		// The fixed id means a later call replaces this notification instead of adding a second
		// one.
		notificationManager.notify(10020, notification);
	}
	
	public interface OnPostExecuteListener{
		void onPostExecute();
	}
	
	/**
	 * Fits an r_h:r_w aspect ratio into the screen and returns {height, width}. For a screen 480
	 * high and 800 wide with ratio 3:4, tempWidth = 640 fits, giving {480, 640}. For a screen 800
	 * high and 480 wide, tempWidth = 1066 is too wide, giving {360, 480}. A zero r_h or r_w
	 * divides by zero.
	 */
	public static int[] getFlashHeightWidth(int r_h, int r_w){
		int[] heightWidth = new int[2];
		int tempWidth = FlashConfig.mScreenHeight * r_w / r_h;
		if (tempWidth > FlashConfig.mScreenWidth)
		{
			heightWidth[0] = FlashConfig.mScreenWidth * r_h / r_w;
			heightWidth[1] = FlashConfig.mScreenWidth;
		} else {
			heightWidth[0] = FlashConfig.mScreenHeight;
			heightWidth[1] = tempWidth;
		}
		
		return heightWidth;
	}

	public static class ReleaseSwfTask extends AsyncTask<Void,Void,Boolean>{
		private final Context mContext;
		private final String 		 mSwfName;
		private final String 		 mDestApkPath;
		private final int    		 mZipFileNum;
		private final String 		 mZipFilePath;
		private OnPostExecuteListener mListener;
		
		private int mCallbackId = -1;
		
		public ReleaseSwfTask(Context context, String swfName, String destApkPath, int zipFileNum, String zipFilePath, OnPostExecuteListener listener, int callbackId){
			mContext = context;
			mSwfName = swfName;
			mDestApkPath = destApkPath;
			mZipFileNum = zipFileNum;
			mZipFilePath = zipFilePath;
			mListener = listener;
			mCallbackId = callbackId;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// If storage is not mounted, nothing is extracted, yet the task still returns true and
			// the listener still runs.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				checkFolder();					
				releaseSwf(mContext, mSwfName, mDestApkPath, mZipFileNum, mZipFilePath);			
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(mListener != null){
				mListener.onPostExecute();
			}
		}
	}

}
