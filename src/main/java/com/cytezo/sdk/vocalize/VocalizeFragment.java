/*
 * Gives a support-library Fragment the same record button behaviour as the activity version by
 * forwarding view lifecycle events, clicks, recording controls and VocalizationCallback results to
 * a VocalizeScreenDelegate. Unlike the activity, the delegate is bound to the fragment's view
 * rather than to the fragment: it is started against the fragment in onViewCreated and torn down
 * in onDestroyView. _vDelegate must be assigned by the subclass before the view is created, since
 * each forwarding method dereferences it.
 */
package com.cytezo.sdk.vocalize;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
 * Extend this class to gain prepared record button behavior as well as to implement 
 * the {@link VocalizationCallback} interface. 
 *
 */
public abstract class VocalizeFragment extends Fragment implements VocalizationCallback, View.OnClickListener, VocalizeScreen {

	/**
	 * The subclass creates the delegate; this class only forwards to it.
	 */
	protected VocalizeScreenDelegate _vDelegate = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs once the view hierarchy exists; if the fragment's view is torn down and rebuilt,
		// for example from the back stack, this runs again, paired with the delegate's onDestroy
		// in onDestroyView.
		_vDelegate.onCreate(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		_vDelegate.onStart();
	}

	@Override
	public void onPause() {
		// The delegate pauses before the fragment does.
		_vDelegate.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Ends the delegate with the view rather than with the fragment, matching the start in
		// onViewCreated.
		_vDelegate.onDestroy();
		super.onDestroyView();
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
		// Overrides should call super so the delegate still receives the result.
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

	/**
	 * Forwards the Vocalize instance; the declared exception can only come from the delegate.
	 */
	protected void setVocalize(Vocalize vocalize) throws Me3SDKException {
		_vDelegate.setVocalize(vocalize);
	}

	public DialogHandler getDialogHandler() {
		return _vDelegate.getDialogHandler();
	}

	@Override
	public void cancelRecording() {
		_vDelegate.cancelRecording();
	}
	
	/*
	 * (non-Javadoc) OVERRIDE THIS METHOD IF YOU NEED TO AVOID STARTING THE RECORDING PROCESS.
	 */
	@Override
	public boolean onPreRecord() {
		// Default allows every recording to start; the override marker shows onPreRecord belongs
		// to the VocalizeScreen contract.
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
	 * Supplied by the subclass; this class does not call these three methods itself.
	 */
	public abstract Drawable initStartRecordButtonDrawable();
	
	public abstract Drawable initStopRecordButtonDrawable();
	
	public abstract ImageView initRecordButton();
}
