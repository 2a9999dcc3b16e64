/*
 * Changes the heating target mode by running the AbstractPutCommand flow against a
 * HeatingResource. updateBundle sets 'type' to PUT_TARGET_MODE and overwrites any type the caller
 * supplied.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HeatingResource;

public class HeatingModeChangeCommand extends AbstractPutCommand {

    @Override
    protected BaseResource createResource(Context ctx) {
        return new HeatingResource(ctx);
    }

    @Override
    protected void updateBundle(Bundle requestBundle) {
        // add mode information into the request
        requestBundle.putInt("type", HeatingResource.PUT_TARGET_MODE);
    }

}
