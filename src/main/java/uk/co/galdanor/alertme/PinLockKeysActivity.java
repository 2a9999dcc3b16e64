/*
 * Four-digit PIN entry screen: the first four buttons of a layout serve as digit cells, and
 * currentField indexes the one holding the cursor. onPinNumberPressed reads a digit from the
 * pressed view's tag, stores it in currentPass and moves the cursor forward; delete moves it back.
 * When the last cell is filled and every cell shows a dot, the digits are compared with the user
 * manager's PIN and allocated PIN. The count of attempts left persists in default shared
 * preferences under PIN_ATTEMPTS, so failures survive reopening the screen, and running out logs
 * the user out. The result stays RESULT_CANCELED until a full PIN is checked; it then becomes
 * RESULT_OK with PIN_LOCK_STATUS_EXTRA.
 */
package uk.co.galdanor.alertme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.dal.cache.UserManager;

/**
 * Activity for PIN lock
 * 
 */
public class PinLockKeysActivity extends Activity {
	
	/**
	 * Holds PIN_ATTEMPTS; read in onCreate and written after each checked PIN.
	 */
	SharedPreferences defaultSharedPreferences;

	/**
	 * saved count of pin attempts left. After it reaches zero, the user is
	 * logged out
	 */
	public static final String PIN_ATTEMPTS = "pin_attempts";
	public static final String PIN_VALUE = "PinLock.PIN";
	/** On back or cancel tap intent extra skipping alerting logic */
	public static final String SKIP_BACK_ALERT_EXTRA = AlertMeApplication.PACKAGE + ".SKIP_BACK_ALERT_EXTRA";
	/** progress dialog id */
	private static final int DIALOG_PROGRESS = 1;
	/** back confirmation dialog id */
	private static final int DIALOG_BACK_CONFIRM = 2;

	/** We defaulting to 3 PIN attempts */
	private static final int DEFAULT_PIN_ATTEMPTS = 3;

	/**
	 * Text shown in the focused empty cell.
	 */
	private static final String CURSOR = "|";
	/**
	 * Drawable level for a cell's background while it holds the cursor; STATE_NORMAL is the level
	 * otherwise.
	 */
	private static final int STATE_FOCUSED = 1;
	private static final int STATE_NORMAL = 2;
	/**
	 * Bullet shown in a filled cell; the all-filled check compares cell text against it.
	 */
	private static final String CDOT = "\u2022";
	private static final int PIN_LENGTH = 4;

	/**
	 * Index from 0 to PIN_LENGTH - 1 of the focused cell; the tap, delete and digit handlers all
	 * move it.
	 */
	private int currentField = 0;
	
	private UserManager userManager;

	/**
	 * Digits by cell index; reset leaves them, and they are overwritten as cells are refilled.
	 */
	private int[] currentPass = new int[PIN_LENGTH];

	private List<Button> viewsList;

	/**
	 * Flag allowing to skip the back confirmation check.
	 */
	private boolean mSkipBackCheck = false;

	/**
	 * Pin check retries left.
	 */
	private int mPinCheckRetries = 0;

	private TextView mPasscodeIncorrectText;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pin_lock);
		
		// get preferences
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// get retries count
		mPinCheckRetries = defaultSharedPreferences.getInt(PIN_ATTEMPTS,
				DEFAULT_PIN_ATTEMPTS);
		// set incorrect text view and if we already have incorrect PIN messages
		// set it's value
		mPasscodeIncorrectText = (TextView) findViewById(R.id.passcode_incorrect_text);
		// A stored count below the default means earlier failures: e.g. 2 left shows the plural
		// short message, 1 left the singular one.
		if (mPinCheckRetries < DEFAULT_PIN_ATTEMPTS) {
			
			int incorectPinMessageFormat = mPinCheckRetries == 1 ? 
					R.string.android_pin_incorrect_message_single_short :
					R.string.android_pin_incorrect_message_short;
			
			String incorectPinMessage = String.format(getString(incorectPinMessageFormat), mPinCheckRetries);
			mPasscodeIncorrectText.setText(incorectPinMessage);
			
			mPasscodeIncorrectText.setVisibility(View.VISIBLE);
		}

		userManager = AlertMeApplication.getApplication(this).getUserManager();
		// get flag extra
		mSkipBackCheck = getIntent().getBooleanExtra(SKIP_BACK_ALERT_EXTRA, false);

		viewsList = new ArrayList<Button>();
		LinearLayout passcodeLayout = (LinearLayout) findViewById(R.id.options_layout_pass);

		// Back or any other close before a full PIN is checked reports a cancel.
		setResult(RESULT_CANCELED);

		// Takes the layout's first four children as cells in order; tapping one blanks the
		// previously focused cell and puts the cursor on the tapped one.
		for (int i = 0; i < PIN_LENGTH; i++) {
			Button textView = (Button) passcodeLayout.getChildAt(i);
			final int index = i;
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The old cell is blanked even if it showed a dot, so it must be typed again
					// before the all-dots check passes.
					viewsList.get(currentField).getBackground().setLevel(STATE_NORMAL);
					viewsList.get(currentField).setText("");
					((Button) v).setText(CURSOR);
					((Button) v).getBackground().setLevel(STATE_FOCUSED);
					currentField = index;
				}
			});

			textView.getBackground().setLevel(STATE_NORMAL);
			viewsList.add(textView);
		}

		viewsList.get(0).setText(CURSOR);
		viewsList.get(0).getBackground().setLevel(STATE_FOCUSED);

		findViewById(R.id.pinlock_keyboard_delete).setOnClickListener( 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Moves the cursor back one cell, blanking the current one; at cell 0 it
						// only restores the cursor. The digit in currentPass stays until that cell
						// is typed again.
						if (currentField > 0) {
							viewsList.get(currentField).getBackground().setLevel(STATE_NORMAL);
							viewsList.get(currentField).setText("");
							viewsList.get(currentField - 1).getBackground().setLevel(STATE_FOCUSED);
							viewsList.get(currentField - 1).setText(CURSOR);
							currentField--;
						} else {
							viewsList.get(currentField).setText(CURSOR);
						}
					}
				});
	}

	public void onPinNumberPressed(View v) {

		// A tag that is not a whole number makes Integer.valueOf throw.
		Integer number = Integer.valueOf(v.getTag().toString());

		// Cell 3 is the last of PIN_LENGTH 4, so only there is the PIN checked; any earlier cell
		// just advances.
		if (currentField >= 3) {
			viewsList.get(currentField).setText(CDOT);
			viewsList.get(currentField).getBackground().setLevel(STATE_NORMAL);
			currentPass[currentField] = number;
			// check the pin only when all fields are filled
			for (Button view : viewsList) {
				// A cell showing a cursor or blank, e.g. one cleared by tapping, stops the check
				// until it is filled.
				if (!view.getText().equals(CDOT)) {
					return;
				}
			}

			// get 4 numbers and build password string
			StringBuilder sb = new StringBuilder();
			// Digits join in cell order, e.g. 1, 0, 4, 2 gives "1042".
			for (int i = 0; i < currentPass.length; i++) {
				sb.append(currentPass[i]);
			}
			String newPassword = sb.toString();

			// get and compare pin codes
			String pinCode = userManager.getPinCode();
			String allocatedPinCode = userManager.getAllocatePinCode();
			// Either stored code is accepted; an empty one never matches.
			boolean isPinCorrect = (!TextUtils.isEmpty(pinCode) && pinCode
					.equals(newPassword))
					|| (!TextUtils.isEmpty(allocatedPinCode) && allocatedPinCode
							.equals(newPassword));

			// set it for edit and apply
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			// if not correct
			if (!isPinCorrect) {
				EasyTracker.getTracker().sendEvent("settings", "pinLock", "failed", 1L);
				// decrease remaining attempts
				mPinCheckRetries--;
				// E.g. from the default 3: the first failure leaves 2 and the plural message, the
				// second leaves 1 and the singular one, and the third reaches 0 and falls through
				// to logout.
				if (mPinCheckRetries > 0) {
					editor.putInt(PIN_ATTEMPTS, mPinCheckRetries);
					editor.commit();

					// show alert view and setup it
					int incorrectPinMessageFormat = mPinCheckRetries == 1 ? R.string.android_pin_incorrect_message_single
							: R.string.android_pin_incorrect_message;

					String incorrectPinMessage = String.format(
							getString(incorrectPinMessageFormat),
							mPinCheckRetries);
					mPasscodeIncorrectText.setText(incorrectPinMessage);
					mPasscodeIncorrectText.setVisibility(View.VISIBLE);
					// Clears the cells and puts the cursor back on cell 0 for the next try.
					reset();
					return;
				}
				// no attempts left: log out
				editor.putInt(PIN_ATTEMPTS, DEFAULT_PIN_ATTEMPTS);
				editor.commit();
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.android_pin_logout_message,
								DEFAULT_PIN_ATTEMPTS), Toast.LENGTH_LONG)
						.show();
				((AlertMeApplication) getApplication()).getUserManager().setCachedUsername(this, "none");
				// Logout is reported to analytics before the user manager logs out.
				EasyTracker.getTracker().sendEvent("login", "logout", "pin", 1L);
				userManager.logOut();
				// The screen that asked for the PIN sends the user to the home page, on the result
				// below.
				AlertMeApplication.getApplication(getApplicationContext()).getHomePageIntent();
				finish();
				
			}

			// Reached on success and also after the logout branch; isPinCorrect, false on the
			// logout path, tells the caller which case it was.
			editor.putInt(PIN_ATTEMPTS, DEFAULT_PIN_ATTEMPTS);
			editor.commit();
			// Set result as OK
			Intent result = new Intent();
			result.putExtra(PreferencesActivity.PIN_LOCK_STATUS_EXTRA, isPinCorrect);
			setResult(RESULT_OK, result);
			finish();
		} else {
			// Shows a dot in the current cell and moves focus and cursor to the next cell;
			// currentField can't exceed 2 here, so currentField + 1 is in range.
			viewsList.get(currentField).setText(CDOT);

			viewsList.get(currentField + 1).getBackground().setLevel(STATE_FOCUSED);
			viewsList.get(currentField + 1).setText(CURSOR);

			viewsList.get(currentField).getBackground().setLevel(STATE_NORMAL);

			currentPass[currentField] = number;
			currentField++;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Set from SKIP_BACK_ALERT_EXTRA in onCreate; otherwise back must be confirmed.
		if (mSkipBackCheck) {
			super.onBackPressed();
		} else {
			showDialog(DIALOG_BACK_CONFIRM);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_PROGRESS) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			// A non-cancelable indeterminate spinner showing the checking message.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.android_pin_checking_message));
			dialog = progressDialog;
		} else if (id == DIALOG_BACK_CONFIRM) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.android_pin_cancel_alert_title);
			builder.setMessage(R.string.android_pin_cancel_alert_message);
			builder.setPositiveButton(R.string.login_signup_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Calls the superclass directly to get past this class's override, so the
					// confirm dialog isn't shown again.
					PinLockKeysActivity.super.onBackPressed();
				}
			});
			// A null listener just dismisses the dialog and keeps the PIN screen open.
			builder.setNegativeButton(R.string.login_signup_alert_cancel, null);
			dialog = builder.create();
		} else {
			// this should not be executed
			dialog = new Dialog(getApplicationContext());
		}
		return dialog;
	}

	/**
	 * Blanks all four cells and refocuses cell 0; currentPass keeps its digits until they are
	 * overwritten.
	 */
	public void reset() {

		for (Button button : viewsList) {
			button.setText("");
		}

		viewsList.get(0).getBackground().setLevel(STATE_FOCUSED);
		viewsList.get(0).setText(CURSOR);
		currentField = 0;
	}

}
