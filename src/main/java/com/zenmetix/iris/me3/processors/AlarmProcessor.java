/*
 * Turns a voice "set alarm mode" command into an alarm put command and handles the reply that
 * comes back as an interaction state change. processSet stores the requested behaviour in a field
 * and sends a first put with state checking on. When the reply is result code 2 with a
 * CONTACT_SENSOR_OPEN error, it shows a confirm dialog and starts an 8-second timer. The timer or
 * the Continue button resends the same behaviour with now set and state checking off. Cancel
 * resends with state checking on and turns the dialog off for the rest of this processor's life.
 */
package com.zenmetix.iris.me3.processors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;

import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.AlarmWidgetPutCommand;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;

public class AlarmProcessor extends Me3BaseProcessor {

    public static final String WIDGET_ID = "alarm_me3";

    /**
     * Set by processSet and reused by every later put, including the timed retry and both dialog
     * buttons, so those always resend the last requested mode.
     */
    private String targetBehaviour;
    private AlertDialog mConfirmDialog;
    private Handler timeoutHandler;
    /**
     * Starts true; the Cancel button sets it false and nothing in this class sets it back, so
     * later open-sensor errors skip the dialog and return the open-sensor error text.
     */
    private boolean isShowOpenSensorDialog = true;

    public AlarmProcessor(Context context) {
        super(context);
    }

    @Override
    public ProcessingResult processSet(CommandDescriptor command, Target target) {
        String responseText;
        ProcessingResult result;

        if ("MODE".equals(command.getAttribute())) {
            responseText = context.getString(R.string.me3_alarm_mode,
                    AlertMeTextUtils.capitalizeFirstLetter(command.getValue()));
            targetBehaviour = getBehaviour(command.getValue());
            // First attempt: not forced, with state checking, so an open contact sensor can come
            // back as an error instead of arming.
            executeAlarmPutCommand(false, true);
            // Not final, because the outcome arrives later through processInteractionStateChange.
            result = ProcessingResult.forSuccess(responseText).withFinal(false).withTargetWidget("ALARM");
        } else {
            result = ProcessingResult.forError("not recognized", "Command not recognized");
        }
        return result;

    }

    protected void executeAlarmPutCommand(boolean now, boolean checkState) {
        Bundle arguments = new Bundle();
        arguments.putString("mode", targetBehaviour);
        // The same 241 is sent both as a bundle value and as the command identifier.
        arguments.putInt("AlarmResource.MODE", 241);
        arguments.putBoolean("now", now);
        arguments.putBoolean("checkState", checkState);
        executeInteractiveCommand(AlarmWidgetPutCommand.class, 241, arguments, now);
    }

    /**
     * Case-insensitive mapping: "on" to AWAY, "partial" to NIGHT, "off" to HOME; any other value,
     * or null, returns null.
     */
    private String getBehaviour(String commandMode) {
        String result = null;
        if ("on".equalsIgnoreCase(commandMode)) {
            result = "AWAY";
        }
        if ("partial".equalsIgnoreCase(commandMode)) {
            result = "NIGHT";
        }
        if ("off".equalsIgnoreCase(commandMode)) {
            result = "HOME";
        }
        return result;
    }

    @Override
    public ProcessingResult processInteractionStateChange(Intent intent, int resultCode) {
        String error;
        ProcessingResult result;
        // Result code 2 reads an error message from the "result" bundle; result code 1 for this
        // widget is final success; anything else, or another widget, goes to the base class.
        if (WIDGET_ID.equals(intent.getStringExtra("widgetId")) && resultCode == 2) {
            Bundle logBundle = intent.getBundleExtra("result");
            error = logBundle.getString("com.zenmetix.iris.ERROR_MESSAGE");
            if ("CONTACT_SENSOR_OPEN".equals(error) && isShowOpenSensorDialog) {
                showConfirmDialog(targetBehaviour);
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hide dialog after 8 seconds and try again
                        hideConfirmDialog();
                        executeAlarmPutCommand(true, false);
                    }
                }, 8000);
                // Not final, so the interaction stays open while the dialog or the timer decides
                // the next put.
                result = ProcessingResult.forSuccess("Alarm state changing..").withFinal(false);
            } else if ("CONTACT_SENSOR_OPEN".equals(error)) {
                result = ProcessingResult.forError("error", context.getString(R.string.me3_alarm_error_co_open));
            } else {
                result = ProcessingResult.forError("error", context.getString(R.string.me3_alarm_error));
            }
        } else if (WIDGET_ID.equals(intent.getStringExtra("widgetId")) && resultCode == 1) {
            result = ProcessingResult.forSuccess("Alarm state changed").withFinal(true);
        } else {
            result = super.processInteractionStateChange(intent, resultCode);
        }

        return result;
    }

    /**
     * Registers the bundle's keys as pending properties under WIDGET_ID before running the
     * command, and passes the caller's now flag through.
     */
    protected String executeInteractiveCommand(Class<? extends WidgetCommand> widgetCommandClass, int identifier, Bundle arguments, boolean now) {
        PollingManager.addPendingProperties(WIDGET_ID, arguments.keySet());
        return getPollingManager().executeInteractiveCommand(WIDGET_ID, widgetCommandClass, identifier, now, true, arguments, new int[0]);
    }

    private void showConfirmDialog(String mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.widget_alarm_alert_title));

        builder.setMessage(context.getString(R.string.widget_alarm_alert_message));

        builder.setPositiveButton(context.getString(R.string.widget_alarm_alert_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the pending 8-second retry so the put is not sent twice.
                timeoutHandler.removeCallbacksAndMessages(null);

                executeAlarmPutCommand(true, false);

            }
        });

        builder.setNegativeButton(context.getString(R.string.widget_alarm_alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                timeoutHandler.removeCallbacksAndMessages(null);
                isShowOpenSensorDialog = false;

                // Resends with state checking on, while the flag above stops any further
                // open-sensor error from showing the dialog again.
                executeAlarmPutCommand(false, true);

                hideConfirmDialog();
                // The Cancel path reports its own result through the listener inherited from the
                // base class.
                interactionStateChangeAsyncResultListener.onAsyncResult(ProcessingResult.forSuccess("Cancelling.."));
            }
        });

        mConfirmDialog = builder.create();
        mConfirmDialog.show();
    }

    private void hideConfirmDialog() {
        mConfirmDialog.dismiss();
    }

}
