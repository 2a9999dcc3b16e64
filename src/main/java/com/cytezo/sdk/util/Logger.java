/*
 * Sends messages to android Log under one shared tag, prefixing each with this instance's tag and
 * a space; info and debug output can be turned off per instance, but error output is always
 * written.
 */
package com.cytezo.sdk.util;

import android.util.Log;

public class Logger {
	private String _loggerTag = null;
	private String CORE_TAG = "ME-3";
	private boolean _doLogNonErrors = true;

	public Logger(String loggerTag){
		this(loggerTag, true);
	}

	public Logger(String loggerTag, boolean doLogNonErrors){
		// The added space keeps tag and message apart, so the no-argument constructor leaves a
		// lone space prefix.
		_loggerTag = loggerTag + " ";
		_doLogNonErrors = doLogNonErrors;
	}

	public Logger(){
		this("");
	}

	public void doSetShowNonErrors(boolean showAll){
		_doLogNonErrors = showAll;
	}

	public void doLog(String toLog){
		if(_doLogNonErrors){
			Log.i(CORE_TAG, _loggerTag + toLog);
		}
	}

	public void doLogDebug(String toLog){
		if(_doLogNonErrors){
			Log.d(CORE_TAG, _loggerTag + toLog);
		}
	}

	public void doLogError(Throwable toLog){
		Log.e(CORE_TAG, _loggerTag + toLog.toString());
	}

	public void doLogFullError(Throwable toLog){
		try{
			Log.e(CORE_TAG, _loggerTag + toLog.getMessage(), toLog);
		}catch(NullPointerException e){
			Log.e(CORE_TAG, _loggerTag + toLog.toString(), toLog);
		}
	}

	public void doLogError(String toLog){
		Log.e(CORE_TAG, _loggerTag + toLog);
	}
}
