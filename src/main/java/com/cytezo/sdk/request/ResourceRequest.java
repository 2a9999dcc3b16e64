/*
 * Base for the SDK's HTTP requests: a subclass sets a call type, validates its parameters, then
 * issues a GET or opens a streaming POST, either inline or on a new thread. Results and errors go
 * to the RequestCallback, tagged with the call type. That call type is the shared mutable state:
 * each Runnable copies it when constructed and reports under that copy. The GET and stop threads
 * then clear the field only if no newer type has replaced it.
 */
package com.cytezo.sdk.request;

import com.cytezo.sdk.Me3SDKException;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.util.VocalizationUtils;
import com.cytezo.sdk.vocalize.VocalizeEnum;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ResourceRequest {
	private Logger _logger = new Logger();
	private RequestCallback _caller = null;
	private VocalizeEnum.CallType _callType = null;
	protected final String REQUEST_SUCCESS = "SUCCESS";

	public ResourceRequest(RequestCallback caller, Logger logger) {
		_caller = caller;
		// The logger passed in replaces the default and must not be null, since non-error output
		// is switched off on it here.
		_logger = logger;
		_logger.doSetShowNonErrors(false);
	}
	protected void setCallType(VocalizeEnum.CallType callType) {_callType = callType;}
	protected RequestCallback getCaller() {return _caller;}
	protected VocalizeEnum.CallType getCallType() {return _callType;}
	protected Logger getLogger() {return _logger;}
	
	/**
	 * Each null or blank argument adds a line to the message, and if any was found, requestError
	 * receives it synchronously under the current call type. For example, a null server and a
	 * blank session give the heading followed by the lines "Server" and "Session ID - May not be
	 * logged in".
	 */
	protected boolean validateHttpParms(String server, String sessionID, String vendor, String category) {
		boolean isValid = true;
		StringBuilder errorMessage = new StringBuilder();		
		if ((server == null) || ("".equals(server.trim()))) {
			errorMessage.append("\nServer");
		}
		if ((sessionID == null) || ("".equals(sessionID.trim()))) {
			errorMessage.append("\nSession ID - May not be logged in");
		}
		if ((vendor == null) || ("".equals(vendor.trim()))) {
			errorMessage.append("\nVendor");
		}
		if ((category == null) || ("".equals(category.trim()))) {
			errorMessage.append("\nCategory");
		}		
		if (errorMessage.length() > 0) {
			errorMessage.insert(0, "The following parameters are EMPTY:");
			isValid = false;
			_caller.requestError(_callType, new Exception(errorMessage.toString()));
		}
		return isValid;
	} 

	/**
	 * The overloads below fill the checks they skip with non-blank placeholders, so only the named
	 * arguments can fail.
	 */
	protected boolean validateHttpParmsVendor(String server, String sessionID, String vendor) {
		return validateHttpParms(server, sessionID, vendor, "non-empty-category");
	} 
	protected boolean validateHttpParmsTraining(String server, String sessionID, String category) {
		return validateHttpParms(server, sessionID, "non-empty-vendor", category);
	} 
	protected boolean validateHttpParms(String server, String sessionID) {
		return validateHttpParms(server, sessionID, "non-empty-vendor", "non-empty-category");
	}
	protected boolean validateHttpParms(String server) {
		return validateHttpParms(server, "non-empty-session", "non-empty-vendor", "non-empty-category");
	}
	
	/**
	 * Without a call type the request is refused and requestError receives a null call type.
	 * Otherwise the runnable starts on a new thread and this returns at once.
	 */
	private void performAsThread(Runnable runnableClass) {
		if (_callType == null) {
			Exception e = new Exception("Develop Error:  Call type must be specified for asyncrhonous calls");
			_logger.doLogError(e);
			_caller.requestError(_callType, e);
		}
		else {
			new Thread(runnableClass).start();
		}		
	}
	protected void getAsThread(String url) {
		// Query parameters may carry credentials or session IDs, so only the path is logged
		int queryStart = (url == null) ? -1 : url.indexOf('?');
		_logger.doLogDebug("GET: " + (queryStart < 0 ? url : url.substring(0, queryStart)));
		this.performAsThread(new GetRequestThread(url));
	}
	protected void closeUrlConnectionAsThread(HttpURLConnection urlConnection, boolean submitToServer) {
		this.performAsThread(new StopRequestThread(urlConnection, submitToServer));
	}	
	protected String get(String url) throws Throwable {
		InputStream responseStream = null;		
		if ((url != null) && (!url.startsWith("http"))) {
			url = "https://" + url;
		}		
		HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection(); 
		urlConnection.setConnectTimeout(20000);
		urlConnection.setRequestMethod("GET");
		urlConnection.setRequestProperty("Content-Type", "text/plain");
	    String results = null;
	    try {
	    	boolean errorOccurred = false;
			int responseCode = urlConnection.getResponseCode();
			if (responseCode >= 400) {
				responseStream = urlConnection.getErrorStream();
				errorOccurred = true;
			}  
			else {
				responseStream = urlConnection.getInputStream();
			}
			results = VocalizationUtils.copy(new InputStreamReader(responseStream, "UTF-8"));
			if (errorOccurred) throw new Me3SDKException(_callType, results);  
		}
		catch (Throwable t) {
			_logger.doLogError(t.getMessage());
			throw t;
		}
		finally {
			if (responseStream != null) responseStream.close();
		}
	    return results;
	}	
	
	/**
	 * URL-encodes the value of each name=value pair after the first '?'; pairs without exactly one
	 * '=' stay as they are. "a/b?x=1 2&y" becomes "a/b?x=1+2&y". A URL without '?' gives parmBegin
	 * 0 and is returned unchanged, as is null.
	 */
	public String encodeURLComponent(String sourceURL) {
		String resultURL = sourceURL;
		if (sourceURL != null) {
			int parmBegin = sourceURL.indexOf('?') + 1;
			if (parmBegin >= 1) {
				String coreURL = sourceURL.substring(0, parmBegin);
				String parmSection = sourceURL.substring(parmBegin);
				StringBuilder encodedParms = new StringBuilder();
				String[] parms = parmSection.split("&");
				for (String parm : parms) {
					String[] subParms = parm.split("=");
					if (subParms.length == 2) {
						parm = subParms[0] + "=" + URLEncoder.encode(subParms[1]);
					}
					encodedParms.append(parm + "&");
				}
				if (encodedParms.length() > 0) encodedParms.deleteCharAt(encodedParms.length() - 1);		

				URLEncoder.encode(parmSection);
				resultURL = coreURL + encodedParms.toString();
			}
		}
		return resultURL;
	}
	/**
	 * Opens the POST on a new thread, and the open connection or the failure arrives through the
	 * callback; no call-type check is made here.
	 */
	public void establishPostConnection(String url) {
		new Thread(new EstablishConnectionThread(url)).start();
	}	
	
	/**
	 * A failed result that is a String is wrapped in an Exception, and a Throwable is passed as
	 * is. Any other failed value, including null, produces no callback.
	 */
	protected void issueCallBackResults(boolean success, Object results) {
		if (success) _caller.requestComplete(_callType, results);
		else {
			if (results instanceof String) {
				_caller.requestError(_callType, new Exception((String)results));
			}
			else if (results instanceof Throwable){
				_caller.requestError(_callType, (Throwable)results);
			}
		}
	}	

	protected void simulateResults(boolean simulatedSuccess, String simulatedResults) {	
		issueCallBackResults(simulatedSuccess, simulatedResults);
	}		
	
	/**
	 * Sets up a chunked POST of gzip-encoded streaming WAV audio and hands the connected
	 * HttpURLConnection to requestComplete, so the caller can write to it and later pass it to a
	 * stop request. This thread leaves the shared call type set.
	 */
	private class EstablishConnectionThread implements Runnable {
		// Taken when the request is made, so a later request's call type does not change it.
		private final VocalizeEnum.CallType __callType = _callType;
		String __url = null;
		public EstablishConnectionThread(String url) {
			__url = url;
		}
        public HttpURLConnection establishPostConnection(String url) throws Throwable {
    		if ((url != null) && (!url.startsWith("http"))) {
    			url = "https://" + url;
    		}	
    		
    		// Query parameters may carry session IDs, so only the path is logged
    		int queryStart = (url == null) ? -1 : url.indexOf('?');
    		_logger.doLog("Establish Post for: " + (queryStart < 0 ? url : url.substring(0, queryStart)));
    		
    		HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection(); 
    		urlConnection.setRequestMethod("POST");
    		urlConnection.setRequestProperty("Content-Encoding", "gzip");
    		urlConnection.setRequestProperty("Content-Type", "audio/wav-streaming");
    		urlConnection.setDoOutput(true);
    		urlConnection.setConnectTimeout(20000);
    		// Zero asks HttpURLConnection for its default chunk length, so the body streams
    		// without a known size.
    		urlConnection.setChunkedStreamingMode(0);
    		urlConnection.connect();
    		return urlConnection;
    	}

		@Override
		public void run() {	
			try {
				HttpURLConnection urlConnection = establishPostConnection(__url);
				_caller.requestComplete(__callType, urlConnection);	
			} catch (Throwable e) {
				_logger.doLogError("CallType: " + String.valueOf(__callType) + "; Error: " + e.getMessage());
				_caller.requestError(__callType, e);
			} 
		}
	}
	
	/**
	 * With submitToServer, the response is read as UTF-8 and passed to requestComplete, or to
	 * requestError as an Me3SDKException for a status of 400 or above. Without it, nothing is read
	 * and no callback is made. The connection is disconnected in both cases.
	 */
	private class StopRequestThread implements Runnable {
		// Taken when the request is made, so a later request's call type does not change it.
		private final VocalizeEnum.CallType __callType = _callType;
		private HttpURLConnection __urlConnection = null;
		private boolean __submitToServer = true;
		public StopRequestThread(HttpURLConnection urlConnection, boolean submitToServer) {
			__urlConnection = urlConnection;
			__submitToServer = submitToServer;
		}
		public void stopRequest() {
			InputStream responseStream = null;		
			try {
				if (__submitToServer) {
					int responseCode = __urlConnection.getResponseCode();
					boolean errorOccurred = false;
					if (responseCode >= 400) {
						responseStream = __urlConnection.getErrorStream();
						errorOccurred = true;
					}
					else {
						responseStream = __urlConnection.getInputStream();
					}
					String results = VocalizationUtils.copy(new InputStreamReader(responseStream, "UTF-8"));
					if (errorOccurred) _caller.requestError(__callType, new Me3SDKException(__callType, results));
					else _caller.requestComplete(__callType, results);
				}
			}
			catch (Throwable t) {
				_logger.doLogError(t);
				_caller.requestError(__callType, t);
			}
			finally {
				if (__urlConnection != null) {
					__urlConnection.disconnect();
					__urlConnection = null;
				}
			}
		}
		@Override
		public void run() {
			try {
				stopRequest();
			}
			finally {
				// Clears the shared call type only if it still holds this request's type, so a
				// type set by a newer request is kept.
				if (_callType == __callType) _callType = null;
			}
		}
	}	
	
	private class GetRequestThread implements Runnable {
		// Taken when the request is made, so a later request's call type does not change it.
		private final VocalizeEnum.CallType __callType = _callType;
		private String _url = null;		
		public GetRequestThread(String url) {
			_url = url;
		}
		@Override
		public void run() {
			try {
				String results = get(_url);
				_caller.requestComplete(__callType, results);
			}
			catch (Throwable t) {
				_logger.doLogError(t);
				_caller.requestError(__callType, t);
			}
			finally {
				if (_callType == __callType) _callType = null;
			}
		}
	}	
}
