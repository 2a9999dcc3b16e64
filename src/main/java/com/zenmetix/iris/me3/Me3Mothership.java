/*
 * Turns a JSON reply for an Me3 command into a ProcessingResult by choosing a processor for the
 * first usable target and handing the command to it. processMe3Response parses the reply and
 * branches on its success flag. The success path builds a CommandDescriptor, walks the targets,
 * fills in each target's name from the device cache, sends an analytics event and picks a
 * processor by target class and type. The chosen processor is kept in currentProcessor, so later
 * calls for pending GET responses and interaction state changes go to the processor that handled
 * the last command.
 */
package com.zenmetix.iris.me3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.IrisWidgetHostActivity;
import com.zenmetix.iris.me3.processors.AlarmProcessor;
import com.zenmetix.iris.me3.processors.DevicesProcessor;
import com.zenmetix.iris.me3.processors.HelpProcessor;
import com.zenmetix.iris.me3.processors.LocksProcessor;
import com.zenmetix.iris.me3.processors.PetDoorsProcessor;
import com.zenmetix.iris.me3.processors.PresenceProcessor;
import com.zenmetix.iris.me3.processors.ProfileProcessor;
import com.zenmetix.iris.me3.processors.ThermostatProcessor;
import com.zenmetix.iris.me3.processors.UsageProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.cache.DevicesInfoCache;
import uk.co.galdanor.alertme.utils.AlertMeLog;

/**
 * Orchestration class for processing the various incoming Me3 command.
 *
 *
 */
public class Me3Mothership {
	
	private static final String LOG = "Me3Mothership";
	
	private Context context;
	
	/* currently active processor is kept for subprocessing */
	private Me3BaseProcessor currentProcessor;
	
	public Me3Mothership(Context context){ this.context = context; }
	
	/**
	 * A text that is not valid JSON or lacks a required key returns null, not an error result,
	 * because every JSONException from parsing or from either branch is caught and only logged.
	 */
	public ProcessingResult processMe3Response(String value){
		ProcessingResult result = null;
		JSONObject responseObject;
		AlertMeLog.d(LOG, "Me3 response: "+value);
		
		try {
			responseObject = new JSONObject(value);
			// getBoolean throws if the success key is missing, which leads to a null result. When
			// the flag is false, processError reads the code and description from the error
			// object.
			if (!responseObject.getBoolean("success")){
				result = processError(responseObject);
			}else{
				result = processSuccessResponse(responseObject);
			}
		}catch (JSONException e){
			AlertMeLog.e(LOG, "Unable to parse Me3 response: "+value, e);
		}
		return result;
	}
	
	public ProcessingResult processSuccessResponse(JSONObject responseObject) throws JSONException{
		ProcessingResult result = null;
		CommandDescriptor command = new CommandDescriptor(responseObject.getString("commandType"),
													  responseObject.getString("attribute"),
													  responseObject.getString("value"));
		JSONArray jTargets = responseObject.getJSONArray("targets");
		int iTargetsCount = jTargets.length();
		// Only the first target that has a matching processor is handled: its result is returned
		// at once and later targets are never visited. Targets without a processor are logged and
		// skipped, but their analytics event has still been sent.
		for (int i = 0; i < iTargetsCount; i++){
			Target target = Target.fromJsonObject(jTargets.getJSONObject(i));
			fillName(target);
			String targetType = target.getTargetType();
			/**** SENDING GA FOR VOICE CONTROL COMMANDS ****/
			sendGA(target, command);
			
			// A new processor instance is built for each target and replaces the previous one. If
			// targets exist but none matches, currentProcessor ends up null.
			currentProcessor = pickProcessor(target); 
			if (currentProcessor != null){
				result = currentProcessor.processTarget(command, target);
				return result;
			}else{
				AlertMeLog.w(LOG, "Cannot find processor for "+targetType);
			}
		}
		
		// This is reached for an empty targets array or when no target matched. With an empty
		// array, currentProcessor keeps the processor from the previous command.
		result = ProcessingResult.forError("error", "Failed recognizing command");
		return result;
	}
	
	/**
	 * Sends one analytics event for each condition that matches, using the same class and type
	 * tests as pickProcessor, usually with the lowercased attribute as the label. For example, a
	 * DEVICE of type CAN_SWITCH sends a control event, while a GROUP of type CONTROL passes the
	 * outer control/dimmer test but neither inner test, so it sends nothing.
	 */
	private void sendGA(Target target, CommandDescriptor command){
		if("ALARM".equals(target.getTargetClass())){
			EasyTracker.getTracker().sendEvent("voice_control", "alarm", command.getAttribute().toLowerCase(), 1L);
		}
		if("DEVICE".equals(target.getTargetClass()) && "THERMOSTAT".equals(target.getTargetType())){
			EasyTracker.getTracker().sendEvent("voice_control", "thermostat", command.getAttribute().toLowerCase(), 1L);
		}
		if ("DEVICE".equals(target.getTargetClass()) && "PET_DOOR".equals(target.getTargetType())){
			EasyTracker.getTracker().sendEvent("voice_control", "pet_door", "", 1L);
		}
		if ("PROFILE".equals(target.getTargetClass())){
			EasyTracker.getTracker().sendEvent("voice_control", "home_mode", command.getAttribute().toLowerCase(), 1L);
		}
		if (("DEVICE".equals(target.getTargetClass()) || "GROUP".equals(target.getTargetClass())) && ("LOCK".equals(target.getTargetType()) || "CAN_LOCK".equals(target.getTargetType()))){
			EasyTracker.getTracker().sendEvent("voice_control", "locks", command.getAttribute().toLowerCase(), 1L);
		}
		if ((("DEVICE".equals(target.getTargetClass()) && "CAN_SWITCH".equals(target.getTargetType())) || ("GROUP".equals(target.getTargetClass()) && "CONTROL".equals(target.getTargetType())) || "CAN_DIM".equals(target.getTargetType()))){
			if ("CAN_SWITCH".equals(target.getTargetType())){
				EasyTracker.getTracker().sendEvent("voice_control", "control", command.getAttribute().toLowerCase(), 1L);
			}
			if ("CAN_DIM".equals(target.getTargetType())){
				EasyTracker.getTracker().sendEvent("voice_control", "dimmer", command.getAttribute().toLowerCase(), 1L);
			}
		}
		if("DEVICE".equals(target.getTargetClass()) && "WATERSHUTOFFVALVE".equals(target.getTargetType())){
			EasyTracker.getTracker().sendEvent("voice_control", "water_shutoff", "state", 1L);
		}
		if("DEVICE".equals(target.getTargetClass()) && "FAN".equals(target.getTargetType())){
			EasyTracker.getTracker().sendEvent("voice_control", "FanSpeedControl", "", 1L);
		}
		if("DEVICE".equals(target.getTargetClass()) && ("GARAGE_DOOR_CONTROLLER".equals(target.getTargetType()) || "CAN_SENSE_CONTACT".equals(target.getTargetType()))){
			EasyTracker.getTracker().sendEvent("voice_control", "garage_doors", command.getAttribute().toLowerCase(), 1L);
		}
		if("HELP".equals(target.getTargetClass())){
			EasyTracker.getTracker().sendEvent("voice_control", "help", command.getAttribute().toLowerCase(), 1L);
		}
		if("PRESENCE".equals(target.getTargetClass())){
			EasyTracker.getTracker().sendEvent("voice_control", "presence", command.getAttribute().toLowerCase(), 1L);
		}
		if("ELECTRICITY".equals(target.getTargetClass())){
			EasyTracker.getTracker().sendEvent("voice_control", "electricity", command.getAttribute().toLowerCase(), 1L);
		}
	}
	
	private void fillName(Target target){
		// Overwrites the target's name with the name the cache holds for its id.
		target.setName(DevicesInfoCache.getDeviceName(target.getTargetId()));
	}
	
	private Me3BaseProcessor pickProcessor(Target target){
		
		// The nested conditionals are tried from top to bottom and the first match wins, so their
		// order decides overlaps. For example, DEVICE with THERMOSTAT gets a ThermostatProcessor,
		// DEVICE or GROUP with LOCK or CAN_LOCK gets a LocksProcessor, a CAN_DIM type of any class
		// gets a DevicesProcessor, and an unlisted class yields null.
		return ("ALARM".equals(target.getTargetClass())? new AlarmProcessor(context):
				("DEVICE".equals(target.getTargetClass()) && "THERMOSTAT".equals(target.getTargetType()))?(new ThermostatProcessor(context)):
				("DEVICE".equals(target.getTargetClass()) && "PET_DOOR".equals(target.getTargetType()))?(new PetDoorsProcessor(context)):
				("PROFILE".equals(target.getTargetClass()))? new ProfileProcessor(context) : 
				((("DEVICE".equals(target.getTargetClass()) || "GROUP".equals(target.getTargetClass())) && ("LOCK".equals(target.getTargetType()) || "CAN_LOCK".equals(target.getTargetType())))?(new LocksProcessor(context)): 
				(("DEVICE".equals(target.getTargetClass()) && "CAN_SWITCH".equals(target.getTargetType())) || ("GROUP".equals(target.getTargetClass()) && "CONTROL".equals(target.getTargetType())) || "CAN_DIM".equals(target.getTargetType()))? new DevicesProcessor(context) :
				("DEVICE".equals(target.getTargetClass()) && ("GARAGE_DOOR_CONTROLLER".equals(target.getTargetType()) || "CAN_SENSE_CONTACT".equals(target.getTargetType()))) ? new DevicesProcessor(context) :		
				
				("HELP".equals(target.getTargetClass())? new HelpProcessor(context):
				("PRESENCE".equals(target.getTargetClass())? new PresenceProcessor(context):
				("ELECTRICITY".equals(target.getTargetClass())? new UsageProcessor(context) : null )))));
				
	}
	
	private ProcessingResult processError(JSONObject responseObject) throws JSONException{
		JSONObject errorObject = responseObject.getJSONObject("error");
		return ProcessingResult.forError(errorObject.getString("code"),
										 errorObject.getString("description"));
	}
	
	/**
	 * Returns false when no processor is held; otherwise it asks the current processor, whose base
	 * implementation answers false unless a subclass overrides it.
	 */
	public boolean isExpectingResponse(String HASH){
		boolean result = false;
		if (currentProcessor != null){
			result =  currentProcessor.isExpecting(HASH); 
		}
		return result;
	}
	
	public String processGetResponse(String HASH, Bundle response){
		// Assumes currentProcessor is set, so callers should first get true from
		// isExpectingResponse with the same hash.
		return currentProcessor.processGetResponse(HASH, response);
	}
	
	public String getMe3Data(Context context){
		// Reads the cache with the context passed in rather than the field, and logs the full JSON
		// at debug level.
		String json = DevicesInfoCache.getMe3Data(context);
		AlertMeLog.d("Me3", "Me3 json "+json);
		return json;
	}

	/**
	 * Process the {@link Intent} which represent a change of the Interaction
	 * state.
	 *
	 * @param intent the encapsulated interaction state change intent
	 * @param state the new state that caused the intent to be initiated
	 * @param changeAsyncResultListener an event listener for receiving the
	 *              asynchronous invocation results and triggering additional
	 *              commands if necessary.
	 * @return the result
	 */
	public ProcessingResult processInteractionStateChange(Intent intent, int state,
		IrisWidgetHostActivity.InteractionStateChangeAsyncResultListener changeAsyncResultListener) {
			ProcessingResult result = null;
			// Without a processor left by an earlier command there is nothing to notify, so null
			// is returned.
			if(currentProcessor == null) {
				return result;
			}
				// The listener is attached before delegating so that the processor can report
				// asynchronous results through it; it stays on that processor after this call.
				currentProcessor.interactionStateChangeAsyncResultListener = changeAsyncResultListener;
			result = currentProcessor.processInteractionStateChange(intent, state);
		return result;
	}
}
