package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where voice control stops or is held back: the settings, silence, failed or missing replies, and
 * users who may not use it (not premium, test drive) or may only ask (read-only).
 */
public class VoiceControlLimitsTest extends VoiceJobs {

	@Test
	public void spokenFeedbackAndVoiceControlFollowTheSettings() {
		IrisWidgetHostActivity host = logInWithVoice();
		PreferencesActivity settings = openSettings(host);
		tapRow(settings, 2);
		assertFalse(((CheckBoxPreference) settings.findPreference("enable_vc_feedback")).isChecked());
		settings.onBackPressed();
		comeBack(host, settings);

		// Without spoken feedback the answer is only shown, and the panel resets at once.
		int spoken = speech.spokenTexts().size();
		speech.queueReply("GET", "NAME", "", "HELP", null, null);
		say(host, "My name is Iris.");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(host.getString(R.string.me3_tap_to_talk), label(host));
		assertEquals(spoken, speech.spokenTexts().size());

		settings = openSettings(host);
		tapRow(settings, 1);
		settings.onBackPressed();
		comeBack(host, settings);
		assertFalse(shown(toggle(host)));
		assertFalse(shown(panel(host)));

		settings = openSettings(host);
		tapRow(settings, 1);
		settings.onBackPressed();
		comeBack(host, settings);
		assertTrue(shown(toggle(host)));
	}

	@Test
	public void silenceAFailedReplyAndNoReplyEndTheAttempt() {
		IrisWidgetHostActivity host = logInWithVoice();
		String tapToTalk = host.getString(R.string.me3_tap_to_talk);

		// Nothing said: the attempt ends after the silence timeout, and the panel then closes by itself.
		listen(host);
		waitFor(() -> label(host).equals(tapToTalk));
		assertFalse(host.getTranscriptionScreenDelegate().isRecording());
		assertFalse(buzzed(host));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(shown(panel(host)));
		assertFalse(toggle(host).isChecked());

		// A failed recognition: not understood, a buzz, then back to tap-to-talk.
		speech.queueError("NOT_RECOGNIZED", "No command in the audio");
		say(host, host.getString(R.string.me3_not_recoginzed));
		assertTrue(buzzed(host));
		waitOnClock(() -> label(host).equals(tapToTalk));

		// An out-of-range temperature is told like a result.
		speech.queueError("INVALID_TEMPERATURE_SPECIFIED", "Please choose a temperature between 45 and 90 degrees.");
		say(host, "Please choose a temperature between 45 and 90 degrees.");
		assertTrue(ticked(host));
		waitOnClock(() -> speech.spokenTexts().contains("Please choose a temperature between 45 and 90 degrees."));

		// No reply within 20 seconds: a buzz and the timeout message, then back to tap-to-talk.
		sounds(host).clearPlayed();
		waitOnClock(() -> label(host).equals(tapToTalk));
		synchronized (speech) {
			microphone.speak();
			talk(host);
			long start = System.currentTimeMillis();
			waitFor(() -> System.currentTimeMillis() > start + 15000);
			waitFor(() -> labels.contains(host.getString(R.string.me3_timeout)));
		}
		assertTrue(buzzed(host));
		waitOnClock(() -> label(host).equals(tapToTalk));
	}

	@Test
	public void voiceIsAPaidFeature() {
		server.premium = false;
		int logins = count("GET /speechserver/login");
		IrisWidgetHostActivity host = logInToHost("alice");
		this.host = host;
		assertEquals(host.getString(R.string.me3_not_premium), label(host));
		assertFalse(host.findViewById(R.id.vocal_button).isEnabled());
		tap(toggle(host));
		assertTrue(shown(panel(host)));
		assertFalse(host.getTranscriptionScreenDelegate().isRecording());
		assertEquals(logins, count("GET /speechserver/login"));
	}

	@Test
	public void testDriveShowsWhatToSayWithoutListening() {
		int requests = speech.requests().size();
		IrisLoginActivity login = launch();
		login.findViewById(R.id.login_test_drive).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		IrisWidgetHostActivity host = next(login, IrisWidgetHostActivity.class);
		this.host = host;
		settle();
		tap(toggle(host));
		assertTrue(shown(panel(host)));
		assertEquals(host.getString(R.string.me3_test_drive), label(host));
		assertEquals(host.getString(R.string.me3_commands_to_try_test_drive), ((TextView) host.findViewById(R.id.help_title)).getText().toString());
		assertTrue(shown(host.findViewById(R.id.help_title)));
		assertFalse(host.findViewById(R.id.vocal_button).isEnabled());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(requests, speech.requests().size());
	}

	@Test
	public void readOnlyUserMayAskButNotChange() {
		server.user("bob").addProperty("accessLevel", "READ_ONLY");
		// Logged in to voice on his own hub; the host built again for alice's hub keeps the session.
		IrisWidgetHostActivity host = logInWithVoice("bob");
		host = switchHub(host);
		this.host = host;
		focus(host);
		IrisWidgetHostActivity screen = host;
		waitFor(() -> shown(screen.findViewById(R.id.vc_toggle)));
		watchLabel(host);
		assertTrue(alertMe().getUserManager().isReadOnly());

		int spoken = speech.spokenTexts().size();
		speech.queueReply("SET", "STATE", "off", "DEVICE", "LOCK", FRONT_DOOR);
		say(host, host.getString(R.string.you_are_not_allowed_to_make_changes));
		assertTrue(buzzed(host));
		assertEquals(spoken, speech.spokenTexts().size());
		assertEquals("LOCKED", byId(server.hub("1001").getAsJsonObject("locks").getAsJsonArray("locks"), FRONT_DOOR).get("lockState").getAsString());

		ask(host, "GET", "STATE", "DEVICE", "LOCK", FRONT_DOOR, "Front door is locked.");
	}

	/** Opens Settings from the host's menu, as the system would start it over the host. */
	private PreferencesActivity openSettings(IrisWidgetHostActivity host) {
		RoboMenu menu = new RoboMenu(host);
		host.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if ("Settings".equals(menu.getItem(i).getTitle().toString())) {
				host.onOptionsItemSelected(menu.getItem(i));
			}
		}
		PreferencesActivity settings = next(host, PreferencesActivity.class);
		leave(host);
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** Taps the setting at that row of the list. */
	private static void tapRow(PreferencesActivity settings, int row) {
		settings.getListView().performItemClick(null, row, row);
	}

	/** Moves to the hub of the owner (the first row of the host's hubs list), and returns the host as the system brings it back. */
	private IrisWidgetHostActivity switchHub(IrisWidgetHostActivity host) {
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		settle();
		RoboMenu menu = new RoboMenu(host);
		host.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if ("Switch hub".equals(menu.getItem(i).getTitle().toString())) {
				host.onOptionsItemSelected(menu.getItem(i));
			}
		}
		ListView hubs = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		hubs.performItemClick(hubs.getAdapter().getView(0, null, hubs), 0, hubs.getAdapter().getItemId(0));
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host, intent);
		settle();
		for (Object activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (activity instanceof IrisWidgetHostActivity && activity != host) {
				return (IrisWidgetHostActivity) activity;
			}
		}
		throw new AssertionError("host not recreated");
	}
}
