/*
 * Runs one widget command per incoming Intent on the worker threads that MultiIntentService
 * provides, then announces the outcome with a broadcast. The command is found by the descriptor's
 * command id, and if no command is found the Intent is dropped and nothing is broadcast. Otherwise
 * the command runs in test-drive or live mode. Its result bundle, or an error bundle on failure,
 * is broadcast under COMMAND_COMPLETE_ACTION together with the original descriptor, which
 * ServiceResponseReceiver subclasses unpack into sender id, command id, request id and results.
 */
package uk.co.galdanor.alertme.dal.service;

import android.content.Intent;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.BundleUtils;

public class CommandExecutorService extends MultiIntentService {

    private static final String TAG = "CommandExecutorService";

    public static final String RESULTS_EXTRA = PollingManager.class.getName() + ".results";

    public static final String PENDING_PROPERTIES_EXTRA = PollingManager.class.getName() + ".pending_properties";

    public static final String COMMAND_COMPLETE_ACTION = AlertMeApplication.PACKAGE + ".COMMAND_COMPLETE_ACTION";

    public CommandExecutorService() {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WidgetCommand command = getCommand(intent);
        if (command != null) {
            runCommand(intent, command);
        }
    }

    private void runCommand(Intent intent, WidgetCommand command) {
        Bundle arguments = intent.getBundleExtra(PollingManager.ARGUMENTS_EXTRA);
        CommandDescriptor commandDescriptor = intent.getParcelableExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA);

        try {
            // Both setters run before execution so the command knows which widget sent it and when
            // it started; the descriptor is expected to be present, since getCommand has already
            // read it from the same Intent.
            command.setWidgetId(commandDescriptor.getSenderId());
            command.setExecutionTimestamp(System.currentTimeMillis());
            Bundle results = AlertMeApplication.getApplication(getApplicationContext()).getUserManager().isTestDrive() ?
                    command.executeTestDrive(getApplicationContext(), arguments) :
                    command.execute(getApplicationContext(), arguments);
            // Pass the pending properties as well
            results.putSerializable(PENDING_PROPERTIES_EXTRA, command.getPendingProperties());
            broadcastResults(results, commandDescriptor);
        }
        catch (CommandExecutionException e) {
            AlertMeLog.e(TAG, "Failed executing command " + command.getClass().getSimpleName(), e);
            // Only CommandExecutionException is caught here; in that case the waiting receiver
            // still gets a reply, carrying the error bundle in place of results.
            broadcastResults(BundleUtils.createErrorBundle(), commandDescriptor);
        }
    }

    private void broadcastResults(Bundle results, CommandDescriptor commandDescriptor) {
        Intent intent = new Intent(COMMAND_COMPLETE_ACTION);
        intent.putExtra(RESULTS_EXTRA, results);
        intent.putExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA, commandDescriptor);
        sendBroadcast(intent);
    }

}
