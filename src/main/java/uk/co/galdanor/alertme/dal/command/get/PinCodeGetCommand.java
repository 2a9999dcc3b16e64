/*
 * Reads settings through a SettingsResource and returns them as a fresh Bundle. The class extends
 * BaseCommand directly rather than the get-command base class, and execute does no caching of its
 * own.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;

import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.SettingsResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class PinCodeGetCommand extends BaseCommand {

    protected BaseResource createResource(Context ctx) {
        return new SettingsResource(ctx);
    }

    @Override
    public Bundle execute(Context ctx, Bundle requestBundle) throws CommandExecutionException {
        BaseResource resource = createResource(ctx);
        Bundle bundle = resource.get(requestBundle);
        Bundle responseBundle = new Bundle();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            // Every value is read with getString, so a value of any other type arrives as null
            // under its key: all keys are copied, but only string content survives.
            responseBundle.putString(key, bundle.getString(key));
        }
        return responseBundle;
    }

}
