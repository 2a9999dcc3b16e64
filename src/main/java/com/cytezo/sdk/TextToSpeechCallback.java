/*
 * Receives TextToSpeech events: audio prepared, playback finished, and load or play errors.
 */
package com.cytezo.sdk;

public interface TextToSpeechCallback
{
	public void onTextToSpeechPrepared(TextToSpeech tts);
	public void onTextToSpeechComplete(TextToSpeech tts);
	public void onTextToSpeechError(TextToSpeech tts, Me3SDKException e);
}
