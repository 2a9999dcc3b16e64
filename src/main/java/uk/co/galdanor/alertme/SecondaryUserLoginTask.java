/*
 * Switches the signed-in account to the user of a chosen hub, or back to the primary user, on a
 * background thread. onPreExecute shows a progress dialog and stops command updates.
 * doInBackground then saves the current login held in UserManager, clears it and either logs into
 * test drive or runs a chain of session, version, hub, widgets and devices requests. Any failure
 * puts the saved login back through tryToLogout. doInBackground returns null on success or an
 * error text, and onPostExecute uses that result to show an error dialog or open the host screen.
 */
package uk.co.galdanor.alertme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.GetDevicesCommand;
import uk.co.galdanor.alertme.dal.command.GetWidgetsSubscriptionCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.SessionResource;
import uk.co.galdanor.alertme.dal.dao.resources.VersionsResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.HubsResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.AlertMeLog;

/**
 * The String result is an error message or error code, and null means the switch succeeded.
 */
public class SecondaryUserLoginTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Set in doInBackground and read later in onPostExecute, where it picks the analytics event
	 * and is passed to the error dialog.
	 */
	private boolean isPrimaryUser;

	private UserManager userManager;
	
	/**
	 * Snapshot of the login taken before logout; tryToLogout writes these values back if any step
	 * fails.
	 */
	private String oldUserName;
	private String oldPassword;
	private int oldUserId;
	private String oldSessionId;
	private String oldHubName;
	private String oldHubId;
	private boolean oldIsPrimary;
	
	private Context mContext;
	private LoginTaskInterface mTargetActivity;
	private static String TAG = "SecondaryUserLoginTask";
	
	public SecondaryUserLoginTask(Context context, LoginTaskInterface targetActivity) {
		mContext = context;
		this.mTargetActivity = targetActivity;
	}
	
	@Override
	protected void onPreExecute() {
	    mTargetActivity.showLoginProgressDialog();
	    mTargetActivity.stopCommandsUpdates();
	}
	
	private Context getApplicationContext() {
        return mContext;
    }


	@Override
	protected String doInBackground(String... params) {
		
	    // Assigned here rather than in the constructor, so onCancelled has to check it for null
	    // when the task is cancelled before this runs.
	    userManager = AlertMeApplication.getApplication(
				mContext).getUserManager();
	    
	    // Remember the current login so it can be restored on failure
	    oldUserName = userManager.getFullUsername();
	    oldPassword = userManager.getPassword();
	    oldUserId = userManager.getUserId();
	    oldSessionId = userManager.getSessionId();
	    oldHubId = userManager.getHub();
	    oldHubName = userManager.getHubName();
	    oldIsPrimary = userManager.isPrimary();
	    
	    
	    // Primary credentials are read before logout() clears the user data, and are written back
	    // below when the target hub belongs to the primary user.
	    String primHubName = userManager.getPrimaryHubName();
	    String primUsername = userManager.getPrimaryUserName();
	    String primPassword = userManager.getPrimaryPassword();
	    int primUserId = userManager.getPrimaryUserId();
	    
		 
		// Callers pass the hub name first and the hub id second; in test drive the id must parse
		// as an int, or parseInt throws.
		String hub_id = params[1];
		String hub_name = params[0];

		boolean isTestDrive = userManager.isTestDrive();
		isPrimaryUser = userManager.isPrimaryUser(hub_id);

		// The stored data is cleared and marked invalid before any request is made; only a full
		// success or the test drive path sets it valid again.
		logout(isPrimaryUser);

		                              
		// Test drive makes no network calls and returns null, so onPostExecute treats it as a
		// successful login.
		if (isTestDrive) {
			runTestDrive(isPrimaryUser, hub_name, Integer.parseInt(hub_id));
			return null;
		}
		else {
    		Bundle res = null;

    		// Post to session
    		Bundle sessionData = getSessionData(isPrimaryUser, primUsername, userManager.stripUsername(userManager.getUsername()), primPassword, hub_id);
    		res = new SessionResource(getApplicationContext()).post(sessionData);

    		// Cancellation is checked only here, after the session request, and the old login is
    		// restored before returning.
    		if (isCancelled()) {
    			tryToLogout(isPrimaryUser);
    			return null;
    		}

    		String error = getError(res);
    		// When there is no error the conditional evaluates to Boolean false, so the log shows
    		// "false" rather than null.
    		AlertMeLog.w(TAG, "Session error: "+(error == null ? error != null : error));
    		if (error != null) {
            	tryToLogout(isPrimaryUser);
    			return error;
    		}
    		
    		final String name = res.getString("username");
    		final int id = res.getInt("userId");
    		final String apiSession = res.getString("ApiSession");
    		final String[] hubs = res.getStringArray("hubIds");
    		final String accessLevel = res.getString("accessLevel");
    		final boolean alarmControl = res.getBoolean("allowAlarmControl", false);
    		final boolean isPremium = res.getBoolean("isPremium");

    		// A session without hub ids is reported with the "HUB_ABSENT" code instead of a server
    		// message.
    		if(hubs == null || hubs.length <= 0) {
    			AlertMeLog.e(TAG, "Session error: can not get hub id");
    			tryToLogout(isPrimaryUser);
    			return "HUB_ABSENT";
    		}

    		// Only the first hub id is used, even when the session returns several.
    		String hub = hubs[0];

    		// Both branches store the clean username; switching back to the primary also rewrites
    		// the primary credentials and saves the new session as the primary session.
    		if (!isPrimaryUser) {
    			userManager.setCleanUsername(name);
    		} else {
    			userManager.setCleanUsername(name);
    			userManager.setPassword(primPassword);
    			userManager.setPrimaryHubName(primHubName);
    			userManager.setPrimaryUserName(primUsername);
    			userManager.setPrimaryUserId(primUserId); 
    			userManager.setPrimaryPassword(primPassword); 
    			userManager.setPrimaryHub(hub);
    			userManager.setPrimarySession(apiSession);
    		}
    		userManager.setPrimary(isPrimaryUser);
    		userManager.setUserId(id);
    		userManager.setSessionId(apiSession);
    		userManager.setHub(hub);
    		userManager.setAllowAlarmControl(alarmControl);
    		userManager.setPremium(isPremium);
    		
    		// Only the exact value "READ_ONLY" makes the user read-only; a null or empty access
    		// level leaves full access.
    		if(!TextUtils.isEmpty(accessLevel)) {
	    		userManager.setReadOnly("READ_ONLY".equals(accessLevel));
    		} else {
    			userManager.setReadOnly(false);
    		}

    		Bundle data = new Bundle();
    		data.putString("userId", userManager.getUsername());
    		data.putString("hubId", hub);

    		// The version step can fail twice: first with a request error, then with a rejection
    		// from LoginActivity.checkVersion.
    		res = new VersionsResource(getApplicationContext()).get(data);

    		error = getError(res);
    		AlertMeLog.w(TAG, "Version error: "+(error == null ? error != null : error));
    		if (error != null) {
    			tryToLogout(isPrimaryUser);
    			return error;
    		}
    		String error1 = LoginActivity.checkVersion(res);

    		if (error1 != null) {
    			AlertMeLog.e(TAG, "Failed version check: " + error1);
    			tryToLogout(isPrimaryUser);
    			return error1;
    		}

    		Bundle info = new Bundle();
    		info.putString("username", userManager.getUsername());
    		info.putString("hubId", hub);

    		res = new HubsResource(getApplicationContext()).get(info);

    		error = getError(res);
    		AlertMeLog.w(TAG, "Hub error: "+(error == null ? error != null : error));
    		if (error != null) {
    			tryToLogout(isPrimaryUser);
    			return error;
    		}

    		String hubName = HubsResource.getHubName(res);

    		userManager.setHubName(hubName);

    		try {
    			// A CommandExecutionException is reported as "network_error" instead of a server
    			// message, and the same holds for the devices request below.
    			res = new GetWidgetsSubscriptionCommand().execute(getApplicationContext(), new Bundle());
    			error = getError(res);
    			AlertMeLog.w(TAG, "Widgets error: "+(error == null ? error != null : error));
    			if (error != null) {
    				tryToLogout(isPrimaryUser);
                	return error;
    			}

    			userManager.setWidgets(res.getStringArray("widgets"));
    		} catch (CommandExecutionException e) {
    			AlertMeLog.e(TAG, "Failed loading widgets", e);
    			tryToLogout(isPrimaryUser);
    			return "network_error";
    		}

    		// Load initial devices on the background thread, before the task completes
    		try {
    			res = new GetDevicesCommand().execute(getApplicationContext(), new Bundle());
    			error = getError(res);
    			AlertMeLog.w(TAG, "Devices error: "+(error == null ? error != null : error));
    			if (error != null) {
    				tryToLogout(isPrimaryUser);
    				return error;
    			}
    		} catch (CommandExecutionException e) {
    			AlertMeLog.e(TAG, "Failed loading devices", e);
    			tryToLogout(isPrimaryUser);
    			return "network_error";
    		}

    		// Reached only after every request has succeeded, so the data becomes valid again and
    		// the hub switch flag is reset.
    		userManager.setInvalid(false);
    		WidgetsHostActivity.isSwitchingHub = false;

    		return null;
        }
	}

	@Override
	protected void onCancelled() {
		AlertMeLog.e(TAG, "LoginTask cancelled");
		if (userManager != null) {
			userManager.setInvalid(false);
		}
		try {
			mTargetActivity.dismissLoginProgressDialog();
		} catch (IllegalArgumentException ignored) {
			// Dismissing the progress dialog may fail; the exception is ignored
		}
	}
	
	@Override
	protected void onPostExecute(String error) {
		AlertMeLog.e(TAG, "LoginTask(): error = "+ (error != null) +" isCancelled() = " + isCancelled());
		// A cancelled task does nothing here, because onCancelled has already dismissed the
		// dialog.
		if (!isCancelled()) {
		    
		    try {
				mTargetActivity.dismissLoginProgressDialog();
			} catch (IllegalArgumentException ignored) {
				// Dismissing the progress dialog may fail; the exception is ignored
			}

			if (error != null) {
			    mTargetActivity.showLoginErrorDialog(error, isPrimaryUser);
			} else {
			    // The event action depends on direction: "secondary_login" when moving to another
			    // user's hub, "secondary_logout" when returning to the primary user.
			    if (!isPrimaryUser) {
                    EasyTracker.getTracker().sendEvent("secondary_users",
                        "secondary_login", "", (long)1);
			    }
			    if (isPrimaryUser) {
                    EasyTracker.getTracker().sendEvent("secondary_users",
                        "secondary_logout", "", (long)1);
			    }
			    mTargetActivity.startHostActivity(true, null);
				mTargetActivity.finishSelf();
				System.gc();
			}
		}
	}
	
	/**
	 * Puts back the snapshot taken at the start of doInBackground and clears the app cookie store,
	 * so no cookies from the failed session stay. The invalid flag is left unchanged.
	 */
	private void tryToLogout(boolean isPrimaryUser) {
	    
	    userManager.setUsername(oldUserName);
	    userManager.setPassword(oldPassword);
	    userManager.setUserId(oldUserId);
	    userManager.setHub(oldHubId);
	    userManager.setHubName(oldHubName);
	    userManager.setSessionId(oldSessionId);
	    userManager.setPrimary(oldIsPrimary);
	    
        AlertMeApplication.getApplication(mContext)
            .getAlertMeCookieStore().clear();
	    
	}
	
    /**
     * Must run after the snapshot and the primary credential reads in doInBackground, since it
     * clears the user data.
     */
    private void logout(boolean isPrimaryUser) {
        
        userManager.clearData();
        userManager.setInvalid(true);
	}
    
    private void runTestDrive(boolean isPrimaryUser, String hub_name,
        int hub_id) {
        if (!isPrimaryUser) {
            userManager.logintoTestDrive(hub_name, hub_id);
        } else {
            userManager.loginTestDrive();
        }
		userManager.setInvalid(false);
		
    }
    
    /**
     * Builds the session request from the hub id, the username and a fixed request_id of 2; the
     * other parameters are not read.
     */
    private Bundle getSessionData(boolean isPrimaryUser, String primUsername, 
            String username, String primPassword, String hubId) {
        Bundle data = new Bundle();
        data.putString("userId", hubId);
        data.putString("username", username);
        data.putInt("request_id", 2);
        
        return data;
    }
	
	/**
	 * Returns null when the error flag is missing or false. Otherwise it uses the error message,
	 * then the error reason, then a localized "unknown" string; for example, a bundle with only
	 * the flag and a reason returns that reason.
	 */
	private String getError(Bundle res) {
		final boolean error = res.getBoolean(DALConstants.PARAM_ERROR, false);
		if (!error) {
			return null;
		}
		String message = res.getString(DALConstants.PARAM_ERROR_MESSAGE);
		if (message == null) {
			message = res.getString(DALConstants.PARAM_ERROR_REASON);
		}

		if (message == null) {
			message = mContext.getString(R.string.login_error_reason_unknown);
		}
		return message;
	}
}
