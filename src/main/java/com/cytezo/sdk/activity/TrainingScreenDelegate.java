/*
 * Runs the training flow for a screen. It builds a Training once authentication is given, loads
 * the list of training items, and walks through them one at a time, preparing a recording for the
 * current item and moving on after each successful submit. Item, submit and commit results come
 * back as TrainingCallback calls, the screen is told which item to show through
 * setupTrainingItemText, and the items are committed whenever the screen pauses.
 */
package com.cytezo.sdk.activity;

import android.app.Activity;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.ServerAuthentication;
import com.cytezo.sdk.Training;
import com.cytezo.sdk.TrainingCallback;
import com.cytezo.sdk.TrainingItem;
import com.cytezo.sdk.authentication.AuthenticationDetails;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.util.List;

public class TrainingScreenDelegate extends VocalizeScreenDelegate implements TrainingCallback {
	/**
	 * Position in _trainingItems of the item being recorded; it grows by one on each successful
	 * submit and ends equal to the list size once every item is done.
	 */
	private int _currentTrainingItem = 0;
	
	protected Training _training = null;
	protected List<TrainingItem> _trainingItems = null;
	protected String _categoryName = null;
	protected AuthenticationDetails _authenticationDetails = null;
	protected TrainingScreen _trainingScreen = null;
	
	
	public TrainingScreenDelegate(TrainingScreen trainingScreen) {
		super(trainingScreen);
		_trainingScreen = trainingScreen;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// initTraining must have run before onStart, because _training is used here without a null
		// check; a missing authentication goes to the Training's error path instead of starting a
		// fetch.
		if (_training.getServerAuthentication() == null) {
			Me3SDKException loginException = new Me3SDKException(VocalizeEnum.CallType.LOGIN, "The current ServerAuthentication is null.");
			_training.requestError(VocalizeEnum.CallType.GET_CATEGORIES, loginException);
		} else {
			// Fetch the items first if none are loaded yet
			if (_trainingItems == null || _trainingItems.size() <= 0) {
				fetchTrainingItems();
			} else if (_currentTrainingItem < _trainingItems.size()) {
				// Items are loaded and some remain, so the next recording is prepared at once;
				// when all are done nothing starts.
				_vocalizeScreen.prepareConnectionAndAudio();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing commits the items recorded so far; the outcome arrives in
		// onTrainingCommitReturned.
		commitTrainingItems();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		_dialogHandler.closeAllOpenDialogs();
	}

	@Override
	public void onStopRecordingAndSubmitResultsReturned(boolean success, String results, Throwable errorIfOccurred) {
		super.onStopRecordingAndSubmitResultsReturned(success, results, errorIfOccurred);
		
		if (success) {
			_recordButton.setEnabled(false);
			_dialogHandler.closeAllOpenDialogs();
			
			_currentTrainingItem++;
			// The screen gets the new index even after the last item, so setupTrainingItemText
			// must accept a value equal to the list size: with three items the third success moves
			// the index from 2 to 3 and no further recording is prepared.
			_trainingScreen.setupTrainingItemText(_currentTrainingItem);
			
			if (_currentTrainingItem < _trainingItems.size()) {
				_vocalizeScreen.prepareConnectionAndAudio();
			}
		}
	}

	@Override
	public void onTrainingItemResultsReturned(boolean success, List<TrainingItem> results, Throwable errorIfOccurred) {
		super.onResultReceived(errorIfOccurred);
		
		if (success) {
			_trainingItems = results;
			
			if (_trainingItems != null && _trainingItems.size() > 0) {
				_trainingScreen.setupTrainingItemText(0);
				_vocalizeScreen.prepareConnectionAndAudio();
			}
		}
	}
	
	@Override
	public void onTrainingCommitReturned(boolean success, Throwable errorIfOccurred) {
		if (!success) {
			_logger.doLogError(errorIfOccurred);
		}
	}
	
	
	public void initTraining(TrainingCallback trainingCallback, ServerAuthentication authentication, String categoryName, Activity callingActivity) throws Me3SDKException {
		_training = new Training(trainingCallback, authentication, categoryName, callingActivity);
		super.setVocalize(_training);
		
		_authenticationDetails = authentication.getAuthenticationDetails();
	}

	public String getCategoryName() {
		return _categoryName;
	}

	public void setCategoryName(String categoryName) {
		_categoryName = categoryName;
		if (_training != null) {
			_training.setTrainingCategory(categoryName);
		}
	}

	public void prepareConnectionAndAudio() {
		prepareConnectionAndAudio(false);
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref, boolean doSilenceTimeoutPref) {
		_logger.doLogDebug("Prepare Connection And Audio");
		_recordButton.setEnabled(false);
		// Needs the item list loaded and the current index below its size, or get throws; Training
		// receives the item's own getItemIndex value, not its list position.
		_training.prepareConnectionAndAudio(_trainingItems.get(_currentTrainingItem).getItemIndex(), autoStopPref, doSilenceTimeoutPref);
	}
	
	public void prepareConnectionAndAudio(boolean autoStopPref) {
		prepareConnectionAndAudio(autoStopPref, false);
	}
	
	public void fetchTrainingItems() {
		_training.getTrainingItems();
	}
	
	public void commitTrainingItems() {
		_training.commitTrainingItems();
	}
	
	public List<TrainingItem> getTrainingItems() {
		return _trainingItems;
	}

	@Override
	public void onTrainLastTranscriptionReturned(boolean success, Throwable errorIfOccurred) {
		// This shouldn't be called here, as we are not calling trainLastTranscription here
		if (!success) {
			_logger.doLogError(errorIfOccurred);
		}
	}

	@Override
	public void onAutoStopRequested() {
		// Auto-stop ends the recording the normal way through toggleRecording, whereas the silence
		// auto-stop below cancels it.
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
		_training.setSilenceTimeoutLength(milliseconds);
	}
}
