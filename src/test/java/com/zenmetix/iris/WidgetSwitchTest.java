/*
 * Drives the widget host activity under Robolectric to check how the user moves between widgets.
 * The first test clicks host tabs and the more buttons on dashboard cards, then checks the
 * connectivity bar title, the selected tab and which views are present. The second test logs in
 * and builds the host from the intent the login activity started. It then makes a lock save fail
 * by removing that lock from the server's hub state, and delivers the saved intent from the
 * resulting notification back to the running host.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.ui.dialog.AlertMeWidgetDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving between widgets: tabs, the dashboard cards' more buttons and the queue's notification. */
public class WidgetSwitchTest extends AppTest {
	// alice's tabs, in the factory's order
	private static final int TAB_DASHBOARD = 0;
	/**
	 * Used as a child index into host_tabs, so it must stay below that ViewGroup's child count;
	 * otherwise getChildAt returns null and performClick throws.
	 */
	private static final int TAB_LOCKS = 9;

	@Test
	public void tabsAndDashboardCardsSwitchWidgetsAndSystemOpensAsADialog() {
		IrisWidgetHostActivity host = logInToHost("alice");
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.host_tabs);

		tabs.getChildAt(TAB_LOCKS).performClick();
		assertEquals("locks", title(host));
		assertTrue(tabs.getChildAt(TAB_LOCKS).isSelected());
		assertTrue(shown(host.findViewById(R.id.locks_list)));

		// more() searches the dashboard's card list, so the dashboard tab is selected again before
		// each card is looked up.
		tabs.getChildAt(TAB_DASHBOARD).performClick();
		more(host, "Thermostat").performClick();
		assertEquals("climate", title(host));
		assertNotNull(host.findViewById(R.id.host_content).findViewById(R.id.climate_thermostat_selection_container));

		tabs.getChildAt(TAB_DASHBOARD).performClick();
		more(host, "Home status").performClick();
		// This card opens a dialog instead of swapping the host content, so the test checks the
		// latest dialog and also checks that the dashboard list is still shown behind it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertMeWidgetDialog && dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.system_status_dialog));
		assertTrue(shown(host.findViewById(R.id.dashboard_widget_list)));
	}

	@Test
	public void theQueuesNotificationOpensItsWidget() {
		final IrisLoginActivity login = launch();
		logIn(login, "alice", "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the started intent in place, so getNextStartedActivity below
				// still returns it.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		// setup() takes the host through create, start and resume; the controller is kept so that
		// newIntent can be called on this same instance later.
		ActivityController<IrisWidgetHostActivity> controller = Robolectric.buildActivity(IrisWidgetHostActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		IrisWidgetHostActivity host = controller.get();
		settle();
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.host_tabs);

		// The lock is gone from the hub, so saving its new state fails and the queue says so.
		tabs.getChildAt(TAB_LOCKS).performClick();
		// Lays the screen out so the locks list creates its rows before the lock button is looked
		// up.
		layOut(host);
		JsonArray locks = server.hub("1001").getAsJsonObject("locks").getAsJsonArray("locks");
		JsonElement lock = locks.remove(0);
		host.findViewById(R.id.locks_lock_button).performClick();
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only when exactly one notification exists and its ticker text is the
				// problem-saving string.
				return shadowOf(notifications).size() == 1 && app().getString(R.string.notification_problem_saving)
						.equals(shadowOf(notifications).getAllNotifications().get(0).tickerText);
			}
		});
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);

		tabs.getChildAt(TAB_DASHBOARD).performClick();
		// The empty title on the dashboard is what shows that the later "locks" title comes from
		// the notification's intent.
		assertEquals("", title(host));
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WidgetsHostActivity.class.getName(), intent.getComponent().getClassName());
		// Delivers the intent to the existing host rather than starting a new activity.
		controller.newIntent(intent);
		assertEquals("locks", title(host));
		assertTrue(tabs.getChildAt(TAB_LOCKS).isSelected());
		// Puts the lock back into the changed hub state, at the end of the array rather than at
		// index 0.
		locks.add(lock);
	}

	private static String title(IrisWidgetHostActivity host) {
		return ((TextView) host.findViewById(R.id.connectivity_bar_title_label)).getText().toString();
	}

	/** Lays the screen out, as drawing it would, so lists make their rows. */
	private static void layOut(IrisWidgetHostActivity host) {
		// Runs pending main-looper tasks first so that posted UI changes are in place before
		// measuring.
		shadowOf(Looper.getMainLooper()).idle();
		View root = host.getWindow().getDecorView();
		// Exact specs of 480 by 4000 pixels: the tall height lets the ListView create rows for
		// many cards, since it only makes children for rows that fit.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
	}

	/** The more button of the dashboard card with that label. */
	private static View more(IrisWidgetHostActivity host, String label) {
		layOut(host);
		ListView cards = (ListView) host.findViewById(R.id.dashboard_widget_list);
		// Only rows the ListView has created are searched, so a card that falls below the laid-out
		// height is reported as missing.
		for (int i = 0; i < cards.getChildCount(); i++) {
			TextView cardLabel = (TextView) cards.getChildAt(i).findViewById(R.id.dashboard_label);
			if (cardLabel != null && label.equals(cardLabel.getText().toString())) {
				return cards.getChildAt(i).findViewById(R.id.dashboard_more_button);
			}
		}
		throw new AssertionError("no card " + label);
	}
}
