/*
 * Tests the pet door widget. Its seek bar has stops at progress 0, 50 and 100 that stand for the
 * door's modes, and its icon follows the mode. Logged-in tests set the mode of hub 1001's first
 * door directly in the fake server's JSON. They then check the bar and icon after opening or
 * refreshing, and count PUT requests to tell whether a drag was sent.
 */
package com.zenmetix.iris;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;

import org.junit.Test;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pet doors widget: the door's mode, and changing it with the three-stop bar. */
public class PetDoorsTest extends WidgetJobs {
	private static final String PUT_MODE = "PUT /v5/users/alice/widgets/petdoors/00-0D-6F-00-05/mode";

	@Test
	public void testDriveKeepsTheModeItWasSetTo() {
		View widget = open(testDrive(), "PET_DOORS");
		SeekBar bar = (SeekBar) widget.findViewById(R.id.widget_petdoors_control_statebar);
		assertEquals("Kitchen", text(widget, R.id.petdoors_device_name));
		// A bar at 100 goes to 0 and any other position goes to 100, so the target always differs
		// from the start.
		int target = bar.getProgress() == 100 ? 0 : 100;

		drag(bar, target);
		assertEquals("Changes saved", awaitSaved());
		nextRefresh("PET_DOORS");
		assertEquals(target, bar.getProgress());
		// A bar at 0 shows the unlocked icon and a bar at 100 the locked one.
		assertEquals(target == 0 ? R.drawable.petdoor_icon_unlocked : R.drawable.petdoor_icon_locked, icon(widget));
		drag(bar, 50);
		awaitSaved();
	}

	@Test
	public void changingTheModeReachesTheDoor() {
		door().addProperty("mode", "AUTO");
		View widget = open(logInToHost("alice"), "PET_DOORS");
		SeekBar bar = (SeekBar) widget.findViewById(R.id.widget_petdoors_control_statebar);
		assertEquals("Cat flap", text(widget, R.id.petdoors_device_name));
		// AUTO puts the bar on the middle stop, 50.
		assertEquals(50, bar.getProgress());
		assertEquals(R.drawable.petdoor_icon_auto, icon(widget));

		drag(bar, 100);
		// The icon changes before the save completes.
		assertEquals(R.drawable.petdoor_icon_locked, icon(widget));
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains(PUT_MODE));
		// The 100 stop is sent to the server as LOCKED.
		assertEquals("LOCKED", door().get("mode").getAsString());
		nextRefresh("PET_DOORS");
		assertEquals(100, bar.getProgress());
		assertEquals(R.drawable.petdoor_icon_locked, icon(widget));
	}

	@Test
	public void aDragEndsOnTheNearestStopAndAnUnknownModeHidesTheBar() {
		door().addProperty("mode", "AUTO");
		View widget = open(logInToHost("alice"), "PET_DOORS");
		SeekBar bar = (SeekBar) widget.findViewById(R.id.widget_petdoors_control_statebar);
		int puts = count(PUT_MODE);
		// A drag to 60 ends on the nearest stop, 50, which is the door's current AUTO mode, so no
		// new PUT is sent and the count is unchanged.
		drag(bar, 60);
		settle();
		assertEquals(50, bar.getProgress());
		assertEquals(puts, count(PUT_MODE));

		// An empty mode counts as unknown: the unknown icon shows, the bar's pane is hidden and
		// the name ends with an "unavailable" note.
		door().addProperty("mode", "");
		nextRefresh("PET_DOORS");
		assertEquals(R.drawable.petdoor_icon_unknown, icon(widget));
		assertFalse(shown(widget.findViewById(R.id.widget_petdoors_seekbar_pane)));
		assertTrue(text(widget, R.id.petdoors_device_name).endsWith("Pet door unavailable"));

		// The door is set back to AUTO and refreshed first, so the JAMMED check starts from a
		// known mode and shows that an unrecognised name also gives the unknown icon.
		door().addProperty("mode", "AUTO");
		nextRefresh("PET_DOORS");
		door().addProperty("mode", "JAMMED");
		nextRefresh("PET_DOORS");
		assertEquals(R.drawable.petdoor_icon_unknown, icon(widget));
	}

	private static JsonObject door() {
		return server.hub("1001").getAsJsonObject("petdoors").getAsJsonArray("petdoors").get(0).getAsJsonObject();
	}

	/**
	 * Counts exact matches in the request log, so repeated identical requests each add one.
	 */
	private static int count(String request) {
		int n = 0;
		for (String sent : server.requests()) {
			n += sent.equals(request) ? 1 : 0;
		}
		return n;
	}

	private static int icon(View widget) {
		// Compares the resource id the shown drawable was created from, read through Robolectric's
		// shadow.
		return shadowOf(((ImageView) widget.findViewById(R.id.petdoors_mode_image)).getDrawable()).getCreatedFromResId();
	}
}
