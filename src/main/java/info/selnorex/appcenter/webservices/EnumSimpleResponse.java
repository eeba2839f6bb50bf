/*
 * Keys of a simple response, written in lowercase by toString. valueOfToUpper matches its input
 * against those lowercase names, so "status" returns STATUS, while "STATUS" or any unknown text
 * returns null.
 */
package info.selnorex.appcenter.webservices;

public enum EnumSimpleResponse {

	RESPONSE,
	STATUS,
	ERRORS,
	ENTRY;

	public static EnumSimpleResponse valueOfToUpper(final String enumStatus) {
		for (EnumSimpleResponse response : EnumSimpleResponse.values()) {
			if ( response.toString().equals(enumStatus) ) {
				return response;
			}
		}
		return null; // no constant matches the given name
	}

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}
