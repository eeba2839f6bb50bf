/*
 * Request outcomes; valueOfToUpper uppercases its input, so "ok" maps to OK.
 */
package info.selnorex.appcenter.webservices;

public enum EnumResponseStatus {

	OK,
	FAIL;

	public static EnumResponseStatus valueOfToUpper(final String enumStatus) {
		return EnumResponseStatus.valueOf(enumStatus.toUpperCase());
	}
}
