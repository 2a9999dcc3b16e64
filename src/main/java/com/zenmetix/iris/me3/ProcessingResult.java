package com.zenmetix.iris.me3;

/**
 * Outcome of one Me3 command: a message, a success flag, an optional error code and an optional
 * widget to open. Results start out final and vocalized. The with…, vocalized and enforceMessage
 * methods modify this instance and return it for chaining.
 */
public final class ProcessingResult {

	private boolean vocalize = true;

	public boolean isFinal() {
		return isFinal;
	}

	public ProcessingResult withFinal(boolean isFinal) {
		this.isFinal = isFinal;
		return this;
	}

	private boolean isFinal = true;

	public boolean isVocalize() {
		return vocalize;
	}

	public void setVocalize(boolean vocalize) {
		this.vocalize = vocalize;
	}

	public ProcessingResult vocalized(boolean vocalize) {
		this.vocalize = vocalize;
		return this;
	}

	/**
	 * errorCode stays null for success results.
	 */
	public static ProcessingResult forSuccess(String message){
		ProcessingResult result = new ProcessingResult();
		result.message = message;
		result.success = true;
		return result;
	}
	
	/**
	 * The message is used both for display and for vocalization. Call enforceMessage to force it
	 * to be spoken.
	 */
	public static ProcessingResult forError(String errorCode, String message){
		ProcessingResult result = new ProcessingResult();
		result.errorCode = errorCode;
		result.message = message;
		result.success = false;
		return result;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	
	/* can be used by processors to enforce message to be vocalized */
	private boolean enforced = false;

	/**
	 * Target widget identifier that should be opened in the course of command
	 * execution.
	 */
	private String targetWidget;

	public ProcessingResult withTargetWidget(String targetWidget) {
		this.targetWidget = targetWidget;
		return this;
	}

	public String getTargetWidget() {
		return targetWidget;
	}

	public boolean isEnforced() {
		return enforced;
	}
	
	/**
	 * Enforces the result's message. The message is always vocalized in cases
	 * where calling the voice assistant is necessary.
	 *
	 * @return this {@link ProcessingResult}
	 */
	public ProcessingResult enforceMessage(){
		enforced = true;
		return this;
	}
	
	private String message;
	private String errorCode;
	private boolean success;
	
}
