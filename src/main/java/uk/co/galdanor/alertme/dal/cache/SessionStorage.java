package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Storage to hold information about the current service instance.
 */
class SessionStorage {

    /**
     * Every key below is a name inside the "session_store" preferences file, which keeps its
     * values across app restarts. Renaming a key string leaves values written under the old name
     * unread, so the matching getter returns its default.
     */
    private final static String PARAM_STORED_SESSION = "stored_session";
    private final static String PARAM_USER_UTC_OFFSET = "user_utc_offset";
    private final static String PARAM_USER_TIMEZONENAME = "user_timezone_name";
    private final static String AVAILABLE_WIDGETS = "available_widgets";
    private final static String PARAM_PREMIUM = "premium";
    private final static String PARAM_SNS_TARIFF = "sns_tariff";
    private final static String PARAM_PIN_CODE = "pin_code";
    private final static String PARAM_HUB_NAME = "hub_name";
    private final static String PARAM_FIRST_NAME = "user_first_name";
    private final static String PARAM_HUB_NAMES = "hub_names";
    private final static String PARAM_HUB_IDS = "hub_ids";
    private final static String PARAM_HAS_HUBS = "has_hubs";
    private final static String PARAM_PRIMARY = "primary";
    private final static String PARAM_SECONDARY = "secondary";
    private final static String PARAM_STANDALONE = "standalone";

	private final static String PARAM_LATEST_TOC_TEXT = "latest_toc_text";
    private final static String PARAM_TOC_LATEST_VERSION = "param_toc_latest_version";
    private final static String PARAM_TOC_AGREED = "param_toc_agreed";
    private final static String PARAM_TOC_SHOULD_SHOW = "param_toc_should_show";
    private final static String PARAM_ALLOCATE_PIN_CODE = "allocate_pin_code";

    private final static String PARAM_USERNAME = "uname";
    private final static String PARAM_PASSWORD = "upass";

    // Secondary session
    private final static String PARAM_SECONDARY_USERNAME = "secondary_username";
    private final static String PARAM_SECONDARY_PASSWORD = "secondary_upass";
        
    private final static String USER_ID = "user_id";
    private final static String PARAM_READ_ONLY = "read_only";
    private final static String ALLOW_ALARM_CONTROL = "allow_alarm_control";
    private final static String PARAM_TEST_DRIVE = "test_drive";

    private final static String PARAM_DASHBOARD_ORDER =  "param_dashboard_widget_order";

    private final static String PARAM_PRIMARY_HUB_NAME = "primary_hub_name";
    private final static String PARAM_PRIMARY_SESSION = "primary_session";
    private final static String PARAM_PRIMARY_USERNAME = "primary_username";
    private final static String PARAM_PRIMARY_USERID = "primary_userid";
    private final static String PARAM_PRIMARY_PASSWORD = "primary_password";
    private final static String PARAM_PRIMARY_HUB = "primary_hub";
    private final static String HUB = "hub";
    private final static String PARAM_WIDGET_DATA = "widget_data";
    private final static String SEPARATOR = ",";

    public static String getDashboardOrder(final Context context){
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // Null until setDashboardOrder stores a value, and again after clear().
        return sp.getString(PARAM_DASHBOARD_ORDER, null);
    }

    public static void setDashboardOrder(final Context context,String dashOrder){
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread and its boolean result is ignored;
        // every setter in this class works the same way.
        sp.edit().putString(PARAM_DASHBOARD_ORDER, dashOrder).commit();
    }
    /**
     * Get the session id.
     */
    public static String getStoredSession(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_STORED_SESSION, null);
    }

    /**
     * Set the session id.
     */
    public static void setStoredSession(final Context context, String storedSession) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_STORED_SESSION, storedSession).commit();
    }

    /**
     * Get the user id.
     */
    public static int getUserId(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // Returns -1 when no user id has been stored, including after clear().
        return sp.getInt(USER_ID, -1);
    }

    /**
     * Set the user id.
     */
    public static void setUserId(final Context context, int userId) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putInt(USER_ID, userId).commit();
    }

    /**
     * Get the current user's UTC offset
     */
    public static int getUserUtcOffset(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored, which cannot be told apart from a stored offset of 0.
        return sp.getInt(PARAM_USER_UTC_OFFSET, 0);
    }

    /**
     * Set the current user's UTC offset
     */
    public static void setUserUtcOffset(final Context context, int userUtcOffset) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putInt(PARAM_USER_UTC_OFFSET, userUtcOffset).commit();
    }

    /**
     * Get the current user's time zone name
     */
    public static String getUserTimeZoneName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // A fixed zone id is returned when no name is stored, so this getter never yields null
        // unless null itself cannot be stored.
        return sp.getString(PARAM_USER_TIMEZONENAME, "America/New_York");
    }

    /**
     * Set the current user's time zone name
     */
    public static void setUserTimeZoneName(final Context context, String userTimeZoneName) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_USER_TIMEZONENAME, userTimeZoneName).commit();
    }

    /**
     * Get the username
     */
    public static String getUsername(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_USERNAME, null);
    }

    /**
     * Set the username
     */
    public static void setUsername(final Context context, String storedSession) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // The argument is stored under the username key, whatever its parameter name.
        sp.edit().putString(PARAM_USERNAME, storedSession).commit();
    }

    /**
     * Get the hub
     */
    public static String getHub(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(HUB, null);
    }

    /**
     * Set the hub
     */
    public static void setHub(final Context context, String hub) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(HUB, hub).commit();
    }

    /**
     * Get the password
     */
    public static String getPassword(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PASSWORD, null);
    }

    /**
     * Get the secondary password
     */
    public static String getSecondaryPassword(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_SECONDARY_PASSWORD, null);
    }

    /**
     * Set the password
     */
    public static void setPassword(final Context context, String storedSession) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PASSWORD, storedSession).commit();
    }

    /**
     * Set the secondary password
     */
    public static void setSecondaryPassword(final Context context, String storedSession) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_SECONDARY_PASSWORD, storedSession).commit();
    }

    /**
     * Get the list of widgets
     */
    public static String[] getWidgets(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        String widgetsString = sp.getString(AVAILABLE_WIDGETS, null);
        // An unset key and an empty string both give an empty array, never null. String.split
        // drops trailing empty strings, so a stored "a,," reads back as {"a"}.
        return TextUtils.isEmpty(widgetsString) ? new String[0] : widgetsString.split(",");
    }

    /**
     * Set the list of widgets
     */
    public static void setWidgets(final Context context, String[] widgets) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // A null or empty array stores null, which removes the key. getWidgets then returns an
        // empty array rather than null.
        if (widgets == null || widgets.length == 0) {
            sp.edit().putString(AVAILABLE_WIDGETS, null).commit();
            return;
        }
        StringBuilder widgetsString = new StringBuilder();
        for (String widget : widgets) {
            // Each entry is followed by a comma, and the last comma is cut off below. For
            // {"a","b","c"} the builder holds "a,b,c," and ends up as "a,b,c". An entry that
            // contains a comma reads back from getWidgets as several entries, and a null entry is
            // written as the text "null".
            widgetsString.append( widget ).append( ',' );
        }
        // The array has at least one entry here, so the builder ends with a comma and has a length
        // of at least 1. For {"x"} it goes from "x," to "x".
        widgetsString.setLength(widgetsString.length()-1);
        sp.edit().putString(AVAILABLE_WIDGETS,widgetsString.toString()).commit();
    }

    /**
     * Get the list of Cached widgets
     */
    public static String[] getCachedWidgets(final Context context) {
        // Cached widgets live in their own preferences file, "CacheWidgets", under the same key
        // name as the session widget list. The two lists never overwrite each other, and clear()
        // does not touch this one.
        SharedPreferences sp = context.getSharedPreferences("CacheWidgets", Context.MODE_PRIVATE);
        String widgetsString = sp.getString(AVAILABLE_WIDGETS, null);
        return TextUtils.isEmpty(widgetsString) ? new String[0] : widgetsString.split(",");
    }

    /**
     * Set the list of CachedWidgets
     */
    public static void setCachedWidgets(final Context context, String[] widgets) {
        // Same encoding as setWidgets: entries joined with commas, the trailing comma trimmed, and
        // a null or empty array removes the key.
        SharedPreferences sp = context.getSharedPreferences("CacheWidgets", Context.MODE_PRIVATE);
        if (widgets == null || widgets.length == 0) {
            sp.edit().putString(AVAILABLE_WIDGETS, null).commit();
            return;
        }
        StringBuilder widgetsString = new StringBuilder();
        for (String widget : widgets) {
            widgetsString.append( widget ).append( ',' );
        }
        widgetsString.setLength(widgetsString.length()-1);
        sp.edit().putString(AVAILABLE_WIDGETS,widgetsString.toString()).commit();
    }
    
    /**
     * clear the list of CachedWidgets
     */
    public static void clearCacheWidgets(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("CacheWidgets", Context.MODE_PRIVATE);
        // Empties the whole CacheWidgets file, not only the widget key; session_store is
        // unaffected.
        sp.edit().clear().commit();
    }

    /**
     * Clear the session storage
     */
    public static void clear(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // Removes every key in session_store, including primary and secondary account data, the
        // dashboard order, the pin codes and the terms-and-conditions flags. Getters then fall
        // back to their defaults: getTocAgreed and getTOCShouldShow become true, getUserId and
        // getPrimaryUserId become -1. The separate CacheWidgets file is left as it is.
        sp.edit().clear().commit();

    }

    /**
     * Set whether the current user should have premium features.
     * 
     * @param context used to retrieve preferences
     * @param isPremium    whether the current user should have premium features
     */
    public static void setPremium(final Context context, final boolean isPremium) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_PREMIUM, isPremium).commit();
    }

    /**
     * Get whether the current user should have premium features.
     * 
     * @param context    used to retrieve preferences
     * @return true if the user has premium features, or false if they do not
     */
    public static boolean getPremium(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_PREMIUM, false);
    }

    /**
     * Set whether the current user should have read only features.
     * 
     * @param context used to retrieve preferences
     * @param isReadOnly    whether the current user should have read only features
     */
    public static void setReadOnly(final Context context, final boolean isReadOnly) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_READ_ONLY, isReadOnly).commit();
    }

    /**
     * Get whether the current user should have read only features.
     * 
     * @param context    used to retrieve preferences
     * @return true if the user has read only features, or false if they do not
     */
    public static boolean getReadOnly(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // False when nothing is stored, so read-only mode is off by default.
        return sp.getBoolean(PARAM_READ_ONLY, false);
    }

    /**
     * Set whether the current user should have Alarm control features.
     * 
     * @param context used to retrieve preferences
     * @param isReadOnly    whether the current user should have Alarm Control features
     */
    public static void setAllowAlarmControl(final Context context, final boolean isReadOnly) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // The argument is stored as the alarm-control flag, not the read-only flag, whatever its
        // parameter name.
        sp.edit().putBoolean(ALLOW_ALARM_CONTROL, isReadOnly).commit();
    }

    /**
     * Get whether the current user should have Alarm Control features.
     * 
     * @param context    used to retrieve preferences
     * @return true if the user has Alarm Control features, or false if they do not
     */
    public static boolean getAllowAlarmControl(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // False when nothing is stored or after clear(), so alarm control is off by default.
        return sp.getBoolean(ALLOW_ALARM_CONTROL, false);
    }

    /**
     * Set whether the user is using test drive
     *
     * @param context used to retrieve preferences
     * @param testDrive  whether the user is using test drive
     */
    public static void setTestDrive(final Context context, final boolean testDrive) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_TEST_DRIVE, testDrive).commit();
    }

    /**
     * Get whether the user is using test drive
     *
     * @param context used to retrieve preferences
     * @return true if the user is using test drive, or false if they are not
     */
    public static boolean getTestDrive(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_TEST_DRIVE, false);
    }

    /**
     * Set the current user's pin code.
     * 
     * @param context used to retrieve preferences
     * @param pinCode    the current user's pin code
     */
    public static void setPinCode(final Context context, String pinCode) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PIN_CODE, pinCode).commit();
    }
    
    /**
     * Set the current user's allocated pin code.
     * 
     * @param context used to retrieve preferences
     * @param pinCode    the current user's allocated pin code
     */
    public static void setAllocatedPinCode(final Context context, String pinCode) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_ALLOCATE_PIN_CODE, pinCode).commit();
    }
    
    /**
     * Get the current user's pin code.
     * 
     * @param context used to retrieve preferences
     */
    public static String getPinCode(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PIN_CODE, null);
    }
    /**
     * Get the current user's allocated pin code.
     * 
     * @param context used to retrieve preferences
     */
    public static String getAllocatePinCode(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_ALLOCATE_PIN_CODE, null);
    }

    /**
     * Set whether the current user is on the sns tariff
     *
     */
    public static void setSnSTariff(final Context context, final boolean isSnSTariff) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_SNS_TARIFF, isSnSTariff).commit();
    }

    /**
     * Get whether the current user is on the sns tariff
     *
     */
    public static boolean isSnSTariff(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_SNS_TARIFF, false);
    }

    /**
     * Set the hub name
     *
     * @param context used to retrieve preferences
     * @param hubName the selected hub name
     */
    public static void setHubName(final Context context, String hubName) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_HUB_NAME, hubName).commit();
    }

    /**
     * Set the user first name
     *
     * @param context used to retrieve preferences
     * @param userFirstName the user's first name
     */
    public static void userFirstName(final Context context, String userFirstName) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // This method is the setter for the first name; getuserFirstName reads the value back.
        sp.edit().putString(PARAM_FIRST_NAME, userFirstName).commit();
    }

    /**
     * Get the hub name
     *
     * @param context used to retrieve preferences
     */
    public static String getHubName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_HUB_NAME, null);
    }

    /**
     * Get the user first name
     *
     * @param context used to retrieve preferences
     */
    public static String getuserFirstName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_FIRST_NAME, null);
    }

    /**
     * Get the list of hub friendly names
     */
    public static String[] getHubNames(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        String hubString = sp.getString(PARAM_HUB_NAMES, null);
        // An unset or empty value gives an empty array, never null.
        return TextUtils.isEmpty(hubString) ? new String[0] : hubString.split(","); 
    }

    /**
     * Set the list of hub friendly names
     */
    public static void setHubNames(final Context context, String[] hubNames) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        if (hubNames == null || hubNames.length == 0) {
            sp.edit().putString(PARAM_HUB_NAMES, null).commit();
            return;
        }
        StringBuilder hubsString = new StringBuilder();
        for (String hub : hubNames) {
            // Same comma-joined format as setWidgets; a hub name containing a comma reads back as
            // two names.
            hubsString.append( hub ).append( ',' );
        }
        hubsString.setLength(hubsString.length()-1);
        sp.edit().putString(PARAM_HUB_NAMES, hubsString.toString()).commit();
    }

    /**
     * Get the list of hub ids
     */
    public static String[] getHubIds(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        String hubString = sp.getString(PARAM_HUB_IDS, null);
        return TextUtils.isEmpty(hubString) ? new String[0] : hubString.split(",");
    }

    /**
     * Set the list of hub ids
     */
    public static void setHubIds(final Context context, String[] hubIds) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        if (hubIds == null || hubIds.length == 0) {
            sp.edit().putString(PARAM_HUB_IDS, null).commit();
            return;
        }
        StringBuilder hubsString = new StringBuilder();
        for (String hub : hubIds) {
            // Same comma-joined format as setHubNames; ids must not contain commas.
            hubsString.append( hub ).append( ',' );
        }
        hubsString.setLength(hubsString.length()-1);
        sp.edit().putString(PARAM_HUB_IDS, hubsString.toString()).commit();
    }

    /**
     * Set whether the current user has hubs.
     * 
     * @param context used to retrieve preferences
     * @param hasHubs    whether the current user has hubs
     */
    public static void setHasHubs(final Context context, final boolean hasHubs) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_HAS_HUBS, hasHubs).commit();
    }

    /**
     * Get whether the current user has any hubs.
     * 
     * @param context    used to retrieve preferences
     * @return true if the user has any hubs registered, or false if they do not
     */
    public static boolean getHasHubs(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_HAS_HUBS, false);
    }

    /**
     * Set whether the current user holds a Primary Contact.
     *
     * @param context used to retrieve preferences
     * @param isPrimary    whether the current user holds a Primary Contact.
     */
    public static void setIsPrimary(final Context context, final boolean isPrimary) {
        // Primary, secondary and standalone are three independent keys. Setting one never changes
        // the others, so each must be written explicitly to stay consistent.
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_PRIMARY, isPrimary).commit();
    }

    public static void setIsSecondary(final Context context, final boolean IsSecondary) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_SECONDARY, IsSecondary).commit();
    }

    public static void setIsStandalone(final Context context, final boolean isStandalone) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putBoolean(PARAM_STANDALONE, isStandalone).commit();
    }

    public static String getPrimaryUserName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PRIMARY_USERNAME, null);
    }

    public static String getSecondaryUserName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_SECONDARY_USERNAME, null);
    }

    public static String getWidgetData(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_WIDGET_DATA, null);
    }

    /**
     * Set the widget data
     */
    public static void setWidgetData(final Context context, String widgetData) throws IOException {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_WIDGET_DATA, widgetData).commit();
    }

    public static boolean getIsPrimary(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_PRIMARY, false);
    }

    public static boolean getIsSecondary(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_SECONDARY, false);
    }

    public static boolean getIsStandalone(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getBoolean(PARAM_STANDALONE, false);
    }

    /**
     * Set the primary username
     */
    public static void setPrimaryUserName(final Context context, String username) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PRIMARY_USERNAME, username).commit();
    }

    /**
     * Set the secondary username
     */
    public static void setSecondaryUserName(final Context context, String username) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_SECONDARY_USERNAME, username).commit();
    }

    public static int getPrimaryUserId(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        // Returns -1 when no primary user id has been stored.
        return sp.getInt(PARAM_PRIMARY_USERID, -1);
    }

    public static void setPrimaryUserId(final Context context, int userId) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putInt(PARAM_PRIMARY_USERID, userId).commit();
    }

    public static String getPrimaryPassword(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PRIMARY_PASSWORD, null);
    }

    public static void setPrimaryPassword(final Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PRIMARY_PASSWORD, password).commit();
    }

    public static String getPrimaryHub(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PRIMARY_HUB, null);
    }

    public static void setPrimaryHub(final Context context, String hub) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PRIMARY_HUB, hub).commit();
    }

    public static String getPrimaryHubName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PRIMARY_HUB_NAME, null);
    }

    public static void setPrimaryHubName(final Context context, String hub) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PRIMARY_HUB_NAME, hub).commit();
    }

    /**
     * The primary session is stored apart from the current session id under PARAM_STORED_SESSION;
     * setting one does not change the other.
     */
    public static String getPrimarySession(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        return sp.getString(PARAM_PRIMARY_SESSION, null);
    }

    public static void setPrimarySession(final Context context, String session) {
        SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
        sp.edit().putString(PARAM_PRIMARY_SESSION, session).commit();
    }

    /**
     * Sets whether the user has agreed to the terms and conditions
     */
    public static void setTocAgreed(final Context context, boolean agreed) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	sp.edit().putBoolean(PARAM_TOC_AGREED, agreed).commit();
    }
    
    /**
     * Returns whether the user has agreed to the terms and conditions.
     * Defaults to true.
     */
    public static boolean getTocAgreed(final Context context) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	// The true default also applies after clear(), so a user with no stored answer counts as
    	// having agreed until setTocAgreed(false) is called.
    	return sp.getBoolean(PARAM_TOC_AGREED, true);
    }
    
    /**
     * Sets the latest terms and conditions text
     */
    public static void setLatestTOCText(final Context context, String text) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	sp.edit().putString(PARAM_LATEST_TOC_TEXT, text).commit();
    }
    
    /**
     * Returns the latest terms and conditions text
     */
    public static String getLatestTOCText(final Context context) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	// Returns an empty string rather than null when no text is stored.
    	return sp.getString(PARAM_LATEST_TOC_TEXT, "");
    }
    
    /**
     * Sets the latest version of the terms and conditions
     */
    public static void setTOCLatestVersion(final Context context, Float version) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	// The Float is unboxed for putFloat, so a null argument throws NullPointerException before
    	// anything is written.
    	sp.edit().putFloat(PARAM_TOC_LATEST_VERSION, version).commit();
    }
    
    /**
     * Returns the latest version of the terms and conditions
     */
    public static float getTOCLatestVersion(final Context context) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	// Returns 0 when no version is stored, so any positive stored version compares greater
    	// than an unset one.
    	return sp.getFloat(PARAM_TOC_LATEST_VERSION, 0);
    }
    
    /**
     * Sets whether the latest terms and conditions should be shown (to the user)
     */
    public static void setTOCShouldShow(final Context context, boolean shouldShow) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	sp.edit().putBoolean(PARAM_TOC_SHOULD_SHOW, shouldShow).commit();
    }
    
    /**
     * Returns whether the latest terms and conditions should be shown (to the user).
     * Defaults to true.
     */
    public static boolean getTOCShouldShow(final Context context) {
    	SharedPreferences sp = context.getSharedPreferences("session_store", Context.MODE_PRIVATE);
    	// The true default also applies after clear().
    	return sp.getBoolean(PARAM_TOC_SHOULD_SHOW, true);
    }
}
