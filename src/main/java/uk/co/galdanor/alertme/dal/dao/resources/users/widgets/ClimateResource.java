/*
 * Builds thermostat requests on the /climate resource and turns the server's JSON replies into
 * flat Bundles. The caller puts an int under "type" in the request Bundle. prepareGetRequest and
 * preparePutRequest use it to add path elements and parameters to the chained builder, reading
 * per-device values stored under a property name joined to the device id. processGetResponse
 * checks the reply, picks a parse type from the same "type" and calls parseResponse, which lists
 * devices and, through parseThermostat, writes one thermostat's fields under a key prefix. Type
 * codes repeat between GET and PUT (GET_THERMOSTAT and PUT_ON_OFF_STATE are both 5), so a code
 * only has meaning together with the HTTP method it is sent with.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.AbstractDeviceComparator;
import uk.co.galdanor.alertme.dal.dao.AbstractEntity;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.utils.BundleUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class ClimateResource extends BaseWidgetsResource {

    public static enum ClimateMode {
        COOL, CLIMATE, HEAT, AUTO, UNKNOWN;

        /**
         * Maps a server mode string to a ClimateMode: "AUTO" becomes CLIMATE, any other name is
         * looked up with valueOf when HandyUtils.isEnumContains accepts it, and everything else
         * becomes UNKNOWN. Because "AUTO" is caught first, this method never returns the AUTO
         * constant.
         */
        public static ClimateMode getMode(String val) {
            ClimateMode mode;
            if (AUTO.name().equals(val)) {
                mode = CLIMATE;
            } else {
                mode = HandyUtils.isEnumContains(ClimateMode.class, val)?ClimateMode.valueOf(val):UNKNOWN;
            }
            return mode;
        }
    }

    public static enum FanMode {
        ON, AUTO, CIRCULATE, SCHEDULE,
    }

    /**
     * Control-state names kept as plain string constants rather than as an enum.
     */
    public static class ClimateStatus {
        public static final String AUTO = "AUTO";
        public static final String MANUAL = "MANUAL";
        public static final String OFF = "OFF";
        public static final String OVERRIDE = "OVERRIDE";
        public static final String PRESENCE = "PRESENCE";
        public static final String SCHEDULE = "SCHEDULE";
    }
    
    /**
     * Device list entry built by parseResponse from one key of the "devices" object; the key
     * becomes the id, and humidity is "" rather than null when the server sends none.
     */
    public static class ThermostatDevice extends AbstractEntity  {
        private final String humidity;

        public String getHumidity() {
            return humidity;
        }

        public ThermostatDevice(final String id, final String name, final String humidity) {
            super(id, name);
            this.humidity = humidity;
        }
    }
    
    public static final String TAG = "ClimateResource";

    private static final String DATA_URI_DEFAULT = "/climate";
    private static final String DATA_URI_SELECT = "/selectedDevice";
    private static final String DATA_URI_DEVICE_ID = "/:id";
    private static final String DATA_URI_ON_OFF_STATE = "/onOffState";
    private static final String DATA_URI_CONTROL = "/control";
    private static final String DATA_URI_MODE = "/mode";
    private static final String DATA_URI_FAN_MODE = "/fanMode";
    private static final String DATA_URI_FILTERDATE = "/filterdate";

    /**
     * GET type codes read from the request's "type". PARSE_THERMOSTAT shares the value 1 with
     * GET_DEFAULT, but it is a parse type passed to parseResponse, not a request type.
     */
    public static final int GET_DEFAULT = 1;
    public static final int PARSE_THERMOSTAT = 1;
    public static final int GET_THERMOSTAT = 5;

    /**
     * PUT type codes. Each one selects one branch of preparePutRequest.
     */
    public static final int PUT_CONTROL_MODE = 2;
    public static final int PUT_AC_MODE = 3;
    public static final int PUT_TARGET_TEMPERATURE = 4;
    public static final int PUT_ON_OFF_STATE = 5;
    public static final int PUT_FILTERDATE = 6;
    public static final int PUT_FAN_MODE = 7;
    public static final int PUT_SELECTED_DEVICE = 8;
    public static final int PUT_TARGET_TEMPERATURES = 9;
    public static final int PUT_TARGET_COOL_TEMPERATURES = 10;
    public static final int PUT_TARGET_HEAT_TEMPERATURES = 11;

    /**
     * Keys of the flattened device list written by parseResponse, for example "devices.count" and
     * "devices0.device_id".
     */
    public static final String DEVICES = "devices";
    public static final String DEVICES_COUNT = DEVICES + ".count";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_HUMIDITY = "device_humidity";
    public static final String THERMOSTATS = "thermostats";

    /**
     * Request Bundle key holding the prefix under which a single thermostat's fields are stored;
     * processGetResponse copies its value into the JSON reply for parseResponse.
     */
    public static final String THERMOSTAT_KEY = "thermostat_key";
    public static final String SHADOW_PROGRESS = "shadow_progress";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TARGET = "target";
    public static final String PROPERTY_TEMPERATURE = "temperature";
    public static final String PROPERTY_CONTROL = "control";
    public static final String PROPERTY_MODE = "mode";
    public static final String PROPERTY_ON_OFF_STATE = "onOffState";
    public static final String PROPERTY_MESSAGE = "message";
    public static final String PROPERTY_MESSAGE_ICON = "messageIcon";
    public static final String PROPERTY_TARGET_TEMPERATURE = "targetTemperature";
    public static final String PROPERTY_MIN_TEMPERATURE = "minTargetTemperature";
    public static final String PROPERTY_MAX_TEMPERATURE = "maxTargetTemperature";
    public static final String PROPERTY_HUMIDITY = "humidity";
    public static final String PROPERTY_TEMPERATURE_UNIT = "temperatureUnit";
    public static final String PROPERTY_TEMPERATURE_RANGES = "temperatureRanges";
    public static final String PROPERTY_FILTER_ENABLED = "filter.enabled";
    public static final String PROPERTY_FILTER_STATE = "filter.state";
    public static final String PROPERTY_FILTER_DAYS = "filter.days";
    public static final String PROPERTY_FILTER_HOURS = "filter.hours";
    public static final String PROPERTY_FAN_MODE = "fanMode";
    public static final String PROPERTY_AVAILABLE_FAN_MODES = "availableFanModes";
    public static final String PROPERTY_STATE_ON = "on";
    public static final String PROPERTY_STATE_OFF = "off";
    public static final String PROPERTY_HEAT_TARGET_TEMPERATURE = "heatTargetTemperature";
    public static final String PROPERTY_COOL_TARGET_TEMPERATURE = "coolTargetTemperature";
    public static final String PROPERTY_CURRENT_TEMPERATURE = "currentTemperature";
    public static final String PROPERTY_THERMOSTAT_ID = "thermostatId";
    private static final String DATA_TEMPERATURE = "/targetTemperature";

    public static final Object INVALID_TEMPERATURE_SPECIFIED = "INVALID_TEMPERATURE_SPECIFIED";

    public static final String DEFAULT = "default";
    public static final String HEAT = "heat";
    public static final String COOL = "cool";
    public static final String MIN = "min";
    public static final String MAX = "max";
    /**
     * Boolean request flag. When it is true, the target-temperature PUT branches add the parameter
     * clipping=1.
     */
    public static final String CLIPPING = "clipping";

    @Override
    protected String getResourceBase() {
        return DATA_URI_DEFAULT;
    }

    public ClimateResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle data,
            BaseResource.RequestBuilder chainedBuilder) {
        // Only GET_THERMOSTAT narrows the request to one device, by appending /:id bound to the
        // DEVICE_ID value. Every other type, including GET_DEFAULT, sends the builder as it
        // already stands.
        int type = data.getInt("type");
        switch (type) {
        case GET_THERMOSTAT:
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", data.getString(DEVICE_ID));
            break;
        }
        return chainedBuilder.build();
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle data,
            BaseResource.RequestBuilder chainedBuilder) {
        int type = data.getInt("type");
        // Per-device values are read under the property name followed by this id. For example,
        // with deviceId "42" the new control mode is read from "control42".
        String deviceId = data.getString(DEVICE_ID);
        switch (type) {
        case PUT_CONTROL_MODE:
            final String control = PROPERTY_CONTROL + deviceId;
            // Each per-device branch starts with /:id bound to the device id and then adds the
            // property's own path element.
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_URI_CONTROL)
                    .addRequestParameter(PROPERTY_CONTROL, data.getString(control));
            break;
        case PUT_AC_MODE:
            String acModeKey = PROPERTY_MODE + deviceId;
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_URI_MODE)
                    .addRequestParameter(PROPERTY_MODE, data.getString(acModeKey));
            break;
        // Sends the per-device target as "temperature". "target" and "temperatureUnit" are read
        // without the device suffix, so they apply to whichever device this request names.
        case PUT_TARGET_TEMPERATURE:
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_TEMPERATURE)
                    .addRequestParameter(PROPERTY_TEMPERATURE, data.getString(PROPERTY_TARGET_TEMPERATURE + deviceId))
                    .addRequestParameter(PROPERTY_TARGET, data.getString(PROPERTY_TARGET))
                    .addRequestParameter(PROPERTY_TEMPERATURE_UNIT, data.getString(PROPERTY_TEMPERATURE_UNIT));
            // Bundle.getBoolean yields false for a missing key, so clipping is only sent when the
            // caller set the flag to true.
            if (data.getBoolean(CLIPPING)) {
                chainedBuilder.addRequestParameter("clipping", "1");
            }
            break;
        case PUT_ON_OFF_STATE:
            // Stored as a boolean and sent as the word "on" or "off". A missing entry reads as
            // false, so "off" is sent.
            boolean on = data.getBoolean(PROPERTY_ON_OFF_STATE + deviceId);
            String val = on?PROPERTY_STATE_ON:PROPERTY_STATE_OFF;
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_URI_ON_OFF_STATE)
                    .addRequestParameter(PROPERTY_ON_OFF_STATE, val);
            break;
        case PUT_FILTERDATE:
            // Filter-date updates carry no device id and no parameters; only the /filterdate path
            // element is added.
            chainedBuilder.addPathElement(DATA_URI_FILTERDATE);
            break;
        case PUT_FAN_MODE:
            // The fan mode is read under "fanMode" plus the id, but it is sent as the "mode"
            // parameter on the /fanMode path.
            final String fanMode = data.getString(PROPERTY_FAN_MODE + deviceId);
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_URI_FAN_MODE)
                    .addRequestParameter(PROPERTY_MODE, fanMode);
            break;
        case PUT_SELECTED_DEVICE:
            // Selection reads the plain "id" entry, not DEVICE_ID, and goes to /selectedDevice
            // without the /:id element.
            chainedBuilder.addRequestParameter(PROPERTY_THERMOSTAT_ID, data.getString("id")).addPathElement(
                    DATA_URI_SELECT);
            break;
        // Sets both heat and cool targets in one request on the /targetTemperature path, sent as
        // the "heat" and "cool" parameters.
        case PUT_TARGET_TEMPERATURES:
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_TEMPERATURE)
                    .addRequestParameter(HEAT, data.getString(PROPERTY_HEAT_TARGET_TEMPERATURE + deviceId))
                    .addRequestParameter(COOL, data.getString(PROPERTY_COOL_TARGET_TEMPERATURE + deviceId))
                    .addRequestParameter(PROPERTY_TEMPERATURE_UNIT, data.getString(PROPERTY_TEMPERATURE_UNIT));
            if (data.getBoolean(CLIPPING)) {
                chainedBuilder.addRequestParameter("clipping", "1");
            }
            break;
        // Same path as the combined case but carrying only the cool target; the heat-only case
        // below mirrors it with "heat".
        case PUT_TARGET_COOL_TEMPERATURES:
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_TEMPERATURE)
                    .addRequestParameter(COOL, data.getString(PROPERTY_COOL_TARGET_TEMPERATURE + deviceId))
                    .addRequestParameter(PROPERTY_TEMPERATURE_UNIT, data.getString(PROPERTY_TEMPERATURE_UNIT));
            if (data.getBoolean(CLIPPING)) {
                chainedBuilder.addRequestParameter("clipping", "1");
            }
            break;
        case PUT_TARGET_HEAT_TEMPERATURES:
            chainedBuilder.addPathElement(DATA_URI_DEVICE_ID).addPathParameter("id", deviceId)
                    .addPathElement(DATA_TEMPERATURE)
                    .addRequestParameter(HEAT, data.getString(PROPERTY_HEAT_TARGET_TEMPERATURE + deviceId))
                    .addRequestParameter(PROPERTY_TEMPERATURE_UNIT, data.getString(PROPERTY_TEMPERATURE_UNIT));
            if (data.getBoolean(CLIPPING)) {
                chainedBuilder.addRequestParameter("clipping", "1");
            }
            break;
        }
        // A type with no matching case builds the request from the builder unchanged.
        return chainedBuilder.build();
    }

    @Override
    protected Bundle processPutResponse(int responseType, String responseString,
            Bundle requestBundle) throws JSONException {
        return super.processPutResponse(responseType, responseString, requestBundle);
    }

    @Override
    protected Bundle processGetResponse(int responseType, String responseString,
            Bundle requestBundle) throws JSONException {
        Bundle result;
        // A reply that fails the validity or object check yields an error bundle instead of
        // throwing; JSONException can only come from the JSON parsing below.
        if (isResponseValid(responseString) && isResponseObject(responseString)) {
            JSONObject resultObject = new JSONObject(responseString);
            // A request without "type" is treated as GET_DEFAULT.
            int parseType = requestBundle.getInt("type", GET_DEFAULT);

            switch (parseType) {
            case ClimateResource.GET_DEFAULT:
                result = parseResponse(resultObject, PARSE_DEFAULT);
                break;
            case ClimateResource.GET_THERMOSTAT:
                // The caller's prefix is written into the JSON so that the PARSE_THERMOSTAT case
                // of parseResponse, which only receives the JSON, can read it back.
                resultObject.put(THERMOSTAT_KEY, requestBundle.getString(THERMOSTAT_KEY));
                result = parseResponse(resultObject, PARSE_THERMOSTAT);
                break;
            default:
                // Unknown types skip this class's parsing and use the inherited parseResponse.
                result = super.parseResponse(resultObject, PARSE_DEFAULT);
                break;
            }
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }
        return result;
    }

    @Override
    public Bundle parseResponse(JSONObject result, int parseType) throws JSONException {
        Bundle bundle = new Bundle();
        switch (parseType) {
        // Device-list parse: "devices" is an object keyed by device id. A missing or empty object
        // yields devices.count = 0 and nothing else.
        case 0:
            int devicesCount = 0;
            JSONObject devices = result.optJSONObject(DEVICES);
            if (devices != null) {
                devicesCount = devices.length();
            }
            bundle.putInt(DEVICES_COUNT, devicesCount);
            if (devicesCount != 0) {
                ArrayList<ThermostatDevice> savedDevices = new ArrayList<ThermostatDevice>(
                        devicesCount);
                Iterator<String> iterator = devices.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject device = devices.optJSONObject(key);
                    // getString throws JSONException when a device has no name, which aborts the
                    // whole parse. Humidity instead falls back to "" when it is absent or JSON
                    // null.
                    String name = device.getString(PROPERTY_NAME);
                    String humidity = "";
                    if (!device.isNull(PROPERTY_HUMIDITY)) {
                        humidity = device.getString(PROPERTY_HUMIDITY);
                    }
                    savedDevices.add(new ThermostatDevice(key, name, humidity));
                }
                // Sorting makes the index order follow AbstractDeviceComparator rather than the
                // order in which the keys were iterated.
                Collections.sort(savedDevices, new AbstractDeviceComparator());

                // Worked example: two devices give devices.count = 2, plus devices0.device_id,
                // devices0.device_name and devices0.device_humidity, and the same three keys under
                // devices1.
                for (int i = 0; i < devicesCount; i++) {
                    ThermostatDevice resultDevice = savedDevices.get(i);
                    String parentKey = DEVICES + i + ".";
                    bundle.putString(parentKey + DEVICE_ID, resultDevice.getId());
                    bundle.putString(parentKey + DEVICE_NAME, resultDevice.getName());
                    bundle.putString(parentKey + DEVICE_HUMIDITY, resultDevice.getHumidity());
                }
                // Reached only when devicesCount is at least 1, so this runs for exactly one
                // device. Its details are read from the top-level reply, not from the devices
                // entry, under the prefix "thermostats0.".
                if (devicesCount <= 1) {
                    bundle.putAll(parseThermostat(result, THERMOSTATS + 0 + "."));
                }
            }
            break;
        case PARSE_THERMOSTAT:
            // The prefix is the value processGetResponse injected. It is used exactly as given, so
            // it must already end with whatever separator the reader expects.
            String thermostatKey = result.getString(THERMOSTAT_KEY);
            bundle.putAll(parseThermostat(result, thermostatKey));
            break;
        }
        return bundle;
    }

    /**
     * Copies one thermostat's fields from the JSON into a Bundle, each key being parentKey
     * followed by the field name, for example "thermostats0.mode". Missing strings are stored as
     * null, missing booleans as false, and missing numbers as NaN from optDouble.
     */
    private Bundle parseThermostat(JSONObject thermostat, String parentKey) {
        Bundle result = new Bundle();
        // temperature unit
        JSONObject temperatureFormat = thermostat.optJSONObject("formatting");
        // Unit, currency and timezone keys are written only when a "formatting" object exists;
        // otherwise they are absent from the Bundle rather than null.
        if(temperatureFormat != null) {
            String tempUnit = temperatureFormat.optString(PROPERTY_TEMPERATURE_UNIT, null);
            result.putString(parentKey + "temperatureUnit", tempUnit);
            String currencyUnit = temperatureFormat.optString("currencyUnit", null);
            result.putString(parentKey + "currencyUnit", currencyUnit);
            String timezoneOffset = temperatureFormat.optString("timezoneOffset", null);
            result.putString(parentKey + "timezoneOffset", timezoneOffset);
        }
        boolean deviceAvailable = thermostat.optBoolean("deviceAvailable");
        result.putBoolean(parentKey + "deviceAvailable", deviceAvailable);
        String battery = thermostat.optString("battery", null);
        result.putString(parentKey + "battery", battery);

        String mode = thermostat.optString("mode", null);
        result.putString(parentKey + "mode", mode);
        String fanMode=thermostat.optString(PROPERTY_FAN_MODE, null);
        result.putString(parentKey + PROPERTY_FAN_MODE, fanMode);
        JSONObject availableFanModes=thermostat.optJSONObject("availableFanModes");
        // Fan modes are stored by position ("availableFanModes.0", ".1" and so on) in key
        // iteration order, with the count alongside; the JSON keys themselves are dropped.
        if(availableFanModes!=null){
            int pos=0;
            Iterator<String> iterator = availableFanModes.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.putString(parentKey + "availableFanModes.".concat(String.valueOf(pos++)), availableFanModes.optString(key));
            }
            result.putInt(parentKey + "availableFanModes.count", availableFanModes.length());
        }

        JSONObject temperatureRanges = thermostat.optJSONObject(PROPERTY_TEMPERATURE_RANGES);
        // Each range key becomes two doubles. For example, key "heat" holding {min:5,max:30} gives
        // temperatureRanges.heat.min = 5.0 and temperatureRanges.heat.max = 30.0 after the prefix.
        if (temperatureRanges != null) {
            Iterator<String> iterator = temperatureRanges.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject range = temperatureRanges.optJSONObject(key);

                result.putDouble(parentKey + PROPERTY_TEMPERATURE_RANGES + "." + key + ".min", range.optDouble(MIN));
                result.putDouble(parentKey + PROPERTY_TEMPERATURE_RANGES + "." + key + ".max", range.optDouble(MAX));
            }
        }

        // The on/off flag is stored under the bare key "on" after the prefix and defaults to
        // false.
        result.putBoolean(parentKey + PROPERTY_STATE_ON, thermostat.optBoolean(PROPERTY_STATE_ON));

        String control = thermostat.optString(PROPERTY_CONTROL, null);
        result.putString(parentKey + PROPERTY_CONTROL, control);

        String presenceStatus = thermostat.optString("presenceStatus", null);
        result.putString(parentKey + "presenceStatus", presenceStatus);

        String targetTemperatureVal = thermostat.optString(PROPERTY_TARGET_TEMPERATURE);
        // A "--" placeholder leaves targetTemperature out of the Bundle entirely. A missing or
        // other non-numeric value is stored as NaN.
        if (!"--".equals(targetTemperatureVal)) {
            result.putDouble(parentKey + PROPERTY_TARGET_TEMPERATURE, thermostat.optDouble((PROPERTY_TARGET_TEMPERATURE)));
        }
        // Heat, cool, min, max and current temperatures are always written, as NaN when the reply
        // lacks them.
        result.putDouble(parentKey + PROPERTY_HEAT_TARGET_TEMPERATURE,
                thermostat.optDouble((PROPERTY_HEAT_TARGET_TEMPERATURE)));
        result.putDouble(parentKey + PROPERTY_COOL_TARGET_TEMPERATURE,
                thermostat.optDouble((PROPERTY_COOL_TARGET_TEMPERATURE)));
        result.putDouble(parentKey + PROPERTY_MIN_TEMPERATURE, thermostat.optDouble((PROPERTY_MIN_TEMPERATURE)));
        result.putDouble(parentKey + PROPERTY_MAX_TEMPERATURE, thermostat.optDouble((PROPERTY_MAX_TEMPERATURE)));

        result.putDouble(parentKey + PROPERTY_CURRENT_TEMPERATURE,
                thermostat.optDouble(PROPERTY_CURRENT_TEMPERATURE));
        String message = thermostat.optString(PROPERTY_MESSAGE, null);
        // HTML in the message is reduced to plain text with Html.fromHtml; a missing message is
        // stored as null.
        if (message != null) {
            message = Html.fromHtml(message).toString();
        }
        result.putString(parentKey + PROPERTY_MESSAGE, message);
        String messageIcon = thermostat.optString(PROPERTY_MESSAGE_ICON, null);
        result.putString(parentKey + PROPERTY_MESSAGE_ICON, messageIcon);

        JSONObject filter = thermostat.optJSONObject("filter");
        // Filter fields are written only when a "filter" object is present, with false, null and 0
        // as the defaults for missing entries.
        if (filter != null) {
            result.putBoolean(parentKey + PROPERTY_FILTER_ENABLED,
                    filter.optBoolean("enabled", false));
            String state = filter.optString("state", null);
            result.putString(parentKey + PROPERTY_FILTER_STATE, state);

            int days = filter.optInt("days", 0);
            result.putInt(parentKey + PROPERTY_FILTER_DAYS, days);

            int hours = filter.optInt("hours", 0);
            result.putInt(parentKey + PROPERTY_FILTER_HOURS, hours);
        }

        return result;
    }

}
