/*
 * Gives an Activity a ready-made record button by forwarding its lifecycle events, clicks,
 * recording controls and the VocalizationCallback results to a VocalizeScreenDelegate held in
 * _vDelegate. The subclass supplies the layout through one of the two-argument onCreate helpers,
 * and also the button drawables, the button view and the server authentication. _vDelegate starts
 * null and each forwarding method dereferences it, so the subclass must assign it before calling
 * either onCreate helper or letting the activity start.
 */
package com.cytezo.sdk.vocalize;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TimeoutCallback;
import com.cytezo.sdk.activity.VocalizeScreen;
import com.cytezo.sdk.activity.VocalizeScreenDelegate;
import com.cytezo.sdk.audio.AudioDataCallback;
import com.cytezo.sdk.util.DialogHandler;
import com.cytezo.sdk.util.Logger;

/**
 * Extend this class to gain prepared record button behavior.
 *
 */
public abstract class VocalizeActivity extends Activity implements VocalizationCallback, View.OnClickListener, VocalizeScreen {

	/**
	 * The handler that does the actual work; this class never assigns it, it only forwards to it.
	 */
	protected VocalizeScreenDelegate _vDelegate = null;
	
	// **************************************************************************
	//
	// Instance Methods
	//
	// **************************************************************************
	@Override
	protected abstract void onCreate(Bundle savedInstanceState);

	/**
	 * Runs the platform onCreate, then installs the layout from a resource id, and only then hands
	 * this activity to the delegate, so the delegate starts with the content view already set.
	 */
	protected void onCreate(Bundle savedInstanceState, int contentViewId) {
		super.onCreate(savedInstanceState);
		super.setContentView(contentViewId);
		_vDelegate.onCreate(this);
	}

	/**
	 * Same order as the resource-id variant, for a layout built in code.
	 */
	protected void onCreate(Bundle savedInstanceState, View contentView) {
		super.onCreate(savedInstanceState);
		super.setContentView(contentView);
		_vDelegate.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_vDelegate.onStart();
	}

	protected Logger getLogger() {
		return _vDelegate.getLogger();
	}

	@Override
	public void onClick(View v) {
		_vDelegate.onClick(v);
	}

	@Override
	public void toggleRecording() {
		_vDelegate.toggleRecording();
	}
	
	public boolean isRecording() {
		return _vDelegate.isRecording();
	}

	public ImageView getRecordButton() {
		return _vDelegate.getRecordButton();
	}

	@Override
	protected void onPause() {
		// The delegate pauses before the platform does, the reverse of onStart, where the platform
		// runs first.
		_vDelegate.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Delegate teardown likewise comes before the platform's onDestroy.
		_vDelegate.onDestroy();
		super.onDestroy();
	}
	
	public void setRecordButtonAsRecording(boolean isRecording) {
		_vDelegate.setRecordButtonAsRecording(isRecording);
	}
	
	// **************************************************************************
	//
	// VocalizationCallback interface Methods
	//
	// **************************************************************************
	/*
	 * (non-Javadoc)
	 * TO BE OVER-RIDDEN!
	 */
	public void onPrepareConnectionResultsReturned(boolean success, Throwable errorIfOccurred) {
		// Subclasses that override these callbacks should call the super method, or the delegate
		// never sees the result.
		_vDelegate.onPrepareConnectionResultsReturned(success, errorIfOccurred);
	}

	/*
	 * (non-Javadoc)
	 * TO BE OVER-RIDDEN!
	 */
	public void onStartRecordingResultsReturned(boolean success,
			Throwable errorIfOccurred) {
		_vDelegate.onStartRecordingResultsReturned(success, errorIfOccurred);
	}

	/*
	 * (non-Javadoc)
	 * TO BE OVER-RIDDEN!
	 */
	public void onStopRecordingAndSubmitResultsReturned(boolean success,
			String results, Throwable errorIfOccurred) {
		_vDelegate.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
	}

	/*
	 * (non-Javadoc)
	 * TO BE OVER-RIDDEN!
	 */
	public void onCancelTranscriptionResultsReturned(boolean success,
			Throwable errorIfOccurred) {
		_vDelegate.onCancelTranscriptionResultsReturned(success, errorIfOccurred);
	}

	/*
	 * (non-Javadoc)
	 * TO BE OVER-RIDDEN!
	 */
	protected void onResultReceived(Throwable errorIfOccurred) {
		_vDelegate.onResultReceived(errorIfOccurred);
	}

	protected abstract void setServerAuthentication(
			ServerAuthentication serverAuthentication)
			throws Me3SDKException;

	protected void setVocalize(Vocalize vocalize) throws Me3SDKException {
		// Hands the Vocalize instance on to the delegate; the declared exception can only come
		// from the delegate's setVocalize.
		_vDelegate.setVocalize(vocalize);
	}

	public DialogHandler getDialogHandler() {
		return _vDelegate.getDialogHandler();
	}

	@Override
	public void cancelRecording() {
		_vDelegate.cancelRecording();
	}
	
	// OVERRIDE THIS METHOD IF YOU NEED TO AVOID STARTING THE RECORDING PROCESS.
	public boolean onPreRecord() {
		// Default lets every recording request proceed.
		return true;
	}
	
	public void setTimeoutCallback( TimeoutCallback tCallback ) {
		_vDelegate.setTimeoutCallback(tCallback);
	}
	
	/** Sets the callback that receives real-time audio data. */
	public void setAudioDataCallback( AudioDataCallback aCallback ) {
		_vDelegate.setAudioDataCallback(aCallback);
	}

	/**
	 * The start and stop drawables and the button view are supplied by the subclass; this class
	 * never calls these three methods itself.
	 */
	public abstract Drawable initStartRecordButtonDrawable();
	
	public abstract Drawable initStopRecordButtonDrawable();
	
	public abstract ImageView initRecordButton();
}
