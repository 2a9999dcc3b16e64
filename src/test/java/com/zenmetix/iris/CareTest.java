/*
 * Covers the care widget in test drive and for a logged-in user. It checks the history rows, the
 * alerts toggle (a SeekBar dragged to either end and then saved), the timeline stripe's last time
 * mark, and an alarmed state that hides history and toggle until cancelled. Fixture values are set
 * through care(), the hub's care object, before the widget opens. awaitHistory waits until the
 * history list has at least one row, because that list fills after a refresh rather than on
 * opening.
 */
package com.zenmetix.iris;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The care widget: its state and 2-hour timeline, the recent history, alerts on and off, and cancelling a care alarm. */
public class CareTest extends WidgetJobs {

	@Test
	public void testDriveShowsHistoryAndKeepsTheAlertsSetting() {
		View widget = open(testDrive(), "CARE");
		// The events log empties the history store when it starts; the next refresh fills it again.
		nextRefresh("CARE");
		awaitHistory(widget);
		assertEquals("Motion detected in Kitchen", description(widget, 0));
		SeekBar toggle = (SeekBar) widget.findViewById(R.id.care_toggle);
		// Targets whichever end the toggle is not at, so the test works from either saved setting:
		// at 0 it targets getMax(), at any other value it targets 0.
		int target = toggle.getProgress() == 0 ? toggle.getMax() : 0;

		drag(toggle, target);
		assertEquals("Changes saved", awaitSaved());
		nextRefresh("CARE");
		assertEquals(target, toggle.getProgress());
		// max - target turns the toggle back: a target of max gives 0 and a target of 0 gives max,
		// restoring the test drive's setting.
		drag(toggle, toggle.getMax() - target);
		awaitSaved();
		nextRefresh("CARE");
		assertEquals(toggle.getMax() - target, toggle.getProgress());
	}

	@Test
	public void showsTheTimelineAndHistoryAndTurnsAlertsOff() {
		care().addProperty("alertsEnabled", true);
		View widget = open(logInToHost("alice"), "CARE");
		SeekBar toggle = (SeekBar) widget.findViewById(R.id.care_toggle);
		// With alerts enabled the toggle sits at 0, so dragging it to max turns alerts off.
		assertEquals(0, toggle.getProgress());
		// The stripe's last mark is the timeline's end, rounded up to the half hour.
		ViewGroup stripe = (ViewGroup) widget.findViewById(R.id.time_strip);
		// The timeline's end is in seconds, so it is scaled to milliseconds before rounding to 30
		// * 60 * 1000 ms.
		long end = AlertMeDateUtils.roundTimeToGreater(care().getAsJsonObject("timeline").get("end").getAsLong() * 1000, 30 * 60 * 1000);
		assertEquals(AlertMeDateUtils.formatShortTimeCompact(end), ((TextView) stripe.getChildAt(4)).getText().toString());
		nextRefresh("CARE");
		awaitHistory(widget);
		assertEquals("Fridge door opened", description(widget, 0));

		drag(toggle, toggle.getMax());
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("POST /v5/users/alice/widgets/care/alertsEnabled"));
		assertFalse(care().get("alertsEnabled").getAsBoolean());
		nextRefresh("CARE");
		assertEquals(toggle.getMax(), toggle.getProgress());
	}

	@Test
	public void aCareAlarmShowsWhatTriggeredItUntilCancelled() {
		care().addProperty("alertsEnabled", true);
		care().addProperty("alarmed", true);
		care().add("lastTriggered", JsonParser.parseString("{\"time\": \"1765003000\", \"devices\": [{\"name\": \"Kitchen motion\", \"type\": \"MotionSensor\"}]}"));
		View widget = open(logInToHost("alice"), "CARE");
		assertTrue(shown(widget.findViewById(R.id.care_cancel_alarm)));
		assertFalse(shown(widget.findViewById(R.id.care_history_container)));
		assertFalse(shown(widget.findViewById(R.id.care_toggle_container)));
		// Only the start of the text is compared, with the triggering device's name.
		assertTrue(text(widget, R.id.care_text_triggered).startsWith("Care alarm triggered by Kitchen motion"));

		press(widget.findViewById(R.id.care_cancel_alarm));
		// Cancelling goes to the alarm clear endpoint; the hub's flag and the widget are checked
		// after the next refresh.
		waitForRequest("POST /v5/users/alice/widgets/alarm/clear");
		nextRefresh("CARE");
		assertFalse(care().get("alarmed").getAsBoolean());
		assertFalse(shown(widget.findViewById(R.id.care_cancel_alarm)));
		assertTrue(shown(widget.findViewById(R.id.care_history_container)));
	}

	private void awaitHistory(final View widget) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) widget.findViewById(R.id.care_history_list)).getChildCount() > 0;
			}
		});
	}

	/**
	 * Reads the description label of a history row, where row 0 is the top one.
	 */
	private static String description(View widget, int row) {
		return text(((ViewGroup) widget.findViewById(R.id.care_history_list)).getChildAt(row), R.id.dashboard_event_item_description);
	}

	private static JsonObject care() {
		return server.hub("1001").getAsJsonObject("care");
	}
}
