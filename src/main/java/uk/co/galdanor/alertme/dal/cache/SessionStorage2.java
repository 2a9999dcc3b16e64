/*
 * Persists session, account, hub, widget and terms-and-conditions values in Android
 * SharedPreferences through static getter/setter pairs, each of which opens its preferences file
 * by name on every call. Most values live in the "session_store" file, which clear() wipes; the
 * dashboard order and user id live in "session_store_dashboard_order" and survive that wipe. Array
 * values (widgets, hub names, hub ids) are joined with a comma into one string on write and split
 * back on read. Every setter commits synchronously. A parallel set of primary-prefixed keys keeps
 * a second username, password, user id, hub, hub name and session next to the current ones.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Package-private and holds no instance state; all data sits in the two preferences files, so any
 * Context from the same app sees the same values.
 */
class SessionStorage2 {
	
	/**
	 * Returns null until setDashboardOrder has stored something; clear() does not reach this file,
	 * so the order outlives a session wipe.
	 */
	public static String getDashboardOrder(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store_dashboard_order", Context.MODE_PRIVATE);
		return sp.getString(PARAM_DASHBOARD_ORDER, null);
	}

	public static void setDashboardOrder(Context con, String dashOrder) {
		SharedPreferences sp = con.getSharedPreferences("session_store_dashboard_order", Context.MODE_PRIVATE);
		// commit() writes to disk on the calling thread and returns a success flag that is
		// discarded here; every setter below follows the same pattern.
		sp.edit().putString(PARAM_DASHBOARD_ORDER, dashOrder).commit();
	}

	public static String getStoredSession(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_STORED_SESSION, null);
	}
	
	public static void setStoredSession(Context con, String storedSession) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_STORED_SESSION, storedSession).commit();
	}
	
	/**
	 * Reads from the dashboard-order file, not "session_store", so the id stays after clear(); -1
	 * means no id was ever stored. getPrimaryUserId, by contrast, reads "session_store".
	 */
	public static int getUserId(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store_dashboard_order", Context.MODE_PRIVATE);
		return sp.getInt(USER_ID, -1);
	}

	public static void setUserId(Context con, int userId) {
		SharedPreferences sp = con.getSharedPreferences("session_store_dashboard_order", Context.MODE_PRIVATE);
		sp.edit().putInt(USER_ID, userId).commit();
	}
	
	public static String getUsername(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_USERNAME, null);
	}
	
	/**
	 * Stores the value as given; passing null removes the key, so getUsername then returns its
	 * null default.
	 */
	public static void setUsername(Context con, String storedSession) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_USERNAME, storedSession).commit();
	}
	
	public static String getHub(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(HUB, null);
	}
	
	public static void setHub(Context con, String hub) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(HUB, hub).commit();
	}
	
	public static String getPassword(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PASSWORD, null);
	}
	
	public static void setPassword(Context con, String storedSession) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PASSWORD, storedSession).commit();
	}

	/**
	 * Reverses setWidgets: the stored string "a,b" comes back as {"a", "b"}.
	 */
	public static String[] getWidgets(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		String widgets = sp.getString(AVAILABLE_WIDGETS, null);
		// A missing key (null) or an empty string both give a zero-length array, so callers never
		// receive null from this method.
		if(TextUtils.isEmpty(widgets)) return new String[0];
		// split treats the separator as a regular expression and drops trailing empty strings, so
		// a stored "a," yields {"a"} while ",b" yields {"", "b"}; an entry that itself contained a
		// comma returns as two entries.
		return widgets.split(SEPARATOR);
	}

	public static void setWidgets(Context con, String[] widgets) {		
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		// Null and empty input are handled alike: storing null removes the key, and the getter
		// then falls back to an empty array.
		if(widgets == null || widgets.length == 0) {
			sp.edit().putString(AVAILABLE_WIDGETS, null).commit();
		} else {
			StringBuilder widgetsString = new StringBuilder();
			
			for(String widget : widgets) {
				// Each element is followed by one separator; a null element is appended as the
				// text "null".
				widgetsString.append(widget).append(SEPARATOR);
			}
			
			// Drops the final separator. For {"a", "b"} the builder holds "a,b," (length 4), and
			// cutting one character leaves "a,b". The array is non-empty here, so at least one
			// separator exists to remove.
			widgetsString.setLength(widgetsString.length()-SEPARATOR.length());
			
			sp.edit().putString(AVAILABLE_WIDGETS, widgetsString.toString()).commit();
		}
		
	}
		
	/**
	 * Only "session_store" is cleared; dashboard order and user id in the other file remain.
	 */
	public static void clear(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().clear().commit();		
	}

	public static void setPremium(Context con, boolean isPremium) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_PREMIUM, isPremium).commit();
	}
	
	/**
	 * Returns false when the flag has never been set or after clear().
	 */
	public static boolean getPremium(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_PREMIUM, false);
	}
	
	public static void setReadOnly(Context con, boolean isReadOnly) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_READ_ONLY, isReadOnly).commit();
	}

	public static boolean getReadOnly(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_READ_ONLY, false);
	}

	public static void setAllowAlarmControl(Context con, boolean isReadOnly) {
		// Writes the allow-alarm-control flag under its own key, separate from the read-only flag.
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(ALLOW_ALARM_CONTROL, isReadOnly).commit();
	}

	public static boolean getAllowAlarmControl(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(ALLOW_ALARM_CONTROL, false);
	}

	public static void setTestDrive(Context con, boolean testDrive) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_TEST_DRIVE, testDrive).commit();
	}

	public static boolean getTestDrive(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_TEST_DRIVE, false);
	}
	
	public static void setPinCode(Context con, String pinCode) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PIN_CODE, pinCode).commit();
	}

	public static String getPinCode(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PIN_CODE, null);
	}

	public static void setSnSTariff(Context con, boolean isSnSTariff) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_SNS_TARIFF, isSnSTariff).commit();
	}
	
	/**
	 * Defaults to false when unset, matching the other boolean getters in this file.
	 */
	public static boolean isSnSTariff(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_SNS_TARIFF, false);		
	}

	public static void setHubName(Context con, String hubName) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_HUB_NAME, hubName).commit();
	}
	
	public static String getHubName(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_HUB_NAME, null);
	}

	/**
	 * Same split-on-comma scheme as getWidgets, including the empty-array result for a missing or
	 * empty value.
	 */
	public static String[] getHubNames(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		String hubs = sp.getString(PARAM_HUB_NAMES, null);
		if(TextUtils.isEmpty(hubs)) return new String[0];
		return hubs.split(SEPARATOR);
	}

	/**
	 * Joins names exactly as setWidgets joins widgets; null or empty input removes the key.
	 */
	public static void setHubNames(Context con, String[] hubNames) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		if(hubNames == null || hubNames.length == 0) {
			sp.edit().putString(PARAM_HUB_NAMES, null).commit();
		} else {
			StringBuilder hubsString = new StringBuilder();
			
			for(String hub : hubNames) {
				hubsString.append(hub).append(SEPARATOR);
			}
			
			hubsString.setLength(hubsString.length()-SEPARATOR.length());
			
			sp.edit().putString(PARAM_HUB_NAMES, hubsString.toString()).commit();
		}
				
	}


	/**
	 * Same decoding as getHubNames but for the ids key.
	 */
	public static String[] getHubIds(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		String hubs = sp.getString(PARAM_HUB_IDS, null);
		if(TextUtils.isEmpty(hubs)) return new String[0];
		return hubs.split(SEPARATOR);
	}

	/**
	 * Ids and names are written by separate calls, so nothing here keeps the two lists the same
	 * length or in the same order; callers that pair them by index must write both.
	 */
	public static void setHubIds(Context con, String[] hubIds) {		
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		if(hubIds == null || hubIds.length == 0) {
			sp.edit().putString(PARAM_HUB_IDS, null).commit();
		} else {
			StringBuilder hubsString = new StringBuilder();
			
			for(String hub : hubIds) {
				hubsString.append(hub).append(SEPARATOR);
			}
			
			hubsString.setLength(hubsString.length()-SEPARATOR.length());
			
			sp.edit().putString(PARAM_HUB_IDS, hubsString.toString()).commit();
		}
				
	}

	public static void setHasHubs(Context con, boolean hasHubs) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_HAS_HUBS, hasHubs).commit();
	}
	
	public static boolean getHasHubs(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_HAS_HUBS, false);		
	}

	public static void setIsPrimary(Context con, boolean isPrimary) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_PRIMARY, isPrimary).commit();
	}
	
	/**
	 * Returns null when unset; the primary username is stored independently of the current
	 * username under PARAM_USERNAME.
	 */
	public static String getPrimaryUserName(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PRIMARY_USERNAME, null);
	}
	
	public static String getWidgetData(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_WIDGET_DATA, null);
	}
	
	/**
	 * Declares IOException although nothing in the body throws it, so callers must still catch or
	 * declare it.
	 */
	public static void setWidgetData(Context con, String widgetData) throws IOException {
		SharedPreferences sp = con.getSharedPreferences("session_store",Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_WIDGET_DATA, widgetData).commit();
	}
		
	/**
	 * Defaults to false, so an unset store reads as not primary.
	 */
	public static boolean getIsPrimary(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_PRIMARY, false);
	}
	
	public static void setPrimaryUserName(Context con, String username) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PRIMARY_USERNAME, username).commit();
	}

	/**
	 * -1 signals that no primary user id has been stored.
	 */
	public static int getPrimaryUserId(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getInt(PARAM_PRIMARY_USERID, -1);
	}

	public static void setPrimaryUserId(Context con, int userId) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putInt(PARAM_PRIMARY_USERID, userId).commit();
	}
	
	
	public static String getPrimaryPassword(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PRIMARY_PASSWORD, null);
	}
	
	public static void setPrimaryPassword(Context con, String password) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PRIMARY_PASSWORD, password).commit();
	}
		
	public static String getPrimaryHub(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PRIMARY_HUB, null);
	}
	
	public static void setPrimaryHub(Context con, String hub) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PRIMARY_HUB, hub).commit();
	}

	public static String getPrimaryHubName(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PRIMARY_HUB_NAME, null);
	}
	
	public static void setPrimaryHubName(Context con, String hub) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PRIMARY_HUB_NAME, hub).commit();
	}			

	/**
	 * Returns null when no primary session is stored; kept separately from getStoredSession's
	 * value.
	 */
	public static String getPrimarySession(Context con) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_PRIMARY_SESSION, null);
		
	}

	public static void setPrimarySession(Context con, String session) {
		SharedPreferences sp = con.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_PRIMARY_SESSION, session).commit();		
	}

	public static void setTocAgreed(Context context, boolean agreed) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_TOC_AGREED, agreed).commit();
		
	}

	/**
	 * Defaults to true, unlike the other boolean getters, so an unset or cleared store reads as
	 * already agreed.
	 */
	public static boolean getTocAgreed(Context context) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getBoolean(PARAM_TOC_AGREED, true);
	}

	public static void setLatestTOCText(Context context, String text) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putString(PARAM_LATEST_TOC_TEXT, text).commit();
		
	}

	/**
	 * Defaults to an empty string rather than null, so callers can use the result without a null
	 * check.
	 */
	public static String getLatestTOCText(Context context) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		return sp.getString(PARAM_LATEST_TOC_TEXT, "");
	}

	/**
	 * The Float is unboxed for putFloat, so passing null throws a NullPointerException before
	 * anything is written.
	 */
	public static void setTOCLatestVersion(Context context, Float version) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putFloat(PARAM_TOC_LATEST_VERSION, version).commit();
		
	}

	public static float getTOCLatestVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		// 0.0f is returned when no version has been stored, including after clear().
		return sp.getFloat(PARAM_TOC_LATEST_VERSION, 0.0f);
	}

	public static void setTOCShouldShow(Context context, boolean shouldShow) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		sp.edit().putBoolean(PARAM_TOC_SHOULD_SHOW, shouldShow).commit();
	}

	public static boolean getTOCShouldShow(Context context) {
		SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
		// Defaults to true, so the terms are reported as needing display until a caller stores
		// false.
		return sp.getBoolean(PARAM_TOC_SHOULD_SHOW, true);
	}

	
	/**
	 * These key strings are what is written to disk; renaming one leaves earlier stored values
	 * under the old key, where the getters no longer find them.
	 */
	private static final String HUB = "hub";
	private static final String PARAM_USERNAME = "uname";
	private static final String PARAM_PASSWORD = "upass";	
	private static final String PARAM_STORED_SESSION = "stored_session";
	private static final String PARAM_TEST_DRIVE = "test_drive";
	private static final String PARAM_READ_ONLY = "read_only";
	private static final String ALLOW_ALARM_CONTROL = "allow_alarm_control";
	private static final String PARAM_PREMIUM = "premium";
	private static final String PARAM_DASHBOARD_ORDER = "param_dashboard_widget_order";
	private static final String PARAM_PIN_CODE = "pin_code";
	private static final String USER_ID = "user_id";
	private static final String PARAM_HUB_NAME = "hub_name";
	private static final String PARAM_SNS_TARIFF = "sns_tariff";
	private static final String PARAM_HUB_NAMES = "hub_names";
	private static final String PARAM_HUB_IDS = "hub_ids";
	private static final String PARAM_HAS_HUBS = "has_hubs";	
	
	private static final String PARAM_PRIMARY = "primary";
	private static final String PARAM_PRIMARY_USERNAME = "primary_username";

	private static final String PARAM_WIDGET_DATA = "widget_data";


	private static final String PARAM_PRIMARY_USERID = "primary_userid";
	private static final String PARAM_PRIMARY_PASSWORD = "primary_password";
	private static final String PARAM_PRIMARY_HUB = "primary_hub";			
	private static final String PARAM_PRIMARY_HUB_NAME = "primary_hub_name";
	
	private static final String PARAM_PRIMARY_SESSION = "primary_session";
	
	/**
	 * Used both to join array entries and as the regular expression in split; a single comma has
	 * no special meaning in regex, so the two uses match.
	 */
	private static final String SEPARATOR = ",";
	private static final String AVAILABLE_WIDGETS = "available_widgets";
	private static final String PARAM_TOC_AGREED = "param_toc_agreed";
	private static final String PARAM_LATEST_TOC_TEXT = "latest_toc_text";
	private static final String PARAM_TOC_LATEST_VERSION = "param_toc_latest_version";
	private static final String PARAM_TOC_SHOULD_SHOW = "param_toc_should_show";
}
