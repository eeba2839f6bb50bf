/*
 * Response formats; toString gives the lowercase name, for example "xml" or "json".
 */
package info.selnorex.appcenter.webservices;

public enum EnumDownloadMode {

	XML,
	JSON;

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}
