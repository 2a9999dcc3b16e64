package uk.co.galdanor.alertme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.service.CommandExecutorService;
import uk.co.galdanor.alertme.dal.service.InteractionResponseReceiver;
import uk.co.galdanor.alertme.dal.service.ServiceResponseReceiver;
import uk.co.galdanor.alertme.dal.service.WidgetQueue;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 * @file AlertMeDataEnabledActivity.java
 * @brief Base Activity class to be extended by classes that wish to receive 
 * device interaction state change and command completion notifications.
 */
public abstract class AlertMeDataEnabledActivity extends ActionBarActivity {
	
	/**
	 * Default supplied constructor.
	 */
	public AlertMeDataEnabledActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The manager is fetched here, so executeCommand and executeInteractiveCommand must not be
		// called before onCreate.
		pollingManager = AlertMeApplication.getApplication(getApplicationContext()).getPollingManager();
	}

	/**
	 * Called from the doRegisterReceivers method, this can be overridden to provide additional
	 * broadcast receiver registration code.
	 * Called from onResume().
	 */
	protected void registerReceivers()
	{
	}

	/**
	 * Called from the doUnregisterReceivers method, this can be overridden to provide additional
	 * broadcast receiver unregistration code.
	 * Called from onPause()
	 */
	protected void unregisterReceivers()
	{
	}

	/**
	 * On activity starting, tell GA we are entering the activity.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The app version is set on the tracker at every start, after activityStart.
		EasyTracker.getTracker().setAppVersion(HandyUtils.getAppVersionName(this));
	}
	
	/**
	 * On activity stopping, tell GA we are leaving the activity.
	 */
	@Override protected void onStop()
	{
	    super.onStop();
		// Paired with activityStart in onStart, so GA sees each visible period of the activity.
		EasyTracker.getInstance().activityStop(this);
	}	
	
	/**
	 * Retrieve a GoogleAnalytics tracker
	 * @return The EasyTracker tracker.
	 */
	public Tracker getTracker() {
		return EasyTracker.getTracker();
	}

	/**
	 * Invoked when a device interaction status change broadcast is received.
	 * @param intent The message that was broadcast.
	 * @param status The new status of the device interaction.
	 */
	protected void onInteractionStateChange(Intent intent, int status){
		// Do nothing in this default implementation
	}
	
	/**
	 * Invoked when a command is completed. See CommandExecutorService. Must be overriden by child
	 * activities
	 * @param intent The intent that was broadcast
	 * @param widgetId The ID of the Widget that was interacting with the device
	 * @param commandId The ID of the command that completed
	 * @param requestId The ID of the request
	 * @param result The result of the command that completed.
	 * 
	 */
	protected abstract void onCommandResult(Intent intent, String widgetId, String commandId, int requestId, Bundle result);

	/**
	 * Execute the specified command.
	 * @param senderId The ID of the sender of the request.
	 * @param commandType The type of the command to execute.
	 * @param requestId The request ID.
	 * @param data The data to pass to the command when it executes.
	 */
	protected void executeCommand(String senderId, Class<? extends WidgetCommand> commandType, int requestId, Bundle data)
	{
		pollingManager.executeCommand(senderId, commandType, requestId, data);
	}
	
	/**
	 * Forwards all arguments unchanged to the polling manager.
	 */
	protected void executeInteractiveCommand(String widgetId, Class<? extends WidgetCommand> commandClass, int cmdId, boolean treatAsHead, boolean sendTransitionalState, Bundle bundle, int[] constraints)
	{
	    pollingManager.executeInteractiveCommand(widgetId,commandClass,cmdId,treatAsHead,sendTransitionalState,bundle,constraints);
	    
	}

	/**
	 * Helper method to get the top-level Application instance, to provide access to managers etc.
	 * @return The top-level Application class.
	 */
	protected AlertMeApplication getAlertMeApplication() {
		return AlertMeApplication.getApplication(getApplicationContext());
	}
	
	/**
	 * This method performs the actual registration of the broadcast receivers
	 * for the interaction and commands execution responses. It calls through to
	 * a protected method, registerReceivers(), which can be overriden by child classes
	 * for adding additional broadcast messages to the set.
	 */
	private void doRegisterReceivers()
	{
		// Register for a broadcast on interaction queue state change
		IntentFilter filter = new IntentFilter(WidgetQueue.ACTION_QUEUE_STATE_CHANGED);

		// Receivers are set to null on every pause, so a new instance is built on each resume.
		if (interactionsReceiver == null)
		{
			interactionsReceiver = new InteractionResponseReceiver() {
				
				@Override public void onResponse(Context context, Intent intent, String widgetId, int updateState) {
					
					// Call the virtual method with the status.
					onInteractionStateChange(intent, updateState);
				}
			};
		}
		
		// Receivers only exist between onResume and onPause. Broadcasts sent while the activity is
		// paused are not delivered to it, and the callbacks never run in the background.
		registerReceiver(interactionsReceiver, filter);

		// Register for a broadcast on command completion
		filter = new IntentFilter(CommandExecutorService.COMMAND_COMPLETE_ACTION);
		
		if(commandsReceiver == null){
		
			commandsReceiver = new ServiceResponseReceiver()
			{
	
				@Override public void onResponse(Context context, Intent intent, String widgetId, String commandId, int requestId, Bundle result)
				{
	
					// Call the virtual method with the result.
					onCommandResult(intent, widgetId, commandId, requestId, result);
				}
			};
		}
		
		registerReceiver(commandsReceiver, filter);
		
        // Subclass receivers are registered after the base ones, and their filters are the
        // subclass's own concern.
        registerReceivers();
	}
	
	/**
	 * Unregister all receivers.
	 * Called when the activity is paused, if the receivers were already registered
	 * onResume.
	 * 
	 * This method unregisters the broadcast receivers that have been previously
	 * registered. This method also calls the protected unregisterReceivers() method
	 * to provide a mechanism for child classes to implement custom unregistration code
	 * if required.
	 * 
	 * This method should only be called when the activity is no longer active.
	 */
	private void doUnregisterReceivers()
	{
		// The null checks stop unregisterReceiver from being called on a receiver that is not
		// registered, which Android rejects with IllegalArgumentException.
		if(interactionsReceiver != null){
			unregisterReceiver(interactionsReceiver);
			// Cleared so the next doRegisterReceivers builds a fresh receiver.
			interactionsReceiver = null;
		}
		
		if(commandsReceiver != null){
			unregisterReceiver(commandsReceiver);
			commandsReceiver = null;
		}
		
        // The subclass hook runs on every pause, even when the base receivers were already gone,
        // so overrides should cope with having nothing to unregister.
        unregisterReceivers();
	}
	
	@Override protected void onResume()
	{	
		super.onResume();
		doRegisterReceivers();
	}

	
	@Override protected void onPause()
	{	
		super.onPause();
		doUnregisterReceivers();
	}
	
	// Polling Manager and Broadcast Receivers
	private PollingManager pollingManager;
	private BroadcastReceiver interactionsReceiver;
	private ServiceResponseReceiver commandsReceiver;
}
