/*
 * Handles voice commands to lock or unlock one lock or all locks, and to read one lock's state. A
 * set builds a bundle with the device id and a per-device lockState key and sends it as an
 * interactive command under WIDGET_ID. A state query stores the target and attribute, starts a
 * locks fetch under WIDGET_ID_GET, and returns unvoiced text. processGetResponse then finds the
 * target in the locks cache and phrases its lock state.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;

import java.util.Locale;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.command.get.LocksWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.LocksWidgetPutStateCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.polling.PollingManager;

public class LocksProcessor extends Me3BaseProcessor {

    private String command;
    private Target target;
    public static final String WIDGET_ID = "lock";
    public static final String WIDGET_ID_GET = "lock_get";

    public LocksProcessor(Context context) {
        super(context);
    }

    @Override
    public ProcessingResult processSet(CommandDescriptor command, Target target) {
        String responseText;

        if ("ALL".equals(target.getTargetId())) {
            // Only "on" (any case) picks the locking text; every other value picks the unlocking
            // text.
            boolean lock = "on".equalsIgnoreCase(command.getValue());
            responseText = context.getString(lock ? R.string.me3_locks_locking_all : R.string.me3_locks_unlocking_all);
            // The "ALL" target sends the literal id "all" in place of a device id.
            updateLocks(command, "all");
        } else {
            boolean lock = "on".equalsIgnoreCase(command.getValue());
            responseText = context.getString(lock ? R.string.me3_locks_locking : R.string.me3_locks_unlocking, target.getName());
            updateLocks(command, target.getTargetId());
        }
        return ProcessingResult.forSuccess(responseText).withTargetWidget("LOCKS");

    }

    protected void updateLocks(CommandDescriptor locks, String deviceId) {
        Bundle arguments = new Bundle();
        arguments.putString("device_id", deviceId);

        String state;
        // Only "off" (any case) maps to UNLOCKED; every other value, including unexpected ones,
        // maps to LOCKED.
        if ("off".equalsIgnoreCase(locks.getValue())) {
            state = LocksResource.LockState.UNLOCKED;
        } else {
            state = LocksResource.LockState.LOCKED;
        }

        // The key is the device id joined directly to "lockState", for example "all" gives
        // "alllockState".
        arguments.putString(deviceId + "lockState", state);
        // The identifier is the device id's hash, so commands to the same lock share an
        // identifier.
        executeInteractiveCommand(LocksWidgetPutStateCommand.class, deviceId.hashCode(), arguments);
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
        if ("STATE".equals(command.getAttribute())) {
            responseText = context.getString(R.string.me3_lock_getting_status);
            getPollingManager().executeCommand(WIDGET_ID_GET, LocksWidgetCommand.class, 1, new Bundle());
        }

        return ProcessingResult.forSuccess(responseText).vocalized(false).withTargetWidget("LOCKS");
    }

    @Override
    public String processGetResponse(String widgetId, Bundle bundle) {
        String responseText = null;
        Bundle cachedState = WidgetCacheManager.loadWidgetCache(context, "locks_widget_cache");
        // A missing cache counts as zero locks, so the loop is skipped.
        int lockCount = cachedState == null ? 0 : cachedState.getInt("locks.count");
        String lockKeyPrefix = null;
        for (int i = 0; i < lockCount; i++) {
            String keyPrefix = "locks" + "." + String.valueOf(i) + ".";
            String id = cachedState.getString(keyPrefix + "id");
            if (target.getTargetId().equals(id)) {
                // Entries are found by index, but the state is read under the id; index 0 with id
                // "abc" reads "locks.abc.lockState".
                lockKeyPrefix = "locks" + "." + id + ".";
                break;
            }
        }

        // lockKeyPrefix stays null when the target is not in the cache, and the response is then null.
        if ("STATE".equals(command) && !TextUtils.isEmpty(lockKeyPrefix)) {
            // The cached state is lowercased in the default locale before it is put into the
            // spoken message.
            String lockStatus = cachedState.getString(lockKeyPrefix + "lockState").toLowerCase(Locale.getDefault());
            responseText = context.getString(R.string.me3_lock_status, target.getName(), lockStatus);
        }
        return responseText;
    }
}
