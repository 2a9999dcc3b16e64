package com.cytezo.sdk;

import android.app.Activity;

import com.cytezo.sdk.ServerAuthentication.ServerInstance;
import com.cytezo.sdk.request.TranscriptionRequest;
import com.cytezo.sdk.vocalize.Vocalize;
import com.cytezo.sdk.vocalize.VocalizeEnum.CallType;

/**
 * Transcription results and errors are dispatched on the activity's UI thread when there is an
 * activity, otherwise synchronously on the calling thread.
 */
public class Transcription extends Vocalize {
	private TranscriptionCallback _tCallback = null;

    public Transcription(TranscriptionCallback tCallback, ServerAuthentication authentication, Activity activity) {
    	super(tCallback, authentication, activity);
    	_tCallback = tCallback;
    }
    
    /**
     * Exceptions from building or sending the search propagate to the caller.
     */
    public void textSearch(String vendor, String sourceText) {
    	TranscriptionRequest vr = new TranscriptionRequest(this, _logger);
    	vr.textSearch(_serverAuthentication.getServer(ServerInstance.SPEECH), _serverAuthentication.getSessionID(), vendor, sourceText);
    }
    
    /**
     * Prepares the transcription connection and audio recording for the given vendor.
     * 
     * @param vendor
     * 
     */
    public void prepareConnectionAndAudio(String vendor) {
    	// Defaults to no auto stop, no silence auto stop and no extra parameters.
    	prepareConnectionAndAudio(vendor, false, null);
    }
    
    /**
     * Prepares the transcription connection and audio recording for the given vendor.
     * The caller can choose whether recording should stop automatically and pass
     * additional parameters for the transcription request.
     * 
     * @param vendor
     * @param autoStop
     * @param additionalParams
     * 
     */
    public void prepareConnectionAndAudio(String vendor, boolean autoStop, String additionalParams) {
    	prepareConnectionAndAudio(vendor, autoStop, false, additionalParams);
    }

    /**
     * Prepares the transcription connection and audio recording for the given vendor.
     * The caller can choose whether recording should stop automatically, whether it should
     * stop automatically after a period of silence, and pass additional parameters for the
     * transcription request.
     * 
     * @param vendor
     * @param autoStop
     * @param doSilenceAutoStop
     * @param additionalParams
     * 
     */
    public void prepareConnectionAndAudio(String vendor, boolean autoStop, boolean doSilenceAutoStop, String additionalParams) {
    	_logger.doLog("Establishing audio recorder for Transcription");
		// A fresh request is built for every connection.
		TranscriptionRequest vr = new TranscriptionRequest(this, _logger);
		_autoStop = autoStop;
		_doSilenceAutoStop = doSilenceAutoStop;
		try {
			vr.prepareConnection(_serverAuthentication.getServer(ServerInstance.SPEECH), _serverAuthentication.getSessionID(), vendor, additionalParams);
		} catch (Throwable t) {
			_logger.doLogError(t);
			// Reported through Vocalize directly, so this happens even when no transcription
			// callback is set.
			super.requestError(CallType.PREPARE_CONNECTION, t);
		}
    }

    public void requestComplete(final CallType callType, final Object results) {
    	// Without a transcription callback nothing is dispatched, not even the cases Vocalize
    	// would handle.
    	if (_tCallback != null) {
	    	Runnable runnable = new Runnable() {
	        	 public void run() {
	    	    	try {
		        		switch(callType) {
			        		case TEXT_SEARCH:
			        			// A non-String result throws here and is passed to Vocalize as the
			        			// result.
			        			String searchResults = (String)results;
			        			_tCallback.onTextSearchResultsReturned(true, searchResults, null);
			        			break;
			        		case AUTO_STOP_RECORDING:
			        			_tCallback.onAutoStopRequested();
			        			break;
			        		case AUTO_STOP_SILENCE:
			        			_tCallback.onSilenceAutoStopRequested();
			        			break;
			        		default:
				        		Transcription.super.requestComplete(callType, results);
		        		}
	    	    	} catch (Exception ex) {
	    	    		_logger.doLogError(ex);
	    	    		Transcription.super.requestComplete(callType, ex);
	    	    	}
	       	 	}
	    	};
	    	if (_activity != null)
	    		_activity.runOnUiThread(runnable);
	    	else
	    		runnable.run();
    	}
    }
    
    public void requestError(final CallType callType, final Throwable e) {
    	if (_tCallback != null) {
	    	Runnable runnable = new Runnable() {
	       	 	public void run() {
		    		// A null call type makes this switch throw a NullPointerException.
		    		switch(callType) {
			    		case TEXT_SEARCH:
			    			_tCallback.onTextSearchResultsReturned(false, null, e);
			    			break;
			    		default:
			    			Transcription.super.requestError(callType, e);
		    		}
	       	 	}
	    	};
	    	if (_activity != null)
	    		_activity.runOnUiThread(runnable);
	    	else
	    		runnable.run();
    	}
    }
}
