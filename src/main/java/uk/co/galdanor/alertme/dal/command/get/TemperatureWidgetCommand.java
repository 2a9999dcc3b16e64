/*
 * Supplies temperature widget data. Live requests go through the inherited get flow against a
 * TemperatureResource. Test drive builds canned temperature data from the Context, stores it in
 * the temperature widget cache and returns it.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.TemperatureResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class TemperatureWidgetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return "temperature_widget_cache";
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new TemperatureResource(ctx);
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        Bundle result = TestDriveUtil.createTemperatureTestDriveData(ctx);
        WidgetCacheManager.storeWidgetCache(ctx, getWidgetCacheName(), result);
        return result;
    }
}
