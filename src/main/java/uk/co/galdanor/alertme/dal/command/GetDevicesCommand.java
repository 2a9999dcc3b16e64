/*
 * Fetches the device list and the voice-control device data for the current user and merges them
 * into one bundle. The voice-control JSON is kept raw under "me3" and also parsed into a
 * parcelable device list under "me3DataDevices". The merged bundle goes into the devices cache
 * only when no error was flagged.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.DevicesInfoCache;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.DevicesResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.VoiceControlResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetDevicesCommand extends BaseCommand{

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        String userName = AlertMeApplication.getApplication(context).getUserManager().getUsername();
        String hubId = AlertMeApplication.getApplication(context).getUserManager().getHub();

        extras.putString("username", userName);
        extras.putString("hubId", hubId);

        Bundle devices = new DevicesResource(context).get(extras);
        Bundle me3 = new VoiceControlResource(context).get(extras);
        try {
            // A parse failure is swallowed, so "me3DataDevices" is simply absent while the raw
            // string is still added below.
            devices.putBundle("me3DataDevices", processMe3DeviceList(me3.getString("me3")));
        } catch (JSONException e) {
            // we can ignore this, because we won't have a list of ME3 devices
            e.printStackTrace();
        }
        devices.putString("me3", me3.getString("me3"));

        // Caching happens only when the devices resource did not flag an error; the bundle is
        // returned either way.
        if(!devices.getBoolean(DALConstants.PARAM_ERROR))
            DevicesInfoCache.storeDevicesData(context, devices);

        return devices;
    }
    
    /**
     * Expects an object whose "devices" array holds entries with "id", "type" and "name" strings,
     * and turns each entry into a DevicesResource.Device. A null or empty input yields a bundle
     * holding an empty list; a missing field or malformed text throws JSONException. For example,
     * {"devices":[{"id":"a","type":"t","name":"n"}]} gives a one-item list under "devices".
     */
    protected Bundle processMe3DeviceList(final String me3DeviceListJson) throws JSONException {
        final Bundle me3devices = new Bundle();

        final JSONArray me3DevicesArray;

        if(TextUtils.isEmpty(me3DeviceListJson)) {
            // empty array
            me3DevicesArray = new JSONArray();
        } else {
            // we have an json array to parse
            final JSONObject deviceObject = new JSONObject(me3DeviceListJson);
            me3DevicesArray = deviceObject.getJSONArray("devices");
        }

        final ArrayList<DevicesResource.Device> me3DeviceArray = new ArrayList<DevicesResource.Device>();

        for (int i = 0, me3DevicesArrayLength = me3DevicesArray.length(); i < me3DevicesArrayLength; i++) {
            final JSONObject object = me3DevicesArray.getJSONObject(i);

            final String alertmeId = object.getString("id");
            final String deviceType = object.getString("type");
            final String name = object.getString("name");

            final DevicesResource.Device me3Device = new DevicesResource.Device(alertmeId, deviceType, name);
            me3DeviceArray.add(me3Device);
        }

        me3devices.putParcelableArrayList("devices", me3DeviceArray);

        return me3devices;
    }
}
