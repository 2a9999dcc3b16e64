/*
 * Fetches heating widget data with a HeatingResource through the inherited get flow, then adds the
 * result of a second GetHeatingDetailsCommand query, which is run on the same request bundle. In
 * test drive it loads canned heating data from TestDriveUtil, stores it in the widget cache under
 * the name from getWidgetCacheName and returns it.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HeatingResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class HeatingWidgetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return "heating_widget_cache";
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new HeatingResource(ctx);
    }

    @Override
    protected Bundle processResourceExecutionResult(Bundle resultBundle, Bundle aRequestBundle) {
        Bundle updatedResult = super.processResourceExecutionResult(resultBundle, aRequestBundle);
        // perform additional queries here
        GetHeatingDetailsCommand getHeatingDetails = new GetHeatingDetailsCommand();
        resultBundle.putInt("type", 2);
        // A failed details query is swallowed, so the base result is still returned, just without
        // the detail keys.
        try {
            Bundle heatingDetailsResultBundle = getHeatingDetails.execute(getContext(), aRequestBundle);
            // putAll overwrites any base-result key that the details result also carries.
            updatedResult.putAll(heatingDetailsResultBundle);
        } catch (CommandExecutionException ignore) {
        }
        return updatedResult;
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        Bundle result = TestDriveUtil.getHeatingBaseData(ctx);
        WidgetCacheManager.storeWidgetCache(ctx, getWidgetCacheName(), result);
        return result;
    }
}
