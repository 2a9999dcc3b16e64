/*
 * Sends training requests for a session. Fetching, committing and resetting training items and
 * training on the last transcription are GETs run on background threads, while recording a
 * training item uses a streaming POST. Each call sets its call type before handing off, and
 * results arrive through the RequestCallback. prepareConnection opens the POST connection that the
 * callback delivers, and stopRecording takes that connection back to finish it.
 */
package com.cytezo.sdk.request;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class TrainingRequest extends ResourceRequest {
	public TrainingRequest(RequestCallback caller, Logger logger) {
		super(caller, logger);
	}
	
	public void getTrainingItems(String server, String sessionID, String trainingSetName) { 
		setCallType(VocalizeEnum.CallType.GET_TRAINING_ITEMS);
		if (super.validateHttpParms(server, sessionID)) {
			String trainingRequestURL = server 
					+ "/speechserver/gettrainingdata?account_session=" + sessionID;
			// A null name leaves out the name parameter, which is what the two-argument overload
			// sends.
			if (trainingSetName != null) {
				trainingRequestURL += "&name=" + URLEncoder.encode(trainingSetName);
			}
			super.getAsThread(trainingRequestURL);
		}
	}	 

	public void commitOutstandingTraining(String server, String sessionID) { 
		setCallType(VocalizeEnum.CallType.COMMIT_TRAINING);
		if (super.validateHttpParms(server, sessionID)) {
			String trainingRequestURL = server 
					+ "/speechserver/commitoutstanding?account_session=" + sessionID;
			super.getAsThread(trainingRequestURL);
		}
	}	 	
	
	public void resetTrainingItems(String server, String sessionID, String categoryName) {
		setCallType(VocalizeEnum.CallType.RESET_TRAINING);
		if (super.validateHttpParms(server, sessionID)) {
			String trainingRequestURL = server 
					+ "/speechserver/trainreset?deleteProfile=false&account_session=" + sessionID;
			// The category "meshops_combined", in any letter case, adds no name parameter. Any
			// other name is URL-encoded, so "My Set" adds "&name=My+Set".
			trainingRequestURL += (categoryName.equalsIgnoreCase("meshops_combined") ? "" : 
				"&name=" + URLEncoder.encode(categoryName)); 
			super.getAsThread(trainingRequestURL);
		}
	}

	public void trainLastTranscription(String server, String sessionID, String vendor, String transcriptionText) {
		setCallType(VocalizeEnum.CallType.TRAIN_LAST_TRANSCRIPTION);
		if (super.validateHttpParmsVendor(server, sessionID, vendor)) {
 
			String trainingRequestURL = server
					+ "/speechserver/traincommit?account_session=" + sessionID 
					+ "&vendor=" + vendor
					+ "&text=" + URLEncoder.encode(transcriptionText);
			
			Logger logger = getLogger();
			// Non-error output is switched on just to log the URL path and then switched off,
			// leaving it off whatever it was before.
			logger.doSetShowNonErrors(true);
			int queryStart = trainingRequestURL.indexOf('?');
			logger.doLogDebug("URL: " + (queryStart < 0 ? trainingRequestURL : trainingRequestURL.substring(0, queryStart)));
			logger.doSetShowNonErrors(false);
			
			super.getAsThread(trainingRequestURL);
		}
	}

	public void getTrainingItems(String server, String sessionID) {
		getTrainingItems(server, sessionID, null);
	}
	
	public void prepareConnection(String server, String sessionID, String trainingCategory, String itemNumber) throws Me3SDKException {
		// Vendor is not checked here. A failed check reports through requestError under whatever
		// call type was set before, since PREPARE_CONNECTION is set afterwards, and then also
		// throws.
		if (!super.validateHttpParmsTraining(server, sessionID, trainingCategory)) { 
			throw new Me3SDKException(VocalizeEnum.CallType.PREPARE_CONNECTION, "Invalid parameters when trying to prepare the connection for training");
		}
		String vocalizeURL = server
				+ "/speechserver/train?account_session=" + sessionID 
				+ "&type=audio/wav-streaming"
				+ "&name=" + URLEncoder.encode(trainingCategory)
				+ "&item=" + itemNumber.trim() 
				+ "&commit=false";
		setCallType(VocalizeEnum.CallType.PREPARE_CONNECTION);
		establishPostConnection(vocalizeURL);
		
	}
	
	/**
	 * Reports success at once on the calling thread without contacting the server.
	 */
	public void startRecording() {
		super.setCallType(VocalizeEnum.CallType.START_RECORDING);
		super.issueCallBackResults(true, REQUEST_SUCCESS);
	}
	
	public void stopRecording(HttpURLConnection urlConnection, boolean submitToServer) {
		super.setCallType(VocalizeEnum.CallType.STOP_RECORDING);
		closeUrlConnectionAsThread(urlConnection, submitToServer);
	}
}
