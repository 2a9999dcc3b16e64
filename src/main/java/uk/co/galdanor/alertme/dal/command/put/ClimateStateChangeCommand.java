/*
 * Sends climate-control changes through the AbstractPutCommand flow against a ClimateResource, and
 * provides static factories that build the request Bundles. Each request carries an int 'type'
 * that selects the change. Every request except the filter-date one also carries a 'device_id',
 * and its value sits under a key made of a prefix plus that device id. executeTestDrive reverses
 * this encoding: it reads 'type' and 'device_id', rebuilds the same key and applies the value to
 * the simulated thermostat in TestDriveUtil.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class ClimateStateChangeCommand extends AbstractPutCommand {

    @Override
    protected BaseResource createResource(Context ctx) {
        return new ClimateResource(ctx);
    }


    @Override
    public Bundle executeTestDrive(Context context, Bundle requestBundle) {
        // A 'type' matched by no case leaves the simulation unchanged, and an empty Bundle is
        // still returned.
        int type = requestBundle.getInt("type");
        // For the filter-date request there is no device_id and deviceID is null, but that case
        // never builds a key.
        String deviceID = requestBundle.getString("device_id");
        String modeKey;
        switch (type) {
            case ClimateResource.PUT_AC_MODE:
                // For example, device 'd1' gives 'moded1', the key createForAcMode writes.
                modeKey = "mode" + deviceID;
                String newMode = requestBundle.getString(modeKey);
                TestDriveUtil.setThermostatMode(context, newMode);
                break;
            case ClimateResource.PUT_FAN_MODE:
                modeKey = "fanMode" + deviceID;
                TestDriveUtil.setThermostatFanMode(context, requestBundle.getString(modeKey), false);
                break;
            case ClimateResource.PUT_CONTROL_MODE:
                modeKey = "control" + deviceID;
                TestDriveUtil.setThermostatControl(context, requestBundle.getString(modeKey), false);
                break;
            case ClimateResource.PUT_ON_OFF_STATE:
                modeKey = "onOffState" + deviceID;
                // getBoolean yields false when the key is missing, and that false is passed on.
                TestDriveUtil.setThermostatIsOn(requestBundle.getBoolean(modeKey));
                break;
            case ClimateResource.PUT_TARGET_TEMPERATURE:
                modeKey = "targetTemperature" + deviceID;
                // The temperature travels as a String and is parsed here, so '21' becomes 21. A
                // decimal string such as '21.5', or a missing key, throws NumberFormatException
                // out of executeTestDrive.
                int newTarget = Integer.valueOf(requestBundle.getString(modeKey));
                // 'target' is a plain key written by createForTargetTemperature, not suffixed with
                // the device id.
                TestDriveUtil.setThermostatTargetTemperature(newTarget, requestBundle.getString("target"));
                break;
            case ClimateResource.PUT_TARGET_TEMPERATURES:
                // Both setpoints of a dual request are applied in order, heat then cool, and each
                // is parsed the same way as the single target.
                modeKey = "heatTargetTemperature" + deviceID;
                newTarget = Integer.valueOf(requestBundle.getString(modeKey));
                TestDriveUtil.setThermostatTargetTemperature(newTarget, "heat");
                modeKey = "coolTargetTemperature" + deviceID;
                newTarget = Integer.valueOf(requestBundle.getString(modeKey));
                TestDriveUtil.setThermostatTargetTemperature(newTarget, "cool");
                break;
            case ClimateResource.PUT_FILTERDATE:
                // No value is read because this request carries only its type.
                TestDriveUtil.setThermostatIsNewFilter(true);
                break;
        }
        return new Bundle();
    }

    /**
     * The mode goes under 'mode' plus deviceId, and executeTestDrive rebuilds that key from
     * 'device_id'.
     */
    public static Bundle createForAcMode(String mode, String deviceId) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_AC_MODE);
        b.putString("mode" + deviceId, mode);
        b.putString("device_id", deviceId);
        return b;
    }

    public static Bundle createForFanMode(String mode, String deviceId) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_FAN_MODE);
        b.putString("fanMode" + deviceId, mode);
        b.putString("device_id", deviceId);
        return b;
    }

    public static Bundle createForControlMode(String mode, String deviceId) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_CONTROL_MODE);
        b.putString("control" + deviceId, mode);
        b.putString("device_id", deviceId);
        return b;
    }

    /**
     * Besides the suffixed temperature, this sends 'temperatureUnit', 'target' and 'clipping'
     * under plain keys; only 'target' is read back by executeTestDrive.
     */
    public static Bundle createForTargetTemperature(String temperature, String tempUnit, String deviceId, boolean clipping, String target) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_TARGET_TEMPERATURE);
        b.putString("targetTemperature" + deviceId, temperature);
        b.putString("temperatureUnit", tempUnit);
        b.putString("target", target);
        b.putString("device_id", deviceId);
        b.putBoolean("clipping", clipping);
        return b;
    }

    /**
     * Single-setpoint variant that uses the same 'coolTargetTemperature' key as the dual request
     * but its own type constant.
     */
    public static Bundle createForTargetCoolTemperatures(String temperature, String tempUnit, String deviceId, boolean clipping) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_TARGET_COOL_TEMPERATURES);
        b.putString("coolTargetTemperature" + deviceId, temperature);
        b.putString("temperatureUnit", tempUnit);
        b.putString("device_id", deviceId);
        b.putBoolean("clipping", clipping);
        return b;
    }

    /**
     * Heat counterpart of the single cool request, using the 'heatTargetTemperature' key with its
     * own type constant.
     */
    public static Bundle createForTargetHeatTemperatures(String temperature, String tempUnit, String deviceId, boolean clipping) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_TARGET_HEAT_TEMPERATURES);
        b.putString("heatTargetTemperature" + deviceId, temperature);
        b.putString("temperatureUnit", tempUnit);
        b.putString("device_id", deviceId);
        b.putBoolean("clipping", clipping);
        return b;
    }

    /**
     * Both keys share the device suffix, so device 'd1' gives 'heatTargetTemperatured1' and
     * 'coolTargetTemperatured1'.
     */
    public static Bundle createForTargetTemperatures(String heatTemperature, String coolTemperature, String tempUnit, String deviceId, boolean clipping) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_TARGET_TEMPERATURES);
        b.putString("heatTargetTemperature" + deviceId, heatTemperature);
        b.putString("coolTargetTemperature" + deviceId, coolTemperature);
        b.putString("temperatureUnit", tempUnit);
        b.putString("device_id", deviceId);
        b.putBoolean("clipping", clipping);
        return b;
    }


    /**
     * The state is stored as a boolean, unlike the string-valued mode and temperature keys.
     */
    public static Bundle createForOnOffState(boolean onOffState, String deviceId) {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_ON_OFF_STATE);
        b.putBoolean("onOffState" + deviceId, onOffState);
        b.putString("device_id", deviceId);
        return b;
    }

    /**
     * Only the type is set, with no device_id or value.
     */
    public static Bundle createForFilterdate() {
        Bundle b = new Bundle();
        b.putInt("type", ClimateResource.PUT_FILTERDATE);
        return b;
    }



}
