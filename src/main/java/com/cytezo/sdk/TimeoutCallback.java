/*
 * Listener with one event, onRecordingTimeout, taking no arguments.
 */
package com.cytezo.sdk;

public interface TimeoutCallback
{
	public void onRecordingTimeout();
}
