/*
 * Drives the thermostat widget for a logged-in user and in test drive. It covers reading the
 * state, raising a target by tapping the slider, picking mode, control and fan mode from list
 * dialogs, power, switching device, resetting the filter and the humidity info. keepThermostat
 * copies the hub's climate object before each test. putThermostatBack restores it, drops any extra
 * thermostats and clears premium, so one test's edits never reach the next. Most changes are
 * checked twice: first that the server data holds the new value, then after pass(10) that the
 * widget shows it.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.zenmetix.iris.widgets.view.ThermostatSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClimateTest extends WidgetJobs {
	private JsonObject climate;

	@Before
	public void keepThermostat() {
		// A deep copy is taken so that later edits to the live object leave the saved one
		// unchanged.
		climate = server.hub("1001").getAsJsonObject("climate").deepCopy();
	}

	@After
	public void putThermostatBack() {
		synchronized (server) {
			// Replacing the whole object also undoes in-place edits such as the filter state.
			server.hub("1001").add("climate", climate);
			server.hub("1001").remove("thermostats");
			server.premium = false;
		}
	}

	private JsonObject thermostat() {
		return server.hub("1001").getAsJsonObject("climate");
	}

	/** Waits until the stand-in's thermostat has the value sent. */
	private void waitForThermostat(final String key, final String value) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares as strings, so numbers and booleans match by their text: 71 as "71",
				// false as "false".
				return value.equals(thermostat().get(key).getAsString());
			}
		});
	}

	private View climate() {
		return open(logInToHost("alice"), "THERMOSTAT");
	}

	/** Taps the button that opens a list, picks the entry shown with that text, and returns the entries offered. */
	private static List<CharSequence> pick(View button, String entry) {
		button.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> entries = Arrays.asList(shadowOf(dialog).getItems());
		// The item is picked by its index in the offered list, so the entry must match the shown
		// text exactly.
		shadowOf(dialog).clickOnItem(entries.indexOf(entry));
		return entries;
	}

	/** The slider's thumbs as last drawn: cooling first, then heating. */
	@SuppressWarnings("unchecked")
	private static List<ThermostatSlider.Thumb> thumbs(View widget) throws Exception {
		ThermostatSlider slider = (ThermostatSlider) widget.findViewById(R.id.thermostat_slider);
		// Drawing onto an off-screen bitmap makes the slider work out its thumbs and their bounds
		// before they are read.
		slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
		// The thumbs list is private, so it is read by reflection; renaming that field breaks this
		// helper.
		Field thumbs = ThermostatSlider.class.getDeclaredField("thumbs");
		thumbs.setAccessible(true);
		return (List<ThermostatSlider.Thumb>) thumbs.get(slider);
	}

	/** Taps the raise end of a thumb, as drawn on the slider. */
	private static void raise(View widget, ThermostatSlider.Thumb thumb) {
		View slider = widget.findViewById(R.id.thermostat_slider);
		long now = SystemClock.uptimeMillis();
		// The touch lands at the centre of the thumb's up bounds, as a down and then an up 50 ms
		// later, which makes a tap.
		float x = thumb.upBounds.centerX();
		float y = thumb.upBounds.centerY();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void showsTheTemperatureAndTheThermostatsState() {
		View widget = climate();
		assertEquals("68°", text(widget, R.id.heating_current_temperature));
		assertEquals("Schedule", text(widget, R.id.climate_ac_status));
		assertEquals("Heat", text(widget, R.id.climate_ac_mode));
		assertEquals("Auto", text(widget, R.id.climate_fan_mode));
		assertTrue(((ToggleButton) widget.findViewById(R.id.climate_thermostat_power_button)).isChecked());
		assertEquals("Filter OK", text(widget, R.id.hvac_footer));
		assertFalse(shown(widget.findViewById(R.id.climate_thermostat_selection_container)));
	}

	@Test
	public void raisesTheHeatingTarget() throws Exception {
		View widget = climate();
		ThermostatSlider.Thumb heating = thumbs(widget).get(1);
		// The heating target starts at 70; one raise must send 71 to the server and show 71 after
		// the refresh.
		assertEquals(70, heating.temperature);
		raise(widget, heating);
		waitForThermostat("heatTargetTemperature", "71");
		pass(10);
		assertEquals(71, thumbs(widget).get(1).temperature);
	}

	@Test
	public void raisesBothTargetsInTestDrive() throws Exception {
		View widget = open(testDrive(), "THERMOSTAT");
		assertEquals("Auto", text(widget, R.id.climate_ac_mode));
		List<ThermostatSlider.Thumb> thumbs = thumbs(widget);
		int heat = thumbs.get(1).temperature;
		int cool = thumbs.get(0).temperature;
		raise(widget, thumbs.get(1));
		settle();
		pass(10);
		assertEquals(heat + 1, thumbs(widget).get(1).temperature);
		// Only the heating target moves; the cooling target must stay where it was.
		assertEquals(cool, thumbs(widget).get(0).temperature);
	}

	@Test
	public void changesTheModeBetweenCoolAutoAndHeat() {
		View widget = climate();
		// Each pair is the label shown and the value the server stores; Auto is stored as CLIMATE.
		String[][] modes = {{"Cool", "COOL"}, {"Auto", "CLIMATE"}, {"Heat", "HEAT"}};
		for (String[] mode : modes) {
			assertEquals(Arrays.asList("Cool", "Auto", "Heat"), pick(widget.findViewById(R.id.climate_ac_mode), mode[0]));
			waitForThermostat("mode", mode[1]);
			pass(10);
			assertEquals(mode[0], text(widget, R.id.climate_ac_mode));
		}
	}

	@Test
	public void changesTheControlToHoldOrToPresenceWhenPremium() {
		View widget = climate();
		// Basic accounts are offered two controls, and Hold is stored as MANUAL.
		assertEquals(Arrays.asList("Hold", "Schedule"), pick(widget.findViewById(R.id.climate_ac_status), "Hold"));
		waitForThermostat("control", "MANUAL");
		pass(10);
		assertEquals("Hold", text(widget, R.id.climate_ac_status));

		server.premium = true;
		widget = climate();
		// After premium is set, the widget is reopened from a new login, so the list offers
		// Presence as well.
		assertEquals(Arrays.asList("Hold", "Schedule", "Presence"), pick(widget.findViewById(R.id.climate_ac_status), "Presence"));
		waitForThermostat("control", "PRESENCE");
		pass(10);
		assertEquals("Presence", text(widget, R.id.climate_ac_status));
	}

	@Test
	public void changesTheFanMode() {
		View widget = climate();
		// The list offers the stored values AUTO and ON, but after the refresh the widget shows
		// On.
		assertEquals(Arrays.asList("AUTO", "ON"), pick(widget.findViewById(R.id.climate_fan_mode), "ON"));
		waitForThermostat("fanMode", "ON");
		pass(10);
		assertEquals("On", text(widget, R.id.climate_fan_mode));
	}

	@Test
	public void turnsTheThermostatOff() {
		View widget = climate();
		widget.findViewById(R.id.climate_thermostat_power_button).performClick();
		waitForThermostat("on", "false");
		pass(10);
		assertEquals("Your system is off. Click the button to turn it on.", text(widget, R.id.climate_bottom_offline_text));
		assertFalse(shown(widget.findViewById(R.id.thermostat_slider)));
		assertFalse(widget.findViewById(R.id.climate_ac_mode).isEnabled());
	}

	@Test
	public void picksAnotherThermostat() {
		// The added thermostat copies the current one with a different name, temperature and mode,
		// so switching to it is visible.
		JsonObject upstairs = thermostat().deepCopy();
		upstairs.addProperty("name", "Upstairs");
		upstairs.addProperty("currentTemperature", 64);
		upstairs.addProperty("mode", "COOL");
		JsonObject others = new JsonObject();
		others.add("00-0D-6F-00-16", upstairs);
		server.hub("1001").add("thermostats", others);

		View widget = climate();
		assertTrue(shown(widget.findViewById(R.id.climate_thermostat_selection_container)));
		assertEquals("68°", text(widget, R.id.heating_current_temperature));
		((Spinner) widget.findViewById(R.id.climate_thermostat_selection_spinner)).setSelection(1);
		// Selection 1 is the added thermostat, and choosing it saves the selected device on the
		// server.
		waitForRequest("PUT /v5/users/alice/widgets/climate/selectedDevice");
		settle();
		assertEquals("64°", text(widget, R.id.heating_current_temperature));
		assertEquals("Cool", text(widget, R.id.climate_ac_mode));
	}

	@Test
	public void resetsTheFilter() {
		// A WARNING filter state changes the footer; confirming the dialog resets the filter date.
		thermostat().getAsJsonObject("filter").addProperty("state", "WARNING");
		View widget = climate();
		assertEquals("Change filter now", text(widget, R.id.hvac_footer));
		widget.findViewById(R.id.hvac_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRequest("PUT /v5/users/alice/widgets/climate/filterdate");
		pass(10);
		assertEquals("Filter OK", text(widget, R.id.hvac_footer));
	}

	@Test
	public void theInfoTellsTheHumidity() {
		IrisWidgetHostActivity host = logInToHost("alice");
		open(host, "THERMOSTAT");
		// The info dialog is reached through menu item 1.
		shadowOf(host).clickMenuItem(1);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(allText(info.findViewById(R.id.dialog_about_content)).startsWith("Humidity in your home:\nThermostat - 45%\n"));
	}
}
