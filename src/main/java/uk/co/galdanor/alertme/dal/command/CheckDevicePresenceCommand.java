/*
 * Reports, for each requested device type, whether the device of that type is present, returning a
 * bundle that maps each type name to a boolean. With no devices cache it returns an empty bundle
 * and makes no lookup. Otherwise it resolves each type to a device id through the cache and reads
 * the "presence" flag from that device's status in the devices resource.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.DevicesInfoCache;
import uk.co.galdanor.alertme.dal.dao.resources.DevicesResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class CheckDevicePresenceCommand extends BaseCommand {

    public static final String DEVICE_TYPES = "devices";

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        Bundle res;

        // if no cache -> no devices present
        if (!DevicesInfoCache.hasCache(context)) {

            res = new Bundle();
            
        } else {

            String userName = AlertMeApplication.getApplication(context).getUserManager().getUsername();
            String hubId = AlertMeApplication.getApplication(context).getUserManager().getHub();

            String[] deviceTypes = extras.getStringArray(DEVICE_TYPES);

            res = new Bundle();

            String deviceId;
            // The caller's extras are reused and overwritten on each pass, so after the loop they
            // hold the parameters of the last type.
            for (String deviceType : deviceTypes) {

                deviceId = DevicesInfoCache.getDeviceIdByType(context, deviceType).getDeviceId();
                extras.putString("hubId", hubId);
                extras.putString("deviceType", deviceType);
                extras.putString("deviceId",
                        deviceId);
                extras.putString("username", userName);
                extras.putInt("type", DevicesResource.DEVICE_STATUS);

                res.putBoolean(deviceType, new DevicesResource(context).get(

                        extras).getBoolean("presence"));

            }

        }
        
        return res;
    }

}
