/*
 * Hosts an emulated game by loading it through engine methods held in GameEngineUtil and invoked
 * by reflection. onCreate reads the ROM name, apk id and game type from the launching intent,
 * registers this activity as the engine's save/load listener, and shows the View the engine
 * returns. The pause, resume and destroy lifecycle callbacks are forwarded to the engine whenever
 * those methods are set. Save and load requests from the engine open SaveSlotsActivity, whose
 * chosen file path returns through onActivityResult into saveState or loadState. The Back key
 * opens a quit-options dialog instead of closing, and onStop may launch AdsNotifyActivity while
 * GameConfig.allowConfirmDialog is set.
 */
package info.selnorex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaratix.slammasters.R;

import dalvik.system.DexClassLoader;

import info.selnorex.GameConfig;
import info.selnorex.appcenter.AppUtils;
import info.selnorex.engineinterface.GameEngineUtil;
import info.selnorex.happybay.engine.SaveLoadListener;
import info.selnorex.settings.EmulatorSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameActivity extends Activity implements SaveLoadListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so each must
	 * stay distinct.
	 */
	private static final int REQUEST_CODE_LOAD = 0;
	private static final int REQUEST_CODE_SAVE = 1;
	private static final int REQUEST_SETTINGS = 2;

	/**
	 * Item id of the single options-menu entry, checked in onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 0;

	static {
		// Loaded once when the class is initialised, before any instance exists.
		System.loadLibrary("zzcs");
	}

	
	/**
	 * Copied from the launching intent's extras in onCreate and passed on to the engine and to
	 * SaveSlotsActivity.
	 */
	private String mApkId;
	private String mGameName;
	private int    mGameType;
	
	/**
	 * Snapshot of GameConfig.mControllerType taken in onCreate; later changes to GameConfig do not
	 * reach it.
	 */
	private int mControllerType;
	
	/**
	 * Backed by the "appcenter_prefs" file; the quit dialog writes showOptionsWhenQuit through
	 * prefEdit.
	 */
	private SharedPreferences sPref;
	private SharedPreferences.Editor prefEdit;
	
	/**
	 * Picks the quick-save file and loads it. Only game type 3 can switch to quick_second.sv, and
	 * only when "performance_options" equals PERFORMANCE_OPTION_USEOLDCORE; every other case uses
	 * quick.sv. mQuickLoad is cleared afterwards so the quick load is not repeated, and loadState
	 * returns quietly if the file is absent.
	 */
	private void loadQuickState(){
		String state_file = "/data/data/" + getPackageName() + "/files/quick"+".sv";
		if (mGameType == 3) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String snesCore = prefs.getString("performance_options", GameConfig.PERFORMANCE_OPTION_DEFAULT);
			boolean isNewCore = !snesCore.equals(GameConfig.PERFORMANCE_OPTION_USEOLDCORE);
			if (!isNewCore) {
				state_file = "/data/data/" + getPackageName() + "/files/quick_second.sv";
			}
		}
		loadState(state_file);
		GameConfig.mQuickLoad = false;
	}
	
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sPref = getSharedPreferences("appcenter_prefs", Context.MODE_PRIVATE);
		prefEdit = sPref.edit();
		
		AppUtils.setContext(this);
		AppUtils.zzcsOnAppStart(this);

		// Remove status bar.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// A missing "gametype" extra yields 0 from getInt.
		mGameName = bundle.getString("romname");
		mApkId = bundle.getString("apkid");
		mGameType = bundle.getInt("gametype");
		
		mControllerType = GameConfig.mControllerType;
		
		GameConfig.ensureDir(GameConfig.getDefaultZZCSDir(""));
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Builds a class loader over engine.jar in the app files directory, using that directory
		// for optimized output and this activity's loader as parent.
		File engineJar = new File(getFilesDir().getAbsolutePath() + File.separator + "engine.jar");
		new DexClassLoader(engineJar.getAbsolutePath(), getFilesDir().getAbsolutePath(), null, getClassLoader());
		
		// The listener is registered before loadRom so the engine can call onSave and onLoad, and
		// the quick load comes after loadRom so a game exists to receive the state.
		try{
			GameEngineUtil.mSetSaveLoadMethod.invoke(GameEngineUtil.mGameEngine, this);
			View view = (View) GameEngineUtil.mLoadRomMethod.invoke(GameEngineUtil.mGameEngine, mApkId, mGameName, mGameType, mControllerType);
			
			if (GameConfig.mQuickLoad) {
				// MD games need a delay before the quick state can be loaded
				if (mGameType == 5) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							loadQuickState();
						}
					}, GameConfig.DELAY_FOR_MD_INTERVAL);
				} else {
					// Other game types load the quick state immediately, before the view is
					// attached.
					loadQuickState();
				}
			}
			
			setContentView(view);
		} catch (Exception e) {
			// Any failure here, from a null method or an exception inside the engine, shows a
			// toast and finishes the activity.
			Toast.makeText(this, "Failed init game*********", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// Runs even after a failed init; its own catch logs any error.
		loadKeyboardSettings();
	}
	
	@Override
	public void onPause(){
		// Engine pause is forwarded before super.onPause, and exceptions are swallowed so the
		// lifecycle still completes.
		try{
			if (GameEngineUtil.mPauseMethod != null) {
				GameEngineUtil.mPauseMethod.invoke(GameEngineUtil.mGameEngine);
			}
		} catch (Exception e) {
			
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume(){
		try {
			if (GameEngineUtil.mResumeMethod != null) {
				GameEngineUtil.mResumeMethod.invoke(GameEngineUtil.mGameEngine);
			}
		} catch (Exception e) {
			
		}
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		try {
			if (GameEngineUtil.mDestroyMethod != null) {
				GameEngineUtil.mDestroyMethod.invoke(GameEngineUtil.mGameEngine);
			}
		} catch (Exception e){
			
		}
		
		super.onDestroy();
	}

	/**
	 * Called by the engine as a SaveLoadListener; each callback opens the slot picker rather than
	 * saving or loading directly.
	 */
	public void onLoad() {
		Log.i("ZZCS", " on load ******************* ");
		load();
	}
	
	public void onSave() {
		Log.i("ZZCS", " on save ******************** ");

		save();
	}
	
	/**
	 * Returns true on every path. With external storage unmounted it shows save_failed and stops;
	 * otherwise it opens SaveSlotsActivity in save mode with the apk id and this intent's data
	 * Uri, and the chosen path arrives under REQUEST_CODE_SAVE.
	 */
	private boolean save() {

		/* Make sure external storage is mounted. */
		boolean isReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!isReady) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT)
					.show();
			return true;
		}

		/* Lets build a save dialog. */

		Log.i("ZZCS", "save state ***************" + mApkId);
		
		Intent gameIntent = new Intent(this, SaveSlotsActivity.class);
		gameIntent.putExtra(SaveSlotsActivity.EXTRA_MODE, true);
		gameIntent.putExtra("apkid", mApkId);
		Uri data = this.getIntent().getData();
		gameIntent.setData(data);
		startActivityForResult(gameIntent, REQUEST_CODE_SAVE);

		return true;

	}

	/**
	 * Same flow as save, with EXTRA_MODE false and the result arriving under REQUEST_CODE_LOAD.
	 */
	private boolean load() {

		/* Make sure external storage is mounted. */
		boolean isReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!isReady) {

			Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		Intent gameIntent = new Intent(this, SaveSlotsActivity.class);
		gameIntent.putExtra(SaveSlotsActivity.EXTRA_MODE, false);
		gameIntent.putExtra("apkid", mApkId);
		
		Uri data = this.getIntent().getData();
		gameIntent.setData(data);
		
		startActivityForResult(gameIntent, REQUEST_CODE_LOAD);

		return true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_SETTINGS, Menu.NONE, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case MENU_SETTINGS: {
			// A RESULT_OK reply from settings makes onActivityResult reload the keyboard mapping.
			Intent settingsActivity = new Intent(Intent.ACTION_VIEW);
			settingsActivity.setClass(this, EmulatorSettings.class);
			startActivityForResult(settingsActivity, REQUEST_SETTINGS);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Load and save results carry the chosen file path in the result Uri; settings results
		// only trigger a key reload, and non-OK results are ignored.
		switch (requestCode) {
		case REQUEST_CODE_LOAD:
			if (resultCode == RESULT_OK) {
				loadState(data.getData().getPath());
			}
		
			break;
		case REQUEST_CODE_SAVE:
			if (resultCode == RESULT_OK) {
				Log.i("ZZCS", " activity result save state ********** " + data.getData().getPath());
				saveState(data.getData().getPath());
			}
		
			break;
		case REQUEST_SETTINGS:
			if (resultCode == RESULT_OK) {
				loadKeyboardSettings();
			}
		
			break;

		default:
			break;
		}
	}
	
	/**
	 * Asks the engine to reread its key mapping; failures are only logged.
	 */
	private void loadKeyboardSettings(){
		try{
			GameEngineUtil.mLoadKeyboardSettings.invoke(GameEngineUtil.mGameEngine);
		} catch (Exception e) {
			Log.i("ZZCS", " load keyboard settings  exception ************ " + e);
		}
	}
	
	/**
	 * Returns the engine's current frame, or null if the call throws or the engine returns none.
	 */
	private Bitmap getScreenshot(){
		Bitmap bmp = null;
		try{
			bmp =  (Bitmap)GameEngineUtil.mGetScreenShotMethod.invoke(GameEngineUtil.mGameEngine);
		} catch (Exception e) {
			Log.i("ZZCS", " get screen shot exception ************ " + e);
		}
		
		return bmp;
		
	}

	/**
	 * Pauses the engine, writes a zip at fileName holding one entry, screenshot.png, which is left
	 * empty when there is no screenshot, then has the engine save to the same path. The engine
	 * resumes only while the window has focus, so a save that finishes under another window leaves
	 * the game paused. Does nothing when no engine is loaded.
	 */
	private void saveState(String fileName) {
		Log.i("ZZCS", " start save state ********* " + fileName + " " + GameEngineUtil.mGameEngine);
		
		if(GameEngineUtil.mGameEngine != null){
		    FileOutputStream fos = null;
		    BufferedOutputStream bfo = null;
		    ZipOutputStream zipos = null;
		    
		    try {
		    	if (GameEngineUtil.mPauseMethod != null) {
		    		GameEngineUtil.mPauseMethod.invoke(GameEngineUtil.mGameEngine);
		    	}
		    	
				fos = new FileOutputStream(fileName);
				bfo = new BufferedOutputStream(fos);
				zipos = new ZipOutputStream(bfo);
				
				// The screenshot is written first; the engine then writes the state to the same path
				ZipEntry ze = new ZipEntry("screenshot.png");
				zipos.putNextEntry(ze);
				
				Bitmap bmp = getScreenshot();
				if (bmp != null) {
					// Compresses straight into the open zip entry; the PNG format ignores the
					// quality argument.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, zipos);
					zipos.flush();
	
					zipos.closeEntry();
					zipos.close();
					
					bmp.recycle();
				} else {
					zipos.closeEntry();
					zipos.close();
				}
				
				GameEngineUtil.mSaveStateMethod.invoke(GameEngineUtil.mGameEngine, fileName);
				Log.i("ZZCS", "save state ************ " + fileName);
				
				// Returning here still runs the finally block below.
				if (!this.hasWindowFocus()) {
					return;
				}
				
				GameEngineUtil.mResumeMethod.invoke(GameEngineUtil.mGameEngine);
				
			} catch (Exception e) {
				// The partial file is deleted only once the output stream was opened, so an
				// earlier failure leaves any existing file untouched.
				Log.i("ZZCS", " save state exception e********** " + e);
				if (fos != null) {
					new File(fileName).delete();
				}
				Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			} finally{
				// Runs on both success and failure, closing the outermost stream first; closing
				// the already-closed zip stream again has no effect.
				if (zipos != null) {
					try {
						zipos.close();
					} catch (IOException e) {
					}
				}
				
				if (bfo != null) {
					try {
					    bfo.close();
					} catch (IOException e) {
					}
				}
				
				if (fos != null) {
					try {
					    fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Serves both the quick load and slot loads. A missing file returns without a message, and
	 * engine errors are only logged.
	 */
	private void loadState(String fileName) {
		Log.i("ZZCS", " quickload *************** ");
	    
		File state_src = new File(fileName);
		if (!state_src.exists()) {
			return;
		}
		
		try {
			Log.i("ZZCS", " quickload 1 *************** ");
			if(GameEngineUtil.mGameEngine != null){
				GameEngineUtil.mLoadStateMethod.invoke(GameEngineUtil.mGameEngine, fileName);
		    }
		} catch (Exception e) {
			Log.i("ZZCS", " load state exception ********* " + e);
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
		
        // Posting with zero delay runs the check after onStop returns. The flag is cleared after
        // launching, so the notify activity opens once until something sets the flag again.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (GameConfig.allowConfirmDialog) {
                    Intent it = new Intent(GameActivity.this, AdsNotifyActivity.class);                    
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                    
                    GameConfig.allowConfirmDialog = false;
                }
            }
        }, 0);
    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Back released without Alt opens the quit options and is consumed here; Alt+Back passes
	    // down to onKeyUp, which also consumes it, so Back never closes the activity directly.
	    final int action = event.getAction();
	    final int keyCode = event.getKeyCode();
	
	    if (action == KeyEvent.ACTION_UP) {
	        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isAltPressed()) {
	        	
	        	showOptions();
	            return true;
	        }
	    }
	    return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) {
	        return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The dialog items come from R.array.quit_options, and which is their index: 0 opens settings,
	 * 1 opens a feedback mail chooser, 2 stores showOptionsWhenQuit as false and finishes, and 3
	 * just finishes.
	 */
	private void showOptions() {
	    new AlertDialog.Builder(this)
	    .setTitle("We found it's less than 1 minute since you play this game.")
	    .setItems(R.array.quit_options, new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
		    switch (which) {
		    case 0: {
			Intent settingsActivity = new Intent(Intent.ACTION_VIEW);
			settingsActivity.setClass(GameActivity.this, EmulatorSettings.class);
			
			startActivityForResult(settingsActivity, REQUEST_SETTINGS);
		        
			dialog.dismiss();
		        break;
		    }
		    case 1: {
		        try {
				// The mail body appends the device model, product, OS release joined to the CPU
				// architecture, the app label and versionCode; any exception shows a toast and
				// leaves the dialog open.
				int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
				
				String[] recipients = { "feedback@mail.example" };
				
				Intent intent = new Intent();
				intent.setType("plain/text");  
				intent.putExtra(Intent.EXTRA_SUBJECT, "feedback");
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n===================\n Send from :\n"+ 
					Build.MODEL + "\n" + 
					Build.PRODUCT + "\n" + 
					Build.VERSION.RELEASE + System.getProperty("os.arch") + "\n" + 
					"App name : " + appName + "\n" + 
					"Software ver " + appVersion + "\n" + 
				"(Above info can help us improve this game easily , please delete it if you don't want to share them.)");
				
				intent.setAction(android.content.Intent.ACTION_SEND);  
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients); 
				
				startActivity(Intent.createChooser(intent, "Sending..."));
				dialog.dismiss();
		
		        } catch (Exception e) {
		        	Toast.makeText(GameActivity.this, "Mail send failed.", Toast.LENGTH_SHORT).show();
		        }
		        
		        break;
		    }
		    case 2: {
			prefEdit.putBoolean("showOptionsWhenQuit", false);
			// commit writes synchronously, so the flag is saved before finish runs.
			prefEdit.commit();
			
			dialog.dismiss();
			
			GameActivity.this.finish();
					        
		        break;
		    }
		    case 3: {
		        // Quit.
		        dialog.dismiss();
		        GameActivity.this.finish();
		
		        break;
		    }
	            }
	        }
	
	    }).show();
	}
}
