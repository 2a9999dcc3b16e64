/*
 * Supplies presence widget data. Live requests go through the inherited get flow against a
 * PresenceResource. Test-drive requests build canned presence data, store it in the presence
 * widget cache and return that same Bundle.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.PresenceResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class PresenceWidgetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return "presence_widget_cache";
    }


    @Override
    protected BaseResource createResource(Context ctx) {
        return new PresenceResource(ctx);
    }



    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        Bundle result = TestDriveUtil.createPresenceTestDriveData();
        WidgetCacheManager.storeWidgetCache(ctx, getWidgetCacheName(), result);
        return result;
    }
}
