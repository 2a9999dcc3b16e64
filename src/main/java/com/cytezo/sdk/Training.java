package com.cytezo.sdk;

import android.app.Activity;

import com.cytezo.sdk.ServerAuthentication.ServerInstance;
import com.cytezo.sdk.request.RequestCallback;
import com.cytezo.sdk.request.TrainingRequest;
import com.cytezo.sdk.vocalize.Vocalize;
import com.cytezo.sdk.vocalize.VocalizeEnum.CallType;

import java.util.ArrayList;
import java.util.List;

/**
 * Training requests, results and errors are dispatched on the activity's UI thread when there is
 * an activity, otherwise synchronously on the calling thread.
 */
public class Training extends Vocalize implements RequestCallback {
	/**
	 * This initializer runs after the Vocalize constructor returns, so it gets whatever _logger
	 * that constructor left.
	 */
	TrainingRequest _tr = new TrainingRequest(this, _logger);
	TrainingResetCallback _resetCallback = null;
	TrainingCallback _tCallback = null;
	String _trainingCategory = null;
	
    public Training(TrainingCallback tCallback, ServerAuthentication authentication, String trainingCategory, Activity activity) {
    	super(tCallback, authentication, activity);
    	setTrainingCategory(trainingCategory);
    	_tCallback = tCallback;
        _logger.doLog("Constructing TRAINING");
    }
    
    /**
     * Set the category for which the training items should be selected.
     * @param categoryName
     */
    public void setTrainingCategory(String categoryName) {
    	_trainingCategory = categoryName;
    }
    
    /**
     * A NullPointerException here, such as one from missing authentication, reaches the
     * item-results callback as an exception tagged LOGIN.
     */
    public void getTrainingItems() {
    	try { 
    		_tr.getTrainingItems(_serverAuthentication.getServer(ServerInstance.TRAINING), _serverAuthentication.getSessionID(), _trainingCategory);
    	} catch (NullPointerException nex) {
    		requestError(CallType.GET_TRAINING_ITEMS, new Me3SDKException(CallType.LOGIN, nex));
    	}
    }
    
    public void commitTrainingItems() {
    	try { 
    		_tr.commitOutstandingTraining(_serverAuthentication.getServer(ServerInstance.TRAINING), _serverAuthentication.getSessionID());
    	} catch (NullPointerException nex) {
    		requestError(CallType.COMMIT_TRAINING, new Me3SDKException(CallType.LOGIN, nex));
    	}
    }
    
    public void resetTrainingItems(String categoryName, TrainingResetCallback callback) {
    	try { 
    		// Stored before sending so the callback is in place when RESET_TRAINING completes; a
    		// later reset replaces it.
    		_resetCallback = callback;
    		_tr.resetTrainingItems(_serverAuthentication.getServer(ServerInstance.TRAINING), _serverAuthentication.getSessionID(), categoryName);
    	} catch (NullPointerException nex) {
    		requestError(CallType.RESET_TRAINING, new Me3SDKException(CallType.LOGIN, nex));
    	}
    }
    
    /**
     * Unlike the other requests, an exception here propagates to the caller instead of going to
     * requestError.
     */
    public void trainLastTranscription(String transcriptionText, String vendor) {
    	_tr.trainLastTranscription(_serverAuthentication.getServer(ServerInstance.TRAINING), _serverAuthentication.getSessionID(), vendor, transcriptionText);
    }
    
    /**
     * Parses "index:text" lines; "3:Call home\n7:Play music" gives items (3, Call home) and (7,
     * Play music). Empty input gives an empty list; null input throws.
     */
    public ArrayList<TrainingItem> parseTrainingItems(String itemsText) {
    	ArrayList<TrainingItem> trainingItems = new ArrayList<TrainingItem>();
    	StringBuilder builder = new StringBuilder(itemsText);
    	while (builder != null && builder.length() > 0) {
    		TrainingItem trainingItem = new TrainingItem();
    		// Parsing stops at the first remainder with no colon, and that remainder is dropped.
    		int breakingPoint = builder.indexOf(":");
    		if (breakingPoint >= 0) {
    			trainingItem.setItemIndex(builder.substring(0, breakingPoint));
    			builder.delete(0, breakingPoint+1);
    			
    			breakingPoint = builder.indexOf("\n");
    			if (breakingPoint >= 0) {
    				trainingItem.setText(builder.substring(0, breakingPoint));
    				builder.delete(0, breakingPoint+1);
    			} else {
    				// The last item may lack a trailing newline, so it takes the rest of the text.
    				trainingItem.setText(builder.substring(0));
    				builder = null;
    			}
    			
    			trainingItems.add(trainingItem);
    		} else {
    			builder = null;
    		}
    		
    	}
    	return trainingItems;
    }

	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * 
	 * @param itemNumber
	 * 
	 */
	public void prepareConnectionAndAudio(String itemNumber) {
		// Defaults to no auto stop and no silence auto stop.
		prepareConnectionAndAudio(itemNumber, false);
	}

	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * The caller can choose whether recording should stop automatically.
	 * 
	 * @param itemNumber
	 * @param autoStop
	 * 
	 */
	public void prepareConnectionAndAudio(String itemNumber, boolean autoStop) {
		prepareConnectionAndAudio(itemNumber, autoStop, false);
	}

	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * The caller can choose whether recording should stop automatically, and whether
	 * it should stop automatically after a period of silence.
	 * 
	 * @param itemNumber
	 * @param autoStop
	 * @param doSilenceAutoStop
	 * 
	 */
	public void prepareConnectionAndAudio(String itemNumber, boolean autoStop, boolean doSilenceAutoStop) {
		_logger.doLog("Establishing audio recorder for Training");
		// The flags stay on the instance and apply to later recordings until overwritten.
		_autoStop = autoStop;
		_doSilenceAutoStop = doSilenceAutoStop;
		// A fresh request each time, separate from the shared _tr used for item calls.
		TrainingRequest tr = new TrainingRequest(this, _logger);
		try {
			tr.prepareConnection(_serverAuthentication.getServer(ServerInstance.TRAINING), _serverAuthentication.getSessionID(), _trainingCategory, itemNumber);
		} catch (Throwable t) {
			_logger.doLogError(t);
			// Goes straight to the Vocalize handler, so the failure is reported even when no
			// training callback is set.
			super.requestError(CallType.PREPARE_CONNECTION, t);
		}
	}
	
	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * 
	 * @param itemNumber
	 *
	 */
	public void prepareConnectionAndAudio(int itemNumber) {
		// The number is sent as its decimal string; 12 becomes "12".
		prepareConnectionAndAudio(String.valueOf(itemNumber));
	}


	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * The caller can choose whether recording should stop automatically.
	 * 
	 * @param itemNumber
	 * @param autoStop
	 *
	 */
	public void prepareConnectionAndAudio(int itemNumber, boolean autoStop) {
		prepareConnectionAndAudio(String.valueOf(itemNumber), autoStop);
	}

	/**
	 * Prepares the training connection and audio recording for the given training item.
	 * The caller can choose whether recording should stop automatically, and whether
	 * it should stop automatically after a period of silence.
	 * 
	 * @param itemNumber
	 * @param autoStop
	 * @param doSilenceAutoStop
	 * 
	 */
	public void prepareConnectionAndAudio(int itemNumber, boolean autoStop, boolean doSilenceAutoStop) {
		prepareConnectionAndAudio(String.valueOf(itemNumber), autoStop, doSilenceAutoStop);
	}

	
    /**
     * Runs even without a training callback, so commit and reset still update the trained count.
     */
    public void requestComplete(final CallType callType, final Object results) {
    	Runnable runnable = new Runnable() {
        	 public void run() {
    	    	try {
	        		switch (callType) {
		        		case GET_TRAINING_ITEMS:
		        			// A non-String result or a throwing callback lands in the catch below
		        			// and is passed to Vocalize as the result.
		        			List<TrainingItem> trainingItems = parseTrainingItems((String)results);
		        			_logger.doLogDebug("Training Items Retrieved: "+trainingItems.size());
		        			if (_tCallback != null)
		        				_tCallback.onTrainingItemResultsReturned(true, trainingItems, null);
		        			break;
		        		case COMMIT_TRAINING:
		        			_logger.doLogDebug("Training Commit: "+results);
		        			if (_tCallback != null)
		        				_tCallback.onTrainingCommitReturned(true, null);
		        			// The count is updated after the callback, so the callback still sees
		        			// the previous trained count.
		        			setTrainingCompleteOnAuthentication(results);
		        			break;
		        		case TRAIN_LAST_TRANSCRIPTION:
		        			_logger.doLogDebug("Train last transcription returned successfully");
		        			if (_tCallback != null)
		        				_tCallback.onTrainLastTranscriptionReturned(true, null);
		        			break;
		        		case AUTO_STOP_RECORDING:
		        			if (_tCallback != null)
		        				_tCallback.onAutoStopRequested();
		        			break;
		        		case AUTO_STOP_SILENCE:
		        			if (_tCallback != null)
		        				_tCallback.onSilenceAutoStopRequested();
		        			break;
		        		case RESET_TRAINING:
		        			_logger.doLogDebug("Training Reset: "+results);
		        			// Reset success goes to the reset callback, not the training callback.
		        			if (_resetCallback != null)
		        				_resetCallback.onTrainingItemsReset();
		        			setTrainingCompleteOnAuthentication(results);
		        			break;
		        		default:
			        		Training.super.requestComplete(callType, results);
		        		}
    	    	} catch (Exception ex) {
    	    		_logger.doLogError(ex);
    	    		// The exception replaces the results when handed to Vocalize.
    	    		Training.super.requestComplete(callType, ex);
    	    	}
       	 	}
    	};
    	if (_activity != null)
    		_activity.runOnUiThread(runnable);
    	else
    		runnable.run();
    }
    
    public void requestError(final CallType callType, final Throwable t) {
    	// With no training callback, errors are dropped entirely, even those meant for Vocalize.
    	if (_tCallback != null) {
	    	Runnable runnable = new Runnable() {
	       	 	public void run() {
	       	 		CallType innerCallType = callType;
		        	// A missing call type is treated as LOGIN and so goes to Vocalize.
		        	if (innerCallType == null)
		        		innerCallType = CallType.LOGIN;
		    		switch(innerCallType) {
			    		case GET_TRAINING_ITEMS:
			    			_tCallback.onTrainingItemResultsReturned(false, null, t);
			    			break;
			    		case COMMIT_TRAINING:
			    			_tCallback.onTrainingCommitReturned(false, t);
			    			break;
			    		case TRAIN_LAST_TRANSCRIPTION:
			    			_tCallback.onTrainLastTranscriptionReturned(false, t);
			    			break;
			    		default:
			    			// RESET_TRAINING errors also end up here; the reset callback has no
			    			// failure method.
			    			Training.super.requestError(innerCallType, t);
		    		}
	       	 	}
	    	};
	    	if (_activity != null)
	    		_activity.runOnUiThread(runnable);
	    	else
	    		runnable.run();
    	}
    }
    
    /**
     * This method is used when the calls return the training count setting
     * found at the start of the response as "trainingcompletecount=<value>".
     * It sets the value on the authentication instance.
     * @param results            The string message from the caller.
     */
    private void setTrainingCompleteOnAuthentication(Object results) {
    	// The whole text after the prefix must be an integer: "TrainingCompleteCount=5" gives 5,
    	// but "trainingcompletecount=5\n" or an overflowing value throws, is logged, and leaves
    	// the count unchanged.
    	String searchString = "trainingcompletecount=";
    	String trainingCompleteString;
    	int trainingCompleteCount;
    	if (results instanceof String && results != null) {
    		trainingCompleteString = ((String)results).toLowerCase();
    		if (trainingCompleteString.indexOf(searchString) == 0) {
    			try {
    				trainingCompleteCount = Integer.parseInt(trainingCompleteString.substring(searchString.length()));
    				_serverAuthentication.setTrainedCount(trainingCompleteCount);
    			} catch (NumberFormatException nfe) {
    				_logger.doLogError(nfe);
    			}
    		}
    	}
    }
}
