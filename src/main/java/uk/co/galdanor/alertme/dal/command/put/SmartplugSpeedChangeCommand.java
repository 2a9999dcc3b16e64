/*
 * Sends an appliance speed change through AppliancesResource; in test-drive mode it instead
 * records the speed locally through TestDriveUtil and returns an empty Bundle.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class SmartplugSpeedChangeCommand extends AbstractPutCommand {

	@Override
	protected BaseResource createResource(Context context) {
		return new AppliancesResource(context);
	}

	@Override
	public Bundle executeTestDrive(final Context context, final Bundle bundle) {
		// Both values are read as strings, and a missing key gives null, which is passed on
		// unchanged.
		String deviceId = bundle.getString("deviceId");
		String speed = bundle.getString("speed");
		TestDriveUtil.setApplianceSpeed(context, deviceId, speed, false);
		return new Bundle();
	}
}
