/*
 * Sends recognition requests. prepareConnection opens a streaming audio POST on a background
 * thread, stopRecording finishes it with the connection the callback delivered, and textSearch
 * sends a search term as a GET. Results and errors reach the RequestCallback under each call's
 * type.
 */
package com.cytezo.sdk.request;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class TranscriptionRequest extends ResourceRequest {
	public TranscriptionRequest(RequestCallback caller, Logger logger) {
		super(caller, logger);
	}

	public void prepareConnection(String server, String sessionID, String vendor, String additionalParams) throws Me3SDKException {
		// Checks server, session and vendor. A failure reaches requestError under the previously
		// set call type and then also throws.
		if (!super.validateHttpParmsVendor(server, sessionID, vendor)) { 
			throw new Me3SDKException(VocalizeEnum.CallType.PREPARE_CONNECTION, "Invalid parameters when trying to prepare the connection for transcription");
		}
		String vocalizeURL = server
				+ "/speechserver/recognize?account_session=" + sessionID 
				+ "&vendor=" + vendor 
				+ "&type=audio/wav-streaming"
				+ (additionalParams == null ? "" : additionalParams);		
		
		setCallType(VocalizeEnum.CallType.PREPARE_CONNECTION);
		establishPostConnection(vocalizeURL);

	}
	public void prepareConnection(String server, String sessionID, String vendor) throws Me3SDKException {
		prepareConnection(server, sessionID, vendor, null);		
	}

	/**
	 * Reports success at once on the calling thread without any network call.
	 */
	public void startRecording() {
		super.setCallType(VocalizeEnum.CallType.START_RECORDING);
		super.issueCallBackResults(true, REQUEST_SUCCESS);
	}

	public void stopRecording(HttpURLConnection urlConnection, boolean submitToServer) {
		super.setCallType(VocalizeEnum.CallType.STOP_RECORDING);
		super.closeUrlConnectionAsThread(urlConnection, submitToServer);
	}
	
	public void textSearch(String server, String sessionID, String vendor, String sourceText) {
		super.setCallType(VocalizeEnum.CallType.TEXT_SEARCH);
		if (super.validateHttpParmsVendor(server, sessionID, vendor)) {
			try {
	        	String url = server 
						+ "/speechserver/textsearch?account_session=" + sessionID
						+ "&vendor=" + vendor
						+ "&searchTerm=" + URLEncoder.encode(sourceText, "UTF-8");
	        	
	        	getAsThread(url);
			}
			catch (UnsupportedEncodingException e) {
				// The exception is a Throwable, so it reaches requestError unchanged.
				super.issueCallBackResults(false, e);
			}
		}
	}	
}
