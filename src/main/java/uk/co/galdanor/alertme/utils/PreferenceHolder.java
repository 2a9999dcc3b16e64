package uk.co.galdanor.alertme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class is used to hold static method called from each preference screen
 * or other area.
 *
 */
public class PreferenceHolder {

	  public static boolean isPinLockEnabled(Context context) {
		  
			// Uses the default preferences file, so the key must match the one the preference
			// screen writes. An absent key reads as disabled.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getBoolean("options_pin_status", false);
		}
	  
	  public static boolean removePinLock(Context context) {
		  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Removing the key lets isPinLockEnabled fall back to false. The result tells whether
			// the change was written to storage.
			return sp.edit().remove("options_pin_status").commit();
	}
}
