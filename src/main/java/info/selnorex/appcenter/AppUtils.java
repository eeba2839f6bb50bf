/*
 * Gathers app-level helpers: native hooks, directory creation, and an identity string. That string
 * is built from the package name, the version code, the MD5 of the signing certificate, the
 * Android ID and a value returned by native code. The native methods throw UnsatisfiedLinkError
 * unless the library that implements them is loaded before the first call.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.provider.Settings.Secure;

import java.io.File;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.HttpGet;

public class AppUtils {

	public static void setContext(Context context) {
	}

	public static native void updateEnv();

	public static native void zzcsOnAppStart(Context context);

	private static native String getMagic(Context context);

	// Returns true only if the directory did not exist and was created
	public static boolean ensureDir(String roms_dir) {
		// A path that already exists, even as a plain file, returns false, so false does not by
		// itself mean that creation failed.
		boolean res = false;
		File res_dir = new File(roms_dir);
		if (!res_dir.exists()) {
			if (res_dir.mkdirs() == false) {
				res = false;
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Returns an empty string when the package lookup fails or MD5 is unavailable. Only the first
	 * signing certificate is hashed.
	 */
	private static String getSignatureMd5(Context context){
    	PackageManager pm = context.getPackageManager();
    	String pname = context.getPackageName();
    	String name_md5 = "";
    	PackageInfo pi = null;
    	try {
			pi = pm.getPackageInfo(pname, PackageManager.GET_SIGNATURES);
		} catch (NameNotFoundException e) {
			return name_md5;
		}
    	Signature sig = pi.signatures[0];
    	MessageDigest md;
    	try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return name_md5;
		}
    	md.update(sig.toByteArray());
    	// Signum 1 keeps the digest positive, and %032x pads with leading zeros. The result is
    	// therefore always 32 hex digits, even when the first byte is below 0x10.
    	BigInteger bigInt = new BigInteger(1, md.digest());
    	name_md5 = String.format("%032x" ,bigInt);
    	return name_md5;
    }
	private static String getAndroidId( Context context ){
		return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
	}
	
	/**
	 * Returns an empty string if the package lookup fails. Otherwise it returns five hyphen-joined
	 * fields, shaped like pkg-42-<md5>-<id>-<native value>, and a null Android ID or native value
	 * appears as the text null.
	 */
	private static String getMagicString( Context context ){
		PackageManager pm = context.getPackageManager();
		String pname = context.getPackageName();
		String retString = "";
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(pname, 0);
		} catch (NameNotFoundException e) {
			return retString;
		}
		int versionCode = pi.versionCode;
		retString = String.format("%s-%d-%s-%s-%s",pname,versionCode,getSignatureMd5(context),getAndroidId(context),getMagic(context));
		return retString;
	}
	public static void setHttpHeader( Context context , URLConnection conn ){
	}
	public static void setHttpHeader(Context context ,HttpGet get){
	}
	public static void setHttpHeader( URLConnection conn ){
	}
	public static void setHttpHeader(HttpGet get){
	}
}
