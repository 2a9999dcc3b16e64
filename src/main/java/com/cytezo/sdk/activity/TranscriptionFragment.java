/*
 * Abstract fragment version of the transcription screen. Most of its methods hand work to one
 * TranscriptionScreenDelegate, created in the constructor through initDelegate and shared with the
 * inherited _vDelegate. Text-search and recording results arrive through TranscriptionCallback and
 * are passed on to the delegate, which holds the vendor, the Transcription and the dialogs.
 */
package com.cytezo.sdk.activity;

import android.os.Bundle;
import android.view.View;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.TranscriptionCallback;
import com.cytezo.sdk.vocalize.VocalizeFragment;

public abstract class TranscriptionFragment extends VocalizeFragment implements View.OnClickListener, TranscriptionCallback, TranscriptionScreen {
	protected TranscriptionScreenDelegate _tDelegate;
	
	public TranscriptionFragment() {
		_tDelegate = (TranscriptionScreenDelegate) initDelegate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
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
		// Show a cancelable progress dialog while the audio is processed
		_tDelegate.showProcessingDialog();
	}

	@Override
	protected void setServerAuthentication(ServerAuthentication authentication) throws Me3SDKException {
		// The fragment is the callback and getActivity() gives the host Activity; Android returns
		// null from getActivity() before attach and after detach, so authentication should be set
		// while attached.
		_tDelegate.initTranscription(this, authentication, getActivity());
	}

	@Override
	public void textSearch(String searchString) {
		_tDelegate.textSearch(searchString);
	}
	
	public void setVendor(String vendor) {
		// The vendor set here is read by later text searches and connection setups, not by one
		// already prepared.
		_tDelegate.setVendor(vendor);
	}
	
	public String getVendor() {
		return _tDelegate.getVendor();
	}
	
	@Override
	public void prepareConnectionAndAudio() {
		// Defaults to no auto-stop, no silence timeout and no location string.
		prepareConnectionAndAudio(false, null);
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref, String locationString) {
		_tDelegate.prepareConnectionAndAudio(autoStopPref, locationString);
	}
	
	@Override
	public VocalizeScreenDelegate initDelegate() {
		TranscriptionScreenDelegate tDelegate = new TranscriptionScreenDelegate(this);
		// Assigning _vDelegate as well lets the inherited fragment code use this same delegate.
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
