/*
 * Handles voice commands to set a pet door's mode and to read it back. A set maps "off", "on" and
 * "auto" to UNLOCKED, LOCKED and AUTO and sends the mode name with the door id as an interactive
 * command under WIDGET_ID. A mode query stores the target and attribute, starts a fetch under
 * WIDGET_ID_GET, and returns unvoiced text. processGetResponse then searches the returned bundle
 * for the target door.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;
import com.zenmetix.iris.widgets.dal.commands.PetDoorsGetCommand;
import com.zenmetix.iris.widgets.dal.commands.PetDoorsPutCommand;
import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource;

import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class PetDoorsProcessor extends Me3BaseProcessor {

    private String command;
    private Target target;
    public static final String WIDGET_ID = "petdoor";
    public static final String WIDGET_ID_GET = "petdoor_get";

    public PetDoorsProcessor(Context context) {
        super(context);
    }

    @Override
    public ProcessingResult processSet(CommandDescriptor command, Target target) {
        // A value other than off, on or auto leaves the text null, but the put below is still
        // sent.
        String responseText = null;
        if ("off".equalsIgnoreCase(command.getValue())) {
            responseText = context.getString(R.string.me3_petdoor_unlocking, target.getName());
        } else if ("on".equalsIgnoreCase(command.getValue())) {
            responseText = context.getString(R.string.me3_petdoor_locking, target.getName());
        } else if ("auto".equalsIgnoreCase(command.getValue())) {
            responseText = context.getString(R.string.me3_petdoor_auto, target.getName());
        }
        // Sent whatever the value, so an unrecognised value goes out with mode UNKNOWN.
        updatePetDoors(command, target.getTargetId());
        return ProcessingResult.forSuccess(responseText).withTargetWidget("PET_DOORS");

    }

    protected void updatePetDoors(CommandDescriptor locks, String deviceId) {
        Bundle arguments = new Bundle();
        arguments.putString("id", deviceId);

        // Defaults to UNKNOWN and is replaced only by one of the three values matched
        // case-insensitively.
        PetDoorsResource.PetDoorsModes state = PetDoorsResource.PetDoorsModes.UNKNOWN;
        if ("off".equalsIgnoreCase(locks.getValue())) {
            state = PetDoorsResource.PetDoorsModes.UNLOCKED;
        } else if ("on".equalsIgnoreCase(locks.getValue())) {
            state = PetDoorsResource.PetDoorsModes.LOCKED;
        } else if ("auto".equalsIgnoreCase(locks.getValue())) {
            state = PetDoorsResource.PetDoorsModes.AUTO;
        }

        // The enum constant's name is sent, for example "AUTO" for an auto request.
        arguments.putString("mode", state.name());
        // The identifier is the door id's hash, so commands to the same door share an identifier.
        executeInteractiveCommand(PetDoorsPutCommand.class, deviceId.hashCode(), arguments);
    }

    protected String executeInteractiveCommand(Class<? extends WidgetCommand> widgetCommandClass, int identifier, Bundle arguments) {
        PollingManager.addPendingProperties(WIDGET_ID, arguments.keySet());
        return getPollingManager().executeInteractiveCommand(WIDGET_ID, widgetCommandClass, identifier, false, true, arguments, new int[0]);
    }

    @Override
    public boolean isExpecting(String widgetId) {
        return WIDGET_ID_GET.equals(widgetId);
    }

    @Override
    public ProcessingResult processGet(CommandDescriptor command, Target target) {
        String responseText = null;
        this.target = target;
        this.command = command.getAttribute();
        if ("MODE".equals(command.getAttribute())) {
            responseText = context.getString(R.string.me3_petdoor_getting_mode);
            getPollingManager().executeCommand(WIDGET_ID_GET, PetDoorsGetCommand.class, 1, new Bundle());
        }

        return ProcessingResult.forSuccess(responseText).vocalized(false).withTargetWidget("PET_DOORS");
    }

    @Override
    public String processGetResponse(String widgetId, Bundle bundle) {
        String responseText = null;
        // Reads the response bundle itself, not a cache; a null bundle counts as zero doors.
        int doorCount = bundle == null ? 0 : bundle.getInt(HandyUtils.getCount("petdoors"));
        for (int i = 0; i < doorCount; i++) {
            Bundle petDoor = bundle.getBundle(HandyUtils.getArrayItemByIndex("petdoors", i));
            String id = petDoor.getString("id");
            // The attribute stored by processGet is checked inside the loop, so any attribute
            // other than MODE never matches and the text stays null.
            if (target.getTargetId().equals(id) && "MODE".equals(command)) {
                String status = petDoor.getString("mode");
                String name = petDoor.getString("name");
                // Uses the door's name from the response, not the target's name, and stops at the
                // first matching door.
                responseText = context.getString(R.string.me3_petdoor_mode, name, status);
                break;
            }
        }

        return responseText;
    }
}
