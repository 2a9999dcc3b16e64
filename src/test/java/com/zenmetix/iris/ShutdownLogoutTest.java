package com.zenmetix.iris;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;
import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.WidgetsHostActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * When the platform reports its shutdown, the next screen refresh fails to log in again and the
 * host, on its next resume, logs the user out to the login screen.
 */
public class ShutdownLogoutTest extends WidgetJobs {

	@Test
	public void shutdownLogsTheUserOutOnResume() {
		IrisWidgetHostActivity host = logInToHost("alice");
		server.shutdown = true;
		try {
			pass(10);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return WidgetsHostActivity.isShutdown;
				}
			});
		} finally {
			server.shutdown = false;
		}
		assertTrue(alertMe().getUserManager().isLoggedIn());

		leave(host);
		comeBack(host, null);
		assertFalse(alertMe().getUserManager().isLoggedIn());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		IrisLoginActivity login = next(host, IrisLoginActivity.class);
		assertTrue(shown(login.findViewById(uk.co.galdanor.alertme.R.id.login_button_login)));
	}

	@Test
	public void lapsedSessionIsRenewedWithoutLoggingOut() {
		IrisWidgetHostActivity host = logInToHost("alice");
		final int logins = logins();
		// The server no longer knows the app's session.
		alertMe().getAlertMeCookieStore().clear();
		pass(10);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logins() > logins;
			}
		});
		settle();
		assertFalse(WidgetsHostActivity.isShutdown);

		leave(host);
		comeBack(host, null);
		assertTrue(alertMe().getUserManager().isLoggedIn());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	private static int logins() {
		return Collections.frequency(server.requests(), "POST /v5/login");
	}
}
