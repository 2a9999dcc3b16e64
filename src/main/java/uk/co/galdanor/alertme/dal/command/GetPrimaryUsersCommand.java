/*
 * Loads primary-user entries from the primary users resource, or from canned test-drive data, and
 * mirrors their user ids and hub names into the user manager along with a has-hubs flag. A
 * secondary account outside test drive instead gets a single hub built from the primary user id
 * and hub name already stored. The returned bundle carries only two flags: whether hubs exist and
 * whether the stored lists changed.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.PrimaryUsersResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetPrimaryUsersCommand extends BaseCommand {
    
    public static final String HAS_HUBS_KEY = "has_hubs";
    public static final String HUBS_UPDATED_KEY = "hubs_updated";


    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        UserManager userManager = AlertMeApplication.getApplication(context).getUserManager();

        final String userName = userManager.getUsername();

        extras.putString("username", userName);

        final Bundle getResult = new PrimaryUsersResource(context).get(extras);

        return processGetResult(context, getResult);

    }

    private Bundle processGetResult(Context context, Bundle getResult){
        
        UserManager userManager = AlertMeApplication.getApplication(context).getUserManager();

        final boolean error = getResult.getBoolean(DALConstants.PARAM_ERROR);

        final boolean isSecondaryHub = !userManager.isTestDrive() && !userManager.isPrimary();

        // The result is flattened. "primary_users.count" gives the count, and entry i sits under
        // "primary_users.i.user_id" and "primary_users.i.hub_name". A missing count reads as 0 and
        // gives empty arrays.
        int primaryCount = getResult.getInt("primary_users.count", 0);

        boolean hasHubs = !error && primaryCount != 0;

        // This is set even when the request failed; a failed request counts as no hubs unless the
        // account is secondary.
        userManager.setHasHubs(isSecondaryHub || hasHubs);

        int offset = 0;

        String[] ids = new String[primaryCount + offset];
        String[] names = new String[primaryCount + offset];

        String prefix;
        for (int i = 0; i < primaryCount; i++) {

            prefix = "primary_users." + i + ".";
            ids[i + offset] = getResult.getString(prefix + "user_id");
            names[i + offset] = getResult.getString(prefix + "hub_name");

        }

        if (isSecondaryHub) {

            // secondary basic account
            String[] idsNew = new String[1];
            idsNew[0] = String.valueOf(userManager.getPrimaryUserId());
            names = new String[1];
            names[0] = userManager.getPrimaryHubName();
            ids = idsNew;

        }

        // Arrays.equals compares element by element, so a reordered list counts as a change;
        // stored ids {"1","2"} against fetched {"2","1"} mark hubs as updated. After an error on a
        // non-secondary account both flags stay false and the stored lists are left alone.
        final boolean hasHubIdsChanged = (!error || isSecondaryHub) && !Arrays.equals(userManager.getHubIds(), ids);
        final boolean hasNamesChanged = (!error || isSecondaryHub) && !Arrays.equals(userManager.getHubNames(), names);

        //check if the back-end returned an updated hubId list
        if(hasHubIdsChanged)
            userManager.setHubIds(ids);
        //check if the back-end returned an updated hubName list
        if(hasNamesChanged)
            userManager.setHubNames(names);

        //the result Bundle indicates whether the user has hubs and whether they were updated
        final Bundle bundle = new Bundle();
        bundle.putBoolean(HAS_HUBS_KEY, isSecondaryHub || hasHubs);
        bundle.putBoolean(HUBS_UPDATED_KEY, hasHubIdsChanged || hasNamesChanged);

        return bundle;

    }
    
    @Override
    public Bundle executeTestDrive(Context context, Bundle extras) {
        
        return processGetResult(context, TestDriveUtil.getPrimaryUsers(context));
        
    }

}
