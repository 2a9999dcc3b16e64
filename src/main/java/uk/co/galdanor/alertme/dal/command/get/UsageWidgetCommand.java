/*
 * Loads current usage widget data through a UsageResource in the inherited get flow, with the
 * request forced into energy mode. Test drive stores canned usage data in the usage widget cache
 * and returns the same Bundle.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.UsageResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class UsageWidgetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return "usage_now_widget_cache";
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new UsageResource(ctx);
    }

    /**
     * Mutates the caller's request bundle in place, so any 'mode' the caller set is replaced by
     * UsageResource.USAGE_ENERGY.
     */
    @Override
    protected void updateBundle(Bundle requestBundle) {
        // add mode information into the request
        requestBundle.putInt("mode", UsageResource.USAGE_ENERGY);
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle requestBundle) {
        Bundle mockUsageBundle = TestDriveUtil.createUsageTestDriveData();
        WidgetCacheManager.storeWidgetCache(ctx, getWidgetCacheName(), mockUsageBundle);
        return mockUsageBundle;


    }
}
