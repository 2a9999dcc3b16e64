/*
 * Checks the controls widget's list of groups and devices, and each kind of control, against the
 * test server. It covers plug toggles, dimmer and fan level bars, group on/off and dim steps,
 * blind buttons, the garage door and the water valve. keepDevices copies the hub's smartplugs and
 * groups before each test, and putDevicesBack restores them under the server lock, so one test's
 * changes never carry into the next. Most actions wait for their request or server value, then
 * pass(10) runs before the widget is read again.
 */
package com.zenmetix.iris;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlsTest extends WidgetJobs {
	/**
	 * Prefix of each device request; the device id and property are appended to it.
	 */
	private static final String SMARTPLUGS = "PUT /v5/users/alice/widgets/smartplugs/";

	private JsonArray plugs;
	private JsonArray groups;

	@Before
	public void keepDevices() {
		plugs = server.hub("1001").getAsJsonArray("smartplugs").deepCopy();
		groups = server.hub("1001").getAsJsonArray("groups").deepCopy();
	}

	@After
	public void putDevicesBack() {
		synchronized (server) {
			server.hub("1001").add("smartplugs", plugs);
			server.hub("1001").add("groups", groups);
		}
	}

	private JsonObject plug(String id) {
		for (JsonElement plug : server.hub("1001").getAsJsonArray("smartplugs")) {
			if (id.equals(plug.getAsJsonObject().get("id").getAsString())) {
				return plug.getAsJsonObject();
			}
		}
		// An unknown id fails the test at once rather than returning null.
		throw new AssertionError(id);
	}

	private static View row(View widget, String name) {
		return row(widget, R.id.appliances_list, name);
	}

	private static String state(View widget, String name) {
		return text(row(widget, name), R.id.smartplug_state_label);
	}

	private static CompoundButton toggle(View widget, String name) {
		return (CompoundButton) row(widget, name).findViewById(R.id.smart_plug_toggle_button);
	}

	/** The level bar under a dimmer's or a fan's row. */
	private static SeekBar level(View widget, String name) {
		View row = row(widget, name);
		// Child 1 of the row is taken as the level bar, so this relies on the bar staying second
		// in the row's layout.
		return (SeekBar) ((ViewGroup) row).getChildAt(1);
	}

	private View controls() {
		return open(logInToHost("alice"), "CONTROL");
	}

	@Test
	public void listsGroupsThenDevicesWithTheirSchedules() {
		View widget = controls();
		ListView list = (ListView) widget.findViewById(R.id.appliances_list);
		// Seven rows, with groups listed before devices.
		assertEquals(7, list.getAdapter().getCount());
		View group = row(widget, "Downstairs");
		assertEquals("1 on, 1 off", text(group, R.id.controls_groups_state));
		// A plug row shows power on its first line and cost on its second.
		assertEquals("0 W\n£0.12", state(widget, "Lamp"));
		assertEquals("60%", state(widget, "Hall light"));
		assertEquals("LOW", state(widget, "Ceiling fan"));
		assertEquals("closed", state(widget, "Garage door"));
		assertEquals("open", state(widget, "Water valve"));
		assertEquals("Schedule off", text(row(widget, "Lamp"), R.id.appliances_bottom_label));
		assertTrue(text(row(widget, "Ceiling fan"), R.id.appliances_bottom_label).startsWith("OFF at "));
		assertEquals("Schedule off", text(row(widget, "Lounge blind"), R.id.control_blinds_bottom_text));
	}

	@Test
	public void switchesAPlugOnAndOff() {
		View widget = controls();
		toggle(widget, "Lamp").performClick();
		// The main looper is idled before reading, so the toggle shows its pending state: checked
		// but disabled until the save returns.
		shadowOf(Looper.getMainLooper()).idle();
		CompoundButton lamp = toggle(widget, "Lamp");
		assertTrue(lamp.isChecked());
		assertFalse(lamp.isEnabled());
		waitForRequest(SMARTPLUGS + "00-0D-6F-00-01/onOffState");
		pass(10);
		assertEquals("on", plug("00-0D-6F-00-01").get("onOffState").getAsString());
		// The row is looked up again because the list can rebuild its views after the refresh.
		lamp = toggle(widget, "Lamp");
		assertTrue(lamp.isChecked() && lamp.isEnabled());
	}

	@Test
	public void dimsALight() {
		View widget = controls();
		drag(level(widget, "Hall light"), 80);
		waitForRequest(SMARTPLUGS + "00-0D-6F-00-02/intensity");
		pass(10);
		assertEquals(80, plug("00-0D-6F-00-02").get("intensity").getAsInt());
		assertEquals("80%", state(widget, "Hall light"));
	}

	@Test
	public void setsAFansSpeed() {
		View widget = controls();
		// Fan level 3 is stored as HIGH.
		drag(level(widget, "Ceiling fan"), 3);
		waitForRequest(SMARTPLUGS + "00-0D-6F-00-12/speed");
		pass(10);
		assertEquals("HIGH", plug("00-0D-6F-00-12").get("speed").getAsString());
		assertEquals("HIGH", state(widget, "Ceiling fan"));
	}

	@Test
	public void switchesAndDimsAGroup() {
		View widget = controls();
		// Group dim steps are 10 percent each, so one up and one down bring the light back to
		// where it started, for example from 60% to 70% and back.
		int intensity = plug("00-0D-6F-00-02").get("intensity").getAsInt();
		row(widget, "Downstairs").findViewById(R.id.controls_groups_on).performClick();
		waitForRequest("PUT /v5/users/alice/widgets/groups/1/onOffState");
		pass(10);
		assertEquals("All on", text(row(widget, "Downstairs"), R.id.controls_groups_state));

		row(widget, "Downstairs").findViewById(R.id.controls_groups_up).performClick();
		waitForRequest("PUT /v5/users/alice/widgets/groups/1/dimmerlevelup");
		pass(10);
		assertEquals((intensity + 10) + "%", state(widget, "Hall light"));
		row(widget, "Downstairs").findViewById(R.id.controls_groups_down).performClick();
		waitForRequest("PUT /v5/users/alice/widgets/groups/1/dimmerleveldown");
		pass(10);
		assertEquals(intensity + "%", state(widget, "Hall light"));

		row(widget, "Downstairs").findViewById(R.id.controls_groups_off).performClick();
		// Off is confirmed by the hall light's state on the server rather than by a request path.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "off".equals(plug("00-0D-6F-00-02").get("onOffState").getAsString());
			}
		});
		pass(10);
		assertEquals("All off", text(row(widget, "Downstairs"), R.id.controls_groups_state));
	}

	@Test
	public void movesABlind() {
		View widget = controls();
		// Each button maps to the state the server must then hold: DOWN, FAVORITE, UP. All three
		// use the same blindState request.
		String[][] buttons = {{"down", "DOWN"}, {"fav", "FAVORITE"}, {"up", "UP"}};
		int[] ids = {R.id.controls_blinds_down, R.id.controls_blinds_fav, R.id.controls_blinds_up};
		for (int i = 0; i < ids.length; i++) {
			final String state = buttons[i][1];
			row(widget, "Lounge blind").findViewById(ids[i]).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return state.equals(plug("00-0D-6F-00-13").get("state").getAsString());
				}
			});
		}
		assertTrue(server.requests().contains(SMARTPLUGS + "00-0D-6F-00-13/blindState"));
	}

	@Test
	public void opensTheGarageDoor() {
		View widget = controls();
		toggle(widget, "Garage door").performClick();
		waitForRequest(SMARTPLUGS + "00-0D-6F-00-14/lockState");
		// The garage door opens through a lockState request, and open is stored as UNLOCKED.
		assertEquals("UNLOCKED", plug("00-0D-6F-00-14").get("state").getAsString());
		pass(10);
		assertEquals("open", state(widget, "Garage door"));
	}

	@Test
	public void closesTheWaterValve() {
		View widget = controls();
		toggle(widget, "Water valve").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The valve shows Closing… while its save is pending, then closed once the server holds
		// off.
		assertEquals("Closing…", state(widget, "Water valve"));
		waitForRequest(SMARTPLUGS + "00-0D-6F-00-15/onOffState");
		pass(10);
		assertEquals("off", plug("00-0D-6F-00-15").get("onOffState").getAsString());
		assertEquals("closed", state(widget, "Water valve"));
	}
}
