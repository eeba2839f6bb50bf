package info.selnorex.tools.config;

public class Const {

	/** The device and system, as reported with ad events. */
	public static final String TERMINAL_INFO = android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL + "/"
			+ android.os.Build.VERSION.RELEASE;

	/** The click rate an AdMob ration gets when its config gives none. */
	public static final double DefaultAdMobClickRate = 0.01;
}
