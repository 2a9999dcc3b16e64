/*
 * Tests the Cost, Usage, Temperature and Presence widgets. It checks the figures the test drive
 * shows and the figures read from hub 1001 on the fake server. It checks how those figures follow
 * edits to the hub's JSON, the usage info dialog, and how zero, empty or NO_DATA readings are
 * shown. Tests edit the hub's figure sections in place. saveFigures takes a deep copy before each
 * test, and restoreFigures puts the four sections back afterwards so the edits do not carry into
 * other tests. refresh reopens a tab after time has moved on, so the widget asks the hub again.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import com.zenmetix.iris.widgets.UsageNowWidget;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.utils.HandyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets that show the home's figures: Cost, Usage now, Temperature and Presence. */
public class MeterWidgetsTest extends WidgetJobs {
	/**
	 * The hub JSON keys that tests here change or replace; only these are restored.
	 */
	private static final String[] FIGURES = {"cost", "energy", "temperature", "presence"};
	private JsonObject saved;

	@Before
	public void saveFigures() {
		// A deep copy is needed because tests change nested objects of the live hub, which a plain
		// reference would share.
		saved = server.hub("1001").deepCopy();
	}

	@After
	public void restoreFigures() {
		for (String figures : FIGURES) {
			// Whole sections are put back, which undoes both nested edits and sections swapped out
			// with hub.add.
			server.hub("1001").add(figures, saved.get(figures));
		}
	}

	@Test
	public void testDriveShowsEachWidgetsFigures() {
		IrisWidgetHostActivity host = testDrive();
		View cost = open(host, "COST");
		assertEquals("$", text(cost, R.id.cost_predicted_currency_label));
		assertEquals("47.20", text(cost, R.id.cost_predicted_cost));
		assertEquals("1.20", text(cost, R.id.cost_lower_left_value));
		assertEquals("1.32", text(cost, R.id.cost_lower_right_value));

		View usage = open(host, "USAGE");
		// The test drive's reading changes at random every few seconds.
		double rightNow = UsageNowWidget.electricityUsageRightNow;
		assertTrue(rightNow > 0);
		// The expected text is built from the live value with the same formatting helpers, because
		// the value is not fixed.
		assertEquals(HandyUtils.getEnergyUsageValue(rightNow) + HandyUtils.getEnergyUsageSymbol(host, rightNow), text(usage, R.id.swingometer_power_label));
		assertEquals("12", text(usage, R.id.usage_so_far_today_value));
		assertEquals("54", text(usage, R.id.usage_daily_average_value));

		View temperature = open(host, "TEMPERATURE");
		assertEquals("72\u00B0", text(temperature, R.id.temperature_internal_label));
		assertEquals("59\u00B0", text(temperature, R.id.temperature_external_label));
		assertEquals("Today is 3\u00B0 warmer than last week", text(temperature, R.id.temperature_comparison_label));

		View presence = open(host, "PRESENCE");
		assertEquals("3 people are at home", text(presence, R.id.presence_bottom_label));
		// The test drive shows four keyfob views across the two columns.
		assertEquals(4, keyfobs(presence));
	}

	@Test
	public void loggedInWidgetsShowTheHubsFiguresAndFollowThem() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View cost = open(host, "COST");
		// Logged in, the currency comes from the hub and shows as a pound sign, where the test
		// drive shows a dollar.
		assertEquals("\u00A3", text(cost, R.id.cost_predicted_currency_label));
		assertEquals("61.50", text(cost, R.id.cost_predicted_cost));
		assertEquals("1.20", text(cost, R.id.cost_lower_left_value));
		assertEquals("1.90", text(cost, R.id.cost_lower_right_value));
		assertEquals("Same as last month", text(cost, R.id.cost_bottom_label));

		View usage = open(host, "USAGE");
		assertEquals("1.50kW", text(usage, R.id.swingometer_power_label));
		assertEquals("6.20", text(usage, R.id.usage_so_far_today_value));
		assertEquals("9.10", text(usage, R.id.usage_daily_average_value));
		assertEquals("5% less than yesterday", text(usage, R.id.swingometer_comparison_label));

		View temperature = open(host, "TEMPERATURE");
		assertEquals("21\u00B0", text(temperature, R.id.temperature_internal_label));
		assertEquals("9\u00B0", text(temperature, R.id.temperature_external_label));
		assertEquals("21\u00B0", text(temperature, R.id.temperature_average_today_label));
		assertEquals("20\u00B0", text(temperature, R.id.temperature_average_last_week_label));
		assertEquals("Today is 1\u00B0 warmer than last week", text(temperature, R.id.temperature_comparison_label));

		View presence = open(host, "PRESENCE");
		assertEquals("1 person is at home", text(presence, R.id.presence_bottom_label));
		assertEquals(1, keyfobs(presence));
		View fob = ((ViewGroup) presence.findViewById(R.id.presence_column_left)).getChildAt(0);
		assertEquals("Alice fob", text(fob, R.id.presence_keyfob_label));
		// The time label applies the device's time format to the keyfob's lastChangedAt, so the
		// expectation is built the same way to follow the test machine's locale.
		assertEquals(DateFormat.getTimeFormat(host).format(new Date(1765000000000L)), text(fob, R.id.presence_keyfob_time_label));

		// Each widget should show the edits below only after it refreshes.
		JsonObject hub = server.hub("1001");
		hub.getAsJsonObject("cost").addProperty("todaySoFar", 2.35);
		hub.getAsJsonObject("cost").addProperty("lastMonth", 48);
		hub.getAsJsonObject("energy").getAsJsonObject("electricity").addProperty("rightNow", 640);
		// lastWeek is a string here, and the "cooler" comparison below shows it is still read as a
		// number.
		hub.add("temperature", JsonParser.parseString("{\"temperatureUnit\": \"C\", \"inside\": {\"now\": 18, \"averages\": {\"today\": 18.4, \"lastWeek\": \"21\"}}, \"outside\": {\"now\": 4, \"weather\": {\"now\": \"night_clear\"}}}"));
		hub.getAsJsonObject("presence").getAsJsonArray("keyfobs").add(JsonParser.parseString("{\"id\": \"00-0D-6F-00-17\", \"name\": \"Bob fob\", \"type\": \"KeyFob\", \"location\": \"HOME\", \"lastChangedAt\": 1765003000000}"));
		// The new keyfob is at home and keyfobsCount is raised to match it, which gives "2 people"
		// and two visible views.
		hub.getAsJsonObject("presence").addProperty("keyfobsCount", 2);

		cost = refresh(host, "COST");
		assertEquals("2.35", text(cost, R.id.cost_lower_left_value));
		// The 13.50 equals the predicted 61.50 less the new lastMonth of 48.
		assertEquals("\u00A313.50 more than last month", text(cost, R.id.cost_bottom_label));
		// A reading of 640 is shown in watts, unlike the earlier figure shown in kW.
		assertEquals("640W", text(refresh(host, "USAGE"), R.id.swingometer_power_label));
		temperature = refresh(host, "TEMPERATURE");
		assertEquals("18\u00B0", text(temperature, R.id.temperature_internal_label));
		assertEquals("Today is 3\u00B0 cooler than last week", text(temperature, R.id.temperature_comparison_label));
		presence = refresh(host, "PRESENCE");
		assertEquals("2 people are at home", text(presence, R.id.presence_bottom_label));
		assertEquals(2, keyfobs(presence));
	}

	@Test
	public void usageInfoTellsTheHighestAndAlwaysOnUsage() {
		IrisWidgetHostActivity host = logInToHost("alice");
		open(host, "USAGE");
		// The menu item with id 1 is the one that opens the usage info dialog.
		shadowOf(host).clickMenuItem(1);
		Dialog info = ShadowDialog.getLatestDialog();
		String text = ((TextView) ((ViewGroup) ((ViewGroup) info.findViewById(R.id.dialog_about_content)).getChildAt(0)).getChildAt(0)).getText().toString();
		// Only the end of the text is checked; the two lines are the highest and always-on
		// readings.
		assertTrue(text, text.endsWith("Highest usage: 4.00kW\nAlways on: 200W"));
	}

	@Test
	public void missingReadingsAreShownAsMissing() {
		JsonObject hub = server.hub("1001");
		// Inside now is 0, today's average is 0 and last week is empty, all set before login so
		// the first load sees them.
		hub.add("temperature", JsonParser.parseString("{\"temperatureUnit\": \"C\", \"inside\": {\"now\": 0, \"averages\": {\"today\": 0, \"lastWeek\": \"\"}}, \"outside\": {\"now\": 9, \"weather\": {\"now\": \"day_white_cloud\"}}}"));
		hub.getAsJsonObject("presence").addProperty("widgetStatus", "NO_DATA");
		hub.getAsJsonObject("energy").addProperty("widgetStatus", "NO_DATA");
		IrisWidgetHostActivity host = logInToHost("alice");
		View view = open(host, "TEMPERATURE");
		// A zero reading is shown as "--" rather than 0.
		assertEquals("--\u00B0", text(view, R.id.temperature_internal_label));
		assertEquals("--\u00B0", text(view, R.id.temperature_average_today_label));
		assertEquals("Average not available", text(view, R.id.temperature_comparison_label));
		// Now only today's average is zero, with real inside and last-week values, and the
		// comparison is still unavailable.
		hub.add("temperature", JsonParser.parseString("{\"temperatureUnit\": \"C\", \"inside\": {\"now\": 18, \"averages\": {\"today\": 0, \"lastWeek\": \"21\"}}, \"outside\": {\"now\": 9, \"weather\": {\"now\": \"day_white_cloud\"}}}"));
		assertEquals("Average not available", text(refresh(host, "TEMPERATURE"), R.id.temperature_comparison_label));

		view = open(host, "PRESENCE");
		assertEquals("Hub not found", text(view, R.id.presence_top_label));
		assertEquals(0, keyfobs(view));

		view = open(host, "USAGE");
		// For NO_DATA energy, the missing label takes the place of the power label.
		assertTrue(shown(view.findViewById(R.id.swingometer_power_label_missing)));
		assertFalse(shown(view.findViewById(R.id.swingometer_power_label)));
	}

	/** Taps the widget's tab again a while later, so it asks the hub for its figures once more. */
	private View refresh(IrisWidgetHostActivity host, String code) {
		open(host, code);
		pass(1);
		settleCommands();
		// Returns whatever view the host shows after the commands settle, so callers replace any
		// view they held before.
		return shown(host);
	}

	/**
	 * Counts keyfob views in both presence columns. Only children that are shown are counted.
	 */
	private static int keyfobs(View presence) {
		int shown = 0;
		for (int column : new int[] {R.id.presence_column_left, R.id.presence_column_right}) {
			LinearLayout keyfobs = (LinearLayout) presence.findViewById(column);
			for (int i = 0; i < keyfobs.getChildCount(); i++) {
				shown += shown(keyfobs.getChildAt(i)) ? 1 : 0;
			}
		}
		return shown;
	}
}
