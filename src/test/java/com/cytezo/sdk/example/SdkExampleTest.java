package com.cytezo.sdk.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cytezo.sdk.AuthenticationCallback;
import com.cytezo.sdk.Category;
import com.cytezo.sdk.CategoryCallback;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.Training;
import com.cytezo.sdk.category.CategoryObjectHolder;
import com.cytezo.sdk.category.TrainingCategory;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SpeechServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speech SDK used as a library, against the speech server stand-in: what an app does to log in,
 * check the server, list the training sets, train one prompt on a training screen, start training
 * over, speak and type a search on a transcription screen, and log out. The SDK's callbacks arrive
 * on its request threads, or on the main thread for the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExampleTest implements AuthenticationCallback, CategoryCallback {
	private final SpeechServer speech = new SpeechServer();
	private final List<String> answers = new CopyOnWriteArrayList<String>();
	private final Microphone microphone = new Microphone();
	private String server;
	private CategoryObjectHolder trainingSets;

	@Before
	public void startSpeechServer() throws Exception {
		server = speech.start(0);
		ShadowAudioRecord.setSourceProvider(record -> microphone);
	}

	@After
	public void stopSpeechServer() throws Exception {
		speech.stop();
	}

	@Test
	public void appUsesTheSdk() {
		ServerAuthentication authentication = new ServerAuthentication();
		authentication.login(this, server, "home", "username", "alice");
		await("login true");
		authentication.pingServer(this, server);
		await("ping true");
		new Category(this, authentication).getTrainingCategories();
		await("TRAINING_CATEGORIES true");
		String set = trainingSets.getListOfCategoryObjects().get(0).get(TrainingCategory.SET_NAME);

		// Training: the screen shows the set's first prompt; one recording moves it on; leaving commits.
		ExampleTrainingActivity.authentication = authentication;
		ActivityController<ExampleTrainingActivity> training = Robolectric.buildActivity(ExampleTrainingActivity.class,
				new Intent().putExtra(ExampleTrainingActivity.EXTRA_SET, set)).setup();
		waitFor(() -> training.get().getRecordButton().isEnabled());
		assertEquals("Turn on the kitchen lights", training.get().prompt.getText().toString());
		say(training.get().getRecordButton());
		waitFor(() -> training.get().getRecordButton().isEnabled());
		assertEquals("Set the thermostat to seventy two degrees", training.get().prompt.getText().toString());
		assertTrue(speech.audioBytes() > 0);
		training.pause().stop().destroy();
		waitFor(() -> authentication.getAuthenticationDetails().getTrainedCount() == 1);

		// Every prompt recorded on a new screen: it says so, and still does when the user comes back.
		ActivityController<ExampleTrainingActivity> again = Robolectric.buildActivity(ExampleTrainingActivity.class,
				new Intent().putExtra(ExampleTrainingActivity.EXTRA_SET, set)).setup();
		while (!"Training done".equals(again.get().prompt.getText().toString())) {
			waitFor(() -> again.get().getRecordButton().isEnabled());
			String prompt = again.get().prompt.getText().toString();
			say(again.get().getRecordButton());
			waitFor(() -> !prompt.equals(again.get().prompt.getText().toString()));
		}
		again.pause().stop().restart().resume();
		assertEquals("Training done", again.get().prompt.getText().toString());
		again.pause().stop().destroy();
		waitFor(() -> authentication.getAuthenticationDetails().getTrainedCount() == 5);

		new Training(null, authentication, set, null).resetTrainingItems(set, () -> answers.add("reset"));
		await("reset");
		assertEquals(0, authentication.getAuthenticationDetails().getTrainedCount());

		// Transcription: the server's answer to what was said, then to typed text.
		ExampleTranscriptionActivity.authentication = authentication;
		ActivityController<ExampleTranscriptionActivity> transcription = Robolectric.buildActivity(ExampleTranscriptionActivity.class).setup();
		waitFor(() -> transcription.get().getRecordButton().isEnabled());
		speech.queueReply("SET", "STATE", "on", "DEVICE", "CAN_SWITCH", "plug-1");
		say(transcription.get().getRecordButton());
		waitFor(() -> transcription.get().answer.getText().toString().contains("\"targetType\":\"CAN_SWITCH\""));
		speech.queueReply("GET", "KEYFOBS", "", "PRESENCE", null, null);
		transcription.get().textSearch("who is at home");
		waitFor(() -> transcription.get().answer.getText().toString().contains("\"targetClass\":\"PRESENCE\""));
		transcription.pause().stop().destroy();

		authentication.logout(this);
		await("logout true");
		assertFalse(authentication.isLoggedIn());
	}

	@Test
	public void trainingRequestsMadeOneAfterAnotherEachGetTheirAnswer() {
		ServerAuthentication authentication = new ServerAuthentication();
		authentication.login(this, server, "home", "username", "alice");
		await("login true");
		Training training = new Training(null, authentication, "home", null);
		training.resetTrainingItems("home", () -> answers.add("reset"));
		training.commitTrainingItems();
		await("reset");
	}

	/** Taps the record button, lets the microphone hear a moment of speech, and taps it again to submit. */
	private void say(View recordButton) {
		recordButton.performClick();
		long heard = microphone.samples + 16000;
		waitFor(() -> microphone.samples >= heard);
		recordButton.performClick();
	}

	@Override
	public void onLoginResultsReturned(boolean result, String sessionID, Throwable error) {
		answers.add("login " + result);
	}

	@Override
	public void onPingServerResultsReturned(boolean result, Throwable error) {
		answers.add("ping " + result);
	}

	@Override
	public void onLogoutResultsReturned(boolean result, Throwable error) {
		answers.add("logout " + result);
	}

	@Override
	public void onCategoryResultsReturned(boolean result, VocalizeEnum.CategoryType type, CategoryObjectHolder categories, Throwable t) {
		trainingSets = categories;
		answers.add(type + " " + result);
	}

	private void await(String answer) {
		waitFor(() -> answers.contains(answer));
	}

	/** Runs the main looper, where the screens get their results, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A microphone hearing a tone; each read takes a tenth of a second. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		volatile long samples;

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (int i = 0; i < size; i++, samples++) {
				buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * samples / 16000));
			}
			return size;
		}
	}
}
