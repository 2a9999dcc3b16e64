package com.cytezo.sdk.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.TimeoutCallback;
import com.cytezo.sdk.audio.AudioDataCallback;
import com.cytezo.sdk.util.DialogHandler;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizationCallback;
import com.cytezo.sdk.vocalize.Vocalize;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.util.Date;

/**
 * A delegate for screens that will handle Vocalize operations.
 * 
 */
public class VocalizeScreenDelegate implements VocalizationCallback, View.OnClickListener {
	
	/**
	 * Drawable for the start recording button.
	 */
	private Drawable _startRecordingDrawable;

	/**
	 * Drawable for the stop recording button.
	 */
	private Drawable _stopRecordingDrawable;

	/**
	 * Whether or not the user is currently recording.
	 */
	private boolean _isRecording = false;

	/**
	 * Handler for creating and showing dialogs.
	 */
	protected DialogHandler _dialogHandler;

	/**
	 * Logger for logging messages to Log.
	 */
	protected Logger _logger = new Logger("VocalizeScreen: ", false);

	/**
	 * The instance of VocalizeScreen that is being operated upon.
	 */
	protected VocalizeScreen _vocalizeScreen = null;

	/**
	 * The record button.
	 */
	protected ImageView _recordButton = null;

	/**
	 * The instance of Vocalize that is initiating operations
	 */
	private Vocalize _vocalize = null;
	
	/**
	 * Date when the connection was prepared
	 */
	private Date _preparedDate = null;

	/**
	 * The timeout message to call if the user takes a while to start the recording
	 */
	private TimeoutCallback _timeoutCallback = null;

	/**
	 * The timer that signifies the time allowed between start recording and prepare connection 
	 */
	private ConnectionTimeoutTimer _timer = new ConnectionTimeoutTimer();
	
	/**
	 * The time allowed between the prepare connection call and the start recording call
	 */
	private final int TIMEOUT_LENGTH = 20000;

	/**
	 * Initialize a new instance of VocalizeScreenDelegate.
	 * 
	 * @param vocalizeScreen
	 *            The instance of VocalizeScreen that will be operated upon.
	 */
	public VocalizeScreenDelegate(VocalizeScreen vocalizeScreen) {
		_vocalizeScreen = vocalizeScreen;
	}

	/**
	 * To be called by activityHandlers when an activity is being created.
	 * 
	 * @param activity
	 *            The activity initiating this method call.
	 */
	public void onCreate(Activity activity) {
		// init pulls drawables and the button from the screen, so the screen's views must already
		// exist when onCreate is called.
		init();
		_dialogHandler = new DialogHandler(activity);
	}

	/**
	 * To be called by activityHandlers when a fragment is being created.
	 * 
	 * @param fragment
	 *            The fragment initiating this method call.
	 */
	public void onCreate(android.support.v4.app.Fragment fragment) {
		init();
		
		// The fragment must be attached, because its activity and fragment manager are read here.
		_dialogHandler = new DialogHandler(fragment.getActivity(), fragment.getFragmentManager());		
	}
	
	/**
	 * Used to do oncreate() code and make it easy to change which type of activity the app is
	 */
	private void init() {
		_startRecordingDrawable = _vocalizeScreen.initStartRecordButtonDrawable();
		_stopRecordingDrawable = _vocalizeScreen.initStopRecordButtonDrawable();
		_recordButton = _vocalizeScreen.initRecordButton();
	}

	/**
	 * To be called by activityHandlers when an activity is being started.
	 */
	public void onStart() {
		_logger.doLogDebug("onStart");

		// The button starts disabled and only becomes usable after
		// onPrepareConnectionResultsReturned reports success.
		_dialogHandler.closeAllOpenDialogs();

		// Clicks go to the screen, not to this delegate directly.
		_recordButton.setOnClickListener(_vocalizeScreen);
		_recordButton.setImageDrawable(_startRecordingDrawable);
		_recordButton.setEnabled(false);
	}

	/**
	 * Allows consumers to get the logging level set for this class.
	 * 
	 * @return The Logger instance used within the VocalizeScreenDelegate.
	 */
	public Logger getLogger() {
		return _logger;
	}

	/**
	 * Determines which View was clicked and performs specific actions on the
	 * views within VocalizeScreen.
	 *
	 * @param v
	 *            The View initiating this method call.
	 */
	@Override
	public void onClick(View v) {
		if (_recordButton.equals(v)) {
			_vocalizeScreen.toggleRecording();
		}
	}

	/**
	 * UI click handler. Toggles recording, updates the appropriate callbacks
	 * and button states. Reports an error if the prepared connection has timed out.
	 */
	public void toggleRecording() {		
		Date date = new Date();
		
		// Fails if no connection was ever prepared, or if more than TIMEOUT_LENGTH ms have passed
		// since the prepare while idle. For example, with a prepare at 0 ms, a tap at 20001 ms
		// reports the error. Stopping an active recording is never blocked by this check.
		if(_preparedDate == null || (date.getTime() > _preparedDate.getTime() + TIMEOUT_LENGTH && !_isRecording)) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_vocalize.requestError(VocalizeEnum.CallType.START_RECORDING, new Me3SDKException(VocalizeEnum.CallType.START_RECORDING, "The connection timed out before recording started"));
				}
			};
			
			Handler h = new Handler(Looper.getMainLooper());
			// The error is reported on the main looper after 100 ms rather than inline, and the
			// toggle state is left unchanged. setVocalize must have been called by then.
			h.postDelayed(runnable, 100);
			return;
		}

		// The flag flips before onPreRecord. If onPreRecord refuses, the flag stays true and the
		// button is disabled, and continueStartRecording relies on that state to resume later.
		_isRecording = !_isRecording;

		if (_isRecording) {
			if(_vocalizeScreen.onPreRecord()) {
				_vocalize.startRecording();
				setRecordButtonAsRecording(_isRecording);
			}
			else {
				_recordButton.setEnabled(false);
			}
		} else {
			setRecordButtonAsRecording(_isRecording);
			// After a stop the button stays disabled until a later successful prepare result
			// enables it again.
			_recordButton.setEnabled(false);
			_vocalize.stopRecordingAndSubmit();
		}
	}

	/**
	 * Resumes start recording on the UI thread if still recording.
	 */
	public void continueStartRecording() {
		// This only resumes a start that toggleRecording left pending. Posting to the button runs
		// the work on the UI thread.
		if(_isRecording && _recordButton != null) {
			_recordButton.post(new Runnable() {
				@Override
				public void run() {
					setRecordButtonAsRecording(_isRecording);
					_recordButton.setEnabled(true);
					_vocalize.startRecording();
				}
			});
		}
	}
	
	/**
	 * Checks if user is recording
	 * @return boolean whether user is recording
	 */
	public boolean isRecording() {
		return _isRecording;
	}
	
	/**
	 * Returns the view reference to the record button
	 * @return the view for the record button
	 */
	public ImageView getRecordButton() {
		return _recordButton;
	}

	/**
	 * To be called by activityHandlers when an activity is being paused.
	 */
	public void onPause() {
		// A live recording is cancelled, while an idle prepared connection is closed. In both
		// cases the timeout thread is cancelled so onRecordingTimeout cannot fire after pause.
		if(_isRecording) {
			_vocalizeScreen.cancelRecording();
		}
		else if(_vocalize != null) {
			_vocalize.closeUnusedPreparedConnection();
		}
		
		_timer.cancel();
	}

	/**
	 * To be called by activityHandlers when an activity is being destroyed.
	 */
	public void onDestroy() {
	}

	/**
	 * Sets the record button drawable based on recording state.
	 */
	public void setRecordButtonAsRecording(boolean isRecording) {
		if (isRecording) {
			_recordButton.setImageDrawable(_stopRecordingDrawable);
		} else {
			_recordButton.setImageDrawable(_startRecordingDrawable);
		}
	}

	/**
	 * Callback for prepare connection.
	 *
	 * @param success
	 *            Whether or not the call was successful.
	 * @param errorIfOccurred
	 *            Throwable if the call was not successful.
	 */
	@Override
	public void onPrepareConnectionResultsReturned(boolean success, Throwable errorIfOccurred) {
		onResultReceived(errorIfOccurred);
		
		if (success) {
			_recordButton.setEnabled(true);
			// This timestamp opens the TIMEOUT_LENGTH window checked by toggleRecording. The timer
			// thread runs only when a timeout callback has been set.
			_preparedDate = new Date();
			if(_timeoutCallback != null) {
				_timer.startTimer();
			}
		} else {
			_recordButton.setEnabled(false);
			_preparedDate = null;
		}
	}
	
	public void cancelRecording() {
		if (_isRecording) {
			_vocalize.stopRecordingAndCancel();
			// The flag is cleared before posting so the posted runnable shows the start drawable.
			_isRecording = false;
			
			if(_recordButton != null) {
				_recordButton.post(new Runnable() {				
					@Override
					public void run() {
						setRecordButtonAsRecording(_isRecording);
						_recordButton.setEnabled(true);
					}					
				});
			}
		}
	}

	/**
	 * Callback for start recording.
	 * 
	 * @param success
	 *            Whether or not the call was successful.
	 * @param errorIfOccurred
	 *            Throwable if the call was not successful.
	 */
	@Override
	public void onStartRecordingResultsReturned(boolean success, Throwable errorIfOccurred) {
		onResultReceived(errorIfOccurred);
		
		if (success) {
			// A successful start stops the pending timeout so onRecordingTimeout is not called.
			_timer.cancel();
		} else {
			_logger.doLogError(errorIfOccurred);
			_isRecording = false;
			setRecordButtonAsRecording(false);
			_recordButton.setEnabled(false);
		}
	}
	
	/**
	 * Callback for stop recording.
	 * 
	 * @param success
	 *            Whether or not the call was successful.
	 * @param errorIfOccurred
	 *            Throwable if the call was not successful.
	 */
	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String transcription, Throwable errorIfOccurred) {
		// Subclasses may override this method to handle the result.
		onResultReceived(errorIfOccurred);
	}

	/**
	 * Callback for cancel transcription.
	 * 
	 * @param success
	 *            Whether or not the call was successful.
	 * @param errorIfOccurred
	 *            Throwable if the call was not successful.
	 */
	@Override
	public void onCancelTranscriptionResultsReturned(boolean success, Throwable errorIfOccurred) {
		// Subclasses may override this method to handle the result.
		onResultReceived(errorIfOccurred);
	}
	
	/**
	 * Shortcut method for logging errors and calling error handler methods.
	 * 
	 * @param errorIfOccurred
	 *            An instance of Throwable if an error was encountered.
	 */
	public void onResultReceived(Throwable errorIfOccurred) {
		// Any pending delayed dialog is cancelled on every result, whether it succeeded or failed.
		_dialogHandler.cancelDelayedDialog();

		if (errorIfOccurred != null) {			
			_logger.doLogError(errorIfOccurred);
		}
	}
	
	/**
	 * Used to create timeout timer for the time allowed between prepare connection and start recording
	 */
	private class ConnectionTimeoutTimer {
		/**
		 * Each startTimer runs a new thread that waits TIMEOUT_LENGTH ms and then posts
		 * onRecordingTimeout. cancel interrupts the wait, and the swallowed exception skips the
		 * callback. startTimer cancels first, so at most one wait is pending.
		 */
		private Thread t = null;
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					try {
						wait(TIMEOUT_LENGTH);
						_recordButton.post(new Runnable() {
							@Override
							public void run() {
								_timeoutCallback.onRecordingTimeout();
							}
						});
					} catch (Exception e) { }
				}
			}
		};
		
		public void cancel() {
			if(t != null) {
				t.interrupt();
				t = null;
			}
		}
		
		public void startTimer() {
			cancel();
			
			t = new Thread(runnable);
			t.start();
		}
	}
	
	/**
	 * Sets the instance of Vocalize that initiated this activity.
	 * 
	 * @param v
	 *            The instance of Vocalize that initiated this activity.
	 */
	public void setVocalize(Vocalize v) throws Me3SDKException {
		_vocalize = v;
		
		// _vocalize is assigned before the check, so it remains set even when this throws.
		if (!_vocalize.isLoggedIn()) {
			throw new Me3SDKException(VocalizeEnum.CallType.LOGIN, "The instance of Vocalize is not logged in");
		}
	}
	
	/**
	 * Returns the Dialog Handler (Fragment and Dialog)
	 * 
	 * @return dialog handler
	 */
	public DialogHandler getDialogHandler() {
		return _dialogHandler;
	}
	
	/**
	 * Set the message to call on a recording timeout
	 * @param timeoutCallback The timeout to call on a timeout during recording
	 */
	public void setTimeoutCallback(TimeoutCallback timeoutCallback) {
		this._timeoutCallback = timeoutCallback;
	}
	
	/**
	 * Sets the Audio Data Callback from Vocalize layer.
	 * 
	 * @param audioDataCallback The callback to notify when data returns from Vocalize.
	 */
	public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
		// setVocalize must be called first.
		_vocalize.setAudioDataCallback(audioDataCallback);
	}
	
}
