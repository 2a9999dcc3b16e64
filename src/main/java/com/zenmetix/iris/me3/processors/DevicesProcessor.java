/*
 * Handles voice commands for switchable devices, dimmers and garage door controllers: setting
 * on/off or open/close state, setting a level, raising or lowering it, and reading a device's
 * state. Set, increase and decrease each build an AppliancesResource bundle and send it as an
 * interactive command under WIDGET_ID, keyed by the hash of the target id. A state query stores
 * the target and attribute in fields, starts a fetch under WIDGET_ID_GET, and returns unvoiced
 * text. isExpecting claims that widget id, and processGetResponse then reads the appliances cache
 * and phrases the device's state.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;
import com.zenmetix.iris.model.ControlModel;
import com.zenmetix.iris.widgets.dal.commands.GetControlsWithGroupsCommand;

import java.util.Locale;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.SmartplugIntensityChangeCommand;
import uk.co.galdanor.alertme.dal.command.put.SmartplugStateChangeCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.polling.PollingManager;

public class DevicesProcessor extends Me3BaseProcessor {

    /**
     * Written by processGet and read by processGetResponse, so a get must come before its response
     * is handled.
     */
    private String command;
    private Target target;
    public static final String WIDGET_ID = "controls";
    public static final String WIDGET_ID_GET = "controls_get";

    public DevicesProcessor(Context context) {
        super(context);
    }

    @Override
    public ProcessingResult processSet(CommandDescriptor command, Target target) {
        String responseText = null;

        // Sent for every set, before the attribute is checked, with the raw value as the event
        // label.
        EasyTracker.getTracker().sendEvent("controls", "smartplug", command.getValue(), 1L);

        if ("STATE".equals(command.getAttribute())) {
            // The "ALL" target sends a single command for every device, using "all".hashCode() as
            // its identifier.
            if ("ALL".equals(target.getTargetId())) {
                responseText = context.getString(R.string.me3_and_there_was);
                executeInteractiveCommand(SmartplugStateChangeCommand.class, "all".hashCode(),
                        AppliancesResource.newChangeStateBundle("on".equalsIgnoreCase(command.getValue()), "all"));
            } else if ("GARAGE_DOOR_CONTROLLER".equals(target.getTargetType())){
                // Case-sensitive: exactly "OPEN" picks the opening text and any other value the
                // closing text, while the lock bundle gets true only for exactly "CLOSE".
                String translatedValue = command.getValue().equals("OPEN") ? context.getString(R.string.me3_lock_opening) : context.getString(R.string.me3_lock_closing);
                responseText = context.getString(R.string.me3_lock_set_state, translatedValue, target.getName());
                executeInteractiveCommand(SmartplugStateChangeCommand.class, target.getTargetId().hashCode(),
                        AppliancesResource.newLockStateBundle((command.getValue().equals("CLOSE")), target.getTargetId()));
            } else {
                responseText = context.getString(R.string.me3_switchable_set_state,
                        target.getName(), command.getValue().toLowerCase(Locale.getDefault()));
                // The identifier is the target id's hash, so repeated commands to one device share
                // an identifier.
                executeInteractiveCommand(SmartplugStateChangeCommand.class, target.getTargetId().hashCode(),
                        AppliancesResource.newChangeStateBundle("on".equalsIgnoreCase(command.getValue()), target.getTargetId()));
            }
        }
        // A separate check rather than an else; when the attribute is neither STATE nor LEVEL, no
        // command is sent and a success with null text is returned.
        if ("LEVEL".equals(command.getAttribute())) {
            responseText = context.getString(R.string.me3_switchable_set_level, target.getName(), command.getValue());
            executeInteractiveCommand(SmartplugIntensityChangeCommand.class, target.getTargetId().hashCode(),
                    AppliancesResource.newIntensityChangeBundle(command.getValue(), target.getTargetId()));
        }


        return ProcessingResult.forSuccess(responseText).withTargetWidget("CONTROL");

    }

    @Override
    public ProcessingResult processIncrease(CommandDescriptor command, Target target) {
        String responseText = null;
        if ("LEVEL".equals(command.getAttribute())) {
            // The sign is added to the value, so a value of "20" is sent as the level "+20".
            responseText = updateIncrement(target, "+" + command.getValue(), R.string.me3_switchable_increase_level);
        }
        return ProcessingResult.forSuccess(responseText).withTargetWidget("CONTROL");
    }

    @Override
    public ProcessingResult processDecrease(CommandDescriptor command, Target target) {
        String responseText = null;
        if ("LEVEL".equals(command.getAttribute())) {
            responseText = updateIncrement(target, "-" + command.getValue(), R.string.me3_switchable_decrease_level);
        }
        return ProcessingResult.forSuccess(responseText).withTargetWidget("CONTROL");
    }

    /**
     * Builds the response from the given string resource and the target name, and sends the signed
     * level as an intensity change for the target.
     */
    private String updateIncrement(Target target, String level, int stringId) {
        String responseText;
        responseText = context.getString(stringId, target.getName());
        executeInteractiveCommand(SmartplugIntensityChangeCommand.class, target.getTargetId().hashCode(),
                AppliancesResource.newIntensityChangeBundle(level, target.getTargetId()));
        return responseText;
    }

    /**
     * Registers the bundle's keys as pending properties under WIDGET_ID, then runs the command
     * with false and true for the two flags.
     */
    protected String executeInteractiveCommand(Class<? extends WidgetCommand> widgetCommandClass, int identifier, Bundle arguments) {
        PollingManager.addPendingProperties(WIDGET_ID, arguments.keySet());
        return getPollingManager().executeInteractiveCommand(WIDGET_ID, widgetCommandClass, identifier, false, true, arguments, new int[0]);
    }

    @Override
    public boolean isExpecting(String widgetId) {
        // Only responses to the state fetch are routed here; puts sent under WIDGET_ID are not.
        return WIDGET_ID_GET.equals(widgetId);
    }

    @Override
    public ProcessingResult processGet(CommandDescriptor command, Target target) {
        String responseText = null;
        this.target = target;
        this.command = command.getAttribute();
        if ("STATE".equals(command.getAttribute())) {
            responseText = context.getString(R.string.me3_switchable_getting_state, target.getName());
            // Fetches under WIDGET_ID_GET so the reply comes back through isExpecting and
            // processGetResponse.
            getPollingManager().executeCommand(WIDGET_ID_GET, GetControlsWithGroupsCommand.class, 1, new Bundle());
        }

        // Not vocalized, since the spoken answer is built later from the response.
        return ProcessingResult.forSuccess(responseText).vocalized(false).withTargetWidget("CONTROL");
    }

    @Override
    public String processGetResponse(String widgetId, Bundle bundle) {
        String responseText = null;
        // The bundle argument is not read; the answer comes from the appliances cache instead.
        Bundle cachedState = WidgetCacheManager.loadWidgetCache(context, "appliances_widget_cache");
        int smartplugs = cachedState.getInt("smartplugs.count");
        ControlModel result = null;
        // No break, so if several cached entries share the target id, the last one wins.
        for (int i = 0; i < smartplugs; i++) {
            ControlModel test = ControlModel.buildFromBundle(cachedState, i);
            if (test.getId().equals(target.getTargetId())) {
                result = test;
            }
        }

        // Switchable and dimmable target types report the on/off state; otherwise a lock-type
        // entry reports its lock state.
        if (result != null && "STATE".equals( command) &&
                ("CONTROL".equals(target.getTargetType())
                        || "CAN_SWITCH".equals(target.getTargetType())
                        || "CAN_DIM".equals(target.getTargetType()))) {

            responseText = context.getString(R.string.me3_switchable_get_state, target.getName(), result.getOnOffState());
        } else if (result != null && "STATE".equals(command) && (result.isLock() )){
            String lockState = null;

            switch (result.getLockState()){
                case LOCKED:
                    lockState = context.getString(R.string.widget_appliances_state_closed);
                    break;
                case UNLOCKED:
                    lockState = context.getString(R.string.widget_appliances_state_open);
                    break;
                case ERROR:
                    lockState = context.getString(R.string.widget_appliances_state_error);
                    break;
                // Any other lock state leaves lockState null before it is put into the message.
                default:
                    break;
            }

            responseText = context.getString(R.string.me3_lock_get_state, target.getName(), lockState);
        }
        return responseText;
    }
}
