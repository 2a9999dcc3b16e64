/*
 * Runs the sign-in screen: the typed username and password go to a background LoginTask, which
 * posts a session request and copies the response into the application's UserManager. On success
 * the activity opens WidgetsHostActivity and finishes itself. A server error code comes back as
 * the task's string result, and showLoginErrorDialog turns it into a LoginAlertFragment dialog.
 * When UserManager already holds a session, onCreate skips the form, and the test-drive button
 * logs in without any request. The static cachedUserName, read in onCreate, decides inside the
 * task whether widget and device caches are cleared and fetched again.
 */
package uk.co.galdanor.alertme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.GetDevicesCommand;
import uk.co.galdanor.alertme.dal.command.GetWidgetsSubscriptionCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.SessionResource_VM40;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.fragments.LoginAlertFragment;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.HandyUtils;
import uk.co.galdanor.alertme.utils.IrisCache;
import uk.co.galdanor.alertme.utils.MyTimeUtils;

public class LoginActivity extends ActionBarActivity implements LoginTaskInterface {

	private static final String TAG = "LoginActivity";
	public static final String ANDROID_LOGIN = "Android";

	/**
	 * Intent extra key for the boolean passed to startHostActivity: true after a manual,
	 * tariff-dialog or test-drive login, and false after the automatic login from a stored
	 * session.
	 */
	public static final String MANUAL_LOGIN_EXTRA = AlertMeApplication.PACKAGE + ".CHECK_WIDGETS";


	/**
	 * Prefix joined with the dialog id in showAlertFragmentDialog, so each error kind gets its own
	 * fragment tag; an id of 3 gives "error-dialog-3".
	 */
	private static final String TAG_ERROR_DIALOG = "error-dialog-";
	/**
	 * Single tag shared by showLoginProgressDialog and dismissLoginProgressDialog, so the dismiss
	 * can find the fragment again.
	 */
	private static final String TAG_LOGIN_PROGRESS_DIALOG = "login-progress-dialog";

	private EditText mUsernameText;
	private EditText mPasswordText;

	/**
	 * Running LoginTask or SecondaryUserLoginTask, kept so onPause can cancel it; it is null once
	 * onPause has cancelled it.
	 */
	private AsyncTask<String, Void, String> mLoginTask;

	/**
	 * Username UserManager stored at the last login, read in onCreate. LoginTask compares the
	 * typed name with it and clears cached dashboard data only when the two differ.
	 */
	public static String cachedUserName;
	/**
	 * Set when the login button is pressed and reset to 0 when a field is empty; nothing else in
	 * this class reads it.
	 */
	public static long loginTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mUsernameText = (EditText) findViewById(R.id.login_username_field);
		mPasswordText = (EditText) findViewById(R.id.login_password_field);

		// Plain text with no suggestions, so the keyboard offers no completions for the username.
		mUsernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The Done key on the password keyboard submits like the button. Other actions
				// return false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					executeLogin();
					return true;
				}
				return false;
			}
		});

		final UserManager mUserManager = ((AlertMeApplication)getApplication()).getUserManager();

		//get username from cache
		cachedUserName = mUserManager.getCachedUsername(this);


		findViewById(R.id.login_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				LoginActivity.loginTime=MyTimeUtils.getCurrentime();

				// Hides the soft keyboard before login starts. getCurrentFocus can return null,
				// and then nothing is hidden.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(imm != null) {
					View focus = getCurrentFocus();
					if(focus != null) {
						imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
					}
				}				

				executeLogin();
			}
		});

		final AlertMeApplication app = (AlertMeApplication) getApplication();
		// Automatic login when a session is already stored, so the form is skipped.
		if (app.getUserManager().isLoggedIn()) {
			//a stored test drive session is logged out unless the host's events list is expanded
			if (app.getUserManager().isTestDrive() && !WidgetsHostActivity.isEventslistExpand) {
				// After logOut the form stays on screen for a normal login.
				app.getUserManager().logOut();
			} else {
				// false tells the host this was not a manual login. finish() has been requested,
				// but the analytics calls below still run.
				startHostActivity(false, null);

				EasyTracker.getInstance().setContext(this);		//set google analytics context
				EasyTracker.getTracker().setAppVersion(HandyUtils.getAppVersionName(this));
				EasyTracker.getTracker().setCustomDimension(1, String.valueOf(app.getUserManager().getPrimaryUserId()));
				EasyTracker.getTracker().sendEvent("login", "success", "auto", 1l);
			}

		}

		//clear username and password fields
		ImageView clearUsernameImage=(ImageView)findViewById(R.id.login_clear_username);
		ImageView clearPasswordImage=(ImageView)findViewById(R.id.login_clear_password);

		clearUsernameImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUsernameText.setText("");

			}
		});

		clearPasswordImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPasswordText.setText("");

			}
		});

		//sign up
		View signupButton = findViewById(R.id.login_signup);
		if (signupButton != null) {
			signupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle(R.string.login_signup_alert_title);
					builder.setMessage(R.string.login_signup_alert_message);
					builder.setPositiveButton(R.string.login_error_alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the sign-up address in a browser.
							// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops that activity from this
							// task when the task is reset from the launcher.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(getString(R.string.signup_url)));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
						}
					});
					builder.setNegativeButton(R.string.login_signup_alert_cancel, null);
					builder.create().show();					
				}
			});
		}

		//test drive
		View testDriveButton = findViewById(R.id.login_test_drive);
		if (testDriveButton != null) {
			testDriveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("login", "success", "test", 1l);
					runTestDrive();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().setAppVersion(HandyUtils.getAppVersionName(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Test drive makes no network call. It resets the dashboard cache and UserManager's widget and
	 * device data, marks a test-drive login, then opens the host with checkWidgets true.
	 */
	protected void runTestDrive() {
		final UserManager mUserManager = ((AlertMeApplication)getApplication()).getUserManager();
		ClearCache();
		mUserManager.clearCacheWidgets();							//clear cached widgets on each logIn
		mUserManager.clearDevicesData();
		mUserManager.loginTestDrive();
		
		startHostActivity(true, null);
	}

	/**
	 * Called from LoginTask.onPostExecute with success equal to result == null. On success there
	 * are three branches: a second login for a secondary user without hubs, a tariff prompt, or
	 * opening the host.
	 */
	protected void onLoginResult(boolean success, String message) {
		if (!success) {
			AlertMeLog.e(TAG, message);

			// message is non-null here because success is false only when the task returned a
			// string, and showLoginErrorDialog needs a non-null message.
			showLoginErrorDialog(message, true);

		} else {
			UserManager userManager = ((AlertMeApplication)getApplication()).getUserManager();

			//check if the secondary user has active hub mapping to his caller/primary or not
			//then login into the secondary user, with no need to hub configuration.
			if (!userManager.isPrimary() && !userManager.getHasHubs()) {
				
				// LoginTask set hasHubs to false when hubIds was empty for a non-primary user. The
				// credentials are kept as secondary ones, and the new task replaces mLoginTask so
				// onPause can still cancel it. Arguments are the full username and the primary
				// user id as text.
				int primaryUserID = userManager.getPrimaryUserId();
				String thisUserName = userManager.getFullUsername();
				userManager.setSecondaryUserName(thisUserName);
				userManager.setSecondaryPassword(userManager.getPassword());
				
				mLoginTask = new SecondaryUserLoginTask(getApplicationContext(), LoginActivity.this);
				mLoginTask.execute(new String[] { thisUserName, String.valueOf(primaryUserID) });

			} else if (userManager.isSnSTariffSupported() && !userManager.isSnSTariff()) {
				// Both choices end the flow: the positive button opens the host, and the negative
				// button logs out and leaves the form.
				showTariffDialog();		
			} else {
				// Dimension 1 holds "TestDrive" for test-drive sessions and the primary user id
				// otherwise.
				EasyTracker.getTracker().setCustomDimension(1, userManager.isTestDrive()? "TestDrive" : String.valueOf(userManager.getPrimaryUserId()));
				EasyTracker.getTracker().sendEvent("login", "success", "manual", 1l);
				startHostActivity(true, null);
			}
		}
	}
	
	private void showTariffDialog() {
		SpannableString messageStr = new SpannableString(getString(R.string.tariff_dialog_message));
		// Linkify.ALL makes web addresses, email addresses and phone numbers in the message into
		// spans.
		Linkify.addLinks(messageStr, Linkify.ALL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tariff_dialog_title);
		builder.setMessage(messageStr);
		//positive
		builder.setPositiveButton(R.string.tariff_dialog_positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startHostActivity(true, null);
			}
		});
		//negative
		builder.setNegativeButton(R.string.tariff_dialog_negative, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertMeApplication)getApplication()).getUserManager().logOut();
			}
		});
		
		AlertDialog dialog = builder.create();
		
		// show() must come first: an AlertDialog builds its views when shown, so the message view
		// cannot be found before. LinkMovementMethod makes the spans tappable, and the colour is
		// pinned to the default of its colour list so it no longer changes with the view's state.
		dialog.show();
		                          
		TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		messageTextView.setTextColor(messageTextView.getTextColors().getDefaultColor());
	}

	@Override
	public void startHostActivity(boolean checkWidgets, String message) {	
		Intent intent = new Intent(this, WidgetsHostActivity.class);
		intent.putExtra(MANUAL_LOGIN_EXTRA, checkWidgets);
		
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen cancels the running task and hides its progress dialog. cancel(true)
		// interrupts the worker, and AsyncTask then calls onCancelled instead of onPostExecute, so
		// onLoginResult never runs for it.
		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			dismissLoginProgressDialog();
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
	}

	/**
	 * The empty check uses the raw text, but the username sent is trimmed: "  bob " is sent as
	 * "bob", and a username of only spaces passes the check and is sent as "". The password is
	 * never trimmed. The cached username is stored without trimming.
	 */
	private void executeLogin() {
		String username = mUsernameText.getText().toString();
		String password = mPasswordText.getText().toString();

		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_EMPTY);
			loginTime=0;
			return;
		}

		mLoginTask = new LoginTask();
		// Argument order is username, password, caller; doInBackground reads them by index 0, 1
		// and 2.
		mLoginTask.execute(new String [] {mUsernameText.getText().toString().trim(), mPasswordText.getText().toString(), ANDROID_LOGIN});
		AlertMeApplication application=(AlertMeApplication)this.getApplication();
		application.getUserManager().setCachedUsername(this, mUsernameText.getText().toString());
	}
	
	/**
	 * Splits disallowedVersions on ';' and returns "disallowedVersion" if any non-empty entry
	 * equals applicationVersion, otherwise null. With "1.2;1.3;" and version "1.3" the result is
	 * "disallowedVersion"; the empty entry after the last ';' is skipped. disallowedVersions must
	 * be present, since split is called on it.
	 */
	public static String checkVersion( Bundle result )
	 {
		String appVersion=result.getString("applicationVersion");
		String disAllowedVersions=result.getString("disallowedVersions");
		String[] disAllowedVersionsArray= disAllowedVersions.split(";");
		
		String errorMsg=null;
		for(String errorStr : disAllowedVersionsArray){
			if(!TextUtils.isEmpty(errorStr)){
				//check if this error is for current app version
				if(errorStr.equals(appVersion))
					errorMsg="disallowedVersion";
			}
		}
		return errorMsg;
	 }

	@Override
	public void showLoginProgressDialog() {
		LoginAlertFragment.newDialog(LoginAlertFragment.DIALOG_LOGIN_PROGRESS).show(getSupportFragmentManager(),
				TAG_LOGIN_PROGRESS_DIALOG);
	}

	@Override
	public void dismissLoginProgressDialog() {
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_LOGIN_PROGRESS_DIALOG);
		if (dialog != null) {
			// Allowing state loss lets this run from onPause or onPostExecute after the activity's
			// state is saved, where a plain dismiss would throw IllegalStateException.
			dialog.dismissAllowingStateLoss();
		}
	}

	private void showAlertFragmentDialog(int id) {
		LoginAlertFragment.newDialog(id).show(getSupportFragmentManager(),
				TAG_ERROR_DIALOG + id);
	}

	/**
	 * Does nothing in this activity; it exists only to satisfy the interface.
	 */
	@Override
	public void stopCommandsUpdates() {
		
	}

	/**
	 * Lets code that holds only the interface close this screen.
	 */
	@Override
	public void finishSelf() {
		finish();
	}
	
	@Override
	public void showLoginErrorDialog(String message, boolean autologin) {

		// Maps server error codes to LoginAlertFragment ids. Unrecognised codes fall back to UNKNOWN,
		// the same as IRIS_SHUTDOWN. message must be non-null, and autologin is not read.
		if (message.equals("WRONG_PASSWORD")
				|| message.equals("NO_SUCH_USER")
				|| message.equals("INVALID_PARAMETER")
				|| message.equals("USERNAME_PASSWORD_ERROR")) {
			// Analytics events are sent only for this branch and for ACCOUNT_LOCKED, network_error
			// and HUB_ABSENT; the other codes only show a dialog.
			EasyTracker.getTracker().sendEvent("login", "fail", "authentication", 1l);
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_AUTH);
		} else if (message.equals("ACCOUNT_LOCKED")) {
			EasyTracker.getTracker().sendEvent("login", "fail", "account locked", 1l);
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_LOCK);
		} else if (message.equals("CANNOT_CREATE_SESSION")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_SESSION);
		} else if (message
				.equals("TOKENS_ARE_NOT_COMPATIBLE_WITH_LOGIN")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_TOKENS);
		} else if (message.equals("network_error")) {
			EasyTracker.getTracker().sendEvent("login", "fail", "network access", 1l);
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_NETWORK);
		} else if (message.equals("applicationVersionError")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_VERSION);
		} else if (message.equals("disallowedVersion")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_VERSION_DISALLOWED);
		} else if (message.equals("ACCOUNT_DISABLED")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_HUB_DEACTIVATED);
		} else if (message.equals("HUB_NOT_CONFIGURED")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_HNOT_CONFIGURED);
		}else if (message.equals("HUB_ABSENT")) {
			EasyTracker.getTracker().sendEvent("login", "fail", "hub is missing", 1l);
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_HUB_MISSING);
		} else if (message.equals("IRIS_SHUTDOWN")) {
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_UNKNOWN);
		} else {//other errors
			showAlertFragmentDialog(LoginAlertFragment.DIALOG_LOGIN_ERROR_UNKNOWN);
		}
	}
	
	 /**
	  * Resets every dashboard value in IrisCache to a placeholder ("--", an empty or default
	  * label, or a default icon), then sets the first-run flag. Both runTestDrive and LoginTask
	  * call it, the latter when the username has changed.
	  */
	 private void ClearCache(){
			
			//clear cache
			IrisCache.setWidgetsIcon(this, false);
			IrisCache.setDashboardControlWidgetOnCount(this, "--");
			IrisCache.setDashboardControlWidgetOffCount(this, "--");
			IrisCache.setDashboardAlarmWidgetAlarmStateLabel(this, "");
			IrisCache.setDashboardAlarmWidgetAlarmIcon(this, 0);
			IrisCache.setDashboardThermostatNow(this, "--");
			IrisCache.setDashboardThermostatTarget(this, "--");
			IrisCache.setDashboardHistoryDate1(this, "");
			IrisCache.setDashboardHistoryDate2(this, "");
			IrisCache.setDashboardHistoryDate3(this, "");
			IrisCache.setDashboardHistoryTime1(this, "");
			IrisCache.setDashboardHistoryTime2(this, "");
			IrisCache.setDashboardHistoryTime3(this, "");
			IrisCache.setDashboardHistoryTitle1(this, "");
			IrisCache.setDashboardHistoryTitle2(this, "");
			IrisCache.setDashboardHistoryTitle3(this, "");
			IrisCache.setDashboardCameraActiveCount(this, "--");
			IrisCache.setDashboardCameraActiveCountLabel(this, "Active cameras");
			IrisCache.setDashboardCareStateLabel(this, "No data");
			IrisCache.setDashboardCareTriggerMessage(this, "");
			IrisCache.setDashboardLocksActiveCount(this, "--");
			IrisCache.setDashboardLocksInactiveCount(this, "--");
			IrisCache.setDashboardLocksMessageLabel(this, "");
			IrisCache.setDashboardLocksMessageLabelVisibility(this, View.GONE);
			IrisCache.setDashboardPetDoorsWidgetIcon(this, R.drawable.dashboard_petdoors_icon);
			IrisCache.setDashboardPetDoorsStatusLabel(this, "");
			IrisCache.setDashboardTemperatureInside(this, "--");
			IrisCache.setDashboardTemperatureOutside(this, "--");
			IrisCache.setDashboardElectricityUsageCount(this, "--");
			IrisCache.setDashboardElectricityUsageCountSymbol(this, "");
			IrisCache.setDashboardElectricityCostCount(this, "--");
			IrisCache.setDashboardWhoAtHomeNowCount(this, "--");
			IrisCache.setDashboardWhoAtHomeNowCountLabel (this, "People are at home");
			
			//store 1st time run parameter to true, notify the app that we run 1st time        		
    		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
    		// commit() writes at once and blocks until the write finishes.
    		settings.edit().putBoolean("my_first_time", true).commit();
			
		}

	/**
	 * Returns null on success, or an error code that onPostExecute passes on to onLoginResult. Any
	 * failure path calls userManager.logOut() before returning.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			String errMessage = null;

			Bundle in = new Bundle();
			in.putString("username", args[0]);
			in.putString("password", args[1]);
			in.putString("caller", args[2]);

			UserManager userManager = ((AlertMeApplication) getApplication()).getUserManager();

			// Credentials go into UserManager before the request is sent.
			userManager.setUsername(in.getString("username"));
			userManager.setPassword(in.getString("password"));

			SessionResource_VM40 resource = new SessionResource_VM40(getApplicationContext());
			Bundle results = resource.post(in);

			// A task cancelled during the post logs out and returns null. onPostExecute is not
			// called, so no result is reported.
			if (isCancelled()) {
				userManager.logOut();
				return null;
			}

			boolean error = results.getBoolean(DALConstants.PARAM_ERROR, false);

			AlertMeLog.d(TAG, "Session error: " + error);

			if (error) {
				errMessage = results.getString(DALConstants.PARAM_ERROR_MESSAGE);
				// If the error has no message, the localized unknown-reason string is used, which
				// showLoginErrorDialog routes to the unknown-error dialog.
				if (errMessage == null) {
					errMessage = getString(R.string.login_error_reason_unknown);
				}
				userManager.logOut();
			} else {

				// A missing isSecondary reads as false, so the user counts as primary.
				userManager.setPrimary(!results.getBoolean("isSecondary"));
				userManager.setSecondary(results.getBoolean("isSecondary"));
				int userID = results.getInt("userId");
				String sessionID = results.getString("ApiSession");

				boolean isStandAlone = results.getBoolean("standalone", false);

				userManager.setStandalone(isStandAlone);
				userManager.setUserId(userID);
				userManager.setSessionId(sessionID);

				userManager.setPrimaryUserId(results.getInt("primaryUserID"));
				userManager.setuserFirstName(results.getString("primaryUserFirstName"));
				userManager.setUserUtcOffset(results.getInt("userUtcOffset"));

				// The first hub id is the primary hub, and the literal "false" means the hub is
				// not configured. With an empty array, a secondary user succeeds with hasHubs
				// false, which triggers the second login in onLoginResult; a primary user gets
				// HUB_ABSENT.
				String[] keys = results.getStringArray("hubIds");
				if (keys.length > 0) {
					String primaryKey = keys[0];
					if ("false".equals(primaryKey)) {
						userManager.logOut();
						return "HUB_NOT_CONFIGURED";
					} else {
						userManager.setHub(primaryKey);
						userManager.setPrimaryHub(primaryKey);

						// Overwrites the primary fields with this login's own user id, session and
						// credentials, replacing the primaryUserID value set above.
						userManager.setUserId(userID);
						userManager.setSessionId(sessionID);
						userManager.setPrimaryUserName(in.getString("username"));
						userManager.setPrimaryUserId(userID);
						userManager.setPrimaryPassword(in.getString("password"));
						userManager.setPrimarySession(sessionID);
						
						//Save the paid/free account
						userManager.setPremium(results.getBoolean("isPremium", false));
						
						//Check whether the user accepted the latest terms and conditions
						String latestText = results.getString("latestText");						
						Float latestUserAgreedVersion = results.getFloat("latestAcceptedVersion"); //version agreed by user
						Float latestVersion = results.getFloat("latestVersion");//latest TOC version from server
						
						// getFloat gives 0.0 for a missing key, so when both versions are missing
						// they match and the terms count as agreed. With agreed 2.0 and latest 3.0
						// they differ, so the text and version are saved, and shouldShow defaults
						// to true.
						boolean latestVersionNumsMatches = latestUserAgreedVersion.compareTo(latestVersion) == 0;
						userManager.setTocAgreed(latestVersionNumsMatches);
						
						if(!latestVersionNumsMatches)
						{
							userManager.setLatestTOCText(latestText);
							userManager.setTOCLatestVersion(latestVersion);
							userManager.setTOCShouldShow(results.getBoolean("shouldShow", true));
						}

						// Compares the untrimmed field text with the name read in onCreate. If it
						// is the same user, cached widgets and devices are kept and nothing more
						// is fetched.
						if(!mUsernameText.getText().toString().equals(cachedUserName)){
							//clear cache widgets from previous successful user login
							//if username has been changed (i.e. different/new username compared to cached username)
							ClearCache();
							userManager.clearCacheWidgets();							//clear cached widgets on each logIn
							userManager.clearDevicesData();
							
							//fetch widgets and devices
							if (results.getStringArray("widgets") == null) {

								Bundle widgetsArguments = new Bundle();
								try {
									Bundle widgetsResults = new GetWidgetsSubscriptionCommand().execute(getApplicationContext(), widgetsArguments);

									error = widgetsResults.getBoolean(DALConstants.PARAM_ERROR, false);
									if (error) {

										userManager.logOut();
										return widgetsResults.getString(DALConstants.PARAM_ERROR_REASON);
									} else {
										userManager.setCachedWidgets(widgetsResults.getStringArray("widgets"));
										userManager.setWidgets(widgetsResults.getStringArray("widgets"));
									}

								} catch (CommandExecutionException e) {

									userManager.logOut();
									AlertMeLog.e(TAG, "Failed loading widgets", e);
									return getString(R.string.login_error_reason_unknown);
								}
							} else {
								userManager.setCachedWidgets(results.getStringArray("widgets"));
								userManager.setWidgets(results.getStringArray("widgets"));
							}
								
								//fetch devices
								Bundle devicesArguments = new Bundle();
								try {
									Bundle widgetsResults = new GetDevicesCommand().execute(getApplicationContext(), devicesArguments);

									error = widgetsResults.getBoolean(DALConstants.PARAM_ERROR, false);
									if (error) {
										userManager.logOut();
										return widgetsResults.getString(DALConstants.PARAM_ERROR_REASON);
									}

								} catch (CommandExecutionException e) {
									userManager.logOut();
									AlertMeLog.e(TAG, "Failed loading devices", e);
									return getString(R.string.login_error_reason_unknown);
								} 

						}

					}
				} else if (!userManager.isPrimary()) {
					userManager.setHasHubs(false);
					// A null result means success, so onLoginResult takes the secondary-user
					// branch.
					errMessage = null;
				} else {
					userManager.logOut();
					errMessage = "HUB_ABSENT";
				}
			}
			return errMessage;
		}

		@Override
		protected void onPreExecute() {
			showLoginProgressDialog();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel, so the progress dialog still closes.
			dismissLoginProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoginProgressDialog();
			// This guards against a cancel that arrives too late to stop onPostExecute; a
			// cancelled task never reports a result.
			if (!isCancelled()) {
				onLoginResult(result == null, result);
			}
		}
	}
}
