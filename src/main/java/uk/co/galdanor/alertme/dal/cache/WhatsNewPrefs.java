/*
 * Keeps one "never show" flag per app version, in a preferences file whose name is the session
 * store name plus ":" plus the current versionCode. A new version code means a new file, so the
 * flag starts at false again after each upgrade.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import uk.co.galdanor.alertme.AlertMeApplication;

public class WhatsNewPrefs {

	private static final String NEVER_SHOW = "never_show";

	public static boolean isNeverShow(Context context) {
		int currVersion = getCurrentVersion(context);
		// For versionCode 42 this names the file "session_store:42".
		String settingsName = UserManager.PREFERENCES_NAME + ":" + currVersion;
		final SharedPreferences preferences = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
		return preferences.getBoolean(NEVER_SHOW, false);
	}

	public static void setNeverShow(final Context context, boolean neverShow) {
		int currVersion = getCurrentVersion(context);
		
		String settingsName = UserManager.PREFERENCES_NAME + ":" + currVersion;
		final SharedPreferences preferences = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);		
		
		preferences.edit().putBoolean(NEVER_SHOW, neverShow).commit();
	}
	
	protected static int getCurrentVersion(Context context) {
		int currVersion = 0;
		try {
			// If the package cannot be found the version stays 0, and the flag goes to the file
			// with ":0" in its name.
			currVersion = context.getPackageManager().getPackageInfo(AlertMeApplication.PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return currVersion;
	}
	

}
