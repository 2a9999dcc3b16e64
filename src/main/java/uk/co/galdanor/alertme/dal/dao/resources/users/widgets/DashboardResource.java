/*
 * Fetches the dashboard from /dashboard and returns the whole JSON reply as nested Bundles.
 * getChainedRequestBuilder adds a logSize of DEFAULT_LOG_SIZE to each request it builds, and
 * prepareGetRequest sends that builder unchanged. parseResponse hands the reply object to
 * convertObjectToBundle, which recurses into itself for objects and into convertArrayToBundle for
 * arrays. The public constants hold widget-type and status strings.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class DashboardResource extends BaseWidgetsResource {

    private static final String TAG = DashboardResource.class.getSimpleName();

    private static final String DATA_URI = "/dashboard";
    private static final String REQUEST_PARAM_LOG_SIZE = "logSize";

    public static final int DEFAULT_LOG_SIZE = 3;

    public static final String WIDGET_STATUS = "status";
    private static final String EVENTS = "activityLog";
    public static final String CONTROL_INFO = "CONTROL";
    public static final String CAMERA_INFO = "CAMERA";
    public static final String CARE_INFO = "CARE";
    public static final String NEW_WIDGET = "IRIS_SHUTDOWN_BANNER";
    public static final String IRIS2_WIDGET = "IRIS2";
    public static final String WATERHEATER = "WATER";
    public static final String EVENTS_INFO = "LOG";
    public static final String LOCKS_INFO = "LOCKS";
    public static final String HOME_STATUS_INFO = "HOME_STATUS";
    public static final String HOME_MODE_INFO = "HOME_MODE";
    public static final String PRESENCE_INFO = "PRESENCE";
    public static final String THERMOSTAT_INFO = "THERMOSTAT";
    public static final String IRRIGATION = "IRRIGATION";
    public static final String TEMPERATURE_INFO = "TEMPERATURE";
    public static final String COST_INFO = "COST";
    public static final String USAGE_INFO = "USAGE";
    public static final String PETDOORS_INFO = "PET_DOORS";
    public static final String ALARM_INFO = "ALARM";
    public static final String ADVERTISEMENT_INFO = "ADS";

    public static class Status {
        public static final String OK = "OK";
        public static final String NO_DATA = "NO_DATA";
        public static final String NO_DEVICE = "NO_DEVICE";
        public static final String DEVICE_MISSING = "DEVICE_MISSING";
        public static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
        public static final String NOT_AVAILABLE = "NOT_AVAILABLE";
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    public DashboardResource(Context context) {
        super(context);
    }

    @Override
    protected BaseResource.RequestBuilder getChainedRequestBuilder(Bundle requestBundle, int method, String uri) {
        BaseResource.RequestBuilder builder = super.getChainedRequestBuilder(requestBundle, method, uri);
        // Added to every request built through this builder, whatever the method, so each one
        // carries logSize=3.
        builder.addRequestParameter(REQUEST_PARAM_LOG_SIZE, String.valueOf(DEFAULT_LOG_SIZE));
        return builder;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle data,
            BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int responseType, String responseString, Bundle requestBundle)
            throws JSONException {
        return super.processGetResponse(responseType, responseString, requestBundle);
    }

    /**
     * Recursively mirrors a JSON object. Nested objects and arrays become child Bundles, and
     * Integer and Boolean values keep their type. Everything else, including Long, Double and
     * JSONObject.NULL, is stored as its string form: 2.5 becomes "2.5" and null becomes "null".
     */
    private Bundle convertObjectToBundle(JSONObject object) throws JSONException {
        Iterator<String> iter = object.keys();
        Bundle result = new Bundle();
        while (iter.hasNext()) {
            String key = iter.next();
            Object obj = object.get(key);
            if (obj instanceof JSONObject) {
                result.putBundle(key, convertObjectToBundle((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                result.putBundle(key, convertArrayToBundle((JSONArray) obj));
            } else if (obj instanceof Integer) {
                result.putInt(key, (Integer) obj);
            } else if (obj instanceof Boolean) {
                result.putBoolean(key, (Boolean) obj);
            } else {
                result.putString(key, String.valueOf(obj));
            }
        }
        return result;
    }

    /**
     * Arrays become Bundles keyed by index as a string ("0", "1", and so on). Unlike in objects,
     * numbers and booleans are stringified here too, so [1,true] gives "0" -> "1" and "1" ->
     * "true".
     */
    private Bundle convertArrayToBundle(JSONArray array) throws JSONException {
        Bundle result = new Bundle();
        for (int i = 0; i < array.length(); i++) {
            Object obj = array.get(i);
            if (obj instanceof JSONObject) {
                result.putBundle(String.valueOf(i), convertObjectToBundle((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                result.putBundle(String.valueOf(i), convertArrayToBundle((JSONArray) obj));
            } else {
                result.putString(String.valueOf(i), String.valueOf(obj));
            }
        }
        return result;
    }

    @Override
    public Bundle parseResponse(JSONObject object, int parseType) throws JSONException {
        // parseType is ignored; every reply is converted whole.
        return convertObjectToBundle(object);

    }

}
