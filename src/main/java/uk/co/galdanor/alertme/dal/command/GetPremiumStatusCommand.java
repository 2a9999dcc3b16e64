/*
 * Reads the user's premium flag from the premium resource, or from canned test-drive data, and
 * syncs it into the user manager. Both paths share processGetResult, so test drive also updates
 * the stored flag.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.PremiumResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetPremiumStatusCommand extends BaseCommand {

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        String userName = AlertMeApplication.getApplication(context).getUserManager().getUsername();

        extras.putString("username", userName);

        Bundle getResult = new PremiumResource(context).get(extras);

        return processGetResult(context, getResult);

    }

    /**
     * On success it writes the new flag only when it differs and adds "old_is_premium", so the
     * caller can compare the two. For example, old false with is_premium true means an upgrade. On
     * error the bundle is returned untouched and has no "old_is_premium" key.
     */
    private Bundle processGetResult(Context context, Bundle getResult){

        if (!getResult.getBoolean(DALConstants.PARAM_ERROR)) {

            boolean data = getResult.getBoolean("is_premium");
            UserManager userManager = AlertMeApplication.getApplication(context).getUserManager();
            boolean oldValue = userManager.isPremium();

            if (oldValue != data) {

                userManager.setPremium(data);

            }

            getResult.putBoolean("old_is_premium", oldValue);

        }

        return getResult;
    }

    @Override
    public Bundle executeTestDrive(Context context, Bundle extras) {

        return processGetResult(context, TestDriveUtil.getPremiumStatus());

    }

}
