/*
 * Robolectric tests of the irrigation widget against hub 1001's irrigation data in the fake
 * server, where active holds the current controller's JSON. Most tests follow the same steps:
 * change a control, wait for the "Changes saved" toast, check the request or the server JSON, and
 * check the view only after nextRefresh has reloaded it. openIrrigation resets four of the active
 * controller's fields before each login, and tests that change other fields, or the active
 * controller, set them back themselves. A system property set for the whole class makes spinners
 * report selections the way a device does.
 */
package com.zenmetix.iris;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The irrigation widget: the controller's status, power, schedule or manual, rain delay and its
 * cancel, watering a zone now and stopping, the water saver, and picking a controller.
 */
public class IrrigationTest extends WidgetJobs {
	/**
	 * Path prefix of the first controller, used to check which PUT requests were made.
	 */
	private static final String SPRINKLER = "/v5/users/alice/widgets/irrigation/00-0D-6F-00-09/";

	/**
	 * On a device a spinner tells its listener of a selection when it is next laid out; Robolectric
	 * also tells it at once, which the widget would take for a second pick by the user.
	 */
	@BeforeClass
	public static void spinnersSelectAsOnADevice() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void spinnersSelectAsBefore() {
		// Clears the property so other test classes get Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void showsTheStatusAndTurnsTheControllerOff() {
		View widget = openIrrigation();
		assertEquals("", text(widget, R.id.irrigation_top_label));
		assertEquals("Next: Lawn at 18:00", text(widget, R.id.irrigation_bottom_label));
		assertEquals("64°", text(widget, R.id.irrigation_weather_label));
		// The status image's drawable level is 0 while the controller is on and 3 once it is off.
		assertEquals(0, level(widget));
		CompoundButton power = (CompoundButton) widget.findViewById(R.id.irrigation_power_button);
		assertTrue(power.isChecked());

		press(power);
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("PUT " + SPRINKLER + "onOffState"));
		// The server's JSON changes first; the power button is checked against it only after
		// nextRefresh has redrawn the widget.
		assertEquals("off", active().get("onOffState").getAsString());
		nextRefresh("IRRIGATION");
		assertFalse(power.isChecked());
		assertFalse(shown(widget.findViewById(R.id.irrigation_water_now_button)));
		assertEquals(3, level(widget));
	}

	@Test
	public void switchesBetweenScheduleAndManual() {
		View widget = openIrrigation();
		Spinner control = (Spinner) widget.findViewById(R.id.irrigation_control);
		assertEquals("Schedule", control.getSelectedItem());

		// Position 1 of the control spinner is Manual and position 0 is Schedule. In Manual, the
		// rain delay button and the water saver are hidden.
		choose(control, 1);
		assertEquals("Changes saved", awaitSaved());
		assertEquals("MANUAL", active().get("control").getAsString());
		nextRefresh("IRRIGATION");
		assertEquals("Manual", control.getSelectedItem());
		assertFalse(shown(widget.findViewById(R.id.irrigation_delay_button)));
		assertFalse(shown(widget.findViewById(R.id.irrigation_water_saver_spinner)));

		choose(control, 0);
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals("SCHEDULE", active().get("control").getAsString());
		assertTrue(shown(widget.findViewById(R.id.irrigation_delay_button)));
	}

	@Test
	public void setsARainDelayAndCancelsIt() {
		View widget = openIrrigation();
		press(widget.findViewById(R.id.irrigation_delay_button));
		assertEquals("Start delay", text(widget, R.id.irrigation_start_delay_or_water_now_button));
		// Position 1 of the delay spinner gives a 48 hour delay. While the delay runs, water now
		// is disabled.
		choose((Spinner) widget.findViewById(R.id.irrigation_delay), 1);
		press(widget.findViewById(R.id.irrigation_start_delay_or_water_now_button));
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("PUT " + SPRINKLER + "delay"));
		nextRefresh("IRRIGATION");
		assertEquals("Rain delay: 48 hours left", text(widget, R.id.irrigation_top_label));
		assertEquals("Cancel", text(widget, R.id.irrigation_delay_button));
		assertFalse(widget.findViewById(R.id.irrigation_water_now_button).isEnabled());

		// Pressing the button again while it reads Cancel sends a PUT to stop, which leaves the
		// controller IDLE.
		press(widget.findViewById(R.id.irrigation_delay_button));
		awaitSaved();
		assertTrue(server.requests().contains("PUT " + SPRINKLER + "stop"));
		nextRefresh("IRRIGATION");
		assertEquals("IDLE", active().get("state").getAsString());
		assertEquals("Rain delay", text(widget, R.id.irrigation_delay_button));
		assertEquals("", text(widget, R.id.irrigation_top_label));
	}

	@Test
	public void watersAZoneNowAndStops() {
		View widget = openIrrigation();
		press(widget.findViewById(R.id.irrigation_water_now_button));
		Spinner zone = (Spinner) widget.findViewById(R.id.irrigation_zone);
		// The first controller has two zones, and position 1 is Beds.
		assertEquals(2, zone.getCount());
		choose(zone, 1);
		choose((Spinner) widget.findViewById(R.id.irrigation_duration), 1);
		press(widget.findViewById(R.id.irrigation_start_delay_or_water_now_button));
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("PUT " + SPRINKLER + "state"));
		nextRefresh("IRRIGATION");
		assertEquals("Watering: Beds", text(widget, R.id.irrigation_top_label));
		assertEquals("Stop", text(widget, R.id.irrigation_water_now_button));

		press(widget.findViewById(R.id.irrigation_water_now_button));
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals("", text(widget, R.id.irrigation_top_label));
		assertEquals("Water now", text(widget, R.id.irrigation_water_now_button));
	}

	@Test
	public void setsTheWaterSaver() {
		View widget = openIrrigation();
		Spinner saver = (Spinner) widget.findViewById(R.id.irrigation_water_saver_spinner);
		assertEquals(0, saver.getSelectedItemPosition());
		choose(saver, 2);
		assertEquals("Changes saved", awaitSaved());
		// Water saver position 2 is stored as 20 and shown as "20%".
		assertEquals(20, active().get("waterSaver").getAsInt());
		nextRefresh("IRRIGATION");
		assertEquals("20%", saver.getSelectedItem());
	}

	@Test
	public void picksAnotherController() {
		final View widget = openIrrigation();
		Spinner controllers = (Spinner) widget.findViewById(R.id.irrigation_controller_spinner);
		assertEquals(2, controllers.getCount());
		choose(controllers, 1);
		// Waits until the server's active id is the second controller.
		awaitActive("00-0D-6F-00-0A");
		nextRefresh("IRRIGATION");
		assertEquals("Patio hose", ((IAbstractEntity) controllers.getSelectedItem()).getName());
		assertEquals("Manual", ((Spinner) widget.findViewById(R.id.irrigation_control)).getSelectedItem());
		// A hose end waters its one zone: no zone to pick.
		press(widget.findViewById(R.id.irrigation_water_now_button));
		assertFalse(shown(widget.findViewById(R.id.irrigation_zone)));

		press(widget.findViewById(R.id.irrigation_water_now_button));
		// Switches back to the first controller, because openIrrigation does not reset which
		// controller is active.
		choose(controllers, 0);
		awaitActive("00-0D-6F-00-09");
		nextRefresh("IRRIGATION");
		assertEquals("Garden sprinkler", ((IAbstractEntity) controllers.getSelectedItem()).getName());
	}

	@Test
	public void faultsAndAControllerOffOrAwayChangeWhatTheStatusShows() {
		// Zone index 1 is Beds. Its fault is set before opening, so the first load shows it.
		JsonObject beds = active().getAsJsonArray("zones").get(1).getAsJsonObject();
		beds.addProperty("status", "FAULT");
		View widget = openIrrigation();
		assertEquals("Fault in zone Beds", text(widget, R.id.irrigation_bottom_label));

		active().addProperty("onOffState", "off_on_wheel");
		nextRefresh("IRRIGATION");
		assertFalse(widget.findViewById(R.id.irrigation_power_button).isEnabled());
		assertEquals("Garden sprinkler is off", text(widget, R.id.irrigation_off_label));
		assertFalse(shown(widget.findViewById(R.id.irrigation_water_now_button)));

		active().addProperty("presence", false);
		nextRefresh("IRRIGATION");
		// With no device, the controller spinner is still shown.
		assertEquals("No device", text(widget, R.id.irrigation_off_label));
		assertTrue(shown(widget.findViewById(R.id.irrigation_controller_spinner)));
		// Restores presence and Beds' status, which openIrrigation does not reset, while
		// onOffState is reset on the next open.
		active().addProperty("presence", true);
		beds.addProperty("status", "OK");
	}

	@Test
	public void testDriveKeepsEachSettingItWasSent() {
		View widget = open(testDrive(), "IRRIGATION");
		CompoundButton power = (CompoundButton) widget.findViewById(R.id.irrigation_power_button);
		assertTrue(power.isChecked());
		press(power);
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertFalse(power.isChecked());
		press(power);
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertTrue(power.isChecked());

		Spinner saver = (Spinner) widget.findViewById(R.id.irrigation_water_saver_spinner);
		// Picks a position that differs from the current one: 2 when it is at 1, otherwise 1. For
		// example, from 0 it picks 1.
		int target = saver.getSelectedItemPosition() == 1 ? 2 : 1;
		choose(saver, target);
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals(target, saver.getSelectedItemPosition());

		stopWatering(widget);
		View waterNow = widget.findViewById(R.id.irrigation_water_now_button);
		press(waterNow);
		// Zone position 2 is Back Yard; duration position 5.
		choose((Spinner) widget.findViewById(R.id.irrigation_zone), 2);
		choose((Spinner) widget.findViewById(R.id.irrigation_duration), 5);
		press(widget.findViewById(R.id.irrigation_start_delay_or_water_now_button));
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals("Watering: Back Yard", text(widget, R.id.irrigation_top_label));
		press(waterNow);
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals("", text(widget, R.id.irrigation_top_label));
	}

	@Test
	public void testDriveFollowsTheControlAndTheRainDelay() {
		View widget = open(testDrive(), "IRRIGATION");
		stopWatering(widget);
		Spinner control = (Spinner) widget.findViewById(R.id.irrigation_control);
		// The test drive starts in Manual. Choosing Schedule sets it watering again.
		assertEquals("Manual", control.getSelectedItem());
		choose(control, 0);
		awaitSaved();
		nextRefresh("IRRIGATION");
		// Back on its schedule, the test drive waters again.
		assertTrue(text(widget, R.id.irrigation_top_label).startsWith("Watering: "));

		press(widget.findViewById(R.id.irrigation_delay_button));
		// No delay is picked, so the default delay is used, which the next refresh shows as 24
		// hours.
		press(widget.findViewById(R.id.irrigation_start_delay_or_water_now_button));
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertEquals("Rain delay: 24 hours left", text(widget, R.id.irrigation_top_label));
		press(widget.findViewById(R.id.irrigation_delay_button));
		awaitSaved();
		nextRefresh("IRRIGATION");
		assertTrue(text(widget, R.id.irrigation_top_label).startsWith("Watering: "));
		// Leaves the test drive idle.
		stopWatering(widget);
	}

	/** Stops the test drive's watering, if it waters, so that it is idle. */
	private void stopWatering(View widget) {
		// The water now button reads "Stop" only while a zone is watering.
		if (text(widget, R.id.irrigation_water_now_button).equals("Stop")) {
			press(widget.findViewById(R.id.irrigation_water_now_button));
			awaitSaved();
			nextRefresh("IRRIGATION");
		}
		assertEquals("", text(widget, R.id.irrigation_top_label));
	}

	private View openIrrigation() {
		// Resets the fields other tests change, before logging in, so the widget loads them.
		JsonObject active = active();
		active.addProperty("onOffState", "on");
		active.addProperty("control", "SCHEDULE");
		active.addProperty("state", "IDLE");
		active.addProperty("waterSaver", 0);
		return open(logInToHost("alice"), "IRRIGATION");
	}

	private void awaitActive(final String controller) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the server's JSON and not the view, so the wait ends once the server has
				// switched controllers.
				return active().get("id").getAsString().equals(controller);
			}
		});
	}

	private static JsonObject active() {
		// Returns the server's own object, so changes made through it change what the server
		// serves.
		return server.hub("1001").getAsJsonObject("irrigation").getAsJsonObject("active");
	}

	private static int level(View widget) {
		// The status image shows state through its drawable level.
		return ((ImageView) widget.findViewById(R.id.irrigation_status_image)).getDrawable().getLevel();
	}
}
