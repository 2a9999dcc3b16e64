package com.zenmetix.iris;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system status dialog (SYSTEM): hub and device health, batteries, app version and the website. */
public class SystemStatusTest extends WidgetJobs {

	@Test
	public void testDriveShowsEveryDeviceAndTheWebsiteLink() {
		// Test drive needs no login, so the dialog shows the built-in devices.
		IrisWidgetHostActivity host = testDrive();
		View status = openStatus(host);
		assertEquals("Version 1.0 (release 1.0)", text(status, R.id.system_status_version));
		// Rows are matched by the exact text of their name label, which is upper case here.
		assertEquals("OK", text(device(status, "HUB"), R.id.system_widget_status_description));
		assertEquals("OK", text(device(status, "FRONT PORCH"), R.id.system_widget_status_description));

		status.findViewById(R.id.system_button).performClick();
		// The website button asks first; its positive button starts a VIEW intent for the website
		// resource.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(host.getString(R.string.alertme_website), browser.getDataString());
	}

	@Test
	public void loggedInShowsTheHubsHealthAndBatteriesAndFollowsThem() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View status = openStatus(host);
		assertEquals("OK", text(device(status, "ALICE HOME"), R.id.system_widget_status_description));
		assertEquals("Low battery and signal", text(device(status, "BACK DOOR"), R.id.system_widget_status_description));
		// Battery state is read as the level set on the battery image's drawable.
		assertEquals(2, battery(device(status, "BACK DOOR")).getDrawable().getLevel());
		assertEquals(4, battery(device(status, "FRONT DOOR")).getDrawable().getLevel());
		assertEquals(0, battery(device(status, "LAMP")).getDrawable().getLevel());

		JsonObject devices = server.hub("1001").getAsJsonObject("homeStatus").getAsJsonObject("devices");
		JsonObject lamp = devices.getAsJsonObject("00-0D-6F-00-01");
		JsonObject hub = server.hub("1001").getAsJsonObject("hub");
		// Lamp goes absent, the hub offers an upgrade, back door loses its low signal and keeps
		// low battery, and front door gains low signal.
		lamp.addProperty("presence", false);
		hub.addProperty("upgrade", "ELIGIBLE");
		devices.getAsJsonObject("00-0D-6F-00-06").addProperty("lowSignal", false);
		devices.getAsJsonObject("00-0D-6F-00-03").addProperty("lowSignal", true);
		try {
			// Closing and reopening the dialog makes it show the edited status.
			status.findViewById(R.id.dialog_close_button).performClick();
			status = openStatus(host);
			assertEquals("Low battery", text(device(status, "BACK DOOR"), R.id.system_widget_status_description));
			assertEquals("Low signal", text(device(status, "FRONT DOOR"), R.id.system_widget_status_description));
			assertEquals("Lost contact", text(device(status, "LAMP"), R.id.system_widget_status_description));
			// A device that lost contact hides its battery image while keeping its layout space.
			assertEquals(View.INVISIBLE, battery(device(status, "LAMP")).getVisibility());
			assertEquals("Upgrade available", text(device(status, "ALICE HOME"), R.id.system_widget_status_description));
		} finally {
			lamp.addProperty("presence", true);
			hub.addProperty("upgrade", "");
			devices.getAsJsonObject("00-0D-6F-00-06").addProperty("lowSignal", true);
			devices.getAsJsonObject("00-0D-6F-00-03").addProperty("lowSignal", false);
		}
	}

	/** Taps the SYSTEM tab and returns the dialog it opens, once the status has arrived. */
	private View openStatus(IrisWidgetHostActivity host) {
		open(host, "SYSTEM");
		// The latest dialog is taken as the one SYSTEM opened, so any dialog shown after it would
		// be read instead.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	/**
	 * Scans the rows of the device container for the one whose name label equals name, and fails
	 * the test when none does.
	 */
	private static View device(View status, String name) {
		ViewGroup devices = (ViewGroup) status.findViewById(R.id.system_device_states_container);
		for (int i = 0; i < devices.getChildCount(); i++) {
			if (name.equals(text(devices.getChildAt(i), R.id.system_widget_status_name))) {
				return devices.getChildAt(i);
			}
		}
		throw new AssertionError("no device " + name);
	}

	private static ImageView battery(View device) {
		return (ImageView) device.findViewById(R.id.system_widget_battery_level);
	}
}
