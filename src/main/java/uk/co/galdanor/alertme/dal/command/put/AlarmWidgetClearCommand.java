/*
 * Clears the alarm by posting the request, with the current username added, to an AlarmResource.
 * Unlike the put commands it uses post and has no request or result hooks. Test drive delegates to
 * TestDriveUtil.clearAlarm.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AlarmResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class AlarmWidgetClearCommand extends BaseCommand {

    private ThreadLocal<Context> mContextHolder = new ThreadLocal<Context>();

    protected BaseResource createResource(Context ctx) {
        return new AlarmResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle aRequestBundle) throws CommandExecutionException {
        // Set before any work and removed in finally, so the Context is held only while execute
        // runs on this thread.
        mContextHolder.set(ctx);
        Bundle result;
        try {
            String username = AlertMeApplication.getApplication(ctx).getUserManager().getUsername();
            // The caller's bundle is modified in place, so the username key stays on it
            // afterwards.
            aRequestBundle.putString("username", username);
            BaseResource resource = createResource(ctx);
            result = resource.post(aRequestBundle);
        } catch (Throwable th) {
            throw new CommandExecutionException("Failed executing command.", th);
        } finally {
            mContextHolder.remove();
        }
        return result;
    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        return TestDriveUtil.clearAlarm(ctx);
    }
}
