/*
 * Fetches the current user's widget subscriptions from the widgets resource after adding the
 * username to the caller's extras. In test drive it returns canned subscription data and makes no
 * request.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.dao.resources.users.WidgetsResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetWidgetsSubscriptionCommand extends BaseCommand {

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        String userName = AlertMeApplication.getApplication(context).getUserManager().getUsername();

        extras.putString("username", userName);

        return new WidgetsResource(context).get(extras);

    }

    @Override
    public Bundle executeTestDrive(Context context, Bundle extras) {

        return TestDriveUtil.createSubscriptionTestDriveData();

    }

}
