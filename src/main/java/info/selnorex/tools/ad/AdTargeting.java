package info.selnorex.tools.ad;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Targeting facts passed with each ad request.
 */
public class AdTargeting {

	public static enum Gender {
		UNKNOWN, MALE, FEMALE
	}

	private static String keywords = null;
	private static boolean testMode = false;
	private static Calendar birthDate = null;
	private static Gender gender = Gender.UNKNOWN;

	/**
	 * Words separated by spaces or commas, e.g. "flash game start".
	 */
	public static void setKeywords(String words) {
		keywords = words;
	}

	/**
	 * The keywords as a set of words, or null when none are set.
	 */
	public static Set<String> getKeywordSet() {
		if (keywords == null) {
			return null;
		}
		Set<String> set = new HashSet<String>();
		for (String word : keywords.split("[\\s,]+")) {
			if (word.length() > 0) {
				set.add(word);
			}
		}
		return set;
	}

	public static boolean getTestMode() {
		return testMode;
	}

	public static void setTestMode(boolean mode) {
		testMode = mode;
	}

	public static Calendar getBirthDate() {
		return birthDate;
	}

	public static Gender getGender() {
		return gender;
	}
}
