package com.cytezo.sdk.example;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TrainingItem;
import com.cytezo.sdk.activity.TrainingActivity;

import java.util.List;

/**
 * A voice training screen on the SDK's TrainingActivity, supplying only what that class leaves to
 * the app: the record button and its two looks, the prompt for the current item, and the login and
 * training set handed over by the app. The SDK fetches the set's prompts on start, uploads each
 * recording (tap to start, tap to stop), moves on to the next prompt, and commits what was recorded
 * when the screen is left.
 */
public class ExampleTrainingActivity extends TrainingActivity {
	/** Extra: the training set to record, the "setname" of a training category. */
	public static final String EXTRA_SET = "set";

	/** The speech server login the app made before opening this screen. */
	public static ServerAuthentication authentication;

	private ImageView recordButton;

	TextView prompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		recordButton = new ImageView(this);
		prompt = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.addView(prompt);
		layout.addView(recordButton);
		super.onCreate(savedInstanceState, layout);
		setCategoryName(getIntent().getStringExtra(EXTRA_SET));
		try {
			setServerAuthentication(authentication);
		} catch (Me3SDKException e) {
			throw new IllegalStateException("Log in to the speech server before training", e);
		}
	}

	@Override
	public void setupTrainingItemText(int currentItem) {
		List<TrainingItem> items = getTrainingItems();
		prompt.setText(currentItem < items.size() ? items.get(currentItem).getText() : "Training done");
	}

	@Override
	public void onTrainLastTranscriptionReturned(boolean success, Throwable errorIfOccurred) {
		// This screen does not correct transcriptions.
	}

	@Override
	public ImageView initRecordButton() {
		return recordButton;
	}

	@Override
	public Drawable initStartRecordButtonDrawable() {
		return getDrawable(android.R.drawable.ic_btn_speak_now);
	}

	@Override
	public Drawable initStopRecordButtonDrawable() {
		return getDrawable(android.R.drawable.ic_media_pause);
	}
}
