package com.zenmetix.iris;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.HomeServer;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A session the server no longer knows: the app logs in again with the stored credentials and retries once. */
public class ReloginTest extends AppTest {
	private static final String LOCKS = "GET /v5/users/alice/widgets/locks";
	/**
	 * Index of the locks tab among the children of the host's tab bar.
	 */
	private static final int TAB_LOCKS = 9;

	@Test
	public void aForgottenSessionLogsInAgainAndTheRequestIsRetried() throws Exception {
		IrisWidgetHostActivity host = logInToHost("alice");
		UserManager userManager = alertMe().getUserManager();
		String session = userManager.getSessionId();
		restartServer();
		// The lock is renamed on the new server only, so the name shown later must come from the
		// retried response.
		server.hub("1001").getAsJsonObject("locks").getAsJsonArray("locks").get(0).getAsJsonObject().addProperty("name", "Back door");

		focusLocks((ViewGroup) host.findViewById(R.id.host_tabs));
		List<String> requests = server.requests();
		// Two locks requests, one login, and the login before the last locks request together
		// prove the order: fail, log in, retry.
		assertEquals(2, Collections.frequency(requests, LOCKS));
		assertEquals(1, Collections.frequency(requests, "POST /v5/login"));
		assertTrue(requests.indexOf("POST /v5/login") < requests.lastIndexOf(LOCKS));
		assertNotEquals(session, userManager.getSessionId());
		assertEquals("Back door", ((TextView) host.findViewById(R.id.lock_name)).getText().toString());
	}

	@Test
	public void aFailedReloginIsNotRetriedNorTriedAgain() throws Exception {
		IrisWidgetHostActivity host = logInToHost("alice");
		restartServer();
		// A changed password on the server makes the relogin fail.
		server.user("alice").addProperty("password", "changed");
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.host_tabs);

		focusLocks(tabs);
		// Only one locks request: after the failed login the request is not retried, and the user
		// manager is marked invalid.
		assertEquals(1, Collections.frequency(server.requests(), LOCKS));
		assertEquals(1, Collections.frequency(server.requests(), "POST /v5/login"));
		assertTrue(alertMe().getUserManager().isInvalid());

		// Tapping tab 0 and then the locks tab again brings the widget back into focus; its
		// refresh is sent, but no second login follows.
		tabs.getChildAt(0).performClick();
		focusLocks(tabs);
		assertEquals(2, Collections.frequency(server.requests(), LOCKS));
		assertEquals(1, Collections.frequency(server.requests(), "POST /v5/login"));
		server.user("alice").addProperty("password", "secret");
	}

	/** Shows the locks widget and lets its first refresh, 500 ms after it gains focus, run. */
	private void focusLocks(ViewGroup tabs) {
		tabs.getChildAt(TAB_LOCKS).performClick();
		// The refresh is posted 500 ms after focus, so the shadow looper is advanced that far
		// before settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	/** The home server restarts on the same address and so forgets every session. */
	private static void restartServer() throws Exception {
		server.stop();
		server = new HomeServer();
		server.start(new URI(System.getProperty("alertme.server")).getPort());
	}
}
