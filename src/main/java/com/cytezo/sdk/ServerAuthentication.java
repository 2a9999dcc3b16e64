package com.cytezo.sdk;

import android.app.Activity;

import com.cytezo.sdk.authentication.AuthenticationDetails;
import com.cytezo.sdk.authentication.IndividualServerAuthentication;
import com.cytezo.sdk.util.Logger;

/**
 * Holds one IndividualServerAuthentication per server role; roles pointing at the same server
 * share one object, so a single login covers them.
 */
public class ServerAuthentication
{
	public enum ServerInstance
	{
		SPEECH,
		TRAINING,
		TTS;
	}

	private IndividualServerAuthentication _speechAuthentication = null;
	private IndividualServerAuthentication _trainingAuthentication = null;
	private IndividualServerAuthentication _ttsAuthentication = null;

	private Logger _logger = new Logger("ServerAuthentication", true);

	public ServerAuthentication()
	{
		// Only the speech object exists before login; login must run before any TRAINING or TTS
		// lookup, since those fields stay null until then.
		_speechAuthentication = new IndividualServerAuthentication(ServerInstance.SPEECH.name());
	}

	/**
	 * Returns the IndividualServerAuthentication for a Server Type
	 */
	private IndividualServerAuthentication getAuthenticationForMode(ServerInstance specifiedMode)
	{
		IndividualServerAuthentication individualAuthentication;
		if(ServerInstance.TRAINING.equals(specifiedMode))
		{
			individualAuthentication = _trainingAuthentication;
		}
		else if (ServerInstance.SPEECH.equals(specifiedMode))
		{
			// Once the training threshold is met, speech requests go through the training server authentication
			if((_speechAuthentication.getAuthenticationDetails() != null) && (_speechAuthentication.getAuthenticationDetails().isTraningThresholdMet()))
			{
				individualAuthentication = _trainingAuthentication;
			}
			else
			{
				individualAuthentication = _speechAuthentication;
			}
		}
		else if (ServerInstance.TTS.equals(specifiedMode))
		{
			individualAuthentication = _ttsAuthentication;
		}
		else
		{
			// A null mode matches none of the equals checks above and falls back to the speech
			// object.
			individualAuthentication = _speechAuthentication;
		}

		// Don't log if nothing was set
		if(individualAuthentication.getAuthenticationDetails() != null)
		{
			// The label tests SPEECH before TRAINING, so a shared object is named by the first
			// role it matches, e.g. training sharing the speech object logs "SPEECH Server".
			_logger.doLog(
				  "Specified Mode: " + specifiedMode
				+ "\n--> Mode Used: " + (_speechAuthentication.equals(individualAuthentication) ? "SPEECH" : (_trainingAuthentication.equals(individualAuthentication) ? "TRAINING" : "TTS")) + " Server"
				+ "\n--> " + individualAuthentication.getServer());
		}

		return individualAuthentication;
	}

	public String getServer(ServerInstance mode)
	{
		return getAuthenticationForMode(mode).getServer();
	}

	public String getSessionID()
	{
		// The session comes from the speech lookup, which is the training object once the training
		// threshold is met.
		IndividualServerAuthentication authentication = getAuthenticationForMode(ServerInstance.SPEECH);
		return authentication.getSessionID();
	}

	public AuthenticationDetails getAuthenticationDetails(ServerInstance mode)
	{
		return getAuthenticationForMode(mode).getAuthenticationDetails();
	}

	public AuthenticationDetails getAuthenticationDetails()
	{
		return getAuthenticationDetails(ServerInstance.SPEECH);
	}

	public void setLogger(Logger logger)
	{
		// When roles share one object it receives the logger more than once; all three objects
		// must exist, so call this after login.
		IndividualServerAuthentication authentication = getAuthenticationForMode(ServerInstance.SPEECH);
		authentication.setLogger(logger);
		
		authentication = getAuthenticationForMode(ServerInstance.TRAINING);
		authentication.setLogger(logger);
				
		authentication = getAuthenticationForMode(ServerInstance.TTS);
		authentication.setLogger(logger);
	}

	public void login(AuthenticationCallback aCallback, String server, String account, String credentialType, String credential)
	{
		login(aCallback, null, server, null, null, account, credentialType, credential);
	}

	/**
	 * This method allows the user to login to the server and get authenticated for the server side SDKs.  This will
	 * provide the SessionID used for each of the Vocalize services.
	 * @param aCallback The authentication callback function which tells if the authentication was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param activity The current Activity to run certain things on the UI thread.  This is optional.
	 * @param server The server to authenticate against.  This should be the speech server.  This is required.
	 * @param account This is the account to sign in against.  This is required.
	 * @param credentialType The type of credential to sign in with.  This is required.
	 * @param credential The actual credential to use.  This is required.
	 */
	public void login(AuthenticationCallback aCallback, Activity activity, String server, String account, String credentialType, String credential)
	{
		login(aCallback, activity, server, null, null, account, credentialType, credential);
	}
	
	/**
	 * @param aCallback
	 * @param speechServer
	 * @param trainingServer (optional - set null for auto lookup)
	 * @param ttsServer (optional - set null for auto lookup)
	 * @param account
	 * @param credentialType
	 * @param credential
	 */
	public void login(AuthenticationCallback aCallback, String speechServer, String trainingServer, String ttsServer, String account, String credentialType, String credential)
	{
		login(aCallback, null, speechServer, trainingServer, ttsServer, account, credentialType, credential);
	}

	/**
	 * This method allows the user to login to the server and get authenticated for the server side SDKs.  This will
	 * provide the SessionID used for each of the Vocalize services.
	 * @param aCallback The authentication callback function which tells if the authentication was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param activity The current Activity to run certain things on the UI thread.  This is optional.
	 * @param speechServer The server to authenticate against.  This should be the speech server.  This is required.
	 * @param trainingServer If you have split out your Training and Transforming servers, then set this parameter, else
	 * leave null to use the speech server.
	 * @param ttsServer If you have split out the TTS services from any other servers, then set this parameter to that TTS
	 * server, else leave null to use the speech server.
	 * @param account This is the account to sign in against.  This is required.
	 * @param credentialType The type of credential to sign in with.  This is required.
	 * @param credential The actual credential to use.  This is required.
	 */
	public void login(AuthenticationCallback aCallback, Activity activity, String speechServer, String trainingServer, String ttsServer, String account, String credentialType, String credential)
	{
		// Speech logs in first; speechServer must be non-null whenever a training or TTS server is
		// given, because it is trimmed for the comparisons below.
		_speechAuthentication.login(aCallback, activity, speechServer, account, credentialType, credential);

		// If the training server is to be set and it is not the same as the speech server then create a new authentication object for this server
		if((trainingServer == null) || trainingServer.trim().equalsIgnoreCase(speechServer.trim()))
		{
			// Same object, not a copy, so training reuses the speech session and needs no login of
			// its own.
			_trainingAuthentication = _speechAuthentication;
		}
		else
		{
			_trainingAuthentication = new IndividualServerAuthentication(ServerInstance.TRAINING.name());
			// Each separately logged-in server can call aCallback again, so one login may produce
			// up to three callbacks.
			_trainingAuthentication.login(aCallback, activity, trainingServer, account, credentialType, credential);
		}

		// If the TTS server is to be set and it is not the same as any other servers then create a new authentication object for this server
		if((ttsServer == null) || ttsServer.trim().equalsIgnoreCase(speechServer.trim()))
		{
			_ttsAuthentication = _speechAuthentication;
		}
		else if((trainingServer != null) && ttsServer.trim().equalsIgnoreCase(trainingServer.trim()))
		{
			_ttsAuthentication = _trainingAuthentication;
		}
		else
		{
			_ttsAuthentication = new IndividualServerAuthentication(ServerInstance.TTS.name());
			_ttsAuthentication.login(aCallback, activity, ttsServer, account, credentialType, credential);
		}
	}

	/**
	 * Re-runs the login call with the previous login parameters.
	 */
	public void redoLogin()
	{
		redoLogin(null, null);
	}

	/**
	 * Re-runs the login call with the previous login parameters.
	 * @param aCallback The authentication callback function which tells if the authentication was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 */
	public void redoLogin(AuthenticationCallback aCallback)
	{
		redoLogin(aCallback, null);
	}

	/**
	 * Re-runs the login call with the previous login parameters.
	 * @param aCallback The authentication callback function which tells if the authentication was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param activity The current Activity to run certain things on the UI thread.  This is optional.
	 */
	public void redoLogin(AuthenticationCallback aCallback, Activity activity)
	{
		// Only the object the speech lookup returns is logged in again; separately created
		// training or TTS objects are not.
		IndividualServerAuthentication authentication = getAuthenticationForMode(ServerInstance.SPEECH);
		authentication.redoLogin(aCallback, activity);
	}

	/**
	 * This method allows the user to logout from the server, the server will no longer track the current session.
	 * @param aCallback The authentication callback function which tells if the logout was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param activity The current Activity to run certain things on the UI thread.  This is optional.
	 */
	public void logout(AuthenticationCallback aCallback, Activity activity)
	{
		// Speech is always logged out; training and TTS only if they are separate objects that
		// report being logged in (a shared object's logout is still in flight).
		_speechAuthentication.logout(aCallback, activity);
		
		if(_trainingAuthentication != null && _trainingAuthentication != _speechAuthentication && _trainingAuthentication.isLoggedIn())
			_trainingAuthentication.logout(aCallback, activity);

		if(_ttsAuthentication != _speechAuthentication && _ttsAuthentication != _trainingAuthentication && _ttsAuthentication.isLoggedIn())
			_ttsAuthentication.logout(aCallback, activity);
	}

	/**
	 * This method allows the user to logout from the server, the server will no longer track the current session.
	 * @param aCallback The authentication callback function which tells if the logout was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 */
	public void logout(AuthenticationCallback aCallback)
	{
		logout(aCallback, null);
	}

	/**
	 * This method allows the user to logout from the server, the server will no longer track the current session.
	 */
	public void logout()
	{
		logout(null, null);
	}

	/**
	 * Returns whether you are currently logged in to a server or not.
	 * @return whether you are currently logged in to a server or not
	 */
	public boolean isLoggedIn()
	{
		// Reflects only the speech-mode object, which is the training one after the threshold is
		// met.
		IndividualServerAuthentication authentication = getAuthenticationForMode(ServerInstance.SPEECH);
		return authentication.isLoggedIn();
	}

	/**
	 * Check to see if a server is properly established and able to be used.
	 * @param aCallback The authentication callback function which tells if the ping was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param server This is the address of the server to ping.
	 */
	public void pingServer(AuthenticationCallback aCallback, String server)
	{
		pingServer(aCallback, null, server);
	}

	/**
	 * Check to see if a server is properly established and able to be used.
	 * @param aCallback The authentication callback function which tells if the ping was successful or not. This
	 * parameter is optional and set to null if you do not wish to user it.
	 * @param activity The current Activity to run certain things on the UI thread.  This is optional.
	 * @param server This is the address of the server to ping.
	 */
	public void pingServer(AuthenticationCallback aCallback, Activity activity, String server)
	{
		// Runs through the speech-mode object, but pings the server passed in.
		IndividualServerAuthentication authentication = getAuthenticationForMode(ServerInstance.SPEECH);
		authentication.pingServer(aCallback, activity, server);
	}
	
	/**
	 * Sets the trained count on the speech server authentication details.  This should be set after a login has occured.
	 * @param trainedCount the new trained count to set
	 */
	public void setTrainedCount(int trainedCount)
	{
		// Speech details exist only after a login, so calling this earlier throws
		// NullPointerException.
		_speechAuthentication.getAuthenticationDetails().setTrainedCount(trainedCount);
	}
}
