package com.cytezo.sdk;

/**
 * This interface is passed into the login or logout requests as a callback to allow functionality when the service has
 * finished either Logging in or Logging out.
 */
public interface AuthenticationCallback
{
	/**
	 * This method is called when the user has performed a login request to the server.
	 * @param result This is true if the login information was valid, false otherwise.
	 * @param sessionID This is the session ID that was returned from the server (should not need it).
	 * @param error This is an exception if there was some problem performing the login (like if the result was false).  If everything went perfect, the
	 * exception is null.
	 */
	public void onLoginResultsReturned(boolean result, String sessionID, Throwable error);
	
	/**
	 * This method is called when the user has attempted to logout from the server via the logout method. 
	 * @param result This is true if the logout was succesful, false otherwise.
	 * @param error This is an exception if there was a problem logging out.
	 */
	public void onLogoutResultsReturned(boolean result, Throwable error);
	
	/**
	 * This method is called when the user has performed a ping server request to the server.
	 * @param result This is true if the ping was succesful, false otherwise.
	 * @param error On an failure, this is an exception to describe the problem during the action, else the exception is null.
	 */
	public void onPingServerResultsReturned(boolean result, Throwable error);
}
