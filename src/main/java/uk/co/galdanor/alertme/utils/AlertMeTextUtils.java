package uk.co.galdanor.alertme.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

/**
 * AlertMe TextUtils wrapper class. 
 * 
 *
 */
public class AlertMeTextUtils {

	private static final String EMPTY_STRING = "";

	/**
	 * @param string
	 * @return Returns the string if it isn't null or empty, otherwise an empty string is returned.
	 */
	public static String safe(String string) {
		return safe(string, EMPTY_STRING);
	}

	/**
	 * Null and empty both give alt.
	 */
	public static String safe(String string, String alt) {
		return TextUtils.isEmpty(string) ? alt : string;
	}

	/**
	 * Keeps the first letter as is and lowercases all other. <br/>
	 * e.g. GBP -> Gbp
	 * 
	 * @param string The string that is about to be processed
	 * @return The processed string
	 */
	public static String uncapAndCapitalizeFirstLetter(String string) {
		// The first character is kept as is, so "gBP" becomes "gbp".
		return !TextUtils.isEmpty(string) ? string.substring(0, 1)
				+ string.substring(1).toLowerCase(Locale.getDefault())
				: string;
	}

	/**
	 * Caps first letters and lowercases all other. <br/>
	 * e.g. gbP -> Gbp
	 * 
	 * @param string The string that is about to be capped and capitalized
	 * @return The capped and capitalized string
	 */
	public static String capitalizeFirstLetter(String string) {
		if (!TextUtils.isEmpty(string)) {
			if (string.length() == 1) {
				string = string.toUpperCase(Locale.getDefault());
			} else {
				// The rest is lowercased in the default locale; "gbP" becomes "Gbp".
				string = string.substring(0, 1).toUpperCase(Locale.getDefault())
						+ string.substring(1).toLowerCase();
			}
		}
		return string;
	}

	public static String toUpperCase(String state) {
		return state.toUpperCase(Locale.getDefault());
	}

	public static String stringListToCommaSeparatedString(List<String> strings) {
		if (!strings.isEmpty()) {
			StringBuffer result = new StringBuffer();
			for (String string : strings) {
				result.append(string).append(", ");
			}
			// Drops the trailing ", ". ["a","b"] gives "a, b", and an empty list gives "".
			return result.substring(0, result.length() - 2);
		} else {
			return EMPTY_STRING;
		}
	}

	public static String inputStreamToString(InputStream is) {

		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		try {
			// readLine strips line breaks, so lines are joined with no separator. Bytes are
			// decoded with the default charset.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			// On a read error, the text read so far is returned.
			AlertMeLog.e(AlertMeTextUtils.class.getSimpleName(), "io error");
		}
		return total.toString();
	}

}
