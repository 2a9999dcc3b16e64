/*
 * Builds requests for the /water endpoint. GET requests go out as the chained builder produces
 * them. PUT requests use the TYPE value in the parameter bundle to choose a selected-device,
 * on/off, mode or target-temperature change for the device under "id". Responses go through the
 * parent class unchanged. The enums give modes, message icons, water levels, device states and
 * health states as named values, and MessageIcon.getIcon maps a string onto one of the icons.
 */
package com.zenmetix.iris.widgets.dal.resources;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.BaseWidgetsResource;

public class WaterHeaterResource extends BaseWidgetsResource {

    public static final String WATERHEATER = "waterheater";
    public static final String ON_OFF_STATE = "onOffState";
    public static final String HEALTH_STATE = "healthState";
    public static final String HEALTH_STATE_MESSAGE = "healthStateMessage";

    public static final String CURRENT = "current";
    public static final String MODE = "mode";
    public static final String TARGET_TEMPERATURE = "targetTemperature";

    public static final String DEVICES = "devices";
    public static final String DEVICE_STATE = "deviceState";
    public static final String TEMPERATURE_UNIT = "temperatureUnit";
    public static final String TEMPERATURE = "temperature";
    public static final String DEVICE_ID = "deviceId";
    public static final String TYPE = "type";
    /**
     * These states are lower-case, but preparePutRequest upper-cases them, so the server receives
     * "ON" or "OFF".
     */
    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";
    /**
     * Path elements for PUT requests. /:id is filled with the device id taken from the bundle's
     * "id" entry.
     */
    public static final String DATA_URI_ON_OFF_STATE = "/onOffState";
    public static final String DATA_URI_DEVICE_ID = "/:id";
    public static final String DATA_URI_MODE = "/mode";
    public static final String DATA_URI_TARGET_TEMPERATURE = "/targetTemperature";

    public static final String DATA_URI = "/water";
    public static final String DEVICES_COUNT = "devices.count";
    public static final String SCHEDULE = "schedule";
    public static final String DATA_URI_SELECTED_DEVICE = "/selectedDevice";
    public static final String WATER_HEATER = "WATER_HEATER";
    public static final String MIN_TEMPERATURE = "minTemperature";
    public static final String HOT_WATER_LEVEL = "hotWaterLevel";
    public static final String FLOWRATE = "flowRate";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ICON = "messageIcon";
    public static final String CODE = "code";
    public static final String NEXT_EVENT = "nextEvent";
    public static final String NEXT = "next";
    public static final String TIME = "time";
    public static final String START = "start";
    public static final String END = "end";
    public static final String USEDTODAY = "usedToday";
    public static final String USEDAVERAGE = "usedAverage";
    public static final String WATER_SOFTENER = "WATER_SOFTENER";
    public static final String MAX_TEMPERATURE = "maxTemperature";
    public static final String REGENTIME = "regenTime";
    public static final String SALTLEVEL = "saltLevel";
    public static final String RESINALERT = "resinAlert";
    public static final String SETPOINT = "setpoint";
    public static final String FAILURES = "failures";
    public static final String FAILURES_COUNT = "failures.count";
    public static final String BYPASS_INTERVALS = "bypassIntervals";
    public static final String BYPASS_INTERVALS_COUNT = "bypassIntervals.count";
    public static final String SELECTED_DEVICE = "selectedDevice";
    public static final String FAULT = "fault";

    /**
     * Values of the TYPE bundle entry. A missing TYPE reads as 0 through Bundle.getInt, so it
     * selects PUT_SELECTED_CONTROLLER.
     */
    public static final int PUT_SELECTED_CONTROLLER = 0;
    public static final int PUT_ON_OFF_STATE = 1;
    public static final int PUT_MODE = 2;
    public static final int PUT_TARGET_TEMPERATURE = 3;

    public WaterHeaterResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        int requestType = parameters.getInt(TYPE);
        String id = parameters.getString("id");
        switch (requestType) {
            case PUT_ON_OFF_STATE:
                boolean isOn = parameters.getBoolean(ON_OFF_STATE);
                String onOffState = isOn ? STATE_ON : STATE_OFF;
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_ON_OFF_STATE)
                        .addRequestParameter(ON_OFF_STATE, onOffState.toUpperCase());
                break;
            // Selecting a device sends its id as the deviceId request parameter instead of placing
            // it in the path.
            case PUT_SELECTED_CONTROLLER:
                chainedBuilder.addRequestParameter(DEVICE_ID, id)
                        .addPathElement(DATA_URI_SELECTED_DEVICE);
                break;
            // Unlike the on/off state, the mode string is sent exactly as the bundle holds it,
            // with no upper-casing.
            case PUT_MODE:
                String mode = parameters.getString(MODE);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_MODE)
                        .addRequestParameter(MODE, mode);
                break;
            // Both the unit string and the integer temperature are sent as request parameters. For
            // example, unit "C" and 55 give temperatureUnit=C and temperature=55, and a missing
            // temperature is sent as "0".
            case PUT_TARGET_TEMPERATURE:
                String temperatureUnit = parameters.getString(TEMPERATURE_UNIT);
                int temperature = parameters.getInt(TEMPERATURE);
                chainedBuilder.addPathElement(DATA_URI_DEVICE_ID)
                        .addPathParameter("id", id)
                        .addPathElement(DATA_URI_TARGET_TEMPERATURE)
                        .addRequestParameter(TEMPERATURE_UNIT, temperatureUnit)
                        .addRequestParameter(TEMPERATURE, String.valueOf(temperature));
                break;
            // Unknown types add nothing, and the builder is built as it stands.
            default:
                break;
        }

        return chainedBuilder.build();
    }

    /**
     * Both process methods pass straight through to the parent class.
     */
    @Override
    protected Bundle processGetResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        return super.processGetResponse(statusCode, response, parameters);
    }

    @Override
    protected Bundle processPutResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        return super.processPutResponse(statusCode, response, parameters);
    }

    public enum WaterHeaterMode {
        SCHEDULE, HOLD, ENERGY_SMART
    }

    public enum MessageIcon {
        CLOCK, CROSS, WARNING, HOME, AWAY;

        /**
         * Returns null for a null or empty string. Otherwise Enum.valueOf needs the exact constant
         * name, so "HOME" gives HOME while "home" or any unknown name throws
         * IllegalArgumentException.
         */
        public static MessageIcon getIcon(String string) {
            return TextUtils.isEmpty(string) ? null : valueOf(string);
        }
    }


    /**
     * Hot water level as one of three named steps.
     */
    public enum WaterHeaterHotWaterLevel {
        LOW, MEDIUM, HIGH
    }

    public enum WaterHeaterDeviceState {
        HEATING(), IDLE(), FAULT(), UNKNOWN();
    }

    /**
     * Several names here also appear in WaterSoftenerHealthState, but the two enums are separate
     * types, so their values are never equal to each other.
     */
    public enum WaterHeaterHealthState {
        OK, HEALTH_STATE_GRID_DISABLED, HEALTH_STATE_SEARCHING, HEALTH_STATE_FAULT, HEALTH_STATE_LOW_TARGET_TEMPERATURE,
        HEALTH_STATE_HOT_WATER_AVAILABLE, HEALTH_STATE_LIMITED_HOT_WATER, HEALTH_STATE_WATER_LEVEL_UNKNOWN, HEALTH_STATE_OPERATIONAL,
        HEALTH_STATE_RECHARGING;
    }

    public enum WaterSoftenerHealthState {
        HEALTH_STATE_SEARCHING, HEALTH_STATE_FAULT, HEALTH_STATE_OPERATIONAL, HEALTH_STATE_RECHARGING;
    }

}
