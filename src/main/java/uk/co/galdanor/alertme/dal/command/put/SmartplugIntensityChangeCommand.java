/*
 * Changes a smart plug's intensity through the AbstractPutCommand flow against an
 * AppliancesResource. In test drive it applies the value to the simulated appliance and returns an
 * empty Bundle.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class SmartplugIntensityChangeCommand extends AbstractPutCommand {

    @Override
    protected BaseResource createResource(Context ctx) {
        return new AppliancesResource(ctx);
    }

    @Override
    public Bundle executeTestDrive(Context context, Bundle requestBundle) {
        // Keys here are plain 'deviceId' and 'intensity', not suffixed like the climate requests.
        String deviceID = requestBundle.getString("deviceId");
        String modeKey = "intensity";
        String percentage = requestBundle.getString(modeKey);
        // The intensity is a string parsed with parseInt, so '50' gives 50; a missing or
        // non-integer value throws NumberFormatException.
        TestDriveUtil.setApplianceIntensity(context,deviceID, Integer.parseInt(percentage),false);
        return new Bundle();
    }
}
