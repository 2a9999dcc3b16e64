package com.zenmetix.iris;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event log (LOG): events from the provider, the full/summary filter, sub-events and loading more. */
@Config(shadows = EventsWidgetTest.AsyncQueries.class)
public class EventsWidgetTest extends WidgetJobs {

	/**
	 * Robolectric's own shadow answers AsyncQueryHandler queries at once, inside startQuery; this
	 * lets the framework's class run them on its worker thread and answer later, as on a device.
	 */
	@Implements(android.content.AsyncQueryHandler.class)
	public static class AsyncQueries {
	}

	@After
	public void restoreServer() {
		// Sub-event queries still on the worker thread answer this test's list, not the next one's.
		settle();
		server.premium = false;
	}

	@Test
	public void testDriveLogFiltersAndExpands() {
		IrisWidgetHostActivity host = testDrive();
		View log = open(host, "LOG");
		List<String> all = rows(log);
		assertTrue(all.toString(), all.containsAll(Arrays.asList("Alarm set to OFF by Jack", "Front door opened", "Thermostat set to 68\u00B0")));

		log.findViewById(R.id.segment_button_minimal).performClick();
		settle();
		List<String> summary = rows(log);
		assertTrue(summary.toString(), summary.contains("Alarm set to NIGHT by Jack"));
		assertFalse(summary.toString(), summary.contains("Thermostat set to 68\u00B0"));

		log.findViewById(R.id.segment_button_full).performClick();
		settle();
		expand(log, "Intruder alarm triggered by Motion sensor \"Hallway\"");
		List<String> expanded = rows(log);
		assertTrue(expanded.contains("Motion detected in Hallway"));
		assertEquals(2, Collections.frequency(expanded, "Front door opened"));

		// Collapsed, the adapter closes the sub-events' cursor; expanded again, they load again.
		View expandButton = row(log, R.id.widget_events_list, "Intruder alarm triggered by Motion sensor \"Hallway\"").findViewById(R.id.expand_button);
		expandButton.performClick();
		assertManagedCursorsOpen(host);
		expandButton.performClick();
		settle();
		assertTrue(rows(log).contains("Motion detected in Hallway"));
	}

	@Test
	public void premiumLogFiltersExpandsAndLoadsMore() {
		server.premium = true;
		IrisWidgetHostActivity host = logInToHost("alice");
		View log = open(host, "LOG");
		List<String> first = rows(log);
		assertEquals(25, first.size());
		assertEquals("Alarm set to Away", first.get(0));
		assertFalse(shown(log.findViewById(R.id.widget_events_upgrade_message)));

		expand(log, "Alarm set to Away");
		assertEquals(Arrays.asList("Alarm set to Away", "Front door locked", "Back door closed", "Back door opened"), rows(log).subList(0, 4));

		log.findViewById(R.id.segment_button_minimal).performClick();
		settle();
		assertManagedCursorsOpen(host);
		for (String row : rows(log)) {
			assertTrue(row, row.startsWith("Alarm set to") || row.endsWith("door closed") || row.endsWith("door locked"));
		}

		log.findViewById(R.id.segment_button_full).performClick();
		settle();
		final ExpandableListView list = (ExpandableListView) log.findViewById(R.id.widget_events_list);
		list.setSelection(list.getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() == 30;
			}
		});
		assertTrue(server.requests().toString(), server.requests().contains("GET /v5/users/alice/widgets/history"));
		List<String> more = rows(log);
		assertEquals("Back door opened", more.get(more.size() - 1));
	}

	@Test
	public void basicUsersSeeTheLatestThreeEventsAndTheUpgradeMessage() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View log = open(host, "LOG");
		assertEquals(Arrays.asList("Alarm set to Away", "Back door opened", "Lamp switched on"), rows(log));
		assertTrue(shown(log.findViewById(R.id.widget_events_upgrade_message)));
	}

	/** The host requeries the cursors it manages when it restarts, so none of them may be closed. */
	private static void assertManagedCursorsOpen(IrisWidgetHostActivity host) {
		for (Cursor managed : shadowOf(host).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}
	}

	/** Taps the expand button of the event with that description. */
	private void expand(View log, String description) {
		row(log, R.id.widget_events_list, description).findViewById(R.id.expand_button).performClick();
		settle();
	}

	/** The descriptions of the rows, events and shown sub-events, from the top of the list down. */
	private static List<String> rows(View log) {
		ExpandableListView list = (ExpandableListView) log.findViewById(R.id.widget_events_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			TextView description = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.event_description);
			rows.add(description.getText().toString());
		}
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}
}
