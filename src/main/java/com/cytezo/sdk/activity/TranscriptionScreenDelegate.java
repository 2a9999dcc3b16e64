/*
 * Runs a transcription screen. It wraps a Transcription created from the server authentication,
 * prepares a recording as soon as the screen starts, and sends text searches and recordings under
 * the stored vendor. As results come back it updates the record button and progress dialogs. The
 * screen's prepareConnectionAndAudio is the restart point, used both on start and after the user
 * cancels processing.
 */
package com.cytezo.sdk.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.Transcription;
import com.cytezo.sdk.TranscriptionCallback;
import com.cytezo.sdk.vocalize.VocalizeEnum;

public class TranscriptionScreenDelegate extends VocalizeScreenDelegate implements TranscriptionCallback {
	private Transcription _transcription = null;
	/**
	 * Default vendor sent with each text search and connection setup until setVendor replaces it.
	 */
	private String _vendor = "me3sdk_android";
	
	public TranscriptionScreenDelegate(TranscriptionScreen transcriptionScreen) {
		super(transcriptionScreen);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// initTranscription must run before onStart, since _transcription is used here without a
		// null check; a null authentication is reported as an error of the connection step instead
		// of preparing audio.
		if (_transcription.getServerAuthentication() == null) {
			Me3SDKException loginException = new Me3SDKException(VocalizeEnum.CallType.LOGIN, "The current ServerAuthentication is null.");
			_transcription.requestError(VocalizeEnum.CallType.PREPARE_CONNECTION, loginException);
		} else {
			_vocalizeScreen.prepareConnectionAndAudio();
		}
	}

	@Override
	public void onTextSearchResultsReturned(boolean success, String results, Throwable error) {
		super.onResultReceived(error);
		_dialogHandler.cancelDelayedDialog();
	}
	
	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		super.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
		// The record button is disabled and the progress dialog closed whether or not the submit
		// succeeded.
		_recordButton.setEnabled(false);
		_dialogHandler.closeProgressDialog();
	}
	
	public void showProcessingDialog() {
		// Show a cancelable progress dialog while the audio is processed
		_dialogHandler.showProgressDialogCancelable("Processing audio...", null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling drops the pending transcription and at once prepares a new
				// connection, so the user can record again.
				_transcription.cancelTranscription();
				_vocalizeScreen.prepareConnectionAndAudio();
			}
		});
	}
	
	public void initTranscription(TranscriptionCallback callback, ServerAuthentication authentication, Activity callingActivity) throws Me3SDKException {
		_transcription = new Transcription(callback, authentication, callingActivity);
		super.setVocalize(_transcription);
	}

	
	public void textSearch(String searchString) {
		_transcription.textSearch(_vendor, searchString);
	}

	public void setVendor(String vendor) {
		_vendor = vendor;
	}
	
	public String getVendor() {
		return _vendor;
	}
	
	protected void prepareConnectionAndAudio(boolean autoStopPref, boolean doSilenceTimeoutPref, String locationString) {
		_logger.doLogDebug("Prepare Connection And Audio");
		_recordButton.setEnabled(false);
		_transcription.prepareConnectionAndAudio(_vendor, autoStopPref, doSilenceTimeoutPref, locationString);
	}
	
	protected void prepareConnectionAndAudio(boolean autoStopPref, String locationString) {
		prepareConnectionAndAudio(autoStopPref, false, locationString);
	}
	
	protected void prepareConnectionAndAudio() {
		prepareConnectionAndAudio(false, null);
	}
	
	@Override
	public void onAutoStopRequested() {
		if (isRecording()) toggleRecording();
	}

	@Override
	public void onSilenceAutoStopRequested() {
		if (isRecording()) cancelRecording();
	}
	
	/**
	 * @param milliseconds the length of the silence timeout in milliseconds
	 */
	public void setSilenceTimeoutLength(int milliseconds) {
		_transcription.setSilenceTimeoutLength(milliseconds);
	}
}
