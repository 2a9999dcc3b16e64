/*
 * Turns temperature widget JSON from the "/temperature" resource into a Bundle of inside and
 * outside readings. The GET request adds nothing to the builder. parseResponse copies the unit
 * when present, then reads one of two layouts. The default layout is nested and holds inside now
 * and averages, outside now and weather. The PARSE_INFO layout is flat. Only the default layout
 * then runs isDeviceMissing over the keys it has just written and stores the result as a flag.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class TemperatureResource extends BaseWidgetsResource {

    public static final String TEMPERATURE_UNIT = "\u00B0";
    public static final String PROPERTY_TEMPERATURE_UNIT = "temperatureUnit";
    public static final String PROPERTY_INSIDE_NOW = "inside.now";
    public static final String PROPERTY_INSIDE_TODAY = "inside.today";
    public static final String PROPERTY_INSIDE_LAST_WEEK = "inside.lastWeek";
    public static final String PROPERTY_OUTSIDE_NOW = "outside.now";
    public static final String PROPERTY_WEATHER = "weather";
    public static final String PROPERTY_DEVICE_MISSING = "deviceMissing";

    public static final int PARSE_INFO = 1;

    private static final String DATA_URI = "/temperature";

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }


    public TemperatureResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle requestBundle, BaseResource.RequestBuilder requestBuilder) {
        return requestBuilder.build();
    }


    @Override
    public Bundle parseResponse(JSONObject jsonResponse, int responseCode) throws JSONException {
        Bundle responseBundle = new Bundle();

        // isNull is true both for an absent key and for a JSON null, so neither case writes a unit
        // key.
        if (!(jsonResponse.isNull(PROPERTY_TEMPERATURE_UNIT))) {
            responseBundle.putString(PROPERTY_TEMPERATURE_UNIT, jsonResponse.getString(PROPERTY_TEMPERATURE_UNIT));
        }

        switch (responseCode) {
            case PARSE_DEFAULT:
                //INSIDE
                JSONObject insideTemperature = jsonResponse.optJSONObject("inside");
                if (insideTemperature != null) {

                    Double nowTemp = null;
                    if (insideTemperature.has("now")) {
                        // A value that is present but not numeric becomes 0 through the default.
                        nowTemp = insideTemperature.optDouble("now", 0d);
                        responseBundle.putDouble(PROPERTY_INSIDE_NOW, nowTemp);
                    }

                    JSONObject averages = insideTemperature.optJSONObject("averages");
                    // Averages are kept only when a current reading exists, so a reply with
                    // averages but no now value leaves inside.today and inside.lastWeek unset.
                    if (averages != null && null != nowTemp) {
                        // optDouble gives NaN when today is missing. lastWeek stays a string, so a
                        // placeholder such as "--" passes through unchanged.
                        responseBundle.putDouble(PROPERTY_INSIDE_TODAY, averages.optDouble("today"));
                        responseBundle.putString(PROPERTY_INSIDE_LAST_WEEK, averages.optString("lastWeek", null));
                    }
                }

                //OUTSIDE
                JSONObject outsideTemperature = jsonResponse.optJSONObject("outside");
                if (outsideTemperature != null) {
                    if (outsideTemperature.has("now")) {
                        responseBundle.putDouble(PROPERTY_OUTSIDE_NOW, outsideTemperature.optDouble("now", 0d));
                    }

                    JSONObject weather = outsideTemperature.optJSONObject("weather");
                    if (weather != null) {
                        responseBundle.putString(PROPERTY_WEATHER, weather.optString("now", null));
                    }
                }

                // Must run after every default-mode key is written, because the check reads those
                // keys back from this bundle.
                responseBundle.putBoolean(PROPERTY_DEVICE_MISSING, isDeviceMissing(responseBundle));
                break;
            case PARSE_INFO:
                // The info layout holds plain values at the top level instead of nested objects,
                // and no deviceMissing flag is computed for it.
                if (jsonResponse.has("inside")) {
                    responseBundle.putDouble(PROPERTY_INSIDE_NOW, jsonResponse.optDouble("inside"));
                }

                if (jsonResponse.has("outside")) {
                    responseBundle.putDouble(PROPERTY_OUTSIDE_NOW, jsonResponse.optDouble("outside"));
                }

                if (jsonResponse.has("weatherIcon")) {
                    responseBundle.putString(PROPERTY_WEATHER, jsonResponse.optString("weatherIcon", null));
                }
                break;
            default:
                break;
        }
        return responseBundle;
    }

    /**
     * True when the bundle is empty, or when every reading is absent or zero and each text field
     * is absent or "--". Missing doubles read as 0 through the getDouble default. So a bundle
     * holding only a unit and inside.now 0 counts as missing. A NaN today average never equals 0,
     * so it makes the device count as present.
     */
    private boolean isDeviceMissing(Bundle responseBundle) {
        return responseBundle.isEmpty()
                || (0d == responseBundle.getDouble(PROPERTY_INSIDE_NOW, 0d)
                && 0d == responseBundle.getDouble(PROPERTY_INSIDE_TODAY, 0d)
                && (null == responseBundle.getString(PROPERTY_INSIDE_LAST_WEEK) || "--".equals(responseBundle.getString(PROPERTY_INSIDE_LAST_WEEK)))
                && 0d == responseBundle.getDouble(PROPERTY_OUTSIDE_NOW, 0d)
                && (null == responseBundle.getString(PROPERTY_WEATHER) || "--".equals(responseBundle.getString(PROPERTY_WEATHER))));
    }

}
