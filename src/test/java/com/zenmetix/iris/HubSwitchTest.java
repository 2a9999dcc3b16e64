/*
 * Robolectric tests of moving between hubs from the host's "Switch hub" menu, which opens a dialog
 * listing the other hubs and a log out row. openAccounts waits for the menu item to appear and
 * then opens the dialog. tap clicks a row, and pick then follows the started intent until a new
 * host is resumed. UserManager's hub, session, primary flag and password, and the host's tab
 * count, show which hub is current. One test stops the shared server and restarts it on the same
 * port.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A secondary user (bob, who may log in to alice's hub) moves between hubs from the host's accounts
 * list.
 */
public class HubSwitchTest extends AppTest {

	@Test
	public void secondaryUserSwitchesToAlicesHubAndBack() {
		IrisWidgetHostActivity host = logInToHost("bob");
		UserManager userManager = alertMe().getUserManager();
		assertEquals("1002", userManager.getHub());
		// Bob's own hub shows 4 tabs and Alice's shows 16, so the tab count shows which hub's
		// widgets the host loaded.
		assertEquals(4, tabs(host));

		AlertDialog accounts = openAccounts(host);
		assertEquals("Switch to Alice home", row(accounts, 0));
		assertEquals("Log out", row(accounts, 1));
		host = pick(host, accounts, 0);
		assertEquals("1001", userManager.getHub());
		assertEquals("Alice home", userManager.getHubName());
		assertFalse(userManager.isPrimary());
		assertEquals(16, tabs(host));

		accounts = openAccounts(host);
		assertEquals("Switch to my hub", row(accounts, 0));
		host = pick(host, accounts, 0);
		assertEquals("1002", userManager.getHub());
		assertTrue(userManager.isPrimary());
		// After returning to his own hub, bob is primary again and his own password is still held.
		assertEquals("secret", userManager.getPassword());
		assertEquals(4, tabs(host));
	}

	@Test
	public void failedSwitchKeepsTheCurrentHub() throws Exception {
		final IrisWidgetHostActivity host = logInToHost("bob");
		UserManager userManager = alertMe().getUserManager();
		String session = userManager.getSessionId();
		AlertDialog accounts = openAccounts(host);
		// The port is read from the configured server address before stopping, so the restart uses
		// the address the app still connects to.
		int port = URI.create(System.getProperty("alertme.server")).getPort();
		server.stop();
		try {
			tap(accounts, 0);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return host.getSupportFragmentManager().findFragmentByTag("error-dialog") != null;
				}
			});
		} finally {
			// Runs in finally, so the server is back up for later tests even when the wait fails.
			server.start(port);
		}
		assertEquals(host.getString(R.string.login_error_network), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("1002", userManager.getHub());
		// A failed switch must leave the hub, the session and the primary flag as they were, and
		// must start no activity.
		assertEquals(session, userManager.getSessionId());
		assertTrue(userManager.isPrimary());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void userWithoutOtherHubsIsNotOfferedTheSwitch() {
		IrisWidgetHostActivity host = logInToHost("alice");
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		settle();
		// Checks that the primary request was sent, so the hidden item is the answer to that
		// request and not a poll that never ran.
		assertTrue(server.requests().contains("GET /v5/users/alice/primary"));
		assertFalse(menuItem(host, "Switch hub").isVisible());
	}

	/** Waits for the accounts poll, then opens the list from the host's menu. */
	private AlertDialog openAccounts(final IrisWidgetHostActivity host) {
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menuItem(host, "Switch hub").isVisible();
			}
		});
		settle();
		// The menu item's id is looked up again at the time of the click.
		shadowOf(host).clickMenuItem(menuItem(host, "Switch hub").getItemId());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String row(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static int tabs(IrisWidgetHostActivity host) {
		return ((ViewGroup) host.findViewById(R.id.host_tabs)).getChildCount();
	}

	private static void tap(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		// Passes the row's view, position and id the way a real tap on the list would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Taps a hub and returns the host as the system brings it back (single top: a new intent, then recreated). */
	private IrisWidgetHostActivity pick(final IrisWidgetHostActivity host, AlertDialog dialog, int position) {
		// peek waits without taking the intent, and getNextStartedActivity then takes it.
		// callActivityOnNewIntent hands it to the existing host, and settle lets the host be
		// recreated. The new instance is the resumed host that is not the old one.
		tap(dialog, position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(IrisWidgetHostActivity.class.getName(), intent.getComponent().getClassName());
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host, intent);
		settle();
		for (Object activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (activity instanceof IrisWidgetHostActivity && activity != host) {
				return (IrisWidgetHostActivity) activity;
			}
		}
		throw new AssertionError("host not recreated");
	}
}
