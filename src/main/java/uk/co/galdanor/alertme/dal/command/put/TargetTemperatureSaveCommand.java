/*
 * Saves a target temperature through HeatingResource; updateBundle writes
 * HeatingResource.PUT_TARGET_TEMPERATURE under the "type" key of the request Bundle.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HeatingResource;

public class TargetTemperatureSaveCommand extends AbstractPutCommand {

	@Override
	protected BaseResource createResource(Context context) {
		return new HeatingResource(context);
	}

	@Override
	protected void updateBundle(Bundle bundle) {
		bundle.putInt("type", HeatingResource.PUT_TARGET_TEMPERATURE);
	}
	
}
