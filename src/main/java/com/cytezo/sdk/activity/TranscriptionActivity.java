/*
 * Abstract Android activity for a transcription screen, in which most methods pass their work to
 * one TranscriptionScreenDelegate, built in the constructor by initDelegate and also stored in the
 * inherited _vDelegate. When setServerAuthentication runs, the delegate creates a Transcription
 * with this activity as both the result callback and the calling Activity. Text-search and
 * recording results then arrive here and are handed on to the delegate.
 */
package com.cytezo.sdk.activity;

import android.view.View;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TranscriptionCallback;
import com.cytezo.sdk.vocalize.VocalizeActivity;

public abstract class TranscriptionActivity extends VocalizeActivity implements View.OnClickListener, TranscriptionCallback, TranscriptionScreen {
	protected TranscriptionScreenDelegate _tDelegate;
	
	public TranscriptionActivity() {
		_tDelegate = (TranscriptionScreenDelegate) initDelegate();
	}
	
	public void setVendor(String vendor) {
		if (_tDelegate == null) {
			initDelegate();
		}
		
		_tDelegate.setVendor(vendor);
	}
	
	public String getVendor() {
		return _tDelegate.getVendor();
	}
	
	@Override
	public void onTextSearchResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		_tDelegate.onTextSearchResultsReturned(success, results, errorIfOccurred);
	}
	
	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		_tDelegate.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
	}
	
	protected void showProcessingDialog() {
		_tDelegate.showProcessingDialog();
	}

	@Override
	protected void setServerAuthentication(ServerAuthentication authentication) throws Me3SDKException {
		if (_tDelegate == null) {
			initDelegate();
		}
		
		_tDelegate.initTranscription(this, authentication, this);
	}

	@Override
	public void textSearch(String searchString) {
		_tDelegate.textSearch(searchString);
	}
	
	@Override
	public void prepareConnectionAndAudio() {
		// The no-argument form turns off auto-stop and the silence timeout and sends no location
		// string.
		prepareConnectionAndAudio(false, null);
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref, String locationString) {
		_tDelegate.prepareConnectionAndAudio(autoStopPref, locationString);
	}
	
	@Override
	public VocalizeScreenDelegate initDelegate() {
		TranscriptionScreenDelegate tDelegate = new TranscriptionScreenDelegate(this);
		// Also assigning _vDelegate lets the inherited activity code reach the same delegate.
		_vDelegate = tDelegate;
		return tDelegate;
	}

	@Override
	public void onAutoStopRequested() {
		_tDelegate.onAutoStopRequested();
	}
	
	@Override
	public void onSilenceAutoStopRequested() {
		_tDelegate.onSilenceAutoStopRequested();
	}
	
	/**
	 * No vendor is passed here; the delegate adds its stored vendor, which setVendor can change.
	 */
	public void prepareConnectionAndAudio(boolean autoStopPref, boolean doSilenceTimeoutPref, String locationString) {
		_tDelegate.prepareConnectionAndAudio(autoStopPref, doSilenceTimeoutPref, locationString);
	}
	
	/**
	 * @param milliseconds the length of the silence timeout in milliseconds
	 */
	public void setSilenceTimeoutLength(int milliseconds) {
		_tDelegate.setSilenceTimeoutLength(milliseconds);
	}
}
