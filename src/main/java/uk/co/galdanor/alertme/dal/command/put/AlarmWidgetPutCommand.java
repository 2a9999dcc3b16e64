/*
 * Changes the alarm mode through the AbstractPutCommand flow against an AlarmResource. It then
 * copies the request's 'now' flag onto the response, so callers can read back the flag they sent.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AlarmResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class AlarmWidgetPutCommand extends AbstractPutCommand {

    public static final String CHECK_STATE = "checkState";
    public static final String SET_NOW = "now";

    @Override
    protected BaseResource createResource(Context ctx) {
        return new AlarmResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle aRequestBundle) throws CommandExecutionException {
        return super.execute(ctx, aRequestBundle);
    }

    @Override
    protected void updateResult(Context context, Bundle pResult, Bundle pRequest) {
        super.updateResult(context, pResult, pRequest);
        // getBoolean returns false when the request had no 'now' key, so the response always
        // carries SET_NOW.
        pResult.putBoolean(SET_NOW, pRequest.getBoolean(SET_NOW));

    }

    @Override
    public Bundle executeTestDrive(Context ctx, Bundle aRequestBundle) {
        // Test drive reads the same 'mode' and 'now' keys, and the literal 'now' equals SET_NOW.
        return TestDriveUtil.setAlarmState(ctx, aRequestBundle.getString("mode"), aRequestBundle.getBoolean("now"), false);
    }
}
