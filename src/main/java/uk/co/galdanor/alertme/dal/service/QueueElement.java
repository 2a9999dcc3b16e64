package uk.co.galdanor.alertme.dal.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.polling.PollingManager;

/**
 * One queued command execution for a widget. call() runs the command with up to MAX_RETRIES
 * attempts and records its progress in state, from ADDED through COMPLETE.
 */
public class QueueElement implements Callable<Bundle> {

    /**
     * ************************* Migrants *************************
     */

    private Intent intent;
    private WidgetCommand command;
    private Future<Bundle> future;
    private int requestId;


    /**
     * ************************* Fields ***************************
     */

    private boolean isImmediate;
    private boolean shouldNotify;
    private int retries = 0;
    /**
     * New elements start in ADDED.
     */
    private int state = ADDED;
    private Context mContext;
    private WidgetQueue mWidgetQueue;
    private int startId;

    private static final int MAX_RETRIES = 3;

    /**
     * ************************* States *****************************
     */

    /** The QueueElement has been added to the queue */
    public static final int ADDED = 0;

    /** The QueueElement is waiting to be executed */
    public static final int PENDING = 1;

    /** The QueueElement is being executed */
    public static final int EXECUTING = 2;

    /** The QueueElement has been pruned from the queue */
    public static final int PRUNED = 3;

    /** The QueueElement has been forcefully shutdown before it finished execution */
    public static final int CANCELLED = 4;

    /** The QueueElement has finished execution and has been removed from the queue by the Executor thread */
    public static final int COMPLETE = 5;

    public QueueElement(Intent i, Context context, WidgetQueue wq) {
        this.intent = i;
        CommandDescriptor commandDescriptor = intent.getParcelableExtra(PollingManager.COMMAND_DESCRIPTOR_EXTRA);
        // The intent must carry a CommandDescriptor extra; requestId is copied from it here.
        this.requestId = commandDescriptor.getRequestId();
        this.mContext = context;
        this.mWidgetQueue = wq;
    }

    @Override
    public Bundle call() throws Exception {
        setState(QueueElement.EXECUTING);
        boolean shouldFail = true;
        Bundle resultBundle = null;
        // Marks the owning queue as running before the first attempt, passing shouldNotify along.
        mWidgetQueue.setRunning(true, shouldNotify);
        boolean isTestDrivePlay = AlertMeApplication.getApplication(mContext).getUserManager().isTestDrive();

        // Retry a few times then bail and change to failed
        while (shouldFail && retries < MAX_RETRIES) {
            // Don't repeat execution if this QueueElement has been pruned
            if (mWidgetQueue.check(requestId)) {
                // Breaking before any attempt leaves resultBundle null, so call() returns null.
                break;
            }

            resultBundle = isTestDrivePlay ? command.executeTestDrive(mContext, intent.getBundleExtra(PollingManager.ARGUMENTS_EXTRA)) : command.execute(mContext, intent.getBundleExtra(PollingManager.ARGUMENTS_EXTRA));
            // An attempt fails only when the bundle's error flag is true. A missing flag counts as
            // success.
            shouldFail = resultBundle.getBoolean(DALConstants.PARAM_ERROR, false);
            // retries counts attempts and isn't reset here. Starting from 0, with MAX_RETRIES at
            // 3, the command runs at most three times.
            retries += 1;
            // The Future used for executing this QueueElement is null, thus this QueueElement is not managed
            // by an ExecutorService and can no longer be cancelled. Repeating will not fix the problem
            // If Future is not null it still might have been cancelled.
            // If the above didn't help, check if Contact sensor is open.
            if((future == null && shouldFail) || (future != null && future.isCancelled()) ||
                    "CONTACT_SENSOR_OPEN".equals(resultBundle.getString(DALConstants.PARAM_ERROR_MESSAGE))) {
                // A CONTACT_SENSOR_OPEN error message ends the loop at once, even with retries
                // left.
                break;
            }
        }

        // Set whether the attempts succeeded, failed or were skipped. An exception from execute
        // skips this line and leaves the state at EXECUTING.
        setState(QueueElement.COMPLETE);
        return resultBundle;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public void setIntent(Intent i) {
        this.intent = i;
    }

    public WidgetCommand getCommand() {
        return command;
    }

    public void setCommand(WidgetCommand command) {
        this.command = command;
    }

    public Future<Bundle> getFuture() {
        return future;
    }

    public int getStartId() {
        return startId;
    }

    public void setStartId(int startId) {
        this.startId = startId;
    }

    public void setFuture(Future<Bundle> f) {
        this.future = f;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isImmediate() {
        return isImmediate;
    }

    public void setImmediate(boolean isImmediate) {
        this.isImmediate = isImmediate;
    }

    public boolean isShouldNotify() {
        return shouldNotify;
    }

    public void setShouldNotify(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }

}
