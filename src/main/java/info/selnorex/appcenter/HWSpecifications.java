/*
 * Reads the device's SDK level, screen size class and OpenGL ES version once, in the constructor.
 * It keeps them as snapshots exposed through public fields and getters.
 */
package info.selnorex.appcenter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Build;

public class HWSpecifications {

    public int sdkVer;
    public int screenSize;
    public String esglVer;
    
    public HWSpecifications(Context ctx)
    {
        sdkVer = Build.VERSION.SDK_INT;
        // The mask keeps only the size bits, giving one of Configuration's SCREENLAYOUT_SIZE_
        // values, or 0 when undefined.
        screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
        esglVer = configInfo.getGlEsVersion();               
    }

	public int getSdkVer() {
		return sdkVer;
	}

	public int getScreenSize() {
		return screenSize;
	}

	public String getEsglVer() {
		return esglVer;
	}
}
