package com.zenmetix.iris;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTriggeredTest extends AlarmJobs {

	/**
	 * The status JSON is built by string concatenation, so the message and alarm name must not
	 * contain quotes or backslashes.
	 */
	private void trigger(String alarms, String alarm, String message) {
		synchronized (server) {
			JsonObject state = alarm();
			state.addProperty("behavior", "AWAY");
			state.addProperty("targetBehavior", "AWAY");
			state.addProperty("state", "TRIGGERED");
			state.addProperty("showSlider", false);
			state.addProperty("showCancel", true);
			state.add("alarms", JsonParser.parseString(alarms));
			state.add("status", JsonParser.parseString("{\"message\":\"" + message + "\",\"time\":1765003600,\"alarm\":\"" + alarm
					+ "\",\"deviceName\":\"Back door\",\"deviceType\":\"ContactSensor\"}"));
		}
	}

	@Test
	public void showsATriggeredAlarmByTypeDeviceAndTime() {
		// An empty message with a named alarm gives the single-alarm text and that alarm's image.
		trigger("[\"Intruder\"]", "Intruder", "");
		IrisWidgetHostActivity host = logInToHost("alice");
		View widget = open(host, "ALARM");
		assertTrue(message(widget), message(widget).matches("Intruder alarm triggered by .* \"Back door\" at .* on Dec 06"));
		assertEquals(R.drawable.alarm_text_intruder, shadowOf(((ImageView) widget.findViewById(R.id.widget_alarm_image_text)).getDrawable()).getCreatedFromResId());
		assertTrue(shown(widget.findViewById(R.id.alarm_button_cancel)));
		assertFalse(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));

		// No single alarm and the multiple-alarms message make the widget list every alarm, joined
		// with "and", and switch to the multiple image; pass(20) picks this up on the widget that
		// is already open.
		trigger("[\"Intruder\",\"Emergency\"]", "", "MULTIPLE_ALARMS_TRIGGERED");
		pass(20);
		assertTrue(message(widget), message(widget).matches("Alarms triggered: Intruder and Emergency\\. Last by .* \"Back door\" at .*"));
		assertEquals(R.drawable.alarm_text_multiple, shadowOf(((ImageView) widget.findViewById(R.id.widget_alarm_image_text)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancelAlarmClearsATriggeredAlarm() {
		trigger("[\"Intruder\"]", "Intruder", "");
		View widget = open(logInToHost("alice"), "ALARM");
		widget.findViewById(R.id.alarm_button_cancel).performClick();
		waitForRequest("POST /v5/users/alice/widgets/alarm/clear");
		pass(20);
		assertEquals("ARMED", alarm().get("state").getAsString());
		assertFalse(shown(widget.findViewById(R.id.alarm_button_cancel)));
		assertTrue(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
		assertEquals(AWAY, level(widget));
	}

	@Test
	public void testDriveAlarmGoesOffOnceSetAndIsCancelled() {
		final View widget = open(testDrive(), "ALARM");
		slide(slider(widget), AWAY);
		// In test drive the slider shows again once arming ends; the triggered alarm only appears
		// after the following refreshes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(widget.findViewById(R.id.widget_alarm_layout_seekbar));
			}
		});
		pass(20);
		assertTrue(message(widget), message(widget).startsWith("Intruder alarm triggered by "));
		widget.findViewById(R.id.alarm_button_cancel).performClick();
		settle();
		pass(20);
		assertEquals(HOME, level(widget));
		assertTrue(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
	}
}
