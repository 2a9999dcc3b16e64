package com.cytezo.sdk.authentication;

import android.app.Activity;

import com.cytezo.sdk.AuthenticationCallback;
import com.cytezo.sdk.request.LoginRequest;
import com.cytezo.sdk.request.RequestCallback;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum.CallType;

/**
 * Class to handle the authentication requests to the configured MME Servers
 */
public class IndividualServerAuthentication implements RequestCallback
{
	//-- Authentication details of the current session
	private AuthenticationDetails _authenticationDetails = null;
	//-- Temporary call back to store while the authentication results come back from the server 
	private AuthenticationCallback _tempACallback = null;
	//--- Used to debug the authentication requests
	private Logger _logger = null;
	/**
	 * Only one request is tracked at a time. A new login, logout or ping replaces the callback and
	 * activity of any request still pending.
	 */
	private Activity _tempActivity = null;


	/**
	 * Class Constructor creates a logger for the named server.
	 * Does enable logging
	 */
	public IndividualServerAuthentication(String serverName)
	{
		_logger = new Logger(serverName + " Authentication", true);
	}


	/**
	 * Needs a prior login. The details are null before one and after a logout or any failed
	 * request.
	 */
	public String getServer()
	{
		return _authenticationDetails.getServer();
	}

	/**
	 * @return returns the last session ID
	 */
	public String getSessionID()
	{
		return _authenticationDetails.getSessionID();
	}


	public AuthenticationDetails getAuthenticationDetails()
	{
		return _authenticationDetails;
	}

	/**
	 * Sets the logger to use within the sdk
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{
		_logger = logger;
	}

	/**
	 * Passes back a session ID based on the credentials passed in
	 * @param aCallback Callback class to get async results
	 * @param activity For UI callbacks
	 * @param server server address of the login server
	 * @param account blank
	 * @param credentialType the type of password (PASSWORD, MANAGERPASS, 4DIGIT etc)
	 * @param credential password or login value based on the credential type
	 */
	public void login(AuthenticationCallback aCallback, Activity activity, String server, String account, String credentialType, String credential )
	{
		_logger.doLog("Connecting to "+server+" "+account+" as "+credentialType);
		if (!isLoggedIn())
		{
			_tempActivity = activity;
			_tempACallback = aCallback;
			// The details are built before the request is sent, so the reply has somewhere to be
			// parsed into and redoLogin can replay the credentials.
			_authenticationDetails = new AuthenticationDetails(server, _logger);
			_authenticationDetails.setAccount(account);
			_authenticationDetails.setCredentialType(credentialType);
			_authenticationDetails.setCredential(credential);
			LoginRequest lr = new LoginRequest(this, _logger);
			lr.doLoginAsThread(server, account, credentialType, credential);
		}
		else if (aCallback != null)
		{
			// Not through requestError, which would drop the session that is in use.
			aCallback.onLoginResultsReturned(false, null, new Exception("Already Connected.  Please logout before logging back in"));
		}
	}

	/**
	 * This sets the logged out state and reattempts a login using the previous credentials
	 * @param activity For UI callbacks
	 */
	public void redoLogin(AuthenticationCallback aCallback, Activity activity)
	{
		AuthenticationDetails previous = _authenticationDetails;
		if (previous != null)
		{
			_authenticationDetails = null;
			login(aCallback, activity, previous.getServer(), previous.getAccount(), previous.getCredentialType(), previous.getCredential());
		}
	}

	/**
	 * Logs the user out and resets the session ID
	 * @param activity For UI callbacks
	 */
	public void logout(AuthenticationCallback aCallback, Activity activity)
	{
		_tempActivity = activity;
		_tempACallback = aCallback;
		if (_authenticationDetails == null)
		{
			requestError(CallType.LOGOUT, new Exception("Not logged in"));
			return;
		}
		LoginRequest lr = new LoginRequest(this, _logger);
		lr.doLogoutAsThread(_authenticationDetails.getServer(), _authenticationDetails.getSessionID());
	}

	/**
	 * Is the user logged in? set after the login call is returned and reset after a logout is called
	 * @return true if  a session ID is set
	 */
	public boolean isLoggedIn()
	{
		boolean loggedIn = (_authenticationDetails != null && _authenticationDetails.getSessionID() != null);
		_logger.doLog("Is Logged in? " + loggedIn);
		return loggedIn;
	}

	/**
	 * Checks to ping the server to see if the server responds
	 * @param aCallback Callback class to get async results
	 * @param activity For UI callbacks
	 * @param server server address of the login server
	 */
	public void pingServer(AuthenticationCallback aCallback, Activity activity, String server)
	{
		_tempActivity = activity;
		_tempACallback = aCallback;
		LoginRequest lr = new LoginRequest(this, _logger);
		lr.doPingServerAsThread(server);
	}

	//==========================================================
	// Request Callback interface.  
	//========================================================== 


	/**
	 * Handle the call back when Request are returning data
	 */
	@Override
	public void requestComplete(final CallType callType, final Object results)
	{
		//-- Return the message via an event
		if (_tempACallback != null)
		{
			// This only runs while a callback is pending; otherwise the reply is dropped and a
			// login reply is never parsed.
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					try
					{
						switch (callType)
						{
						case LOGIN:
							// A parse failure goes to the catch and then to requestError, which
							// clears the details and reports a failed login.
							_authenticationDetails.parseLoginResults((String) results, _logger);   
							_logger.doLog("Authentication Details: " + _authenticationDetails);
							_tempACallback.onLoginResultsReturned(true,_authenticationDetails.getSessionID(), null);
							_tempACallback = null; //-- Removed the reference to allow for garbage collection
							break;
						case PING_SERVER:
							String pingResults = (String) results;
							// A null reply counts as failure, and the match ignores case.
							if ( pingResults == null || pingResults.toLowerCase().indexOf("network is unreachable") >= 0)
							{
								requestError(callType, new Exception(pingResults));
								return;
							}
							else
							{
								_logger.doLog("Ping Server Successful");
								_tempACallback.onPingServerResultsReturned(true, null);
								_tempACallback = null; //-- Removed the reference to allow for garbage collection
							}
							break;
						case LOGOUT: //-- clear out the session ID
							// Clearing the details is what makes isLoggedIn return false
							// afterwards.
							_authenticationDetails = null;

							_logger.doLog("Logout Succesful: " + results);
							_tempACallback.onLogoutResultsReturned(true, null);
							_tempACallback = null; //-- Removed the reference to allow for garbage collection
							break;
						}

					}
					catch (Exception e)
					{
						requestError(callType, e);
					}
				}
			};
			//-- Threaded to the UI
			if (_tempActivity != null)
			{
				// The activity is cleared once the runnable is posted, so a requestError raised
				// inside it runs inline on the UI thread.
				_tempActivity.runOnUiThread(runnable);
				_tempActivity = null;
			}
			else
			{
				runnable.run();
			}
		}
	}
	

	/**
	 * Returns errors from the Request
	 */
	@Override
	public void requestError(final CallType callType, final Throwable e)
	{
		//-- Return the error message via an event
		if (_tempACallback != null)
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					if (callType == CallType.LOGIN)
						_tempACallback.onLoginResultsReturned(false,null, e);
					else if (callType == CallType.PING_SERVER)
						_tempACallback.onPingServerResultsReturned(false, e);
					else if (callType == CallType.LOGOUT)
						_tempACallback.onLogoutResultsReturned(false, e);

					// Every failure, including a failed ping or logout, drops the details, so the
					// user counts as logged out afterwards.
					_authenticationDetails = null;
					_tempACallback = null; //-- Removed the reference to allow for garbage collection
				}
			};
			
			//-- Threaded to the UI
			if (_tempActivity != null)
			{
				_tempActivity.runOnUiThread(runnable);
				_tempActivity = null;
			}
			else
			{
				runnable.run();
			}
		}
	}
}
