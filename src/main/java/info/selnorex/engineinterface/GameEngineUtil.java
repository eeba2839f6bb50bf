/*
 * Loads an engine class from engine.jar in the app's private files directory through a
 * DexClassLoader and creates one instance of it. Reflective handles to its methods are kept in
 * static fields, so callers use Method.invoke on mGameEngine with them. The class also unpacks
 * bundled zip resources and asset files onto external storage. initGameEngine must succeed before
 * mGameEngine or any handle is used. initEngineRes runs four copy steps; each returns early when
 * its marker or output file already exists.
 */
package info.selnorex.engineinterface;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quaratix.slammasters.R;

import dalvik.system.DexClassLoader;

import info.selnorex.GameConfig;
import info.selnorex.happybay.engine.SaveLoadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameEngineUtil {
	
	/**
	 * Size of the buffer (48KiB).
	 */
	public static final int BUFFER_SIZE = 48 * 1024;

	/**
	 * Locations, relative to the external storage directory, of the gamepad input
	 * resources and of the MAME resources. They are created if missing.
	 */
	public static final String INPUTS_DIR = "/.zzcs/inputs/";	
	public static final String ROMS_DIR = "/ROMs/MAME4all/";
	/**
	 * Marker file kept in the saves folder of the ROM directory. copyMAMERes creates it only after
	 * the whole archive is extracted and returns early while it exists, so deleting it makes the
	 * next call extract everything again.
	 */
	public static final String MAGIC_FILE = "dont-delete-00001.bin";
	/*
	 * 	the code to manage game engine 
	 */
	public static Object mGameEngine;
	/**
	 * Handles on the loaded engine class, to be invoked against mGameEngine. initGameEngine
	 * assigns them in order, so if a later lookup fails the earlier ones are set while mInited
	 * stays false.
	 */
	public static Method mLoadKeyboardSettings;
	public static Method mLoadStateMethod;
	public static Method mSaveStateMethod;
	public static Method mGetScreenShotMethod;
	public static Method mLoadRomMethod;
	public static Method mPauseMethod;
	public static Method mResumeMethod;
	public static Method mDestroyMethod;
	public static Method mResetMethod;
	public static Method mSetSaveLoadMethod;

	public static Method mEnableSound;
	public static Method mDisableSound;
	
	
	public static Method mInstallEngine;
	public static Method mInstallGame;
	public static Method mRemoveGame;
	public static Method mGetEngineMd5;
	public static Method mGetEngineLocalpath;
	public static Method mGetEngineRemotePath;
	public static Method mGetEngineSize;
	public static Method mIsGameSupported;
	public static Method mIsLibExist;
	public static Method mNeedUpdateEngineLib;
	/**
	 * Set only after every lookup succeeds; once it is true, later calls to initGameEngine return
	 * at once without reloading.
	 */
	public static boolean mInited = false;

	/**
	 * Returns true when the engine class, its Context constructor and every looked-up method are
	 * found. Any exception, such as a missing jar, class or method signature, is logged and yields
	 * false.
	 */
	public static boolean initGameEngine(Context context) {
		if(mInited) {
			return true;
		}
		boolean ret = false;
		File extensionJar = new File(
				context.getFilesDir().getAbsolutePath()
				+ File.separator
				+ "engine.jar");
		// Arguments are the dex path, the directory for optimized output (the same files
		// directory), no native library path, and the app class loader as parent. Parent-first
		// delegation makes the engine resolve types like SaveLoadListener to the same Class
		// objects the app uses in the lookups below.
		DexClassLoader engineLoader = new DexClassLoader(
				extensionJar.getAbsolutePath(), 
				context.getFilesDir().getAbsolutePath(),
				null,
				context.getClassLoader());
		Constructor<?> ct;

		try {
			Log.i("ZZCS", " init engine 0");
			Class<?> engineClass = engineLoader.loadClass("info.selnorex.happybay.engine.GameEngineInterface");
			Class<?>[] paramsClass = new Class[] { Class.forName("android.content.Context") };
			ct = engineClass.getConstructor(paramsClass);
			mGameEngine = ct.newInstance(context);
			Log.i("ZZCS", " init engine 1");
			// getDeclaredMethod finds only methods declared on the engine class itself, not
			// inherited ones, and the parameter types must match exactly.
			mSetSaveLoadMethod = engineClass.getDeclaredMethod("setSaveLoadListener", 
					new Class[] {SaveLoadListener.class});
			
			Log.i("ZZCS", " init engine 2");
			mLoadStateMethod = engineClass.getDeclaredMethod("loadState", 
					new Class[] {String.class});
			mSaveStateMethod = engineClass.getDeclaredMethod("setState", 
					new Class[] {String.class});
			mGetScreenShotMethod = engineClass.getDeclaredMethod("getScreenShot");
			Log.i("ZZCS", " init engine 3");
			// The two int parameters are passed as boxed Integers through Method.invoke.
			mLoadRomMethod = engineClass.getDeclaredMethod("loadRom", 
					new Class[] {String.class, String.class, int.class, int.class});
			mPauseMethod = engineClass.getDeclaredMethod("onPause");
			mResumeMethod = engineClass.getDeclaredMethod("onResume");
			mDestroyMethod = engineClass.getDeclaredMethod("onDestroy");
			Log.i("ZZCS", " init engine 4");
			mGetEngineMd5 = engineClass.getDeclaredMethod("getEngineMd5", 
					new Class[] {int.class});
			mGetEngineLocalpath = engineClass.getDeclaredMethod("getEngineLocalpath", 
					new Class[] {int.class});
			mGetEngineRemotePath = engineClass.getDeclaredMethod("getEngineRemotePath", 
					new Class[] {int.class});
			mRemoveGame = engineClass.getDeclaredMethod("removeGame", 
					new Class[] {int.class, String.class, String.class});
			mGetEngineSize = engineClass.getDeclaredMethod("getEngineSize", 
					new Class[] {int.class});
			mInstallEngine = engineClass.getDeclaredMethod("installEngine", 
					new Class[] {int.class});
			mIsGameSupported = engineClass.getDeclaredMethod("isGameSupported", 
					new Class[] {int.class});
			mIsLibExist = engineClass.getDeclaredMethod("isLibExist", 
					new Class[] {int.class});
			mNeedUpdateEngineLib = engineClass.getDeclaredMethod("needUpdateEngineLib", 
					new Class[] {int.class});
			mInstallGame = engineClass.getDeclaredMethod("installGame", 
					new Class[] {String.class, int.class, String.class});
			
			mEnableSound = engineClass.getDeclaredMethod("enableSound");					
			mDisableSound = engineClass.getDeclaredMethod("disableSound");					

			mLoadKeyboardSettings = engineClass.getDeclaredMethod("loadKeyboardSettings");
			// Reached only after the last lookup. A failure earlier leaves both flags false, so
			// the next call retries the whole load and creates a fresh engine instance.
			ret = true;
			mInited = true;
		} catch (Exception e) {
			Log.i("ZZCS", " failed to init engine ************ " + e);
			e.printStackTrace();
		}

		return ret;
	}
	/**
	 * Builds the canonical external storage path plus ROMS_DIR, for example
	 * /storage/emulated/0/ROMs/MAME4all/. If canonicalization throws IOException, it falls back to
	 * the /sdcard prefix. ROMS_DIR starts with a slash, so no separator is added here.
	 */
	public static String getMAMEResDir()
	{
		String res_dir;
		try {
			res_dir = Environment.getExternalStorageDirectory().getCanonicalPath() + ROMS_DIR;
		} catch (IOException e) {
			e.printStackTrace();
			res_dir = "/sdcard" + ROMS_DIR;
		}
		return res_dir;
	}
	/**
	 * Same approach as getMAMEResDir, but for INPUTS_DIR.
	 */
	public static String getInputResDir()
	{
		String res_dir;
		try {
			res_dir = Environment.getExternalStorageDirectory().getCanonicalPath() + INPUTS_DIR;
		} catch (IOException e) {
			e.printStackTrace();
			res_dir = "/sdcard" + INPUTS_DIR;
		}
		return res_dir;
	}
	/**
	 * Returns early once v2.png exists in the inputs directory. Because this method creates no
	 * marker of its own, it extracts again on every call until a file by that name is present. Any
	 * exception is printed and ends the extraction.
	 */
	public static void copyGamePadRes(Context context) {

		try {
			GameConfig.ensureDir(GameEngineUtil.getInputResDir());

			File version = new File(GameEngineUtil.getInputResDir() + File.separator + "v2.png");
			if(version.exists()) {
				return;
			}

			InputStream fis = context.getResources().openRawResource(R.raw.inputs);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;

			String destination;
			String destFN;
			OutputStream dest;

			// One buffer is reused for every entry.
			byte data[] = new byte[BUFFER_SIZE];

			while ((entry = zis.getNextEntry()) != null) {

				int count;

				// extract files, create directories
				if (! entry.isDirectory()) {

					// destination is the directory where files should be extracted
					destination = GameEngineUtil.getInputResDir();
					// Parent folders are created only from directory entries, so the archive must
					// list each folder before the files inside it. Otherwise FileOutputStream
					// throws and the catch ends the remaining extraction.
					destFN      = destination + File.separator + entry.getName();

					dest = new FileOutputStream(destFN);
					dest = new BufferedOutputStream(dest, BUFFER_SIZE);

					// zis.read returns -1 at the end of the current entry, not of the archive, so
					// this loop copies exactly one entry. getNextEntry then moves to the next one.
					while ( (count = zis.read(data, 0, BUFFER_SIZE)) != -1 ) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();

				} else {
					File f = new File(GameEngineUtil.getInputResDir() + File.separator +entry.getName());
					f.mkdirs();
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Extracts the raw roms archive into the ROM directory and ensures a saves subfolder exists. A
	 * failure midway leaves the files written so far and no marker, so the next call extracts the
	 * whole archive again and overwrites them.
	 */
	public static void copyMAMERes(Context context) {

		try {
			GameConfig.ensureDir(GameEngineUtil.getMAMEResDir());
			GameConfig.ensureDir(GameEngineUtil.getMAMEResDir() + File.separator + "saves");

			File magicFile = new File(GameEngineUtil.getMAMEResDir() + File.separator + "saves/" + MAGIC_FILE);
			if(magicFile.exists()) {
				return;
			}

			InputStream fis = context.getResources().openRawResource(R.raw.roms);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;

			String destination;
			String destFN;
			OutputStream dest;

			byte data[] = new byte[BUFFER_SIZE];

			while ((entry = zis.getNextEntry()) != null) {

				int count;

				// extract files, create directories
				if (! entry.isDirectory()) {

					// destination is the directory where files should be extracted
					destination = GameEngineUtil.getMAMEResDir();
					destFN      = destination + File.separator + entry.getName();

					dest = new FileOutputStream(destFN);
					dest = new BufferedOutputStream(dest, BUFFER_SIZE);

					while ( (count = zis.read(data, 0, BUFFER_SIZE)) != -1 ) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();

				} else {
					File f = new File(GameEngineUtil.getMAMEResDir() + File.separator +entry.getName());
					f.mkdirs();
				}
			}
			zis.close();
			// Only reached when every entry has been copied and the stream is closed without an
			// exception.
			magicFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the gba_bios.bin asset to the path from GameConfig. It skips only when a non-empty
	 * file is already there, so a zero-length file is overwritten.
	 */
	public static void copyGBARes(Context context) {

		File outfile = new File(GameConfig.getGBABiosPath());
		if(outfile.exists() && outfile.length() > 0)
		{
			return;
		}

		try {
			OutputStream out=new FileOutputStream(outfile);
			InputStream fis = context.getAssets().open("gba_bios.bin");

			try {
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				// read returns -1 at end of stream; a return of 0 just writes nothing and the loop
				// goes on.
				while ((bytesRead = fis.read(buffer)) >= 0){
					out.write(buffer, 0, bytesRead);
				}
				out.close();
				fis.close();
			} catch (Exception e) {
				// Closes and deletes the partly written file, so the size check lets the next call
				// try the copy again.
				out.close();
				outfile.delete();
			}
		} catch (Exception e) {
			Log.i("ZZCS" , " copy config.xml exception e************* " +  e);
		}
	}
	/**
	 * Writes the home_happybay.png asset to a fixed absolute path. On a failed copy the partial
	 * file is closed but kept, and because it is non-empty, later calls return early.
	 */
	public static void copyIcon(Context context) {

		File outfile = new File("/mnt/sdcard/.zzcs/home_happybay.png");
		if(outfile.exists() && outfile.length() > 0)
		{
			return;
		}

		try {
			// FileOutputStream throws if the .zzcs folder does not exist; the outer catch then
			// logs the error and nothing is written.
			OutputStream out=new FileOutputStream(outfile);
			InputStream fis = context.getAssets().open("home_happybay.png");

			try {
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = fis.read(buffer)) >= 0){
					out.write(buffer, 0, bytesRead);
				}
				out.close();
				fis.close();
			} catch (Exception e) {
				out.close();
			}
		} catch (Exception e) {
			Log.i("ZZCS" , " copy config.xml exception e************* " +  e);
		}
	}
	/**
	 * Runs the copy steps in order: gamepad inputs, ROMs, icon, then BIOS. Each step catches and
	 * reports its own copy errors rather than rethrowing them.
	 */
	public static void initEngineRes(Context context) {
		copyGamePadRes(context);
		copyMAMERes(context);
		copyIcon(context);
		copyGBARes(context);
	}
}
