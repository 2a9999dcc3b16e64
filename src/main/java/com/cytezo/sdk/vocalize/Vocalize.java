package com.cytezo.sdk.vocalize;

import android.app.Activity;
import android.os.Build;
import android.os.StrictMode;

import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.audio.AudioData;
import com.cytezo.sdk.audio.AudioDataCallback;
import com.cytezo.sdk.audio.AudioRecorder;
import com.cytezo.sdk.request.RequestCallback;
import com.cytezo.sdk.request.TranscriptionRequest;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum.CallType;

import java.net.HttpURLConnection;

/**
 * Abstract class to be used for doing the API calls with the Vocalize servers.
 */
public abstract class Vocalize implements RequestCallback {

	// **************************************************************************
	//
	// Constants and Define
	//
	// **************************************************************************

	public static final String SUCCESS = "SUCCESS";

	// **************************************************************************
	//
	// Instance members
	//
	// **************************************************************************

	protected ServerAuthentication _serverAuthentication = null;
	/**
	 * With no callback set, results and errors are only logged. Raw audio data is then dropped as
	 * well.
	 */
	protected VocalizationCallback _vCallback = null;
	protected Logger _logger = new Logger("Vocalize", false);
	protected AudioRecorder _audioRecorder = null;
	protected AudioDataCallback _aCallback = null;
	/**
	 * Set from the PREPARE_CONNECTION result, and null until that arrives.
	 * closeUnusedPreparedConnection sets it back to null.
	 */
	private HttpURLConnection _urlConnection = null;
	/**
	 * Set by cancelTranscription and cleared by startRecording. While it is true, stop-recording
	 * results and errors are not passed on.
	 */
	private boolean _recordingCanceled = false;
	protected Activity _activity = null;
	protected boolean _autoStop = false;
	protected boolean _doSilenceAutoStop = false;
	/**
	 * Milliseconds. The value 5000 doubles as the "not changed" marker. After prepare, the timeout
	 * is pushed to the recorder only when it differs from 5000.
	 */
	protected int _silenceTimeoutLength = 5000;
	

	// **************************************************************************
	//
	// Instance Methods
	//
	// **************************************************************************
	/**
	 * @param vCallback
	 *            A {@link com.cytezo.sdk.vocalize.VocalizationCallback}
	 *            instance to use for callback processing.
	 * @param authentication
	 *            Server authentication object with current user session data.
	 * @param activity
	 *            The activity on whose UI thread the callbacks are run; if
	 *            null, the callbacks are run on the calling thread.
	 * @param logger
	 *            the object to process all logging results
	 */
	public Vocalize(VocalizationCallback vCallback, ServerAuthentication authentication, Activity activity,
			Logger logger) {
		_serverAuthentication = authentication;
		_vCallback = vCallback;
		_logger = logger;
		_activity = activity;
		// This is applied to the logger passed in as well, so non-error logging starts off. The
		// logger must not be null.
		_logger.doSetShowNonErrors(false);
	}

	/**
	 * @param vCallback
	 *            A {@link com.cytezo.sdk.vocalize.VocalizationCallback}
	 *            instance to use for callback processing.
	 * @param authentication
	 *            Server authentication object with current user session data.
	 * @param activity
	 *            The activity on whose UI thread the callbacks are run; if
	 *            null, the callbacks are run on the calling thread.

	 */
	public Vocalize(VocalizationCallback vCallback, ServerAuthentication authentication, Activity activity) {
		this(vCallback, authentication, activity, new Logger());
	}
	
	
	/**
	 * @param vCallback
	 *            A {@link com.cytezo.sdk.vocalize.VocalizationCallback}
	 *            instance to use for callback processing.
	 * @param authentication
	 *            Server authentication object with current user session data.
	 */
	public Vocalize(VocalizationCallback vCallback, ServerAuthentication authentication) {
		// There is no activity here, so callbacks run on whatever thread delivers the result.
		this(vCallback, authentication, null, new Logger());
	}

	/**
	 * Called to set the {@link com.cytezo.sdk.util.Logger} to use for logging
	 * purposes. Useful for turning on/off debugging in one place and
	 * filtering/persisting all logged data.
	 */
	public void setLogger(Logger logger) {
		// Unlike the constructor, this leaves the logger's non-error setting as it is.
		_logger = logger;
	}

	/**
	 * Called to set the {@link com.cytezo.sdk.vocalize.VocalizationCallback} to use for
	 * callback purposes. Useful for chaining callbacks together.
	 */
	public void setVocalizationCallback(VocalizationCallback vCallback) {
		_vCallback = vCallback;
	}

	public AudioDataCallback getAudioDataCallback() {
		return _aCallback;
	}

	public void setAudioDataCallback(AudioDataCallback aCallback) {
		_aCallback = aCallback;
	}

	/**
	 * Before prepare there is no recorder yet. The value is stored and applied once the recorder
	 * is created.
	 */
	public void setSilenceTimeoutLength( int milliseconds ) {
		_silenceTimeoutLength = milliseconds;
		if( _audioRecorder != null )
			_audioRecorder.setSilenceTimeout(milliseconds);
	}
	
	/**
	 * Call to start a recording. <br/>
	 * <strong>Note:</strong> This method becomes available after
	 * {@link com.cytezo.sdk.vocalize.VocalizationCallback#onPrepareConnectionResultsReturned(boolean, Throwable)}
	 * has returned true.<br/>
	 * <strong>Callback Purpose:</strong>
	 * VocalizationCallback#onStartRecordingResultsReturned(boolean, Throwable) will
	 * be called once the recording has started.
	 * 
	 * @see Vocalize#stopRecordingAndSubmit()
	 */
	public void startRecording() {

		// Cleared first so that results of this new recording are delivered even after an earlier
		// cancel.
		_recordingCanceled = false;
		try {
			_logger.doLog("Starting Recording...");
			// Before a successful prepare the recorder is null. The resulting exception is
			// reported as a START_RECORDING error, and that also releases the prepared connection.
			_audioRecorder.startRecording(_autoStop, _doSilenceAutoStop);
			TranscriptionRequest vr = new TranscriptionRequest(this, _logger);
			vr.startRecording();
		} catch (Throwable t) {
			requestError(CallType.START_RECORDING, t);
		}
	}

	/**
	 * Call to stop the recording and submit for processing. <strong>Note:</strong>
	 * This method becomes available after
	 * {@link com.cytezo.sdk.vocalize.VocalizationCallback#onStartRecordingResultsReturned(boolean, Throwable)}
	 * has returned true <br/>
	 * <strong>Callback Purpose:</strong>
	 * VocalizationCallback#onStopRecordingAndSubmitResultsReturned(boolean,
	 * String, Throwable) will be called once the voice input has been fully processed by
	 * the Vocalize servers.
	 * 
	 * @see Vocalize#startRecording()
	 * @see Vocalize#stopRecordingAndCancel()
	 */
	public void stopRecordingAndSubmit() {
		try {
			_logger.doLog("Stopping Recording..." + _urlConnection);
			_audioRecorder.stopRecording();
			TranscriptionRequest vr = new TranscriptionRequest(this, _logger);
			// true submits the recorded audio for transcription.
			vr.stopRecording(_urlConnection, true);
		} catch (Throwable t) {
			requestError(CallType.STOP_RECORDING, t);
		}
	}

	/**
	 * Call to stop any on-going recording and cancel the clip processing. This
	 * call is available before, during and after recording of an audio stream,
	 * including the processing of that stream. Use it to 'reset' the system and
	 * start a new recording. <br/>
	 * <strong>Callback Purpose:</strong>
	 * VocalizationCallback#onCancelTranscriptionResultsReturned(boolean,
	 * Throwable) will be called upon cancellation, and
	 * {@link com.cytezo.sdk.vocalize.VocalizationCallback#onStopRecordingAndSubmitResultsReturned(boolean, String, Throwable)}
	 * should not be expected to be called.
	 * 
	 * @see Vocalize#stopRecordingAndSubmit()
	 */
	public void stopRecordingAndCancel() {
		// finish clips from audio recorder
		if (_audioRecorder != null) {
			if (_audioRecorder.isRecording()) {
				_audioRecorder.stopRecording();
			}
			// The recorder is closed even if it was not recording.
			_audioRecorder.close();
		}
		// cancel transcription request
		cancelTranscription();
		// tell the Me3 server to cancel
		TranscriptionRequest vr = new TranscriptionRequest(this, _logger);
		// false asks the server to drop the request. cancelTranscription has already set the
		// cancel flag, so a late STOP_RECORDING result is ignored.
		vr.stopRecording(_urlConnection, false);
	}

	/**
	 * Call to close an unused prepared-connection. Only use this API method if
	 * the recording will NOT be started or a pending call to
	 * {@link com.cytezo.sdk.vocalize.Vocalize#stopRecordingAndSubmit()}
	 * will not be made. This can help ensure no memory or connection leaks.
	 */
	public void closeUnusedPreparedConnection() {
		// Does nothing when no connection was prepared. The finally block disconnects even if
		// closing the recorder throws.
		if (_urlConnection != null) {
			try {
				_logger.doLog("Releasing unused connection");
				_audioRecorder.close();
			} catch (Exception e) {
				_logger.doLogError(e);
			} finally {
				_urlConnection.disconnect();
				_urlConnection = null;
				_logger.doLog("connection released");
			}
		}
	}
	
	/**
	 * @return whether this class has been associated with a server authentication
	 * session
	 */
	public boolean isLoggedIn()
	{
		return (_serverAuthentication != null && _serverAuthentication.isLoggedIn());
	}

	/**
	 * Call to cancel all pending request results. This call is useful when the
	 * client has no more need for the request and thus doesn't care if the
	 * server returns the results.
	 */
	public void cancelTranscription() {
		// TODO designate a common way for the delegate to tell them the results
		// are moot,
		// or that this particular API call is not available.
		_recordingCanceled = true;
		// Reported as successful at once, through the same path as server results.
		requestComplete(CallType.CANCEL_TRANSCRIPTION, SUCCESS);
	}

	public Simulator getSimulator() {
		// Each call returns a new Simulator. Its calls go through the same callback paths as real
		// results.
		return new Simulator();
	}

	// **************************************************************************
	//
	// RequestCallback interface Methods
	//
	// **************************************************************************

	public void requestComplete(final CallType callType, final Object results) {
		_logger.doLog(callType + " returned " + results);
		// A null callType is only logged.
		if (_vCallback != null && callType != null) {
			// define the code to be run on the UI Thread
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						switch (callType) {
						case PREPARE_CONNECTION:
							// Allow network requests to be made on this thread
							StrictMode.ThreadPolicy origPolicy = StrictMode
									.getThreadPolicy();
							try {
								// StrictMode exists only from API 9. The network check is relaxed
								// here because getOutputStream may do network I/O on the UI
								// thread.
								if (Build.VERSION.SDK_INT > 9) {
									StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
											.permitAll().build();
									StrictMode.setThreadPolicy(policy);
								}
								_logger.doLog("PrepareConnection Successful "
										+ results);
								// For PREPARE_CONNECTION, results must be an HttpURLConnection.
								// Otherwise the cast fails and the failure is reported as a
								// prepare error.
								HttpURLConnection newConnection = (HttpURLConnection) results;
								if (_urlConnection != null && _urlConnection != newConnection) {
									_urlConnection.disconnect();
								}
								_urlConnection = newConnection;
								boolean successfulInit = true;
								if (_audioRecorder != null) {
									// The previous recorder is closed so that a repeated prepare
									// does not leave it open.
									_audioRecorder.close();
									_audioRecorder = null;
								}
								try {
									_audioRecorder = new AudioRecorder(
											_urlConnection.getOutputStream(),
											Vocalize.this);
								} catch (IllegalStateException e) {
									// error setting up the audio recorder, try
									// again once with a new one
									_logger.doLogError(""
											+ e.toString());
									try {
										_audioRecorder = new AudioRecorder(
												_urlConnection.getOutputStream(),
												Vocalize.this);
									} catch (IllegalStateException retryError) {
										successfulInit = false;
									}
								}
								if (successfulInit) {
									_audioRecorder.prepare();
									_vCallback
											.onPrepareConnectionResultsReturned(
													true, null);
									
									// set the time-out length (only if not the default)
									if( _silenceTimeoutLength != 5000 )
										_audioRecorder.setSilenceTimeout(_silenceTimeoutLength);
								} else {
									_vCallback
											.onPrepareConnectionResultsReturned(
													false,
													new IllegalStateException(
															"AudioRecorder could not be initialized."));
								}
							} catch (Exception e) {
								// Rethrown so that the outer catch reports it as an error for this
								// call type, after the finally has restored the policy.
								throw e;
							} finally {
								// Restored in finally so that the relaxed policy never stays on
								// this thread.
								if (Build.VERSION.SDK_INT > 9) {
									// return policy back to what it was
									StrictMode.setThreadPolicy(origPolicy);
								}
							}
							break;
						case START_RECORDING:
							_vCallback.onStartRecordingResultsReturned(true,
									null);
							break;
						case STOP_RECORDING:
							_logger.doLog(callType + " returned " + results
									+ " should ignore? " + _recordingCanceled);
							// A transcription that arrives after a cancel is dropped silently.
							if (!_recordingCanceled) {
								_vCallback
										.onStopRecordingAndSubmitResultsReturned(
												true, (String) results, null);
							}
							break;
						case CANCEL_TRANSCRIPTION:
							_vCallback.onCancelTranscriptionResultsReturned(
									true, null);
							break;
						case RAW_AUDIO_DATA:
							// Raw audio only reaches the audio callback when a
							// VocalizationCallback is also set, because the outer check gates it.
							if (_aCallback != null)
								_aCallback.onAudioDataReturned((AudioData)results);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						// Exceptions thrown by the callbacks themselves land here as well. For
						// example, a throw from a successful start handler is turned into a
						// START_RECORDING failure.
						requestError(callType, e);
					}
				}
			};
			// runOnUiThread runs the code at once when already on the UI thread, and otherwise
			// posts it.
			if (_activity != null) {
				_activity.runOnUiThread(runnable);
			} else {
				runnable.run();
			}
		}
	}

	public void requestError(final CallType callType, final Throwable e) {
		_logger.doLogError(e);
		if (_vCallback != null) {
			// define the code to be run on the UI Thread
			Runnable runnable = new Runnable() {
				public void run() {
					switch (callType) {
					case PREPARE_CONNECTION:
						_vCallback.onPrepareConnectionResultsReturned(false, e);
						break;
					case START_RECORDING:
						// A failed start releases the prepared connection before the client is
						// told.
						closeUnusedPreparedConnection();
						_vCallback.onStartRecordingResultsReturned(false, e);
						break;
					case STOP_RECORDING:
						// Errors that arrive after a cancel are suppressed, just like results.
						if (!_recordingCanceled) {
							_vCallback
									.onStopRecordingAndSubmitResultsReturned(
											false, null, e);
						}
						break;
					case CANCEL_TRANSCRIPTION:
						_vCallback.onCancelTranscriptionResultsReturned(false,
								e);
						break;
					// Errors for other call types, including RAW_AUDIO_DATA, are only logged.
					default:
						break;
					};
				}
			};
			if (_activity != null) {
				_activity.runOnUiThread(runnable);
			} else {
				runnable.run();
			}
		}
	}

	// **************************************************************************
	//
	// Public methods
	//
	// **************************************************************************

	public ServerAuthentication getServerAuthentication() {
		return _serverAuthentication;
	}

	// **************************************************************************
	//
	// Inner Classes
	//
	// **************************************************************************
	protected class Simulator {

		/**
		 * Results are fed through requestComplete, so the cast rules there apply. A
		 * PREPARE_CONNECTION result must be an HttpURLConnection.
		 */
		public void simulateSuccessfulCall(CallType call, Object resultDesired) {
			requestComplete(call, resultDesired);
		}

		public void simulateFailedCall(CallType call, String errorMessage) {
			simulateFailedCall(call, new Exception(errorMessage));
		}

		public void simulateFailedCall(CallType call, Exception exception) {
			requestError(call, exception);
		}
	}
}
