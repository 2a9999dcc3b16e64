/*
 * Robolectric tests that drive the Settings screen opened from the host's menu and check that the
 * PIN-lock checkbox and two voice rows change how the host behaves. The helpers openSettings, tap
 * and enterPin step from host to settings to PIN screen with next, leave and comeBack, so
 * activities are started, paused and resumed in the order the system would stack them. The
 * microphone field is shared between the audio source provider set in the voice test and askName,
 * which makes it speak before each tap of the voice toggle.
 */
package com.zenmetix.iris;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import standin.SpeechServer;

import uk.co.galdanor.alertme.PinLockKeysActivity;
import uk.co.galdanor.alertme.PreferencesActivity;
import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTest {
	/**
	 * One fake microphone per test instance: every shadow AudioRecord reads from it, and askName
	 * calls speak on it before each recording starts.
	 */
	private final VoiceJobs.Microphone microphone = new VoiceJobs.Microphone();

	@Test
	public void settingsTurnThePinLockOnAndOff() {
		IrisWidgetHostActivity host = logInToHost("alice");
		PreferencesActivity settings = openSettings(host);
		// enterPin taps row 0, and the assertions expect this checkbox to follow it, so the PIN
		// setting is taken to be the first row of the list.
		CheckBoxPreference pinLock = (CheckBoxPreference) settings.findPreference("options_pin_status");
		// With the lock off, the first PIN typed sets it, so the box turns checked.
		enterPin(settings, 0, "1234");
		assertTrue(pinLock.isChecked());
		settings.onBackPressed();
		// Resumes the host after the settings screen finishes, so the host's resume logic runs as
		// it would on a real back press.
		comeBack(host, settings);
		// Back from its own settings the host asks for no PIN.
		assertNull(shadowOf(host).getNextStartedActivity());

		// A fresh settings activity is opened, so the preference is looked up again instead of
		// reusing the one from the finished screen.
		settings = openSettings(host);
		pinLock = (CheckBoxPreference) settings.findPreference("options_pin_status");
		assertTrue(pinLock.isChecked());
		// The same PIN typed with the lock on clears it.
		enterPin(settings, 0, "1234");
		assertFalse(pinLock.isChecked());

		// Three wrong PINs in settings log out and open the login screen.
		enterPin(settings, 0, "1234");
		enterPin(settings, 0, "999999999999");
		// Logout is read from the user manager; the settings screen must also be finishing, and
		// the next activity it started must be the login screen.
		assertFalse(alertMe().getUserManager().isLoggedIn());
		assertTrue(settings.isFinishing());
		next(settings, IrisLoginActivity.class);
	}

	@Test
	public void voiceSettingsTakeEffectInTheHost() throws Exception {
		SpeechServer speech = new SpeechServer();
		speech.start(8091);
		server.premium = true;
		try {
			ShadowAudioRecord.setSourceProvider(record -> microphone);
			// Each media clip reports 400 ms with no preparation delay, so spoken answers end
			// quickly on the shadow clock.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
			IrisWidgetHostActivity host = logInToHost("alice");
			// The voice toggle only appears once the app is ready for voice, so asking before this
			// would click a hidden view.
			waitFor(() -> shown(host.findViewById(R.id.vc_toggle)));
			String answer = host.getString(R.string.me3_just_for_fun_name);
			askName(host, speech);
			waitFor(() -> speech.spokenTexts().contains(answer));

			PreferencesActivity settings = openSettings(host);
			// Row 2 is the row that stops answers being spoken: after it, the count of spoken
			// texts stays the same.
			tap(settings, 2);
			settings.onBackPressed();
			comeBack(host, settings);
			int spoken = speech.spokenTexts().size();
			askName(host, speech);
			settle();
			// settle lets any pending speech request run first, so an unchanged count shows the
			// answer was shown but not spoken.
			assertEquals(spoken, speech.spokenTexts().size());

			settings = openSettings(host);
			// Row 1 is the row that hides the voice toggle on the host.
			tap(settings, 1);
			settings.onBackPressed();
			comeBack(host, settings);
			assertFalse(shown(host.findViewById(R.id.vc_toggle)));
		} finally {
			server.premium = false;
			speech.stop();
		}
	}

	/** Opens voice control and asks for the app's name; returns when the answer shows. */
	private void askName(IrisWidgetHostActivity host, SpeechServer speech) {
		speech.queueReply("GET", "NAME", "", "HELP", "", "");
		microphone.speak();
		host.findViewById(R.id.vc_toggle).performClick();
		TextView label = (TextView) host.findViewById(R.id.bottom_label);
		String answer = host.getString(R.string.me3_just_for_fun_name);
		// Each poll advances the main looper by 100 ms so the recording, upload and reply handlers
		// posted there get to run.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return answer.equals(label.getText().toString());
		});
	}

	/** Opens Settings from the host's menu. */
	private PreferencesActivity openSettings(IrisWidgetHostActivity host) {
		// menuItem looks the item up by its title, so a renamed menu entry breaks this.
		host.onOptionsItemSelected(menuItem(host, "Settings"));
		PreferencesActivity settings = next(host, PreferencesActivity.class);
		// The host is paused before the looper idles, so settings starts while the host is in the
		// background.
		leave(host);
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Taps the setting at that row of the list. */
	private static void tap(PreferencesActivity settings, int row) {
		// No view is passed and the row serves as both position and id; the list's click listener
		// treats it as a click on that preference.
		settings.getListView().performItemClick(null, row, row);
	}

	/** Taps the setting at that row and types the PIN in the PIN screen it opens. */
	private void enterPin(PreferencesActivity settings, int row, String digits) {
		tap(settings, row);
		PinLockKeysActivity pin = next(settings, PinLockKeysActivity.class);
		// Settings is paused while the PIN screen is in front, and resumed by comeBack once the
		// digits are typed.
		leave(settings);
		View keys = pin.findViewById(android.R.id.content);
		for (char digit : digits.toCharArray()) {
			// Each key on the PIN screen is found by its tag, the digit as a one-character string,
			// so any character without such a tag throws here.
			keys.findViewWithTag(String.valueOf(digit)).performClick();
		}
		comeBack(settings, pin);
	}
}
