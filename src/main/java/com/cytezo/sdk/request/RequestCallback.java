package com.cytezo.sdk.request;

import com.cytezo.sdk.vocalize.VocalizeEnum;

/**
 * Interface used to provide a callback implementation that process results of a request for a specific
 * call type.
 */
public interface RequestCallback {
	/**
	 * This method is called if the asynchronous request was successful.
	 * @param callType - Specifies the CallType that was being processed
	 * @param results - If not null, this object contains information associated with the call's results.
	 */
	public void requestComplete(VocalizeEnum.CallType callType, Object results);
	/**
	 * This method is called if the asynchronous request was NOT successful.
	 * @param callType - Specifies the CallType that was being processed
	 * @param exception - Contains information that indicates the reason for the error.
	 */	
	public void requestError(VocalizeEnum.CallType callType, Throwable exception);
}
