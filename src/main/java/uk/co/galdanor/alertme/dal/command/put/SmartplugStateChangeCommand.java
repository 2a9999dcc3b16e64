/*
 * Changes an appliance's state through AppliancesResource; in test-drive mode it picks one state
 * value from the Bundle, stores it locally through TestDriveUtil and returns an empty Bundle.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class SmartplugStateChangeCommand extends AbstractPutCommand {

	@Override
	protected BaseResource createResource(Context context) {
		return new AppliancesResource(context);
	}

	@Override
	public Bundle executeTestDrive(final Context context, final Bundle bundle) {
		// Keys are checked in the order onOffState, blindState, isLocked, so the first one present
		// wins and state stays null if none is. A lock flag becomes the text "true" or "false".
		String state = null;
		if (bundle.containsKey("onOffState")) {
			state = bundle.getString("onOffState");
		} else if (bundle.containsKey("blindState")) {
			state = bundle.getString("blindState");
		} else if (bundle.containsKey("isLocked")) {
			state = String.valueOf(bundle
					.getBoolean("isLocked"));
		}
		String deviceId = bundle.getString("deviceId");
		TestDriveUtil.setApplianceState(context, deviceId, state, false);
		return new Bundle();
	}

}
