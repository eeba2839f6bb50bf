/*
 * Shows a pushed advertisement image with one button that does one of three things: it installs an
 * already verified package, downloads an APK into the app's files and installs it after an MD5
 * check, or opens a non-APK link in another app. onCreate reads the push parameters from the
 * launching intent's extras, and the button handlers and DownloadApkTask read those fields later.
 * mDownloading sends taps made during a download to the cancel dialog. mStopDownloading is set by
 * that dialog; it ends the read loop and makes onPostExecute skip installing.
 */
package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaratix.slammasters.R;
import com.umeng.analytics.MobclickAgent;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.appcenter.Md5Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushAdActivity extends Activity{
	
	/**
	 * Path of the download target in the app's private files directory; set in onCreate and used
	 * by the task and installDownloadedApk.
	 */
	private String TMP_APK_FILE;
	
	private String pushurl;
	/**
	 * Expected MD5 of the package, compared case-insensitively with Md5Handler's result for both
	 * the earlier saved file and a fresh download.
	 */
	private String pushmd5sum = "";
	/**
	 * Package size in bytes from the extras; used for the size label and as the progress total
	 * when the server sends no content length.
	 */
	private int pushapksize = 0;
	/**
	 * Path of a package that may have been saved earlier; hasAlreadyDownload checks it against
	 * pushmd5sum.
	 */
	private String pushlocaltmppath = "";
	
	/**
	 * Created with the activity on the UI thread, so runnables posted here from the download
	 * thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Button mDownloadButton;
	private Context mCtx;

	/**
	 * Set only by the cancel dialog's yes button; the download loop checks it before each chunk.
	 */
	public boolean mStopDownloading = false;
	/**
	 * Raised in onPreExecute and lowered in onPostExecute after a download that was not cancelled;
	 * while it is set, button taps open the cancel dialog.
	 */
	public boolean mDownloading = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushad);
		
		MobclickAgent.onEvent(this, "push_createadactivity", this.getPackageName());
		
		mCtx = this;
		// the app's own files: the installer may read the package, no other app may change it
		TMP_APK_FILE = getFileStreamPath("awesome.apk").getPath();
		Intent intent = getIntent();
		// getExtras is used without a null check, so the activity must be started with extras.
		Bundle extras = intent.getExtras();
		if (extras.containsKey("pushurl")) {
			pushurl = extras.getString("pushurl");
		}
		if (extras.containsKey("pushmd5sum")) {
			pushmd5sum = extras.getString("pushmd5sum");
		}
		if (extras.containsKey("pushapksize")) {
			pushapksize = extras.getInt("pushapksize");
		}
		if (extras.containsKey("pushlocaltmppath")) {
			pushlocaltmppath = extras.getString("pushlocaltmppath");
		}
		
    	String localpushimage = GameConfig.getLocalPushImagePath();
        // decodeFile returns null for a missing or unreadable file, which leaves the ImageView
        // empty.
        Bitmap bm = BitmapFactory.decodeFile(localpushimage);
        ImageView image = (ImageView)findViewById(R.id.adimage);
        image.setImageBitmap(bm);
        
        mDownloadButton = (Button)findViewById(R.id.downloadbutton);
        mDownloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.push_download_green));
        
        // Label priority: a verified earlier download gets the install label, an APK URL gets the
        // download label with its size, and anything else gets the plain download label.
        if (hasAlreadyDownload()) {
        	mDownloadButton.setText(getString(R.string.push_install));
        } else if (isApk()) {
        	// Divides bytes by 1000 twice and keeps the first three characters; for example,
        	// 2500000 gives 2.5, so the label ends in (2.5M).
        	String size = ("" + (pushapksize/1000f)/1000f).substring(0,3);
        	mDownloadButton.setText(getString(R.string.push_download_start) + "(" + size + "M" +")");
        } else {
        	mDownloadButton.setText(getString(R.string.push_download_start));
        }
        
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("ZZCS", " download pkg ************ " + pushurl);
				if (!mDownloading) {
					try {
						MobclickAgent.onEvent(PushAdActivity.this, "push_pkg_realdownload", PushAdActivity.this.getPackageName() + "_" + pushurl);
						MobclickAgent.onEvent(PushAdActivity.this, "push_url_realdownload", pushurl);
						// An existing file whose MD5 matches is installed directly, with no
						// network access.
						if (hasAlreadyDownload()) {
							installDownloadTmpFile();
							PushAdActivity.this.finish();
						} else {
					        if (isApk()) {
					        	fetchApk();
					        } else {
					        	// URLs not ending in .apk go to whatever app handles ACTION_VIEW
					        	// for them, started in its own task.
					        	Intent pushintent = new Intent(Intent.ACTION_VIEW);
					        	pushintent.setData(Uri.parse(pushurl));
								pushintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								startActivity(pushintent);
								PushAdActivity.this.finish();
					        }
						}
					} catch (Exception e) {
						PushAdActivity.this.finish();
					}
				} else {
					showCancelDialog();
				}

			}
        });
        ImageButton close = (ImageButton)findViewById(R.id.closebutton);
        close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCancelDialog();
			}
        });
	}
	
	/**
	 * The decision rests only on a case-sensitive suffix test, so a URL with a query string after
	 * .apk takes the browser path.
	 */
	private boolean isApk() {
		return pushurl.endsWith(".apk");
	}
	
	private void setDownloadProgress(String progress) {
		mDownloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.push_download_red));
		mDownloadButton.setText(getString(R.string.push_downloading) + progress);
	}
	
	/**
	 * Confirmation shared by the download button during a download, the close button and the back
	 * key. Yes sets the stop flag and finishes at once, and a running task notices the flag at its
	 * next chunk. No changes nothing.
	 */
	private void showCancelDialog() {
        final AlertDialog quitconfirm = new AlertDialog.Builder(mCtx).create();
        quitconfirm.setMessage(mCtx.getString(R.string.push_download_cancel));
        quitconfirm.setButton3(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mStopDownloading = true;
                quitconfirm.dismiss();
        	    PushAdActivity.this.finish();
            }
        });
        quitconfirm.setButton2(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	return;
            }
        });
        quitconfirm.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) { 
		Log.i("ZZCS", " dispatch key event *********** " + ev.getAction()); 
		if ((ev.getAction() == KeyEvent.ACTION_UP) 
				&& (ev.getKeyCode() == KeyEvent.KEYCODE_BACK)) { 
        	showCancelDialog();
            return true; 
        } else { 
            return super.dispatchKeyEvent(ev); 
        } 

    } 

	private void fetchApk() {
		// A new task instance is created on each call, because an AsyncTask runs only once.
		new DownloadApkTask().execute();
	}
	
	/**
	 * Downloads apkUrl into TMP_APK_FILE on a background thread, posts percent updates to the UI,
	 * then verifies the MD5 and starts the installer. referenceMd5 also marks failure:
	 * doInBackground sets it to null on error so onPostExecute skips the check.
	 */
	private class DownloadApkTask extends AsyncTask<Void, Void, Void> {
   	 
		private final int UPDATE = 0;
		
		String apkUrl;
		String referenceMd5;
		
		/**
		 * Built while the task is constructed from a click on the UI thread, so progress messages
		 * are handled there.
		 */
		private Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case UPDATE:
					String read = (String) msg.obj;
					Log.i("ZZCS", " update message *********** " + read);
					setDownloadProgress(read);
					
					break;
				}
			}
		};
		
		/**
		 * Copies the activity's URL and checksum into the task so the download uses the values
		 * present when it starts.
		 */
		void retrieveDownloadParameters() {
    		try {
    			apkUrl = pushurl;
    			referenceMd5 = pushmd5sum;
    		}catch (Exception e) {
				e.printStackTrace();
			}
    	}

    	@Override
    	protected void onPreExecute() {
    		// Runs on the UI thread before the background work; it shows 0% and raises
    		// mDownloading.
    		setDownloadProgress("0%");
    		mDownloading = true;
    		super.onPreExecute();
    		retrieveDownloadParameters();
    		
    	}

    	private DownloadApkTask() {
    		super();
    	}

    	@SuppressWarnings("resource")
    	@Override
		protected Void doInBackground(Void... params) {

    		FileOutputStream saveit = null;
    		InputStream getit = null;
    		try {
    			// Fallback in case onPreExecute did not fill in the parameters.
    			if (apkUrl == null) {
    				retrieveDownloadParameters();
    			}
    			
    			File tmpFile = new File(TMP_APK_FILE);
    			if (tmpFile.exists()) {
    				tmpFile.delete();
    			}
    			saveit = new FileOutputStream(TMP_APK_FILE);
    			// Made readable by everyone right after creation, because the installer opens the
    			// file through a file URI from its own process.
    			tmpFile.setReadable(true, false);
    			
    			DefaultHttpClient httpClient = new DefaultHttpClient();
    			HttpGet httpGet = new HttpGet(apkUrl);
    			AppUtils.setHttpHeader(PushAdActivity.this, httpGet);
    			// A null response is retried once. A second null, or any status other than 200,
    			// throws, and the catch turns that into the failure toast.
    			HttpResponse httpResponse = httpClient.execute(httpGet);
    			if (httpResponse == null) {
    				Log.d("Aptoide", "Problem in network... retry...");
    				httpResponse = httpClient.execute(httpGet);
    				if (httpResponse == null) {
    					throw new TimeoutException();
    				}
    			}
    			if (httpResponse.getStatusLine().getStatusCode() != 200) {
    				throw new TimeoutException();
    			}

    			getit = httpResponse.getEntity().getContent();
    			
    			long length = httpResponse.getEntity().getContentLength();
    			// The content length is -1 when the server does not know it; the size from the
    			// extras then serves as the total.
    			if (length <= 0) {
    				length = pushapksize;
    			}
    			byte data[] = new byte[8096];
    			
    			int bytesRead = getit.read(data, 0 , 8096);
    			float totalRead = 0;
    			// Reads chunks until end of stream or cancellation and posts progress before
    			// writing each chunk. With length 20000 and 5000 bytes read so far, the message is
    			// 25%.
    			while(bytesRead != -1 && !mStopDownloading){
    				Message msg = Message.obtain();
    				totalRead += bytesRead;
    				msg.what = UPDATE;
    				// totalRead is a float, so the division keeps its fraction until the cast
    				// truncates it to a whole percent.
    				msg.obj = ((int)(((totalRead/ length)*100)))+"%";
                	updateHandler.sendMessage(msg);
                	
                	saveit.write(data, 0, bytesRead);
    				bytesRead = getit.read(data, 0 , 8096);
    			}

    			Log.d("Aptoide", "Download done!");
    			saveit.flush();
    			saveit.close();
    			getit.close();
    			
    			// drop the partial file when the user cancelled
    			if (mStopDownloading) {
    				if (tmpFile.exists()) {
    						tmpFile.delete();
    				}
    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    			
    			// Toasts must be shown on the UI thread, so this one is posted through the
    			// activity's handler.
    			mHandler.post(new Runnable() {
                    public void run() {
                    	Toast.makeText(PushAdActivity.this, mCtx.getString(R.string.push_download_fail), Toast.LENGTH_LONG).show();
                    }
                });
    			
    			Log.d("Aptoide-Auto-Update", "Update connection failed!  Keeping current version.");
    			// nothing to check: the download failed
    			referenceMd5 = null;
    		} finally {
    			try {
    				if (saveit != null) saveit.close();
    				if (getit != null) getit.close();
    			} catch (Exception e) {
    			}
    		}

    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		// After a cancel the activity is already finishing, so nothing is done here and
    		// mDownloading stays true.
    		if (!mStopDownloading) {
    			
    			mDownloading = false;
				
				// Installs only when the file's MD5 matches the expected value, ignoring case. A
				// mismatch throws, so the catch shows the checksum error toast, and in both cases
				// the activity then finishes.
				if (referenceMd5 != null){
					try {
						File apk = new File(TMP_APK_FILE);
						Md5Handler hash = new Md5Handler();
						if (referenceMd5.equalsIgnoreCase(hash.md5Calc(apk))) {
							installDownloadedApk();
						} else {
							Log.d("Aptoide", referenceMd5+" VS "+hash.md5Calc(apk));
							throw new Exception(referenceMd5+" VS "+hash.md5Calc(apk));
						}
					}catch(Exception e) {
						e.printStackTrace();
						Toast.makeText(PushAdActivity.this, getString(R.string.md5_auto_update_error),Toast.LENGTH_LONG).show();
						Log.d("Aptoide-Auto-Update", "Update package checksum failed!  Keeping current version.");
						super.onPostExecute(result); 
					}
				}
    			PushAdActivity.this.finish();
    		}
    	}

    }

	/**
	 * Opens the fresh download with the package-archive MIME type through a file URI; failures to
	 * start the installer are ignored.
	 */
	private void installDownloadedApk(){
		try {
			MobclickAgent.onEvent(this, "push_finish_downloadapk");
	        Intent intent = new Intent();    
	        intent.setAction(android.content.Intent.ACTION_VIEW);    
	        intent.setDataAndType(Uri.parse("file://" + TMP_APK_FILE), "application/vnd.android.package-archive");    
	        startActivity(intent);    
		}catch (Exception e) {
        }
	}
	
	/**
	 * Same as installDownloadedApk, but for the earlier saved path from the extras.
	 */
	private void installDownloadTmpFile() {
		try {
			MobclickAgent.onEvent(this, "push_finish_downloadapk");
	        Intent intent = new Intent();    
	        intent.setAction(android.content.Intent.ACTION_VIEW);    
	        intent.setDataAndType(Uri.parse("file://" + pushlocaltmppath), "application/vnd.android.package-archive");    
	        startActivity(intent);    
		}catch (Exception e) {
        }
	}
	
	/**
	 * True only when the earlier saved file exists and its MD5 matches pushmd5sum; a missing file
	 * or any hashing error gives false.
	 */
	private boolean hasAlreadyDownload() {
		try {
			File apk = new File(pushlocaltmppath);
			if (apk.exists()) {
				Md5Handler hash = new Md5Handler();
				if (pushmd5sum.equalsIgnoreCase(hash.md5Calc(apk))) {
					return true;
				} else {
					return false;
				}
			}
		}catch(Exception e) {
			
		}
		return false;
	}
	
}
