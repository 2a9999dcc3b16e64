package uk.co.galdanor.alertme.dal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import uk.co.galdanor.alertme.polling.PollingManager;

/**
 * Base class for receivers of CommandExecutorService's COMMAND_COMPLETE_ACTION broadcast. It
 * unpacks the result bundle and the echoed descriptor and passes them to onResponse.
 */
public abstract class ServiceResponseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle results = intent.getBundleExtra(CommandExecutorService.RESULTS_EXTRA);
        CommandDescriptor commandDescriptor = intent.getParcelableExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA);

        // The sender, command and request ids all come from the descriptor echoed back by the
        // executor. That lets subclasses match the response to the request that started it. The
        // descriptor extra must be present.
        onResponse(context, intent, commandDescriptor.getSenderId(), commandDescriptor.getCommandId(),
                commandDescriptor.getRequestId(), results);
    }


    /**
     * 
     * @param context			The context in which the response is received.
     * @param intent			The Intent being received.
     * @param endpointId		The ID of the Widget from which the Interaction result is received.
     * @param commandId         The ID of the command that was executed
     * @param requestId			The ID of the request which initiated the interaction
     * @param results           The results of executing the command (can be null).
     * 
     */
    public abstract void onResponse(Context context, Intent intent, String endpointId, String commandId,
                                    int requestId, Bundle results);
}
