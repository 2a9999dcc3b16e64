package com.cytezo.sdk.authentication;

import android.util.Log;

import com.cytezo.sdk.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * And Object Class to manage the Authentication Details Returned from the Login Call
 * Handles the session IDs, status, and training details
 */
public class AuthenticationDetails
{
	private String _server = null;
	private String _sessionID = null;
	private String _status = null;
	private int _trainingCount = 0;
	private int _trainedCount = 0;
	private int _trainingServerSwitchThreshold = 0;
	private Date _created = null;
	private Date _lastActivity = null;
	private Logger _logger = null;
	private String _account = null;
	private String _credentialType = null;
	private String _credential = null;
	
	/**
	 * Constructor that takes in the server name
	 * @param server The server name that the authentication details belong to
	 * @param logger logger used while parsing the login results
	 */
	public AuthenticationDetails(String server, Logger logger)
	{
		// Only the server name is set here; every other field stays null or 0 until the setters or
		// parseLoginResults fill it.
		_server = server;
		_logger = logger;
	}
		
	/**
	 * @return the server name used in the constructor
	 */
	public String getServer()
	{
		return _server;
	}

	/**
	 * @return the session ID as returned from the server
	 */
	public String getSessionID()
	{
		return _sessionID;
	}
	
	/**
	 * @return the status as returned from the server
	 */
	public String getStatus()
	{
		return _status;
	}
	
	/**
	 * @return The number of samples needed to train
	 */
	public int getTrainingCount()
	{
		return _trainingCount;
	}
	
	/**
	 * @return The number of samples collected and ready to submit
	 */
	public int getTrainedCount()
	{
		return _trainedCount;
	}
	
	/**
	 * @return the number of samples before ready to switch from the talk/learn SR server to the command SR server
	 */
	public int getServerSwitchThreshold()
	{
		return _trainingServerSwitchThreshold;
	}
	
	/**
	 * @return returns true if the number of samples has met the threshold to switch servers
	 */
	public boolean isTraningThresholdMet()
	{
		// Strictly greater: with a threshold of 5, five trained samples return false and six
		// return true. Both values start at 0, so any positive trained count passes even when no
		// threshold was parsed.
		return _trainedCount > _trainingServerSwitchThreshold;
	}
	
	/**
	 * @return the creation date as returned from the server
	 */
	public Date getCreatedDate() 
	{
		return _created;
	}
	
	/**
	 * @return the last activity date as returned from the server
	 */
	public Date getLastActivityDate() 
	{
		return _lastActivity;
	}
	
	/**
	 * @return return the account name used to login
	 */
	public String getAccount()
	{
		return _account;
	}
	
	/**
	 * @return the credential used to login
	 */
	public String getCredential()
	{
		return _credential;
	}
	
	/**
	 * @return the credential type used to login
	 */
	public String getCredentialType()
	{
		return _credentialType;
	}
	
	/**
	 * Used internally to set the account (usually blank)
	 * @param account account name
	 */
	public void setAccount(String account)
	{
		// Surrounding whitespace is trimmed, so redoLogin sends the trimmed value; null stays
		// null.
		_account = account == null? null:account.trim();
	}
	
	/**
	 * Used internally to set the credential type
	 * @param credentialType credential type to set
	 */
	public void setCredentialType(String credentialType)
	{
		_credentialType = credentialType == null? null:credentialType.trim();
	}
	
	/**
	 * Used internally to set the credential used
	 * @param credential credential to set
	 */
	public void setCredential(String credential)
	{
		_credential = credential == null? null:credential.trim();
	}
	
	/**
	 * Used internally to set the number of training samples
	 * @param trainedCount number of training samples to set for the user
	 */
	public void setTrainedCount(int trainedCount)
	{
		Log.i("ME-3", "---> Setting trained count to " + trainedCount);
		_trainedCount = trainedCount;
	}
	
	/**
	 * Generates a string representation of the object
	 */
	@Override
	public String toString()
	{
		return "[Session: '" + getSessionID() + "' Status: '" + getStatus() + "' Trained " +  getTrainedCount() +  " of " + getTrainingCount() +  
						" Server switch threshold: " + getServerSwitchThreshold() + 
						" Created '" + getCreatedDate() + "' Last Activity: '" + getLastActivityDate()+ "']";
	}
	
	/**
	 * Internal function to easily and fast parse the returned string
	 * @param text full login reply
	 * @param stringToFind the setting we are looking for
	 * @return the value following the setting up to the next '&', or null if the setting is missing
	 */
	private String findAndReturn(String text, String stringToFind)
	{
		String returnValue = null;
		 
		// This matches the first occurrence anywhere in the text. Callers include the '=' so that
		// "training=" does not match inside "trainingSwitchThreshold=".
		int foundStart = text.indexOf(stringToFind);
		if (foundStart >= 0)
		{
			int foundEnd = text.indexOf((int) '&', foundStart);
			// With no '&' after the key this is the last field, and its last two characters are
			// dropped, so "status=OK\r\n" yields "OK".
			if (foundEnd <= 0)
				foundEnd = text.length()-2; //-2 to remove the trailing new lines & returns
			returnValue = text.substring(foundStart + stringToFind.length(), foundEnd);
			_logger.doLog("Parsing: " + stringToFind + " ==> '" + returnValue + "'");
		}
		return returnValue;
	}
	
	/**
	 * Function to handle the login results passed from the server.
	 * This will parse the sessionID, status, training status, creation date, and last activity date
	 * from the string.
	 * NOTE: This can throw an exception if the format isn't as expected.
	 * 
	 * @param loginResultsText the raw/returned string from the server to log into the server
	 * @param logger logger that receives the raw results as a debug message
	 * @throws Exception if the formatting of the string is not as expected
	 */
	public void parseLoginResults(String loginResultsText, Logger logger) throws Exception
	{
		logger.doLogDebug(loginResultsText);

		//-- If we cannot parse at least one field, let's say the whole thing is bad
		if (loginResultsText.indexOf('&') < 0)
			throw new Exception(loginResultsText);
				
		// The pattern needs a numeric zone offset such as -0700 straight after the seconds. Any
		// other zone form throws ParseException to the caller.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		_sessionID = findAndReturn(loginResultsText, "session=");
		_status = findAndReturn(loginResultsText, "status=");
		String trainInfo = findAndReturn(loginResultsText, "training=");
		if (trainInfo != null)
		{
			try
			{
				// "training=3/10" gives 3 trained of 10 needed. The slash must follow at least one
				// character, or both counts keep their earlier values.
				int slashPos = trainInfo.indexOf('/');
				if (slashPos > 0)
				{
					setTrainedCount(Integer.valueOf(trainInfo.substring(0,slashPos)));
					_trainingCount = Integer.valueOf(trainInfo.substring(slashPos+1));
				}
				// A missing threshold passes null to Integer.valueOf, which throws
				// NumberFormatException. That is caught below, so the threshold keeps its earlier
				// value and any counts already set are kept.
				String switchThreshold = findAndReturn(loginResultsText, "trainingSwitchThreshold=");
				_trainingServerSwitchThreshold = Integer.valueOf(switchThreshold);
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
			}
		}
		// Both dates are required. A missing field passes null to parse, and the exception reaches
		// the caller.
		String timeString = findAndReturn(loginResultsText, "created=");
		_created = sdf.parse(timeString);
		timeString = findAndReturn(loginResultsText, "lastActivity=");
		_lastActivity = sdf.parse(timeString);
	}
}
