package com.zenmetix.iris;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Voice control on the host screen, against the speech-server stand-in: the app logs in to it,
 * records the microphone, uploads the audio, and acts on the structured reply queued on the
 * stand-in, with the changes reaching the home-server stand-in and the answers spoken back.
 */
public class VoiceControlTest extends VoiceJobs {

	@Test
	public void voiceLoginShowsTheToggleAndThePanelOpensClosesAndHelps() {
		IrisWidgetHostActivity host;
		// Logins are counted from here, so the check below measures the new sessions, not the
		// total.
		int logins = count("GET /speechserver/login");
		synchronized (speech) {
			// While the speech server is busy the login is under way: a progress bar, no toggle.
			host = logInToHost("alice");
			this.host = host;
			assertTrue(shown(host.findViewById(R.id.me3_login_bar)));
			assertFalse(shown(host.findViewById(R.id.vc_toggle)));
		}
		IrisWidgetHostActivity screen = host;
		waitFor(() -> shown(screen.findViewById(R.id.vc_toggle)));
		assertFalse(shown(host.findViewById(R.id.me3_login_bar)));
		// A session for speech recognition and one for text-to-speech.
		assertTrue(count("GET /speechserver/login") >= logins + 2);

		// listen opens the panel, which also checks the toggle.
		listen(host);
		assertTrue(toggle(host).isChecked());
		// The close button hides the panel, unchecks the toggle and stops recording.
		tap(host.findViewById(R.id.close_button));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(shown(panel(host)));
		assertFalse(toggle(host).isChecked());
		assertFalse(host.getTranscriptionScreenDelegate().isRecording());

		listen(host);
		// Back closes the panel instead of finishing the host.
		host.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(shown(panel(host)));
		assertFalse(host.isFinishing());

		listen(host);
		// The help section is the parent of its title, and that parent is what is shown or hidden.
		View help = (View) host.findViewById(R.id.help_title).getParent();
		tap(host.findViewById(R.id.help_button));
		assertTrue(shown(help));
		// With help open, the panel takes the full height.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel(host).getLayoutParams().height);
		tap(host.findViewById(R.id.thermostat_help));
		assertTrue(shown(host.findViewById(R.id.thermostat_help_content)));
		assertTrue(host.findViewById(R.id.thermostat_help).isSelected());
		tap(host.findViewById(R.id.modes_help));
		assertTrue(shown(host.findViewById(R.id.modes_help_content)));
		// Tapping an open help section again hides its content.
		tap(host.findViewById(R.id.thermostat_help));
		assertFalse(shown(host.findViewById(R.id.thermostat_help_content)));
		tap(host.findViewById(R.id.help_button));
		assertFalse(shown(help));
		// Unchecking the toggle also closes the panel.
		tap(toggle(host));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(shown(panel(host)));
	}

	@Test
	public void spokenCommandsChangeTheHome() {
		JsonObject hub = server.hub("1001");
		assertEquals("off", byId(hub.getAsJsonArray("smartplugs"), LAMP).get("onOffState").getAsString());
		IrisWidgetHostActivity host = logInWithVoice();

		speech.queueReply("SET", "STATE", "on", "DEVICE", "CAN_SWITCH", LAMP);
		say(host, "Turning Lamp on.");
		// The replies name devices of the grammar the app sent: the hub's voice control source.
		for (String id : new String[] {LAMP, FRONT_DOOR, THERMOSTAT, CAT_FLAP}) {
			// The grammar the app uploaded lists each device as a JSON object starting with its id
			// field.
			assertTrue(speech.grammar().contains("{\"id\":\"" + id + "\""));
		}
		// More than 16000 bytes show that the microphone audio was recorded and uploaded.
		assertTrue(speech.audioBytes() > 16000);
		// A success tick and the controls widget in front follow the reply.
		assertTrue(ticked(host));
		assertEquals("controls", title(host));
		waitFor(() -> "on".equals(byId(hub.getAsJsonArray("smartplugs"), LAMP).get("onOffState").getAsString()));
		waitOnClock(() -> speech.spokenTexts().contains("Turning Lamp on."));

		// A level raised or lowered steps the light's level, within 0-100.
		JsonObject hall = byId(hub.getAsJsonArray("smartplugs"), HALL_LIGHT);
		hall.addProperty("intensity", 50);
		speech.queueReply("INCREASE", "LEVEL", "20", "DEVICE", "CAN_SWITCH", HALL_LIGHT);
		say(host, "Turning up Hall light.");
		// Worked example: intensity 50 raised by 20 gives 70.
		waitFor(() -> hall.get("intensity").getAsInt() == 70);
		hall.addProperty("intensity", 10);
		speech.queueReply("DECREASE", "LEVEL", "15", "DEVICE", "CAN_SWITCH", HALL_LIGHT);
		say(host, "Turning down Hall light.");
		// Worked example: 10 lowered by 15 would give -5, and is clamped to 0.
		waitFor(() -> hall.get("intensity").getAsInt() == 0);

		speech.queueReply("SET", "TEMPERATURE", "72", "DEVICE", "THERMOSTAT", THERMOSTAT);
		say(host, "Setting Thermostat to 72 degrees.");
		assertEquals("climate", title(host));
		waitFor(() -> hub.getAsJsonObject("climate").get("targetTemperature").getAsInt() == 72);

		speech.queueReply("SET", "MODE", "cool", "DEVICE", "THERMOSTAT", THERMOSTAT);
		say(host, "Setting Thermostat to Cool mode.");
		// The reply's lowercase mode arrives on the hub in upper case.
		waitFor(() -> "COOL".equals(hub.getAsJsonObject("climate").get("mode").getAsString()));

		speech.queueReply("SET", "STATE", "off", "DEVICE", "LOCK", FRONT_DOOR);
		say(host, "Unlocking Front door.");
		assertEquals("locks", title(host));
		// State off on a lock means unlocked.
		waitFor(() -> "UNLOCKED".equals(byId(hub.getAsJsonObject("locks").getAsJsonArray("locks"), FRONT_DOOR).get("lockState").getAsString()));

		speech.queueReply("SET", "MODE", "on", "DEVICE", "PET_DOOR", CAT_FLAP);
		say(host, "Locking Cat flap.");
		assertEquals("pet doors", title(host));
		// Mode on for a pet door means locked.
		waitFor(() -> "LOCKED".equals(byId(hub.getAsJsonObject("petdoors").getAsJsonArray("petdoors"), CAT_FLAP).get("mode").getAsString()));

		speech.queueReply("SET", "MODE", "away", "PROFILE", null, null);
		say(host, "Setting home mode to away.");
		// The profile has no widget of its own, so the title is empty.
		assertEquals("", title(host));
		waitFor(() -> "AWAY".equals(hub.get("profile").getAsString()));

		// Arming with a door open: the hub refuses, the app asks, and Continue arms it at once.
		JsonArray open = new JsonArray();
		open.add("00-0D-6F-00-06");
		// Listing a device as open makes the hub refuse to arm.
		hub.getAsJsonObject("alarm").add("open", open);
		speech.queueReply("SET", "MODE", "on", "ALARM", null, null);
		say(host, "Setting the alarm to On.");
		assertEquals("alarm", title(host));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Until Continue is pressed the alarm stays in HOME.
		assertEquals("HOME", hub.getAsJsonObject("alarm").get("behavior").getAsString());
		tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		// After Continue the alarm is armed as AWAY.
		waitFor(() -> "AWAY".equals(hub.getAsJsonObject("alarm").get("behavior").getAsString()));
		waitOnClock(() -> label(host).equals("Alarm state changed"));
	}

	@Test
	public void questionsAreAnsweredOnScreenAndAloud() {
		IrisWidgetHostActivity host = logInWithVoice();
		// ask queues the reply, speaks, and checks that the answer is both shown and spoken.
		ask(host, "GET", "STATUS", "DEVICE", "THERMOSTAT", THERMOSTAT, "Thermostat is in schedule control, turned on, in heat mode, set to 70.");
		ask(host, "GET", "TEMPERATURE", "DEVICE", "THERMOSTAT", THERMOSTAT, "Thermostat reads 68 degrees.");
		ask(host, "GET", "STATE", "DEVICE", "LOCK", FRONT_DOOR, "Front door is locked.");
		ask(host, "GET", "STATE", "DEVICE", "CAN_SWITCH", LAMP, "Lamp is off.");
		ask(host, "GET", "MODE", "DEVICE", "PET_DOOR", CAT_FLAP, "Cat flap is AUTO.");
		ask(host, "GET", "KEYFOBS", "PRESENCE", null, null, "Alice fob is at home.");
		ask(host, "GET", "NOW", "ELECTRICITY", null, null, "You are using 1.50kW right now.");
		ask(host, "GET", "NAME", "HELP", null, null, "My name is Iris.");
		ask(host, "GET", "FEATURES", "HELP", null, null, "I can control your lights, locks, thermostat, alarm and more.");
	}
}
