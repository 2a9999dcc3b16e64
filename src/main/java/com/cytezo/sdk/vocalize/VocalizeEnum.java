package com.cytezo.sdk.vocalize;

/**
 * A holder for the enums used across the SDK.
 */
public class VocalizeEnum {
	/**
	 * Used in the RequestCallback callbacks to tell which API call the
	 * result or error belongs to.
	 */
	public enum CallType {
		/**
		 * Vocalize.requestComplete acts only on some of these. The others are logged and then
		 * ignored.
		 */
		PING_SERVER, LOGIN, PREPARE_CONNECTION, START_RECORDING, STOP_RECORDING, LOGOUT, CANCEL_TRANSCRIPTION, GET_TRAINING_ITEMS, COMMIT_TRAINING, GET_CATEGORIES, TEXT_SEARCH, TTS_PREPARE, TTS_PLAY, TRAIN_LAST_TRANSCRIPTION, AUTO_STOP_RECORDING, AUTO_STOP_SILENCE, RAW_AUDIO_DATA, RESET_TRAINING
	};

	public enum CategoryType {
		TRAINING_CATEGORIES, STORE_CATEGORIES
	};

	public enum TtsAudioFormat {
		PCM_SIGNED, PCM_UNSIGNED, ULAW, ALAW, DEFAULT
	};
}
