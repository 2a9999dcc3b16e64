/*
 * Posts care settings, with the current username added, to a CareResource. It extends BaseCommand
 * directly, so there is no per-thread Context, no hooks and no wrapping: failures from the
 * username lookup or the post propagate as thrown.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CareResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class CarePutCommand extends BaseCommand {

    protected BaseResource createResource(Context ctx) {
        return new CareResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle requestBundle) throws CommandExecutionException {
        String username = AlertMeApplication.getApplication(ctx).getUserManager().getUsername();
        // The caller's bundle is modified in place, so the username key stays on it after the
        // call.
        requestBundle.putString("username", username);
        BaseResource resource = createResource(ctx);
        return resource.post(requestBundle);

    }

        @Override
        public Bundle executeTestDrive(Context ctx, Bundle requestBundle) {
        // Test drive passes the request straight to TestDriveUtil without a Context.
        return TestDriveUtil.setCareTestDriveData(requestBundle);
    }

}
