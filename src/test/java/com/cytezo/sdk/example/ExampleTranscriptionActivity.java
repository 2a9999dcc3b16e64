package com.cytezo.sdk.example;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.activity.TranscriptionActivity;

/**
 * A speech (or typed) search screen on the SDK's TranscriptionActivity, supplying only what that
 * class leaves to the app: the record button and its two looks, the login handed over by the app,
 * and showing the server's answer. The SDK prepares an upload on start; tap to start speaking, tap
 * again to submit; textSearch sends typed text instead.
 */
public class ExampleTranscriptionActivity extends TranscriptionActivity {
	/** The speech server login the app made before opening this screen. */
	public static ServerAuthentication authentication;

	private ImageView recordButton;

	TextView answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		recordButton = new ImageView(this);
		answer = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.addView(answer);
		layout.addView(recordButton);
		super.onCreate(savedInstanceState, layout);
		try {
			setServerAuthentication(authentication);
		} catch (Me3SDKException e) {
			throw new IllegalStateException("Log in to the speech server before searching", e);
		}
	}

	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		super.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
		answer.setText(success ? results : String.valueOf(errorIfOccurred));
	}

	@Override
	public void onTextSearchResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		super.onTextSearchResultsReturned(success, results, errorIfOccurred);
		answer.setText(success ? results : String.valueOf(errorIfOccurred));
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
