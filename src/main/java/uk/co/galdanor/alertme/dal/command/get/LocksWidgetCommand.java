/*
 * Loads lock widget data with a LocksResource through the inherited get flow, and the execute
 * override only delegates to the parent.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class LocksWidgetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return "locks_widget_cache";
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new LocksResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle requestBundle) throws CommandExecutionException {
        return super.execute(ctx, requestBundle);
    }

    @Override
    public Bundle executeTestDrive(Context context, Bundle requestBundle) {
        Bundle lockList = TestDriveUtil.createLocksData();
        WidgetCacheManager.storeWidgetCache(context, getWidgetCacheName(), lockList);
        // Test drive returns an empty Bundle rather than lockList, so in that mode the canned lock
        // data reaches callers only through the locks widget cache written just above.
        return new Bundle();
    }
}
