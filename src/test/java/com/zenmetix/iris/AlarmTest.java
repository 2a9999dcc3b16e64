package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AlarmJobs {
	private static final String PUT_MODE = "PUT /v5/users/alice/widgets/alarm/mode";
	private int putsBefore;

	@Before
	public void countPuts() {
		putsBefore = puts();
	}

	/** The mode requests the stand-in has had in this test. */
	private int puts() {
		// Starting negative subtracts the earlier requests, e.g. 3 before the test and 5 in the
		// log now gives 2.
		int puts = -putsBefore;
		for (String request : server.requests()) {
			puts += PUT_MODE.equals(request) ? 1 : 0;
		}
		return puts;
	}

	/** Waits until the mode request has reached the stand-in and the widget has heard back. */
	private void waitForPuts(final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// At least, not exactly, so a request beyond the expected one never hangs the
				// wait.
				return puts() >= count;
			}
		});
		settle();
	}

	@Test
	public void showsTheAlarmStateAndMode() {
		View widget = open(logInToHost("alice"), "ALARM");
		assertTrue(message(widget), message(widget).startsWith("Alarm turned off at "));
		assertEquals(HOME, level(widget));
		assertTrue(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
	}

	/** Lets that many milliseconds of real time pass, with the services running meanwhile. */
	private void waitReally(long millis) {
		// The condition only turns true once the wall clock passes the end, so waitFor keeps
		// looping until then.
		final long end = System.currentTimeMillis() + millis;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** Lets the stand-in's grace period run out, then the app's next refreshes. */
	private void waitOutGrace() {
		// The grace is in seconds; multiplying by 1000L gives milliseconds as a long, e.g. 1 gives
		// 1000.
		waitReally(server.grace * 1000L);
		pass(20);
	}

	@Test
	public void setsAwayNightAndHomeWithTheSlider() {
		View widget = open(logInToHost("alice"), "ALARM");
		// Parallel arrays. Index 1 is HOME, which disarms, so its expected message differs from
		// the other two.
		int[] levels = {NIGHT, HOME, AWAY};
		String[] modes = {"NIGHT", "HOME", "AWAY"};
		for (int i = 0; i < modes.length; i++) {
			slide(slider(widget), levels[i]);
			// The slider hides as soon as it is moved, before any reply has come back.
			assertFalse(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
			// Each pass through the loop sends one more mode request, so pass i waits for i + 1 in
			// total.
			waitForPuts(i + 1);
			waitOutGrace();
			assertEquals(modes[i], alarm().get("behavior").getAsString());
			assertEquals(levels[i], level(widget));
			assertTrue(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
			assertTrue(message(widget), message(widget).startsWith(i == 1 ? "Alarm turned off at " : "Alarm set since "));
		}
	}

	@Test
	public void setNowSetsTheAlarmWithoutTheWait() {
		// A long grace keeps the alarm in ARM_GRACE, so the countdown and set-now button are still
		// there to check and tap.
		server.grace = 60;
		View widget = open(logInToHost("alice"), "ALARM");
		slide(slider(widget), AWAY);
		waitForPuts(1);
		assertEquals("The alarm will be set in 60 seconds. Tap to cancel.", text(widget, R.id.widget_alarm_msg_arming));
		assertEquals("ARM_GRACE", alarm().get("state").getAsString());
		View setNow = widget.findViewById(R.id.widget_alarm_button_set_now);
		assertTrue(shown(setNow));
		setNow.performClick();
		assertTrue(shown(widget.findViewById(R.id.widget_alarm_progress_arming_container2)));
		waitForPuts(2);
		assertEquals("ARMED", alarm().get("state").getAsString());
		pass(20);
		assertEquals(AWAY, level(widget));
		assertFalse(shown(setNow));
		assertFalse(shown(widget.findViewById(R.id.widget_alarm_msg_arming)));
	}

	@Test
	public void testDriveSetNowSetsTheAlarmWithoutTheWait() {
		final View widget = open(testDrive(), "ALARM");
		slide(slider(widget), AWAY);
		// The slide's request is under way (test drive holds it 5 seconds) when the user taps.
		waitReally(1500);
		final long tap = System.currentTimeMillis();
		widget.findViewById(R.id.widget_alarm_button_set_now).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(widget.findViewById(R.id.widget_alarm_layout_seekbar));
			}
		});
		assertTrue(System.currentTimeMillis() - tap < 2500);
		assertEquals(AWAY, level(widget));
		// Test drive keeps its alarm for the next test drive.
		TestDriveUtil.setAlarmState(app(), "HOME", true, true);
	}

	@Test
	public void tappingTheSettingNoticeOrCountdownCancelsIt() {
		View widget = open(logInToHost("alice"), "ALARM");
		slide(slider(widget), NIGHT);
		View arming = widget.findViewById(R.id.widget_alarm_progress_arming_container);
		assertTrue(shown(arming));
		// Tapped before the slide's request has been counted, so the cancel comes while that
		// request may still be in flight; the widget must still end at HOME.
		arming.performClick();
		assertFalse(shown(arming));
		waitForPuts(1);
		pass(20);
		assertEquals(HOME, level(widget));
		assertTrue(message(widget), message(widget).startsWith("Alarm turned off at "));

		server.grace = 60;
		// The second half needs the countdown, which only a long grace keeps on screen.
		slide(slider(widget), AWAY);
		waitForPuts(2);
		View countdown = widget.findViewById(R.id.widget_alarm_msg_arming);
		assertTrue(shown(countdown));
		countdown.performClick();
		waitForPuts(3);
		assertEquals("DISARMED", alarm().get("state").getAsString());
		pass(20);
		assertEquals(HOME, level(widget));
		assertFalse(shown(countdown));
	}

	@Test
	public void anOpenContactSensorAsksBeforeSettingTheAlarm() {
		// The open sensor is set before the widget opens, so its first fetch already sees it.
		alarm().add("open", JsonParser.parseString("[\"Back door\"]"));
		View widget = open(logInToHost("alice"), "ALARM");

		slide(slider(widget), AWAY);
		waitForPuts(1);
		AlertDialog dialog = askedStill();
		assertEquals("A door or window is open. Set the alarm anyway?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForPuts(2);
		waitOutGrace();
		assertEquals("ARMED", alarm().get("state").getAsString());
		assertEquals(AWAY, level(widget));

		// HOME sends no question; NIGHT then asks again, and declining leaves the alarm disarmed
		// at HOME.
		slide(slider(widget), HOME);
		waitForPuts(3);
		pass(20);
		slide(slider(widget), NIGHT);
		waitForPuts(4);
		askedStill().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForPuts(5);
		pass(20);
		assertEquals("DISARMED", alarm().get("state").getAsString());
		assertEquals(HOME, level(widget));
	}

	/** The open-sensor question, which the refreshes while the hub waits for an answer leave up. */
	private AlertDialog askedStill() {
		// The dialog is checked on both sides of pass(20), so a refresh that dismissed it would
		// fail here.
		pass(20);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		pass(20);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void anOpenContactSensorAfterSetNowStillAsks() {
		View widget = open(logInToHost("alice"), "ALARM");
		slide(slider(widget), AWAY);
		// Set now is tapped straight after the slide, without waiting for the first request.
		widget.findViewById(R.id.widget_alarm_button_set_now).performClick();
		waitForPuts(1);
		pass(20);
		assertEquals(AWAY, level(widget));

		// The hub then reports a door open while it is being set to night from elsewhere.
		synchronized (server) {
			alarm().add("open", JsonParser.parseString("[\"Back door\"]"));
			alarm().addProperty("targetBehavior", "NIGHT");
			alarm().addProperty("state", "CONTACT_SENSOR_OPEN");
		}
		pass(20);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals("A door or window is open. Set the alarm anyway?", shadowOf(dialog).getMessage().toString());
	}
}
