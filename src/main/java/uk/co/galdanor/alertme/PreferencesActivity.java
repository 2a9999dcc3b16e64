/*
 * Settings screen built from the preferences XML resource. The PIN-status checkbox never changes
 * from the user's tap directly. Test-drive users get a disabled dialog, and anyone else is sent to
 * the PIN screen for a result. Only a correct PIN toggles it in onActivityResult. When PIN lock is
 * enabled, onResume closes this screen with EXTRA_FROM_BG so the caller can ask for the PIN.
 * skipFirstCheck exempts one resume: the first after an intent with EXTRA_SKIP_PIN_REQUEST, and
 * the one after returning from the PIN screen.
 */
package uk.co.galdanor.alertme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.galdanor.alertme.utils.PreferenceHolder;

/**
 * Preferences activity
 * 
 *
 */
public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * pin lock status extra
	 */
	public static final String PIN_LOCK_STATUS_EXTRA = AlertMeApplication.PACKAGE + ".PIN_LOCK_STATUS_EXTRA";
	/**
	 * extra for skipping pin check option
	 */
	public static final String EXTRA_SKIP_PIN_REQUEST = AlertMeApplication.PACKAGE + ".EXTRA_SKIP_PIN_REQUEST";
	/** return extra set when the activity closes itself on resume to request a pin check */
	public static final String EXTRA_FROM_BG = AlertMeApplication.PACKAGE + ".EXTRA_FROM_BG";
	
	/**
	 * request id for pin lock open communication
	 */
	private static final int PIN_LOCK_OPEN_REQUEST_ID = 1;
	
	public static final String OPTIONS_PIN_STATUS = "options_pin_status";
	
	public static final String OPTIONS_VC_STATUS = "enable_vc";
	
	/**
	 * Dialog id for the notice shown to test-drive users.
	 */
	private static final int DISABLED_DIALOG = 123;

	/**
	 * Covers a single onResume; cleared at the end of each one.
	 */
	private boolean skipFirstCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// A custom result code set at creation and returned unless onResume replaces it with
		// RESULT_OK.
		setResult(1893);
		
		Preference pref = findPreference(OPTIONS_PIN_STATUS);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (AlertMeApplication.getApplication(getApplicationContext()).getUserManager().isTestDrive()){
					showDialog(DISABLED_DIALOG);
				}else{
					// Open PIN activity
					Intent intent = new Intent(getApplicationContext(), PinLockKeysActivity.class);
					// No back confirmation here: cancelling just leaves the preference unchanged.
					intent.putExtra(PinLockKeysActivity.SKIP_BACK_ALERT_EXTRA, true);
					startActivityForResult(intent, PIN_LOCK_OPEN_REQUEST_ID);
				}
				// Rejects the change, so the checkbox flips only after a correct PIN in
				// onActivityResult.
				return false;
			}
		});
		
		final CheckBoxPreference vcPreference = (CheckBoxPreference) findPreference(OPTIONS_VC_STATUS);
		vcPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The listener runs before the new value is stored, so a checked box here means it
				// is being turned OFF.
				EasyTracker.getTracker().sendEvent("settings", " voice_control", vcPreference.isChecked()?"OFF":"ON", 1L);
				return true;
		    }
		});
		
		skipFirstCheck = getIntent().getBooleanExtra(EXTRA_SKIP_PIN_REQUEST, false);
		// Clears the extra on the stored intent so later reads of it see false.
		getIntent().putExtra(EXTRA_SKIP_PIN_REQUEST, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean needCheckPin = PreferenceHolder.isPinLockEnabled(getApplicationContext());
		// With PIN lock on, resuming closes this screen and sends EXTRA_FROM_BG back to the caller
		// instead of showing settings.
		if (needCheckPin && !skipFirstCheck) {
			Intent result = new Intent();
			result.putExtra(EXTRA_FROM_BG, true);
			setResult(RESULT_OK, result);
			finish();
		}
		skipFirstCheck = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DISABLED_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.widget_settigns_pin_alert_title);
			builder.setMessage(R.string.widget_settings_pin_alert_message);
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		CheckBoxPreference pinStatusPreference = (CheckBoxPreference) findPreference(OPTIONS_PIN_STATUS);
		// Set for any returning result: onActivityResult runs before onResume, so the resume that
		// follows does not close this screen.
		skipFirstCheck = true;
		if (requestCode == PIN_LOCK_OPEN_REQUEST_ID && resultCode == RESULT_OK) {
			boolean status = data.getBooleanExtra(PIN_LOCK_STATUS_EXTRA, false);
			if (status) {
				// Toggles rather than setting a value, since the change listener rejected the
				// user's tap.
				pinStatusPreference.setChecked(pinStatusPreference.isChecked() ? false : true);
				EasyTracker.getTracker().sendEvent("settings", "pinLock", pinStatusPreference.isChecked()?"on":"off", 1L);
			} else {
				// Out of attempts: the PIN screen has already logged out.
				startActivity(AlertMeApplication.getApplication(getApplicationContext()).getHomePageIntent());
				finish();
			}
		}
	}

}
