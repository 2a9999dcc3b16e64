package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.utils.BundleUtils;

/**
 * Class from operations with Alarm entities.
 * 
 */
public class AlarmResource extends BaseWidgetsResource {

    /**
     * Contains property names for alarm.
     */
    public static class Properties {

        /**
         * Defines behavior properties.
         */
        public static final String BEHAVIOR = "behavior";
        
        /**
         * Defines common properties.
         */
        public static final String STATE = "state";

        /**
         * Defines status properties.
         */
        public static final String STATUS = "status";

        /**
         * Defines array of possible behaviors
         */
        public static final String BEHAVIORS = "behaviors";

        /**
         * Defines modes for several devices.
         */
        public static final String MODES = "modes";

        /**
         * Defines array of sensors that are open.
         */
        public static final String OPEN = "open";
        
        /**
         * Defines whether slider should be shown.
         */
        public static final String SHOW_SLIDER = "showSlider";
        
        /**
         * Defines whether cancel button should be shown.
         */
        public static final String SHOW_CANCEL = "showCancel";
        
        /**
         * Defines target behavior.
         */
        public static final String TARGET_BEHAVIOR = "targetBehavior";
        
        /**
         * Defines widget status.
         */
        public static final String WIDGET_STATUS = "widgetStatus";

        /**
         * Defines details properties.
         */
        public static final String DETAILS = "details";

        /**
         * Defines list of status properties.
         * 
         */
        public static class Status {
            /**
             * Defines message status property.
             */
            public static final String MESSAGE = "message";

            /**
             * Defines time status property.
             */
            public static final String TIME = "time";

            /**
             * Defines alarm status property.
             */
            public static final String ALARM = "alarm";
            
            /**
             * Defines array of alarms property
             */
            public static final String ALARMS = "alarms";
            
            /**
             * Defines device name status property.
             */
            public static final String DEVICE_NAME = "deviceName";
            
            /**
             * Defines second device name status property.
             */
            public static final String DEVICE_NAME_SECOND = "deviceName2";
            
            /**
             * Defines device type status property.
             */
            public static final String DEVICE_TYPE = "deviceType";
            
            /**
             * Defines second device type status property.
             */
            public static final String DEVICE_TYPE_SECOND = "deviceType2";
        }

        /**
         * Defines list of alarm behaviors.
         */
        public static class Behaviors {
            /**
             * Defines AWAY behavior.
             */
            public static final String AWAY = "AWAY";

            /**
             * Defines HOME behavior.
             */
            public static final String HOME = "HOME";

            /**
             * Defines NIGHT behavior.
             */
            public static final String NIGHT = "NIGHT";

            /**
             * Defines VACATION behavior.
             */
            public static final String VACATION = "VACATION";
        }

        /**
         * Defines answers from server regarding alarm status.
         * 
         */
        public static class Response {
            /**
             * Defines key to get state from response.
             */
            public static final String STATE = "state";
            
            /**
             * Response parameter with the grace value.
             */
            public static final String GRACE = "grace";

            /**
             * Response parameter with the result.
             */
            public static final String RESULT = "result";
        }

        /**
         * Defines possible conditions of alarm's state.
         * 
         */
        public static class PossibleStates {
            /**
             * Alarm is disarmed.
             */
            public static final String DISARMED = "DISARMED";

            /**
             * Alarm is armed.
             */
            public static final String ARMED = "ARMED";

            /**
             * Alarm is triggered.
             */
            public static final String TRIGGERED = "TRIGGERED";

            /**
             * Alarm is arming.
             */
            public static final String ARMING = "ARMING";

            /**
             * Alarm is set for the night.
             */
            public static final String NIGHT = "NIGHT";

            /**
             * Alarm is arming for the night.
             */
            public static final String NIGHT_ARMING = "NIGHTARMING";

            /**
             * Alarm has never been set.
             */
            public static final String NEVER = "NEVER";

            /**
             * Alarm is trigger grace.
             */
            public static final String TRIGGER_GRACE = "TRIGGER_GRACE";

            /**
             * Defines state of Grace before arming appeared.
             */
            public static final String ARM_GRACE = "ARM_GRACE";

            /**
             * Defines state when alarm can not be set because there some open sensors.
             */
            public static final String CONTACT_SENSOR_OPEN = "CONTACT_SENSOR_OPEN";
            
            /**
             * Several alarms are triggered.
             */
            public static final String MULTIPLE_ALARMS_TRIGGERED = "MULTIPLE_ALARMS_TRIGGERED";
            
            /**
             * Hub not operational.
             */
            public static final String HUB_UNAVAILABLE = "HUB_UNAVAILABLE";

            /**
             * Hub not ready.
             */
            public static final String HUB_CONFIGURING = "HUB_CONFIGURING";

            /**
             * Defines alarm system problem.
             */
            public static final String PROBLEM = "PROBLEM";

            /**
             * Defines state when alarm has no problems.
             */
            public static final String NO_ALARMS = "NO_ALARMS";

            /**
             * Defines operational state of hub.
             */
            public static final String OPERATIONAL = "OPERATIONAL";

            /**
             * Defines waiting devices alarm state.
             */
            public static final String WAITING_FOR_DEVICES = "WAITING_FOR_DEVICES";
        }

        /**
         * Defines mode of request.
         */
        public static class RequestMode {

            /**
             * Property name that defines mode.
             */
            public static final String MODE = "AlarmResource.MODE";

            /**
             * Defines set request.
             */
            public static final int MODE_SET = 0xF1;

            /**
             * Defines clear request.
             */
            public static final int MODE_CLEAR = 0xF2;
        }

        /**
         * Defines types of alarms.
         * 
         */
        public static class AlarmTypes {
            /**
             * Defines that the alarm is intruder alarm.
             */
            public static final String INTRUDER = "Intruder";

            /**
             * Defines that the alarm is emergency alarm.
             */
            public static final String EMERGENCY = "Emergency";

            /**
             * Defines that the alarm is panic alarm.
             */
            public static final String PANIC = "Panic";
           
            /**
             * Defines that the alarms are of different types.
             */
            public static final String MULTIPLE = "Multiple";
            
        	/**
             * Defines type of alarm.
             */
            public static final String TYPE = "alarmType";
        }
    }

    /**
     * The triggered devices of the overview response should be parsed.
     */
    public static final int PARSE_OVERVIEW = 1;

    /**
     * Parse Alarm info.
     */
    public static final int PARSE_INFO = 2;

    /**
     * Parse device Alarms info.
     */
    public static final int PARSE_DEVICES = 3;

    /**
     * Alarm default action (get).
     */
    public static final int ALARM_DEFAULT = 0;

    /**
     * Alarm overview information request (get). Used for PARSE_OVERVIEW
     * parsing.
     */
    public static final int ALARM_OVERVIEW = 1;

    /**
     * Alarm mode request (put).
     */
    public static final int ALARM_MODE = 2;

    /**
     * Clear alarm state request (post).
     */
    public static final int ALARM_CLEAR = 3;

    /**
     * Get Alarm info about devices. Used for PARSE_DEVICES parsing.
     */
    public static final int ALARM_DEVICES = 4;

    /**
     * Default data uri base.
     */
    private static final String DATA_URI_DEFAULT = "/alarm";

    /**
     * Default data uri for alarm overview data.
     */
    private static final String DATA_URI_OVERVIEW = "/overview";

    /**
     * Default data uri for alarm mode.
     */
    private static final String DATA_URI_MODE = "/mode";

    /**
     * Default data uri for alarm clear action.
     */
    private static final String DATA_URI_CLEAR = "/clear";

    /**
     * Default data uri for alarm devices.
     */
    private static final String DATA_URI_DEVICES = "/devices";

    /**
     * Request parameter to check of available state server-side.
     */
    public static final String CHECK_STATE = "checkState";

    /**
     * Request parameter to check of available state.
     */
    public static final String ROLLBACK_ON_ERROR = "rollbackOnError";

    /**
     * Request parameter to put alarm mode.
     */
    public static final String PROPERTY_MODE = "mode";

    /**
     * Request parameter for supplying username.
     */
    public static final String USERNAME = "username";
    
    /**
     * Request parameter for supplying alarms to clear.
     */
    public static final String PROPERTY_ALARMS = "alarms[]";
    
    /**
     * Class constructor.
     * 
     * @param context
     *            Current application context.
     */
    public AlarmResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle data,
            BaseResource.RequestBuilder chainedBuilder) {
        // A missing type means ALARM_DEFAULT, which adds no sub-path and so requests the alarm
        // base resource.
        int requestType = data.getInt("type", ALARM_DEFAULT);
        switch (requestType) {
        case ALARM_OVERVIEW:
            chainedBuilder.addPathElement(DATA_URI_OVERVIEW);
            break;
        case ALARM_DEVICES:
            chainedBuilder.addPathElement(DATA_URI_DEVICES);
            break;
        default:
            break;
        }
        return chainedBuilder.build();
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle data,
            BaseResource.RequestBuilder chainedBuilder) {
        // PUT defaults to ALARM_MODE, so a bundle without a type still sends a mode change.
        int requestType = data.getInt("type", ALARM_MODE);
        switch (requestType) {
        case ALARM_MODE:
            // A missing "now" flag is sent as "false".
            chainedBuilder
                    .addPathElement(DATA_URI_MODE)
                    .addRequestParameter(PROPERTY_MODE,
                            data.getString(PROPERTY_MODE))
                    .addRequestParameter("now",
                            String.valueOf(data.getBoolean("now")));
            // The rollbackOnError parameter is sent only when checkState is true. Otherwise it is
            // omitted entirely, not sent as 0.
            if (data.getBoolean(CHECK_STATE, false)) {
                chainedBuilder.addRequestParameter(ROLLBACK_ON_ERROR, "1");
            }
            break;
        default:
            break;
        }
        // For any type other than ALARM_MODE, the request is built without a sub-path or
        // parameters.
        return chainedBuilder.build();
    }

    @Override
    protected HttpRequestBase preparePostRequest(HttpClient client,
            Bundle data, BaseResource.RequestBuilder chainedBuilder) {
        HttpRequestBase base = null;
        // The fallback here is ALARM_CLEAR (3), not MODE_CLEAR (0xF2), so a bundle without this
        // key falls to the default branch. Only MODE_CLEAR builds a request; every other mode
        // makes this method return null.
        int mode = data.getInt(Properties.RequestMode.MODE, ALARM_CLEAR);
        switch (mode) {
        case Properties.RequestMode.MODE_CLEAR:
        	chainedBuilder.addPathElement(DATA_URI_CLEAR);
        	// The caller supplies either an "alarms" string array or a single alarm type string.
        	// Either way each value is sent as its own repeated "alarms[]" parameter.
        	if (!data.containsKey("alarms")) {
        		String alarmType = data.getString(Properties.AlarmTypes.TYPE);
				// Double quotes are stripped from the value, so "\"Intruder\"" is sent as
				// "Intruder".
				alarmType = alarmType.replaceAll("\"", "");
				chainedBuilder.addRequestParameter(PROPERTY_ALARMS, alarmType);
        	} else {
	            String[] alarms = data.getStringArray("alarms");
	            for (String alarm : alarms) {
	                alarm = alarm.replaceAll("\"", "");
	                chainedBuilder.addRequestParameter(PROPERTY_ALARMS, alarm);
	            }
        	}
            base = chainedBuilder.build();
            break;
        default:
            break;
        }
        return base;
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI_DEFAULT;
    }

    @Override
    protected Bundle processGetResponse(int code, String response, Bundle data)
            throws JSONException {
        Bundle result = null;
        if (isResponseValid(response) && isResponseObject(response)) {
            JSONObject jsonObject = new JSONObject(response);
            // The request type selects the parser: ALARM_DEFAULT uses PARSE_DEFAULT, ALARM_OVERVIEW
            // uses PARSE_OVERVIEW and ALARM_DEVICES uses PARSE_DEVICES. Any other type is parsed
            // by the superclass with PARSE_DEFAULT.
            int requestCode = data.getInt("type", ALARM_DEFAULT);
            switch (requestCode) {
            case ALARM_DEFAULT:
                result = parseResponse(jsonObject, PARSE_DEFAULT);
                break;
            case ALARM_OVERVIEW:
                result = parseResponse(jsonObject, PARSE_OVERVIEW);
                break;
            case ALARM_DEVICES:
                result = parseResponse(jsonObject, PARSE_DEVICES);
                break;
            default:
                result = super.parseResponse(jsonObject, PARSE_DEFAULT);
                break;
            }
        } else {
            // An invalid or non-object response is reported as an error bundle rather than thrown.
            result = BundleUtils.createErrorBundle("Wrong server response");
        }
        return result;
    }

    @Override
    public Bundle parseResponse(JSONObject json, int parseCode)
            throws JSONException {
        // The result is always a new bundle. An unknown parse code, including PARSE_INFO reached
        // with an unexpected shape, can return it empty.
        Bundle result = new Bundle();
        switch (parseCode) {
        case PARSE_OVERVIEW:
            // Only the values of this object are used, and its keys are ignored. Any value that is
            // not a JSON object makes getJSONObject throw JSONException.
            JSONObject devices = json.optJSONObject("triggeredDevices");
            if (devices != null) {
                Iterator<String> keys = devices.keys();
                List<JSONObject> sources = new ArrayList<JSONObject>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    sources.add(devices.getJSONObject(key));
                }
                if (!sources.isEmpty()) {
                    // Keep the device with the highest priority alarm first
                    Collections.sort(sources, new DevicesComparator());
                    Bundle properties = new Bundle();
                    // Only the single highest-priority device is copied into "additionalData". If
                    // there are no triggered devices, the result bundle stays empty.
                    convertToBundle(properties, sources.get(0));
                    result.putBundle("additionalData", properties);
                }
            }
            break;
        case PARSE_INFO:
            // For PARSE_INFO, behavior and state are copied as-is. The alarm details are added
            // only when a details object exists.
            if (json.has(Properties.BEHAVIOR)) {
                result.putString(Properties.BEHAVIOR,
                        json.getString(Properties.BEHAVIOR));
            }
            if (json.has(Properties.STATE)) {
                result.putString(Properties.STATE,
                        json.getString(Properties.STATE));
            }
            JSONObject details = json.optJSONObject(Properties.DETAILS);
            if (details != null) {
            	// The alarm is stored only when it is present and not JSON null.
            	if (!details.isNull(Properties.Status.ALARM)) {
	                result.putString(Properties.Status.ALARM,
	                        details.getString(Properties.Status.ALARM));
            	}
                JSONArray jsonAlarmsList = details
                        .optJSONArray(Properties.Status.ALARMS);
                if (jsonAlarmsList != null) {
                    result.putStringArray(
                            Properties.Status.ALARMS,
                            jsonAlarmsList.join(";").split("[;]"));
                }
            }
            break;
        case PARSE_DEVICES:
            // The flag indexes are 0 = AWAY, 1 = HOME and 2 = NIGHT. Flags are only ever set to
            // true, so they accumulate across all three alarm types.
            boolean[] modesFlags = {false, false, false};
            JSONObject intruder = json.optJSONObject(Properties.AlarmTypes.INTRUDER);
            if (intruder != null) {
                collectAlarmModes(intruder, modesFlags);
            }
            // Emergency and Panic are read only while some mode is still unset. Once all three
            // flags are true, later types cannot change the result.
            if (!modesFlags[0] || !modesFlags[1] || !modesFlags[2]) {
                intruder = json.optJSONObject(Properties.AlarmTypes.EMERGENCY);
                if (intruder != null) {
                    collectAlarmModes(intruder, modesFlags);
                }
            }
            if (!modesFlags[0] || !modesFlags[1] || !modesFlags[2]) {
                intruder = json.optJSONObject(Properties.AlarmTypes.PANIC);
                if (intruder != null) {
                    collectAlarmModes(intruder, modesFlags);
                }
            }
            // All three keys are always written, and each is false unless some device of a listed
            // alarm type has that mode.
            result.putBoolean(Properties.Behaviors.AWAY, modesFlags[0]);
            result.putBoolean(Properties.Behaviors.HOME, modesFlags[1]);
            result.putBoolean(Properties.Behaviors.NIGHT, modesFlags[2]);
            break;
        case PARSE_DEFAULT:
            // PARSE_DEFAULT reads the general widget state: behavior, state, allowed behaviors,
            // slider and cancel flags, target behavior, open sensors and status.
            if (json.has(Properties.BEHAVIOR)) {
                result.putString(Properties.BEHAVIOR,
                        json.getString(Properties.BEHAVIOR));
            }
            if (json.has(Properties.STATE)) {
                result.putString(Properties.STATE,
                        json.getString(Properties.STATE));
            }
            JSONArray behaviors = json.optJSONArray(Properties.BEHAVIORS);
            // An empty array leaves the key absent rather than storing an empty array.
            if (behaviors != null && !(behaviors.length() == 0)) {
                String[] resultArray = behaviors.join(";").split(";");
                for (int i = 0, len = resultArray.length; i < len; i++) {
                    // This removes the quotes that join adds. For example, ["AWAY","HOME"] joins
                    // to "\"AWAY\";\"HOME\"", which splits into "\"AWAY\"" and "\"HOME\"" and ends
                    // as "AWAY" and "HOME".
                    resultArray[i] = resultArray[i].replaceAll("[\"]", "");
                }
                result.putStringArray(Properties.BEHAVIORS, resultArray);
            }
            if (json.has(Properties.SHOW_SLIDER)) {
                // getBoolean throws JSONException if the value is neither a boolean nor "true" or
                // "false".
                result.putBoolean(Properties.SHOW_SLIDER,
                        json.getBoolean(Properties.SHOW_SLIDER));
            }
            if (json.has(Properties.TARGET_BEHAVIOR)) {
                result.putString(Properties.TARGET_BEHAVIOR,
                        json.getString(Properties.TARGET_BEHAVIOR));
            }
            if (json.has(Properties.SHOW_CANCEL)) {
                result.putBoolean(Properties.SHOW_CANCEL,
                        json.getBoolean(Properties.SHOW_CANCEL));
            }
            JSONArray jsonDevicesList = json.optJSONArray(Properties.OPEN);
            if (jsonDevicesList != null && !(jsonDevicesList.length() == 0)) {
                // The open-sensor names keep the JSON quoting added by join, unlike BEHAVIORS.
                String[] arrayList = jsonDevicesList.join(";").split("[;]");
                result.putStringArray(Properties.OPEN, arrayList);
            }
            JSONObject status = json.optJSONObject(Properties.STATUS);
            if (status != null) {
                Bundle statusBundle = new Bundle();
                // isNull is true both for a missing key and for a JSON null, so the message is
                // stored only when a real value is present.
                if (status.has(Properties.Status.MESSAGE)
                        && !status.isNull(Properties.Status.MESSAGE)) {
                    statusBundle.putString(Properties.Status.MESSAGE,
                            status.getString(Properties.Status.MESSAGE));
                }
                if (status.has(Properties.Status.TIME)
                        && !status.isNull(Properties.Status.TIME)) {
                    // getLong throws JSONException if the time is not numeric.
                    statusBundle.putLong(Properties.Status.TIME,
                            status.getLong(Properties.Status.TIME));
                }
                // Unlike message and time, the alarm is stored whenever the key exists, without a
                // separate null check.
                if (status.has(Properties.Status.ALARM)) {
                    statusBundle.putString(Properties.Status.ALARM,
                            status.getString(Properties.Status.ALARM));
                }
                // This alarms list is read from the top-level response object, not from the status
                // object, but it is stored inside the status bundle.
                JSONArray jsonAlarmsList = json
                        .optJSONArray(Properties.Status.ALARMS);
                if (jsonAlarmsList != null && !(jsonAlarmsList.length() == 0)) {
                    statusBundle.putStringArray(
                            Properties.Status.ALARMS,
                            jsonAlarmsList.join(";").split("[;]"));
                }
                if (status.has(Properties.Status.DEVICE_NAME)) {
                    statusBundle.putString(Properties.Status.DEVICE_NAME,
                            status.getString(Properties.Status.DEVICE_NAME));
                }
                if (status.has(Properties.Status.DEVICE_NAME_SECOND)) {
                    statusBundle.putString(Properties.Status.DEVICE_NAME_SECOND,
                            status.getString(Properties.Status.DEVICE_NAME_SECOND));
                }
                if (status.has(Properties.Status.DEVICE_TYPE_SECOND)) {
                    statusBundle.putString(Properties.Status.DEVICE_TYPE_SECOND,
                            status.getString(Properties.Status.DEVICE_TYPE_SECOND));
                }
                if (status.has(Properties.Status.DEVICE_TYPE)) {
                    statusBundle.putString(Properties.Status.DEVICE_TYPE,
                            status.getString(Properties.Status.DEVICE_TYPE));
                }
                result.putBundle(Properties.STATUS, statusBundle);
            }
            // optString yields an empty string when the key is missing, so WIDGET_STATUS is always
            // present in the result for parse code 0.
            result.putString(Properties.WIDGET_STATUS, json.optString(Properties.WIDGET_STATUS));
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Collect state of alarm modes in one place.
     * 
     * @param intruder
     *            JSON object to collect data from.
     * @param modes
     *            Array of indicators for each mode (AWAY, HOME, NIGHT).
     * 
     * @throws JSONException
     *             If any JSON parse operation fails.
     */
    private void collectAlarmModes(JSONObject intruder, boolean[] modes)
            throws JSONException {
        Iterator<String> keysToModes = intruder.keys();
        while (keysToModes.hasNext()) {
            String keyForMode = keysToModes.next();
            // Each entry under the alarm-type object must itself be an object, otherwise this
            // throws JSONException.
            JSONObject modeProperties = intruder.getJSONObject(keyForMode);
            JSONArray modesValues = modeProperties.optJSONArray(Properties.MODES);
            // Entries without a non-empty modes array add nothing.
            if (modesValues == null || modesValues.length() == 0) {
                continue;
            }
            for (int i = 0; i < modesValues.length(); i++) {
                String modeValue = modesValues.getString(i);
                // Mode values other than AWAY, HOME and NIGHT, such as VACATION, are ignored.
                if (Properties.Behaviors.AWAY.equals(modeValue)) {
                    modes[0] = true;
                } else if (Properties.Behaviors.HOME.equals(modeValue)) {
                    modes[1] = true;
                } else if (Properties.Behaviors.NIGHT.equals(modeValue)) {
                    modes[2] = true;
                }
            }
        }
    }  
 
    @Override
    protected Bundle processPostResponse(int code, String response, Bundle data)
            throws JSONException {
        Bundle result = null;
        if (isResponseValid(response) && isResponseObject(response)) {
            result = new Bundle();
            JSONObject resultSet = new JSONObject(response);
            // Grace and result are copied only when the server sends them, so callers must handle
            // their absence.
            if (resultSet.has(Properties.Response.GRACE)) {
                result.putInt(Properties.Response.GRACE,
                        resultSet.getInt(Properties.Response.GRACE));
            }
            if (resultSet.has(Properties.STATE)) {
                // The state is upper-cased so it compares equal with the upper-case PossibleStates
                // constants.
                result.putString(Properties.STATE, resultSet
                        .getString(Properties.STATE).toUpperCase(Locale.ROOT));
            }
            if (resultSet.has(Properties.Response.RESULT)) {
                result.putString(Properties.Response.RESULT,
                        resultSet.getString(Properties.Response.RESULT));
            }
        } else {
            // An invalid or non-object body is reported as an error bundle, as GET does. PUT
            // returns null in the same situation.
            result = BundleUtils.createErrorBundle("Wrong server response");
        }
        return result;
    }

    @Override
    protected Bundle processPutResponse(int code, String response, Bundle data)
            throws JSONException {
        Bundle result = null;
        // A response that is invalid or not a JSON object gives a null result instead of an error
        // bundle.
        if (isResponseValid(response) && isResponseObject(response)) {
            result = new Bundle();
            JSONObject resultSet = new JSONObject(response);
            if (resultSet.has(Properties.STATE)) {
                // The state is upper-cased here in the same way as for POST responses.
                result.putString(Properties.STATE, resultSet
                        .getString(Properties.STATE).toUpperCase(Locale.ROOT));
            }
            if (resultSet.has(Properties.Response.GRACE)) {
                result.putInt(Properties.Response.GRACE,
                        resultSet.getInt(Properties.Response.GRACE));
            }
        }
        return result;
    }

    /**
     * Compare devices basing on their alarm type.
     * 
     */
    private class DevicesComparator implements Comparator<JSONObject> {

        /**
         * This comparator orders device objects by the priority of their "alarm" value, highest
         * first.
         */
        @Override
        public int compare(JSONObject device1, JSONObject device2) {
            String alarmValue1 = device1.optString(Properties.Status.ALARM);
            String alarmValue2 = device2.optString(Properties.Status.ALARM);
            // This sorts in descending priority. For example, compare(Emergency, Panic) returns 1
            // - 3 = -2, so the Emergency device comes first. Priorities only range from 0 to 3, so
            // the subtraction cannot overflow.
            return getPriority(alarmValue2) - getPriority(alarmValue1);
        }
        
        /**
         * Emergency ranks 3, Intruder 2 and Panic 1. A missing or unrecognised alarm value,
         * including "Multiple", ranks 0.
         */
        private int getPriority( String alarmValue ) {
            if( Properties.AlarmTypes.EMERGENCY.equals(alarmValue)) {
                return 3;
            }
            if( Properties.AlarmTypes.INTRUDER.equals(alarmValue)) {
                return 2;
            }
            if( Properties.AlarmTypes.PANIC.equals(alarmValue)) {
                return 1;
            }
            return 0;
        }

    }

}
