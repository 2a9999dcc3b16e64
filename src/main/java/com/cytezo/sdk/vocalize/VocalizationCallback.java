package com.cytezo.sdk.vocalize;

/**
 * A set of callbacks to be used with {@link com.cytezo.sdk.vocalize.Vocalize}.
 *
 */
public interface VocalizationCallback
{
	/**
	 * Called with the result of preparing the server connection. On success the error is null, and
	 * startRecording may then be used.
	 */
	public void onPrepareConnectionResultsReturned(boolean success, Throwable errorIfOccurred);

	/*
	 * Called when the recording primary startup request has returned
	 */
	public void onStartRecordingResultsReturned(boolean success, Throwable errorIfOccurred);

	/**
	 * results holds the transcription on success and is null on failure. This is not called once
	 * the transcription has been canceled.
	 */
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred);

	/**
	 * Cancel is reported right away, without waiting for the server.
	 */
	public void onCancelTranscriptionResultsReturned(boolean success, Throwable errorIfOccurred);
}
