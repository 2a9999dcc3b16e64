/*
 * Robolectric tests of the dashboard: what each summary card shows, dragging a card to a new
 * place, each card's more button, the home mode buttons for premium and basic users and in the
 * test drive, the home status message, and the help offered when a user has no device. The card
 * helpers build every card's view from the list's inner adapter, so a card is found whether or not
 * it is scrolled into view. The tests change the shared fake server's premium flag and hub 1001's
 * profile and messages, and putHubBack puts these back after each test so that later tests start
 * from the same hub.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.dialog.AlertMeWidgetDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends WidgetJobs {

	/**
	 * Runs after every test, even a failed one, so a test that stops halfway through a mode change
	 * or adds messages does not leave them for the next test. The changes are made while holding
	 * the server object's monitor, so they do not interleave with other code that synchronizes on
	 * it.
	 */
	@After
	public void putHubBack() {
		synchronized (server) {
			server.premium = false;
			server.hub("1001").addProperty("profile", "HOME");
			server.hub("1001").remove("messages");
		}
	}

	private static DragSortListView cards(IrisWidgetHostActivity host) {
		return (DragSortListView) shown(host).findViewById(R.id.dashboard_widget_list);
	}

	/** The card the dashboard shows that has a view with the given id. */
	private static View card(IrisWidgetHostActivity host, int id) {
		// The list's adapter wraps the one that holds the cards, so the inner adapter is read.
		ListAdapter adapter = cards(host).getAdapter().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new view is built for each position, with no view to reuse, so cards that are
			// scrolled off screen are checked as well. If no card has the id, the lookup fails
			// with an AssertionError rather than returning null.
			View card = adapter.getView(i, null, cards(host));
			if (card.findViewById(id) != null) {
				return card;
			}
		}
		throw new AssertionError("no card");
	}

	/** Each card's first text, in the order the dashboard shows them. */
	private static List<String> order(IrisWidgetHostActivity host) {
		ListAdapter adapter = cards(host).getAdapter().getAdapter();
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The first line of a card's text is its title, for example "Alarm" or "History",
			// which the drag test looks up.
			order.add(allText(adapter.getView(i, null, cards(host))).split("\n")[0]);
		}
		return order;
	}

	@Test
	public void showsASummaryCardOfEachWidget() {
		IrisWidgetHostActivity host = logInToHost("alice");
		pass(10);
		assertEquals("Alarm is off", text(card(host, R.id.dashboard_alarm_status_label), R.id.dashboard_alarm_status_label));
		View controls = card(host, R.id.dashboard_control_on_count);
		assertEquals("3", text(controls, R.id.dashboard_control_on_count));
		assertEquals("3", text(controls, R.id.dashboard_control_off_count));
		View thermostat = card(host, R.id.dashboard_thermostat_now);
		assertEquals("68°", text(thermostat, R.id.dashboard_thermostat_now));
		assertEquals("70°", text(thermostat, R.id.dashboard_thermostat_target));
		assertEquals("1", text(card(host, R.id.dashboard_camera_count), R.id.dashboard_camera_count));
		assertEquals("Care alerts are on", text(card(host, R.id.dashboard_care_status_label), R.id.dashboard_care_status_label));
		assertEquals("Front door is locked", text(card(host, R.id.dashboard_locks_status_label), R.id.dashboard_locks_status_label));
		assertEquals("Pet doors are on auto", text(card(host, R.id.dashboard_pet_doors_state_label), R.id.dashboard_pet_doors_state_label));
		assertEquals(" Lawn at 18:00", text(card(host, R.id.dashboard_irrigation_status_value), R.id.dashboard_irrigation_status_value));
		assertEquals("Hot water available", text(card(host, R.id.dashboard_waterheater_hot_water_level), R.id.dashboard_waterheater_hot_water_level));
		assertEquals("21°", text(card(host, R.id.dashboard_temperature_inside), R.id.dashboard_temperature_inside));
		assertEquals("1.5", text(card(host, R.id.dashboard_usage_count), R.id.dashboard_usage_count));
		assertEquals("£1.20", text(card(host, R.id.dashboard_cost_count), R.id.dashboard_cost_count));
		assertEquals("1", text(card(host, R.id.dashboard_at_home_now_count), R.id.dashboard_at_home_now_count));
		assertTrue(allText(card(host, R.id.dashboard_events_items_container)).contains("Alarm set to Away"));
		assertEquals("Everything is OK", text(card(host, R.id.dashboard_home_status_message_label), R.id.dashboard_home_status_message_label));
	}

	@Test
	public void aDraggedCardKeepsItsPlaceForTheUser() {
		IrisWidgetHostActivity host = logInToHost("alice");
		DragSortListView list = cards(host);
		List<String> before = order(host);
		int from = before.indexOf("Alarm");
		int to = before.indexOf("History");
		// Scrolls the target card into view and lays out the list, because getChildAt only reaches
		// rows that are on screen. Child indexes count from the first visible position.
		list.setSelection(to);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		// The press goes down at the middle of the dragged card. It is held for a second before
		// the finger moves, so the list sees a held press and not a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The drop point is one pixel below the top of the target card's row.
		float y = list.getChildAt(to - list.getFirstVisiblePosition()).getTop() + 1;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, x, y, 0));

		List<String> after = new ArrayList<String>(before);
		// Builds the expected order by removing the card and inserting it at the target index. For
		// example, [Alarm, A, B, History] with from 0 and to 3 gives [A, B, History, Alarm].
		after.add(to, after.remove(from));
		assertEquals(after, order(host));
		// A second log in builds a new host, so a matching order shows that the new order was
		// saved for the user and is not just held by this list.
		assertEquals(after, order(logInToHost("alice")));
	}

	@Test
	public void aCardsMoreButtonOpensItsWidget() {
		IrisWidgetHostActivity host = logInToHost("alice");
		card(host, R.id.dashboard_alarm_status_label).findViewById(R.id.dashboard_more_button).performClick();
		settle();
		assertTrue(shown(shown(host).findViewById(R.id.widget_alarm_control_statebar)));
	}

	/**
	 * All four mode buttons sit on one card, which is found by the home button's id.
	 */
	private static Button mode(IrisWidgetHostActivity host, int id) {
		return (Button) card(host, R.id.dashboard_profile_home_button).findViewById(id);
	}

	@Test
	public void premiumUsersSetTheHomeMode() {
		server.premium = true;
		final IrisWidgetHostActivity host = logInToHost("alice");
		assertTrue(mode(host, R.id.dashboard_profile_home_button).isSelected());
		// The order ends on HOME, which is the profile putHubBack expects. NIGHT comes first, so
		// every click moves away from the mode that is selected at the start.
		String[] profiles = {"NIGHT", "AWAY", "VACATION", "HOME"};
		int[] ids = {R.id.dashboard_profile_night_button, R.id.dashboard_profile_away_button,
				R.id.dashboard_profile_vacation_button, R.id.dashboard_profile_home_button};
		for (int i = 0; i < ids.length; i++) {
			final String profile = profiles[i];
			assertTrue(mode(host, ids[i]).isEnabled());
			mode(host, ids[i]).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Reads the profile stored by the fake server, so the loop waits until the
					// change has actually reached the hub.
					return profile.equals(server.hub("1001").get("profile").getAsString());
				}
			});
			pass(10);
			assertTrue(mode(host, ids[i]).isSelected());
		}
	}

	@Test
	public void otherUsersAreNotOfferedTheHomeModes() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View card = card(host, R.id.dashboard_profile_home_button);
		assertFalse(shown(card.findViewById(R.id.dashboard_container)));
		assertFalse(card.findViewById(R.id.dashboard_profile_night_button).isEnabled());
	}

	/** Taps a home mode button and waits until the change is saved. */
	private void setMode(IrisWidgetHostActivity host, int id) {
		// Clears earlier toasts so that a "Changes saved" from an earlier change is not taken for
		// this one.
		ShadowToast.reset();
		mode(host, id).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Changes saved".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		pass(10);
	}

	@Test
	public void testDriveSetsTheHomeMode() {
		IrisWidgetHostActivity host = testDrive();
		setMode(host, R.id.dashboard_profile_away_button);
		assertTrue(mode(host, R.id.dashboard_profile_away_button).isSelected());
		// In the test drive, AWAY turns the alarm on and HOME turns it off again.
		assertEquals("Alarm is on", text(card(host, R.id.dashboard_alarm_status_label), R.id.dashboard_alarm_status_label));
		setMode(host, R.id.dashboard_profile_home_button);
		assertEquals("Alarm is off", text(card(host, R.id.dashboard_alarm_status_label), R.id.dashboard_alarm_status_label));
	}

	@Test
	public void theHomeStatusShowsTheMostUrgentMessage() {
		// Severity 1 beats severity 3, so a lower number counts as more urgent and the battery
		// message is the one shown.
		server.hub("1001").add("messages", JsonParser.parseString("{\"a\":{\"severity\":3,\"message\":\"Hub software is up to date\",\"widgetName\":\"SYSTEM\"},"
				+ "\"b\":{\"severity\":1,\"message\":\"Back door sensor battery is low\",\"widgetName\":\"SYSTEM\"}}"));
		IrisWidgetHostActivity host = logInToHost("alice");
		View status = card(host, R.id.dashboard_home_status_message);
		assertEquals(View.VISIBLE, status.findViewById(R.id.dashboard_home_status_message_container).getVisibility());
		assertEquals("Back door sensor battery is low", text(status, R.id.dashboard_home_status_message));
		status.findViewById(R.id.dashboard_more_button).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertMeWidgetDialog);
	}

	@Test
	public void aCardWithoutADeviceOffersHelp() {
		// Bob has no alarm, so the alarm card's more button opens the "No Alarm found" dialog and
		// not the widget.
		IrisWidgetHostActivity host = logInToHost("bob");
		card(host, R.id.dashboard_alarm_status_label).findViewById(R.id.dashboard_more_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Alarm found", shadowOf(dialog).getTitle().toString());
		assertEquals("Add a device to use this feature.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(host.getString(R.string.alertme_website), browser.getDataString());
	}
}
