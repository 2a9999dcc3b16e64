/*
 * Receives Training's request outcomes, on the Activity's UI thread when one was given, otherwise
 * on the reporting thread.
 */
package com.cytezo.sdk;

import com.cytezo.sdk.vocalize.VocalizationCallback;

import java.util.List;

public interface TrainingCallback extends VocalizationCallback {
	/**
	 * On failure, returned is false and results is null.
	 */
	public void onTrainingItemResultsReturned(boolean returned, List<TrainingItem> results, Throwable t);
	public void onTrainingCommitReturned(boolean returned, Throwable t);
	public void onAutoStopRequested();
	public void onSilenceAutoStopRequested();
	public void onTrainLastTranscriptionReturned(boolean returned, Throwable t);
}
