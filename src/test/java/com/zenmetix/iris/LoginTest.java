/*
 * Tests login and logout against the fake server. It covers logging in from the login screen and
 * the error dialogs for empty fields, refused credentials and each server failure code. It also
 * covers resuming a stored session without a new login request, the test drive sending no
 * requests, and picking the server URL from the username or a system property. Tests compare sizes
 * or slices of the server's request log to tell which requests a step sent. errorShown waits for
 * the alert, reads its message and dismisses it, so the next attempt can raise a fresh dialog.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	@Test
	public void logInShowsTheUsersWidgetsAsTabs() {
		IrisWidgetHostActivity host = logInToHost("alice");
		assertTrue(alertMe().getUserManager().isLoggedIn());
		assertTrue(server.requests().contains("POST /v5/login"));
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.host_tabs);
		// Sixteen tabs is the count expected after this login, after a resumed session and in the
		// test drive alike.
		assertEquals(16, tabs.getChildCount());
	}

	@Test
	public void anEmptyFieldAWrongPasswordAndAnUnknownUserShowTheirErrors() {
		IrisLoginActivity login = launch();
		// An empty password is caught on the device: the error shows and no login POST is
		// recorded.
		logIn(login, "alice", "");
		assertEquals(app().getString(R.string.login_error_empty), errorShown());
		assertFalse(server.requests().contains("POST /v5/login"));

		logIn(login, "alice", "wrong");
		assertEquals(app().getString(R.string.login_error_authentication), errorShown());
		// An unknown user gets the same message as a wrong password.
		logIn(login, "carol", "secret");
		assertEquals(app().getString(R.string.login_error_authentication), errorShown());
		assertFalse(alertMe().getUserManager().isLoggedIn());
		// No activity was started, so the user stays on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aStoredSessionLogsStraightInAtTheNextStart() {
		logInToHost("alice");
		// The index where this step's requests begin. Only requests after it are checked, because
		// the first login did send a POST.
		int logins = server.requests().size();

		IrisLoginActivity login = launch();
		// A saved session makes the login screen finish itself and start the host straight away.
		assertTrue(login.isFinishing());
		IrisWidgetHostActivity host = next(login, IrisWidgetHostActivity.class);
		settle();
		assertEquals(16, ((ViewGroup) host.findViewById(R.id.host_tabs)).getChildCount());
		assertFalse(server.requests().subList(logins, server.requests().size()).contains("POST /v5/login"));
	}

	@Test
	public void testDriveOpensTheHostWithoutAServer() {
		// If the size is unchanged at the end, the test drive sent nothing.
		int before = server.requests().size();
		IrisLoginActivity login = launch();
		login.findViewById(R.id.login_test_drive).performClick();
		IrisWidgetHostActivity host = next(login, IrisWidgetHostActivity.class);
		settle();
		assertTrue(alertMe().getUserManager().isTestDrive());
		assertEquals(16, ((ViewGroup) host.findViewById(R.id.host_tabs)).getChildCount());
		assertEquals(before, server.requests().size());
	}

	@Test
	public void logOutReturnsToTheLoginScreenWithTheSessionAndCachesCleared() {
		IrisWidgetHostActivity host = logInToHost("alice");
		// The climate cache is filled before logout, so finding it empty afterwards shows that
		// logout cleared it.
		assertFalse(WidgetCacheManager.loadWidgetCache(app(), WidgetCacheManager.WIDGET_CLIMATE).isEmpty());

		// Finds the logout menu item by its title and clicks it through Robolectric.
		shadowOf(host).clickMenuItem(menuItem(host, app().getString(R.string.android_menu_logout)).getItemId());

		// The host kills the process; under Robolectric that is only recorded.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		IrisLoginActivity login = next(host, IrisLoginActivity.class);
		assertFalse(login.isFinishing());
		assertTrue(shown(login.findViewById(R.id.login_username_field)));
		UserManager userManager = alertMe().getUserManager();
		assertFalse(userManager.isLoggedIn());
		// Logout empties the user's widgets, the preferences file and the cookie store, as well as
		// the widget cache.
		assertEquals(0, userManager.getWidgets().length);
		assertTrue(app().getSharedPreferences(UserManager.PREFERENCES_NAME, 0).getAll().isEmpty());
		assertTrue(alertMe().getAlertMeCookieStore().getCookies().isEmpty());
		assertTrue(WidgetCacheManager.loadWidgetCache(app(), WidgetCacheManager.WIDGET_CLIMATE).isEmpty());

		// The same user logs in again and gets the same tabs.
		host = logInToHost("alice");
		assertEquals(16, ((ViewGroup) host.findViewById(R.id.host_tabs)).getChildCount());
	}

	@Test
	public void eachServerReasonShowsItsDialog() {
		IrisLoginActivity login = launch();
		String[][] reasons = {
				{"WRONG_PASSWORD", "login_error_authentication"},
				{"NO_SUCH_USER", "login_error_authentication"},
				{"INVALID_PARAMETER", "login_error_authentication"},
				{"USERNAME_PASSWORD_ERROR", "login_error_authentication"},
				{"ACCOUNT_LOCKED", "login_error_account_locked"},
				{"CANNOT_CREATE_SESSION", "login_error_unknown"},
				{"TOKENS_ARE_NOT_COMPATIBLE_WITH_LOGIN", "login_error_tokens_used"},
				{"network_error", "login_error_network"},
				{"applicationVersionError", "login_error_version"},
				{"disallowedVersion", "login_error_version_android"},
				{"ACCOUNT_DISABLED", "login_error_hub_deactivated"},
				{"HUB_NOT_CONFIGURED", "login_error_not_configured"},
				{"HUB_ABSENT", "login_error_no_hub"},
				{"IRIS_SHUTDOWN", "login_error_unknown"},
				{"UNKNOWN_ERROR", "login_error_unknown"},
		};
		// Each code is passed straight to the dialog method, and the expected text is found by its
		// resource name. The code is the assertion message, so a failure names the code that went
		// wrong. Several codes share one message.
		for (String[] reason : reasons) {
			login.showLoginErrorDialog(reason[0], true);
			int id = app().getResources().getIdentifier(reason[1], "string", app().getPackageName());
			assertEquals(reason[0], app().getString(id), errorShown());
		}
	}

	@Test
	public void theServerIsChosenByUsernamePrefixOrTheSetting() {
		UserManager userManager = alertMe().getUserManager();
		userManager.setUsername("alice");
		// With the property set, a plain username uses that server with "/v5" appended.
		assertEquals(System.getProperty("alertme.server") + "/v5", userManager.getServerUrl());
		// The "st&" prefix picks the staging server and is stripped from the stored username.
		userManager.setUsername("st&alice");
		assertEquals("https://api.staging.example/v5", userManager.getServerUrl());
		assertEquals("alice", userManager.getUsername());

		// Clearing the property shows the production URL used when no setting exists. The finally
		// block puts the old value back so later tests keep using the fake server.
		String setting = System.clearProperty("alertme.server");
		try {
			userManager = new UserManager(alertMe());
			userManager.setUsername("alice");
			assertEquals("https://api.prod.example/v5", userManager.getServerUrl());
		} finally {
			System.setProperty("alertme.server", setting);
		}
	}

	/** Waits for the error dialog, returns its message and taps OK. */
	private String errorShown() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly;
				// otherwise a login spinner would be taken for the error.
				return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal finish before the caller makes its next
		// attempt.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
}
