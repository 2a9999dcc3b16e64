/*
 * Builds login, ping and logout GET URLs for a speech server and sends them through
 * ResourceRequest. They go either synchronously, returning the response body, or on a background
 * thread that reports through the callback. The asynchronous variants set a call type first, which
 * the base class needs before it starts a thread.
 */
package com.cytezo.sdk.request;

import java.net.URLEncoder;

import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

public class LoginRequest  extends ResourceRequest {
	public LoginRequest(RequestCallback caller, Logger logger) {
		super(caller, logger);
	}

	/**
	 * Blocks until the server answers, and a status of 400 or above surfaces as a thrown
	 * Me3SDKException carrying the error body. Account and credential are UTF-8 encoded, while the
	 * credential type is sent as given.
	 */
	public String login(String server, String account, String credentialType, String credential) throws Throwable {
		setCallType(VocalizeEnum.CallType.LOGIN);
		String loginCommand = server
				+ "/speechserver/login?account=" + URLEncoder.encode(account, "UTF-8") 
				+ "&id=" + credentialType
				+ "&value=" + URLEncoder.encode(credential, "UTF-8");			
		return super.get(loginCommand);	
	}

	public String doPingServer(String server) throws Throwable {
		String pingServerCommand = server + "/system/PingServer";
		return get(pingServerCommand);
	}

	public String logout(String server, String sessionID) throws Throwable {
		String logoutCommand = server 
				+ "/speechserver/logout?account_session=" + sessionID;
		return super.get(logoutCommand);		
	}	
	
	public void doLoginAsThread(String server, String account, String credentialType, String credential) {
		super.setCallType(VocalizeEnum.CallType.LOGIN);
		String loginCommand = server 
				+ "/speechserver/login?account=" + URLEncoder.encode(account) 
				+ "&id=" + credentialType
				+ "&value=" + URLEncoder.encode(credential);			
		super.getAsThread(loginCommand);	
	}	
	
	public void doPingServerAsThread(String server) {
		setCallType(VocalizeEnum.CallType.PING_SERVER);
		// Only the server is checked; an empty one is reported through requestError and no thread
		// starts.
		if (super.validateHttpParms(server)) {
			String pingServerCommand = server + "/system/PingServer";
			getAsThread(pingServerCommand);
		}		
	}	

	public void doLogoutAsThread(String server, String sessionID) {
		setCallType(VocalizeEnum.CallType.LOGOUT);
		if (super.validateHttpParms(server, sessionID)) {
			String logoutCommand = server 
					+ "/speechserver/logout?account_session=" + sessionID;
			getAsThread(logoutCommand);
		}		
	}
}
