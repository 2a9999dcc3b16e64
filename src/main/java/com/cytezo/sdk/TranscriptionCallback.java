/*
 * Receives Transcription outcomes: text search results, or false with the Throwable on failure,
 * plus auto-stop requests.
 */
package com.cytezo.sdk;

import com.cytezo.sdk.vocalize.VocalizationCallback;

public interface TranscriptionCallback extends VocalizationCallback {
	public void onTextSearchResultsReturned(boolean returned, String results, Throwable t);
	public void onAutoStopRequested();
	public void onSilenceAutoStopRequested();
}
