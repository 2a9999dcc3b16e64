/*
 * Exception for SDK failures that can carry the VocalizeEnum.CallType of the failing operation;
 * TextToSpeech tags it with TTS_PLAY or TTS_PREPARE. Constructors without a call type leave it
 * null, and setCallType can attach one later.
 */
package com.cytezo.sdk;

import com.cytezo.sdk.vocalize.VocalizeEnum;

public class Me3SDKException extends Exception
{
	private static final long serialVersionUID = 3223157248338629995L;
	private VocalizeEnum.CallType callType = null;

	public Me3SDKException()
	{
		super();
	}

	public Me3SDKException(VocalizeEnum.CallType callType)
	{
		super();
		this.callType = callType;
	}

	public Me3SDKException(VocalizeEnum.CallType callType, String message)
	{
		super(message);
		this.callType = callType;
	}

	public Me3SDKException(VocalizeEnum.CallType callType, Throwable cause)
	{
		super(cause);
		this.callType = callType;
	}

	public Me3SDKException(String message)
	{
		super(message);
	}

	public Me3SDKException(Throwable cause)
	{
		super(cause);
	}

	public VocalizeEnum.CallType getCallType()
	{
		return callType;
	}

	public void setCallType(VocalizeEnum.CallType callType)
	{
		this.callType = callType;
	}
}
