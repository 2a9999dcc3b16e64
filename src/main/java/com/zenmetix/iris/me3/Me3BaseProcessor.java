package com.zenmetix.iris.me3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmetix.iris.IrisWidgetHostActivity;
import com.zenmetix.iris.R;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.polling.PollingManager;

/**
 * Base class for processing the various incoming Me3 command.
 *
 *
 */
public abstract class Me3BaseProcessor {

	protected Context context;
	/**
	 * Me3Mothership assigns this just before it delegates processInteractionStateChange to this
	 * processor.
	 */
	public IrisWidgetHostActivity.InteractionStateChangeAsyncResultListener interactionStateChangeAsyncResultListener;
	
	public Me3BaseProcessor(Context context){
		this.context = context;
	}
	
	/**
	 * Apply specific {@link CommandDescriptor} to Specific {@link Target}
	 * 
	 * @param command - the command descriptor
	 * @param target - the target descriptor
	 * @return the result
	 */
	public final ProcessingResult processTarget(CommandDescriptor command, Target target){
		// The command type is matched case-insensitively. SET, INCREASE and DECREASE are refused
		// for read-only users with an enforced READ_ONLY error, while GET is always allowed. Any
		// other type leaves the result null.
		String type = command.getCommandType();
		ProcessingResult result = null;
		
		if ("SET".equalsIgnoreCase(type)){
			if(AlertMeApplication.getApplication(context).getUserManager().isReadOnly()){
				result = ProcessingResult.forError("READ_ONLY", context.getString(R.string.you_are_not_allowed_to_make_changes)).enforceMessage();
			}else{
				result = processSet(command, target);
			}
		}
		if("GET".equalsIgnoreCase(type)){
			result = processGet(command,target);
		}
		if ("INCREASE".equalsIgnoreCase(type)){
			if(AlertMeApplication.getApplication(context).getUserManager().isReadOnly()){
				result = ProcessingResult.forError("READ_ONLY", context.getString(R.string.you_are_not_allowed_to_make_changes)).enforceMessage();
			}else{
				result = processIncrease(command, target);
			}
			
		}
		if ("DECREASE".equalsIgnoreCase(type)){
			if(AlertMeApplication.getApplication(context).getUserManager().isReadOnly()){
				result = ProcessingResult.forError("READ_ONLY", context.getString(R.string.you_are_not_allowed_to_make_changes)).enforceMessage();
			}else{
				result = processDecrease(command, target);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Each default handler reports NOT_IMPLEMENTED. Subclasses override only the commands their
	 * target supports.
	 */
	public ProcessingResult processSet(CommandDescriptor command, Target target){
		return ProcessingResult.forError("NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
	}
	
	public ProcessingResult processGet(CommandDescriptor command, Target target) {
		return ProcessingResult.forError("NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
	}
	
	public ProcessingResult processIncrease(CommandDescriptor command, Target target){
		return ProcessingResult.forError("NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
	}
	
	public ProcessingResult processDecrease(CommandDescriptor command, Target target){
		return ProcessingResult.forError("NOT_IMPLEMENTED", "NOT_IMPLEMENTED");
	}
	
	protected PollingManager getPollingManager(){
		AlertMeApplication app = AlertMeApplication.getApplication(context);
		return app.getPollingManager();
	}
	
	/**
	 * Processors that wait for an asynchronous GET reply override this to recognise its hash. By
	 * default no reply is claimed.
	 */
	public boolean isExpecting(String hash){ return false; }
	
	public String processGetResponse(String responseHash, Bundle bundle){ return null; }

	/**
	 * Process the {@link Intent} which represent a change of the Interaction
	 * state.
	 *
	 * @param intent the encapsulated interaction state change intent
	 * @param state the new state that caused the intent to be initiated
	 * @return the result
	 */
	public ProcessingResult processInteractionStateChange(Intent intent, int state) { return null; }
	
}
