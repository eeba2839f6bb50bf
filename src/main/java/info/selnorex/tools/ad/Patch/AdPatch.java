/*
 * Keeps a package-name override in the private "zzcs" preferences file under the key
 * "package.name". setPackageName stores a given name, and setPackageNameSeed derives one from the
 * app's real package name and a seed string through AdUtil.getAdPackageName. getPackageName reads
 * the override back.
 */
package info.selnorex.tools.ad.Patch;

import android.content.Context;
import android.content.SharedPreferences;

import info.selnorex.tools.ad.AdUtil;

public final class AdPatch {
    private static final String PrefName = "zzcs";
    private static final String PrefKey = "package.name";

    public static void setPackageName(Context context, String name) {
        SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PrefKey, name);
        // commit blocks until the value has been written to storage.
        edit.commit();
    }

    public static void setPackageNameSeed(Context context, String seeds) {
        String packageName = context.getPackageName();
        String newPackageName = AdUtil.getAdPackageName(packageName, seeds);
        setPackageName(context, newPackageName);
    }

    public static String getPackageName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        String packageName = pref.getString(PrefKey, null);

        // When nothing has been stored, the app's own package name is returned instead.
        if (packageName == null) {
            packageName = context.getPackageName();
        }

        return packageName;
    }
}
