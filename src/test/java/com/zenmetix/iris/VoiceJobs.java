package com.zenmetix.iris;

import android.media.SoundPool;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.SpeechServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the voice control tests share: the speech-server stand-in (the app's me3_server), a premium
 * user, a microphone the test speaks into, a speaker that plays what the app gets spoken, and the
 * steps a user takes on the host screen's voice panel.
 */
public abstract class VoiceJobs extends AppTest {
	protected static final String LAMP = "00-0D-6F-00-01";
	protected static final String HALL_LIGHT = "00-0D-6F-00-02";
	protected static final String FRONT_DOOR = "00-0D-6F-00-03";
	protected static final String THERMOSTAT = "00-0D-6F-00-04";
	protected static final String CAT_FLAP = "00-0D-6F-00-05";

	protected static SpeechServer speech;
	protected final Microphone microphone = new Microphone();
	/** The host screen in use, left at the end of the test. */
	protected IrisWidgetHostActivity host;
	/** Every text the panel's label has shown, in order. */
	protected final List<String> labels = new ArrayList<String>();

	@BeforeClass
	public static void startSpeechServer() throws Exception {
		speech = new SpeechServer();
		speech.start(8091);
	}

	@AfterClass
	public static void stopSpeechServer() throws Exception {
		speech.stop();
	}

	@Before
	public void premiumWithMicrophoneAndSpeaker() {
		server.premium = true;
		ShadowAudioRecord.setSourceProvider(record -> microphone);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	@After
	public void leaveHost() {
		server.premium = false;
		if (host != null) {
			// Leaving the screen ends its recording, which would go on reading the next test's microphone.
			leave(host);
		}
	}

	/** Logs alice in and waits for the voice toggle, which shows once the voice login is done. */
	protected IrisWidgetHostActivity logInWithVoice() {
		return logInWithVoice("alice");
	}

	protected IrisWidgetHostActivity logInWithVoice(String username) {
		IrisWidgetHostActivity host = logInToHost(username);
		this.host = host;
		focus(host);
		waitFor(() -> shown(host.findViewById(R.id.vc_toggle)));
		watchLabel(host);
		return host;
	}

	/** Keeps every text the panel's label shows. */
	protected void watchLabel(IrisWidgetHostActivity host) {
		((TextView) host.findViewById(R.id.bottom_label)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				labels.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/** The screen in front has the window focus, as the system gives it. */
	protected static void focus(IrisWidgetHostActivity host) {
		((ShadowViewRootImpl) Shadow.extract(host.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
	}

	/** Speaks a command and waits for what the panel shows. */
	protected void say(IrisWidgetHostActivity host, String shown) {
		microphone.speak();
		talk(host);
		waitOnClock(() -> label(host).equals(shown));
	}

	/** Asks a question and checks the answer is shown and spoken. */
	protected void ask(IrisWidgetHostActivity host, String type, String attribute, String targetClass, String targetType, String targetId, String answer) {
		speech.queueReply(type, attribute, "", targetClass, targetType, targetId);
		microphone.speak();
		talk(host);
		waitOnClock(() -> label(host).equals(answer));
		waitOnClock(() -> speech.spokenTexts().contains(answer));
	}

	/** Opens the panel, or taps the microphone once it is ready again, and waits until it listens. */
	protected void talk(IrisWidgetHostActivity host) {
		if (!shown(panel(host))) {
			listen(host);
			return;
		}
		View mic = host.findViewById(R.id.vocal_button);
		waitOnClock(() -> mic.isEnabled() && label(host).equals(host.getString(R.string.me3_tap_to_talk)));
		tap(mic);
		listening(host);
	}

	/** Opens the panel with the toggle and waits until it listens. */
	protected void listen(IrisWidgetHostActivity host) {
		tap(toggle(host));
		assertTrue(shown(panel(host)));
		listening(host);
	}

	protected void listening(IrisWidgetHostActivity host) {
		waitFor(() -> host.getTranscriptionScreenDelegate().isRecording());
		// Recording starts half a second after the connection is ready.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> label(host).equals(host.getString(R.string.me3_listening)));
	}

	/** Waits while the app's clock runs on, for its delayed work (text-to-speech playing, resets). */
	protected void waitOnClock(Callable<Boolean> condition) {
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	protected int count(String request) {
		int count = 0;
		for (String made : speech.requests()) {
			count += made.equals(request) ? 1 : 0;
		}
		return count;
	}

	protected static void tap(View view) {
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
	}

	protected static ToggleButton toggle(IrisWidgetHostActivity host) {
		return (ToggleButton) host.findViewById(R.id.vc_toggle);
	}

	protected static View panel(IrisWidgetHostActivity host) {
		return host.findViewById(R.id.voice_control_panel);
	}

	protected static String label(IrisWidgetHostActivity host) {
		return ((TextView) host.findViewById(R.id.bottom_label)).getText().toString();
	}

	protected static String title(IrisWidgetHostActivity host) {
		return String.valueOf(((TextView) host.findViewById(R.id.connectivity_bar_title_label)).getText());
	}

	/** Whether the microphone button shows the tick of a done command. */
	protected static boolean ticked(IrisWidgetHostActivity host) {
		return shadowOf(((ImageView) host.findViewById(R.id.vocal_button)).getDrawable()).getCreatedFromResId() == R.drawable.tick;
	}

	protected static boolean buzzed(IrisWidgetHostActivity host) {
		return sounds(host).wasResourcePlayed(R.raw.buzz3);
	}

	protected static ShadowSoundPool sounds(IrisWidgetHostActivity host) {
		SoundPool sounds = ReflectionHelpers.getField(host, "soundPool");
		return shadowOf(sounds);
	}

	protected static JsonObject byId(JsonArray items, String id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
				return items.get(i).getAsJsonObject();
			}
		}
		return null;
	}

	/** The microphone: silence, or a second of a loud tone when the user speaks. */
	protected static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private volatile int speechSamples;

		void speak() {
			speechSamples = 16000;
		}

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (int i = 0; i < size; i++) {
				buffer[offset + i] = speechSamples > 0 ? (short) (8000 * Math.sin(2 * Math.PI * 300 * speechSamples-- / 16000.0)) : 0;
			}
			return size;
		}
	}
}
