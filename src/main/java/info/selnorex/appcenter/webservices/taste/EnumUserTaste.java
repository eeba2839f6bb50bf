package info.selnorex.appcenter.webservices.taste;

/**
 * What the user thinks of an app; ApkInfo starts every app at NOTEVALUATED.
 */
public enum EnumUserTaste {
	NOTEVALUATED
}
