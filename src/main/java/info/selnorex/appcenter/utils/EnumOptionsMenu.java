/*
 * Menu entries by position; reverseOrdinal maps an index back to its constant and throws
 * ArrayIndexOutOfBoundsException when the index is out of range.
 */
package info.selnorex.appcenter.utils;

public enum EnumOptionsMenu {

	UPDATE_ALL,
	UPDATE_REPO,
	MANAGE_REPO,
	DISPLAY_OPTIONS,
	CHANGE_ORDER,
	SEARCH_MENU,
	SCHEDULED_DOWNLOADS,
	SETTINGS,
	ABOUT;

	public static EnumOptionsMenu reverseOrdinal(final int findOrdinal) {
		return values()[findOrdinal];
	}
}
