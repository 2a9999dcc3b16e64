/*
 * Drives the logged-in host against the test server without user input. The first test changes a
 * plug on the server and waits for the dashboard's on-count to rise by one. The second stops the
 * server while a lock change is being saved, so the locks widget posts a notification. It then
 * fires that notification's intent and checks that the host shows the locks view again. Server
 * data is edited while holding the server's own monitor, the same lock the tests take elsewhere
 * when they change its data.
 */
package com.zenmetix.iris;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URI;
import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen follows the hub's state without the user doing anything, and a change the app could
 * not save leaves a notification that opens its widget.
 */
public class BackgroundRefreshTest extends WidgetJobs {

	@Test
	public void dashboardFollowsTheHub() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View plugs = row(shown(host), R.id.dashboard_widget_list, "Plugs and switches");
		// The count is read first so that the check is relative: 2 plugs on must become 3. This
		// assumes the first plug starts off.
		int on = Integer.parseInt(text(plugs, R.id.dashboard_control_on_count));
		synchronized (server) {
			// The hub's data is changed directly, so only a background refresh can bring the new
			// count to the screen.
			server.hub("1001").getAsJsonArray("smartplugs").get(0).getAsJsonObject().addProperty("onOffState", "on");
		}
		pass(10);
		waitForText(plugs, R.id.dashboard_control_on_count, String.valueOf(on + 1));
	}

	@Test
	public void onlyAnUnsavedChangeLeavesANotificationThatOpensItsWidget() throws Exception {
		final IrisWidgetHostActivity host = logInToHost("alice");
		View locks = open(host, "LOCKS");
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		row(locks, R.id.locks_list, "Front door").findViewById(R.id.locks_lock_button).performClick();
		// The first press must reach the server and leave no notification, which shows that a
		// saved change posts none.
		waitForRequest("PUT /v5/users/alice/widgets/locks/00-0D-6F-00-03/lockState");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 0;
			}
		});

		// The port is kept so that the server can come back on the same address the app was set up
		// with.
		int port = URI.create(System.getProperty("alertme.server")).getPort();
		server.stop();
		try {
			row(locks, R.id.locks_list, "Front door").findViewById(R.id.locks_lock_button).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The notification id is the widget key's hashCode, so the lookup uses
					// "LOCKS".hashCode().
					Notification n = notifications.getNotification("LOCKS".hashCode());
					return n != null && host.getString(R.string.notification_problem_saving).equals(String.valueOf(shadowOf(n).getContentTitle()));
				}
			});
		} finally {
			// Restarting in finally keeps a server running for later tests even if the wait above
			// fails.
			server.start(port);
		}
		// The test moves to the dashboard first, so the final assertSame passes only if the
		// notification brings the locks view back.
		open(host, "DASHBOARD");

		notifications.getNotification("LOCKS".hashCode()).contentIntent.send();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(WidgetsHostActivity.class.getName(), intent.getComponent().getClassName());
		// The intent goes to the running host through onNewIntent, so the same activity must
		// switch its view.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host, intent);
		settle();
		assertSame(locks, shown(host));
	}
}
