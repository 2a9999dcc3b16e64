package com.cytezo.sdk.audio;

/**
 * The AudioDataCallback can be implemented by consuming apps (or any class)
 * to receive audio data as it is returned.
 */
public interface AudioDataCallback {

	/**
	 * Called for each block of audio data as it is returned.
	 */
	public void onAudioDataReturned(AudioData audioData);
}
