/*
 * Drives the water widget on the host screen and checks what it shows against the server's hub
 * state. `heater()` returns the live JSON object the server answers from, so a test can change the
 * heater before or during a run and see the widget follow on the next WATER refresh. `openWater`
 * resets the selected device, target and mode before logging in, so each test starts from the same
 * heater. Tests that add failures or health states put those fields back at their end, because
 * later tests read the same hub. A change is checked three ways: `awaitSaved` for the message, the
 * recorded PUT path, and the server's stored value.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;
import uk.co.galdanor.alertme.ui.view.TemperatureSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The water widget: the heater's state, its target by slider and by buttons, its mode, picking a
 * device, the faults dialog, and the softener's salt and usage.
 */
public class WaterHeaterTest extends WidgetJobs {
	/**
	 * Key of the heater in the hub's `devices` object, and also part of every heater PUT path
	 * checked below.
	 */
	private static final String HEATER = "00-0D-6F-00-10";

	/**
	 * On a device a spinner tells its listener of a selection when it is next laid out; Robolectric
	 * also tells it at once, which the widget would take for a second pick by the user.
	 */
	@BeforeClass
	public static void spinnersSelectAsOnADevice() {
		// Set once before any test here builds a spinner, so every spinner in this class selects
		// the device way.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void spinnersSelectAsBefore() {
		// Cleared after the class so spinners in other test classes keep Robolectric's default
		// selection.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void showsTheHeaterAndStepsItsTargetWithTheButtons() {
		View widget = openWater();
		assertTrue(shown(widget.findViewById(R.id.waterheater_controller)));
		assertEquals("Hot water available", text(widget, R.id.waterheater_status_label));
		assertEquals("120°", text(widget, R.id.waterheater_target_temperature_label));
		// The status image's level follows the heater's state; compare the level 1 expected when
		// hot water is LOW and the heater is HEATING.
		assertEquals(6, ((ImageView) widget.findViewById(R.id.waterheater_status_image)).getDrawable().getLevel());
		assertEquals("Schedule", ((Spinner) widget.findViewById(R.id.waterheater_mode_spinner)).getSelectedItem());

		// One press steps the target by a single degree, 120 to 121, and the popup shows the new
		// value before the save is answered.
		press(widget.findViewById(R.id.slider_up_button));
		assertEquals("121°", text(widget, R.id.waterheater_popup_label));
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("PUT /v5/users/alice/widgets/water/" + HEATER + "/targetTemperature"));
		assertEquals(121, heater().get("targetTemperature").getAsInt());
		// The label under the slider follows the server only after the next WATER refresh, not the
		// press itself.
		nextRefresh("WATER");
		assertEquals("121°", text(widget, R.id.waterheater_target_temperature_label));

		press(widget.findViewById(R.id.slider_down_button));
		awaitSaved();
		// Stepping down from 121 gives 120, read from the server's state rather than from the
		// label.
		assertEquals(120, heater().get("targetTemperature").getAsInt());
	}

	@Test
	public void setsTheTargetWithTheSlider() {
		View widget = openWater();
		TemperatureSeekBar slider = (TemperatureSeekBar) widget.findViewById(R.id.heating_target_temperature_slider);
		assertEquals(120, slider.getTemperature());
		// Down at 120 and a move to 130 only show the value in the popup; the save is sent on the
		// finger's lift.
		touch(slider, MotionEvent.ACTION_DOWN, 120);
		touch(slider, MotionEvent.ACTION_MOVE, 130);
		assertEquals("130°", text(widget, R.id.waterheater_popup_label));
		touch(slider, MotionEvent.ACTION_UP, 130);
		// The popup is shown only while the finger is down.
		assertFalse(shown(widget.findViewById(R.id.waterheater_popup_label)));
		assertEquals("Changes saved", awaitSaved());
		assertEquals(130, heater().get("targetTemperature").getAsInt());
		nextRefresh("WATER");
		assertEquals("130°", text(widget, R.id.waterheater_target_temperature_label));
	}

	@Test
	public void changesTheMode() {
		View widget = openWater();
		Spinner mode = (Spinner) widget.findViewById(R.id.waterheater_mode_spinner);
		// Position 1 is stored as HOLD on the server and shown as "Hold" once the refresh comes
		// back.
		choose(mode, 1);
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains("PUT /v5/users/alice/widgets/water/" + HEATER + "/mode"));
		assertEquals("HOLD", heater().get("mode").getAsString());
		nextRefresh("WATER");
		assertEquals("Hold", mode.getSelectedItem());
	}

	@Test
	public void picksTheSoftenerAndShowsItsSaltAndUsage() {
		View widget = openWater();
		pick(widget, "Water softener");
		// The device choice is saved asynchronously, so this polls the hub's `selectedDevice`
		// until it holds the softener's id.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "00-0D-6F-00-11".equals(server.hub("1001").getAsJsonObject("water").get("selectedDevice").getAsString());
			}
		});
		// The widget swaps heater and softener controllers only when the refresh brings the new
		// selection.
		nextRefresh("WATER");
		assertFalse(shown(widget.findViewById(R.id.waterheater_controller)));
		assertTrue(shown(widget.findViewById(R.id.watersoftener_controller)));
		assertEquals(6, ((ImageView) widget.findViewById(R.id.watersoftener_status_image)).getDrawable().getLevel());
		assertEquals("12 gallons", text(widget, R.id.watersoftenersofartoday_value));
		assertEquals("0 gpm", text(widget, R.id.watersoftenercurrentrate_value));
		assertEquals("20 gallons", text(widget, R.id.watersoftenerdailyaverage_value));
		assertEquals("Your water softener is working.", text(widget, R.id.watersoftener_message));
	}

	@Test
	public void theFaultsDialogListsEachFault() {
		// Changed on the live hub before login, so the first WATER answer already carries one
		// fault and a model number.
		heater().add("failures", JsonParser.parseString("[{\"code\": \"E12\", \"message\": \"Sensor fault\"}]"));
		heater().addProperty("modelNumber", "WH-40");
		View widget = openWater();
		press(widget.findViewById(R.id.waterheater_faults_detected_message));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String content = allText(dialog.findViewById(R.id.dialog_about_content));
		// The dialog text is the failure message, so a mismatch shows everything the dialog
		// listed.
		assertTrue(content, content.contains("• E12 Sensor fault"));
		assertTrue(content, content.contains("Model: WH-40"));
		// Cleared again so later tests see a heater with no faults.
		heater().add("failures", JsonParser.parseString("[]"));
	}

	@Test
	public void hotWaterAndHealthDecideWhatTheHeaterShows() {
		// LOW hot water while HEATING gives "Hot water limited", level 1, and no target label.
		heater().addProperty("hotWaterLevel", "LOW");
		heater().addProperty("deviceState", "HEATING");
		View widget = openWater();
		assertEquals("Hot water limited", text(widget, R.id.waterheater_status_label));
		assertEquals(1, ((ImageView) widget.findViewById(R.id.waterheater_status_image)).getDrawable().getLevel());
		assertFalse(shown(widget.findViewById(R.id.waterheater_target_temperature_label)));

		// A grid-disabled health state shows the utility message and hides the mode spinner, while
		// the target label is shown again.
		heater().addProperty("healthState", "HEALTH_STATE_GRID_DISABLED");
		nextRefresh("WATER");
		assertEquals("Heating is disabled by your utility.", text(widget, R.id.waterheater_no_control_message));
		assertFalse(shown(widget.findViewById(R.id.waterheater_mode_spinner)));
		assertEquals("120°", text(widget, R.id.waterheater_target_temperature_label));

		// A searching health state hides the whole target control rather than only the label.
		heater().addProperty("healthState", "HEALTH_STATE_SEARCHING");
		nextRefresh("WATER");
		assertEquals("No water heater", text(widget, R.id.waterheater_no_control_message));
		assertFalse(shown(widget.findViewById(R.id.waterheater_target_temperature_control)));
		// Restores the values the other tests expect from the heater.
		heater().addProperty("healthState", "OK");
		heater().addProperty("hotWaterLevel", "HIGH");
		heater().addProperty("deviceState", "IDLE");
	}

	@Test
	public void testDriveKeepsTheTargetAndModeAndShowsTheSoftener() {
		View widget = open(testDrive(), "WATER");
		TemperatureSeekBar slider = (TemperatureSeekBar) widget.findViewById(R.id.heating_target_temperature_slider);
		// The test drive's starting target isn't set by this test, so the expected value is taken
		// from the slider, plus one for the press.
		int target = slider.getTemperature() + 1;
		press(widget.findViewById(R.id.slider_up_button));
		awaitSaved();
		nextRefresh("WATER");
		assertEquals(target, slider.getTemperature());
		press(widget.findViewById(R.id.slider_down_button));
		awaitSaved();

		Spinner mode = (Spinner) widget.findViewById(R.id.waterheater_mode_spinner);
		// Flips between positions 0 and 1: from 0 it picks 1, from 1 it picks 0.
		int other = 1 - mode.getSelectedItemPosition();
		choose(mode, other);
		awaitSaved();
		nextRefresh("WATER");
		assertEquals(other, mode.getSelectedItemPosition());

		pick(widget, "Water softener");
		nextRefresh("WATER");
		assertTrue(shown(widget.findViewById(R.id.watersoftener_controller)));
		// The test drive has its own softener readings, so these differ from the logged-in hub's.
		assertEquals(5, ((ImageView) widget.findViewById(R.id.watersoftener_status_image)).getDrawable().getLevel());
		assertEquals("16 gallons", text(widget, R.id.watersoftenersofartoday_value));
		assertEquals("1.4 gpm", text(widget, R.id.watersoftenercurrentrate_value));
		// Picking the heater back by its name restores the heater controller after the refresh.
		pick(widget, "Basement");
		nextRefresh("WATER");
		assertTrue(shown(widget.findViewById(R.id.waterheater_controller)));
	}

	/**
	 * Writes the selection, a target of 120 and SCHEDULE mode onto the hub before logging in,
	 * whatever earlier tests saved.
	 */
	private View openWater() {
		JsonObject water = server.hub("1001").getAsJsonObject("water");
		water.addProperty("selectedDevice", HEATER);
		heater().addProperty("targetTemperature", 120);
		heater().addProperty("mode", "SCHEDULE");
		return open(logInToHost("alice"), "WATER");
	}

	/**
	 * Compares each spinner item's `getName` with the given name and selects the first match; an
	 * empty spinner or no match ends in an AssertionError naming the device.
	 */
	private static void pick(View widget, String name) {
		Spinner devices = (Spinner) widget.findViewById(R.id.waterheater_controller_spinner);
		for (int i = 0; i < devices.getCount(); i++) {
			if (name.equals(((IAbstractEntity) devices.getItemAtPosition(i)).getName())) {
				choose(devices, i);
				return;
			}
		}
		throw new AssertionError("no device " + name);
	}

	/** Touches the vertical slider where the given temperature lies. */
	private static void touch(TemperatureSeekBar slider, int action, int temperature) {
		int max = slider.getMax();
		// The slider is vertical with the highest temperature at the top: `temperature - min`
		// steps up from the bottom, and the extra half step puts the touch inside that
		// temperature's band. With a max of 50, a height of 500 and 20 steps above the minimum, y
		// = (50 - 20 + 0.5) * 500 / 50 = 305.
		float y = (max - (temperature - slider.getMinTemperature()) + 0.5f) * slider.getHeight() / max;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.getWidth() / 2f, y, 0));
		// Runs the work the touch posted to the main looper, so popup and save follow before the
		// caller's next assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The returned object is the server's own, so writes to it change what the server answers
	 * next.
	 */
	private static JsonObject heater() {
		return server.hub("1001").getAsJsonObject("water").getAsJsonObject("devices").getAsJsonObject(HEATER);
	}
}
