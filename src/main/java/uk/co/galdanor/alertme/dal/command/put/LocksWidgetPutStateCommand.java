/*
 * Sets a lock's state through the AbstractPutCommand flow against a LocksResource, and the execute
 * override only delegates. Test drive hands the whole request to TestDriveUtil.setLockState.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class LocksWidgetPutStateCommand extends AbstractPutCommand {

    @Override
    protected BaseResource createResource(Context ctx) {
        return new LocksResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle aRequestBundle) throws CommandExecutionException {
        return super.execute(ctx, aRequestBundle);
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        return TestDriveUtil.setLockState(ctx, aRequestBundle);
    }

    @Override
    protected void updateResult(Context context, Bundle pResult, Bundle pRequest) {
        // Merges the request, including the username added by the base execute, into the response.
        // Request keys overwrite response keys of the same name, so callers get back the values
        // they sent.
        pResult.putAll(pRequest);
    }
}
