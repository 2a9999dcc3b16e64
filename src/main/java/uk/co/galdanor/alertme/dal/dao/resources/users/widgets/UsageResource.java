/*
 * Fetches usage and cost widget data from the "/usage" resource and flattens it into Bundles with
 * dotted keys. The MODE value in the request bundle chooses the sub-path in prepareGetRequest and
 * the parsing route in processGetResponse. That route maps each mode, and for per-type cost the
 * energy type, to a PARSE_ code handled by parseResponse. The energy mode first makes a second
 * request for the cost summary and borrows its daily change figure before parsing its own reply.
 * Anything without a route falls back to the parent's default parsing, and each successfully
 * parsed reply also gets the widget status.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.utils.BundleUtils;

public class UsageResource extends BaseWidgetsResource {

    /**
     * Bundle keys and JSON field names shared with callers. Per-type cost keys use the el. and
     * gas. prefixes, while usage keys use electricity. and gas.
     */
    public static class Properties {

        public static final String PROPERTY_UNITS = "units";

        public static final String PROPERTY_VALUE = "value";

        public static final String PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY = "percentageChangeSinceYesterday";

        // energy and gas related props
        public static final String PROPERTY_HOW_AM_I_DOING = "howAmIDoing";
        public static final String PROPERTY_RIGHT_NOW = "rightNow";
        public static final String PROPERTY_SO_FAR_TODAY = "soFarToday";
        public static final String PROPERTY_AVERAGE = "average";
        public static final String PROPERTY_PREDICTED_THIS_MONTH = "predictedThisMonth";
        public static final String PROPERTY_LAST_MONTH = "lastMonth";
        public static final String PROPERTY_MAXIMUM = "maximum";
        public static final String PROPERTY_ALLWAYS_ON = "allwaysOn";
        public static final String PROPERTY_ELECTRICITY_HOURLY = "electricityHourly";
        public static final String PROPERTY_GAS_HOURLY = "gasHourly";

        // cost related props
        public static final String PROPERTY_CURRENCY = "currency";
        public static final String PROPERTY_TODAY_SO_FAR = "todaySoFar";

        public static final String PROPERTY_LAST_MONTH_ELECTRICITY = "el.lastMonth";
        public static final String PROPERTY_DAILY_AVARAGE_ELECTRICITY = "el.dailyAverage";

        public static final String PROPERTY_LAST_MONTH_GAS = "gas.lastMonth";
        public static final String PROPERTY_DAILY_AVARAGE_GAS = "gas.dailyAverage";

        public static final String PROPERTY_ELECTRICITY = "el.";
        /**
         * Composed key: "el." plus "predictedThisMonth" gives "el.predictedThisMonth".
         */
        public static final String PROPERTY_PREDICTED_THIS_MONTH_ELECTRICITY = PROPERTY_ELECTRICITY + PROPERTY_PREDICTED_THIS_MONTH;
        public static final String PROPERTY_TODAY_SO_FAR_ELECTRICITY = PROPERTY_ELECTRICITY + PROPERTY_TODAY_SO_FAR;
        public static final String PROPERTY_HOW_AM_I_DOING_ELECTRICITY = PROPERTY_ELECTRICITY + PROPERTY_HOW_AM_I_DOING;
        public static final String PROPERTY_CURRENCY_ELECTRICITY = PROPERTY_ELECTRICITY + PROPERTY_CURRENCY;

        public static final String PROPERTY_RIGHT_NOW_ELECTRICITY = "electricity.rightNow";

        public static final String PROPERTY_PREDICTED_THIS_MONTH_GAS = "gas.predictedThisMonth";
        public static final String PROPERTY_SO_FAR_TODAY_GAS = "gas.soFarToday";
        public static final String PROPERTY_TODAY_SO_FAR_GAS = "gas.todaySoFar";
        public static final String PROPERTY_HOW_AM_I_DOING_GAS = "gas.howAmIDoing";
        public static final String PROPERTY_CURRENCY_GAS = "gas.currency";

        public static final String PROPERTY_RIGHT_NOW_GAS = "gas.rightNow";
    }

    private static final String RESOURCE_BASE = "/usage";

    private static final String USAGE_ENERGY_URI = "/energy";
    private static final String USAGE_COST_URI = "/cost";
    private static final String USAGE_COST_ENERGY_TYPE_URI = "/cost/:energyType";
    /**
     * Request bundle key that holds one of the USAGE_ mode codes.
     */
    public static final String MODE = "mode";
    public static final String PARAMETER_ENERGY_TYPE = "energyType";

    public static final String ELECTRICITY_ENERGY_TYPE = "electricity";
    public static final String GAS_ENERGY_TYPE = "gas";

    /**
     * Mode codes read from the request bundle; each one maps to a sub-path and a parsing route.
     */
    public static final int USAGE_ENERGY = 0;
    public static final int USAGE_COST_SUMMARY = 1;
    public static final int USAGE_COST_ENERGY_TYPE = 2;

    /**
     * Codes passed to parseResponse as responseCode to choose which layout is read;
     * processGetResponse never passes the two INFO codes.
     */
    public static final int PARSE_USAGE = 1;
    public static final int PARSE_ELECTRICITY_COST = 2;
    public static final int PARSE_GAS_COST = 3;
    public static final int PARSE_SUMMARY_COST = 4;
    public static final int PARSE_INFO_USAGE = 5;
    public static final int PARSE_INFO_COST = 6;

    /**
     * Unit text from the app's string resources, loaded once in the constructor and compared
     * against the units field in convertValue.
     */
    private final String kilowattSymbol;

    @Override
    protected String getResourceBase() {
        return RESOURCE_BASE;
    }

    public UsageResource(Context context) {
        super(context);
        kilowattSymbol = context.getString(R.string.usage_kilowatt_symbol);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle requestBundle, BaseResource.RequestBuilder requestBuilder) {
        // getInt reads 0 when MODE is absent, so the energy path is the default.
        final int mode = requestBundle.getInt(MODE);
        switch (mode) {
            case USAGE_COST_SUMMARY:
                requestBuilder.addPathElement(USAGE_COST_URI);
                break;
            // The path element carries an :energyType placeholder, and the energy type from the
            // bundle is passed to addPathParameter under that same name.
            case USAGE_COST_ENERGY_TYPE:
                requestBuilder.addPathElement(USAGE_COST_ENERGY_TYPE_URI);
                requestBuilder.addPathParameter(PARAMETER_ENERGY_TYPE,
                        requestBundle.getString(PARAMETER_ENERGY_TYPE));
                break;
            case USAGE_ENERGY:
                requestBuilder.addPathElement(USAGE_ENERGY_URI);
                break;
        }
        // A mode that matches no case adds no sub-path before the request is built.
        return requestBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int responseCode, String responseText, Bundle requestBundle)
            throws JSONException {
        Bundle responseBundle;
        // Both checks must pass before the text is parsed; otherwise the caller gets an error
        // bundle with no widget status.
        if (isResponseValid(responseText) && isResponseObject(responseText)) {
            JSONObject responseJSON = new JSONObject(responseText);
            // Stays null when no route below applies, which triggers the default parse further
            // down.
            responseBundle = null;

            final int mode = requestBundle.getInt(MODE);
            switch (mode) {
                case USAGE_ENERGY:
                    // The energy response takes its daily change from the cost summary.
                    requestBundle.putInt(MODE, USAGE_COST_SUMMARY);
                    // A fresh instance makes a nested request whose Bundle comes back directly.
                    // Its reply goes through PARSE_SUMMARY_COST, which writes the change key only
                    // when the value is a number.
                    final Bundle costSummaryResult = new UsageResource(context).get(requestBundle);
                    // If the cost summary failed or lacks the change, the field is left out and
                    // PARSE_USAGE then stores NaN for it.
                    if (!costSummaryResult.containsKey(DALConstants.PARAM_ERROR)
                            && costSummaryResult.containsKey(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY)) {
                        // The figure goes into the top-level JSON so that PARSE_USAGE reads it
                        // like any other field of the reply.
                        responseJSON.put(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY,
                                BaseResource.tryGetDouble(costSummaryResult
                                        .get(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY)));
                    }
                    responseBundle = parseResponse(responseJSON, PARSE_USAGE);
                    break;
                case USAGE_COST_SUMMARY:
                    // The cost summary route is the same one the nested request in the energy case
                    // goes through.
                    responseBundle = parseResponse(responseJSON, PARSE_SUMMARY_COST);
                    break;
                case USAGE_COST_ENERGY_TYPE:
                    final String energyType = requestBundle.getString(PARAMETER_ENERGY_TYPE);
                    // Any energy type other than electricity or gas leaves the bundle null, so it
                    // falls through to the default parse.
                    if (ELECTRICITY_ENERGY_TYPE.equals(energyType)) {
                        responseBundle = parseResponse(responseJSON, PARSE_ELECTRICITY_COST);
                    } else if (GAS_ENERGY_TYPE.equals(energyType)) {
                        responseBundle = parseResponse(responseJSON, PARSE_GAS_COST);
                    }
                    break;
            }
            if (null == responseBundle) {
                // Covers an unknown mode or energy type by using the parent's default-mode
                // parsing.
                responseBundle = super.parseResponse(responseJSON, PARSE_DEFAULT);
            }
            // Added after whichever route ran; optString gives an empty string when the field is
            // absent.
            responseBundle.putString("widgetStatus", responseJSON.optString("widgetStatus"));
        } else {
            responseBundle = BundleUtils.createErrorBundle("Wrong server response");
        }
        return responseBundle;
    }

    @Override
    public Bundle parseResponse(JSONObject jsonResponse, int responseCode) throws JSONException {
        Bundle responseBundle = new Bundle();

        switch (responseCode) {
            case PARSE_USAGE:
                // optDouble gives NaN for a missing or non-numeric field, and that NaN is stored
                // as is. The same holds for each optDouble below that has no default.
                responseBundle.putDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY, jsonResponse
                        .optDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY));

                final JSONObject electricityJSON = jsonResponse.optJSONObject(ELECTRICITY_ENERGY_TYPE);
                if (null != electricityJSON) {
                    responseBundle.putDouble(Properties.PROPERTY_RIGHT_NOW_ELECTRICITY,
                            electricityJSON.optDouble(Properties.PROPERTY_RIGHT_NOW));
                    // Usage keys use the full electricity. prefix, unlike the el. prefix on the
                    // cost keys.
                    responseBundle.putDouble("electricity." + Properties.PROPERTY_SO_FAR_TODAY,
                            electricityJSON.optDouble(Properties.PROPERTY_SO_FAR_TODAY));
                    responseBundle.putDouble("electricity." + Properties.PROPERTY_AVERAGE,
                            electricityJSON.optDouble(Properties.PROPERTY_AVERAGE));
                    responseBundle.putDouble("electricity."
                            + Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY, electricityJSON
                            .optDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY));
                    responseBundle.putDouble("electricity." + Properties.PROPERTY_MAXIMUM,
                            electricityJSON.optDouble(Properties.PROPERTY_MAXIMUM));
                    // Both the JSON field and the key are spelled alwaysOn here.
                    responseBundle.putDouble("electricity.alwaysOn",
                            electricityJSON.optDouble("alwaysOn"));
                    // Written only when present, so an absent rating leaves no key rather than a
                    // 0.
                    if (electricityJSON.has(Properties.PROPERTY_HOW_AM_I_DOING)) {
                        responseBundle.putInt("electricity." + Properties.PROPERTY_HOW_AM_I_DOING,
                                electricityJSON.optInt(Properties.PROPERTY_HOW_AM_I_DOING));
                    }
                }

                // The gas block mirrors the electricity block, but its right-now, so-far-today and
                // rating keys come from Properties constants.
                final JSONObject gasJSON = jsonResponse.optJSONObject(GAS_ENERGY_TYPE);
                if (null != gasJSON) {
                    responseBundle.putDouble(Properties.PROPERTY_RIGHT_NOW_GAS,
                            gasJSON.optDouble(Properties.PROPERTY_RIGHT_NOW));
                    // gas.soFarToday is a different key from gas.todaySoFar, which the gas cost
                    // route writes.
                    responseBundle.putDouble(Properties.PROPERTY_SO_FAR_TODAY_GAS,
                            gasJSON.optDouble(Properties.PROPERTY_SO_FAR_TODAY));
                    responseBundle.putDouble("gas." + Properties.PROPERTY_AVERAGE,
                            gasJSON.optDouble(Properties.PROPERTY_AVERAGE));
                    responseBundle.putDouble("gas."
                            + Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY, gasJSON
                            .optDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY));
                    responseBundle.putDouble("gas." + Properties.PROPERTY_MAXIMUM,
                            gasJSON.optDouble(Properties.PROPERTY_MAXIMUM));
                    responseBundle.putDouble("gas.alwaysOn",
                            gasJSON.optDouble("alwaysOn"));
                    if (gasJSON.has(Properties.PROPERTY_HOW_AM_I_DOING)) {
                        responseBundle.putInt(Properties.PROPERTY_HOW_AM_I_DOING_GAS,
                                gasJSON.optInt(Properties.PROPERTY_HOW_AM_I_DOING));
                    }
                }
                break;
            case PARSE_ELECTRICITY_COST:
                responseBundle.putDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH_ELECTRICITY,
                        jsonResponse.optDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH));
                responseBundle.putDouble(Properties.PROPERTY_TODAY_SO_FAR_ELECTRICITY,
                        jsonResponse.optDouble(Properties.PROPERTY_TODAY_SO_FAR));
                responseBundle.putDouble(Properties.PROPERTY_LAST_MONTH_ELECTRICITY,
                        jsonResponse.optDouble(Properties.PROPERTY_LAST_MONTH, -1));
                responseBundle.putDouble(Properties.PROPERTY_DAILY_AVARAGE_ELECTRICITY,
                        jsonResponse.optDouble("dailyAverage"));
                // Currency goes under el.currency, not the plain currency key the summary route
                // uses.
                if (jsonResponse.has(Properties.PROPERTY_CURRENCY)) {
                    responseBundle.putString(Properties.PROPERTY_CURRENCY_ELECTRICITY,
                            jsonResponse.optString(Properties.PROPERTY_CURRENCY, null));
                }
                if (jsonResponse.has(Properties.PROPERTY_HOW_AM_I_DOING)) {
                    responseBundle.putInt(Properties.PROPERTY_HOW_AM_I_DOING_ELECTRICITY,
                            jsonResponse.optInt(Properties.PROPERTY_HOW_AM_I_DOING));
                }
                break;
            case PARSE_GAS_COST:
                // Same fields as the electricity route, stored under gas. keys.
                responseBundle.putDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH_GAS,
                        jsonResponse.optDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH));
                responseBundle.putDouble(Properties.PROPERTY_TODAY_SO_FAR_GAS,
                        jsonResponse.optDouble(Properties.PROPERTY_TODAY_SO_FAR));
                responseBundle.putDouble(Properties.PROPERTY_LAST_MONTH_GAS,
                        jsonResponse.optDouble(Properties.PROPERTY_LAST_MONTH, -1));
                responseBundle.putDouble(Properties.PROPERTY_DAILY_AVARAGE_GAS,
                        jsonResponse.optDouble("dailyAverage"));
                if (jsonResponse.has(Properties.PROPERTY_CURRENCY)) {
                    responseBundle.putString(Properties.PROPERTY_CURRENCY_GAS,
                            jsonResponse.optString(Properties.PROPERTY_CURRENCY, null));
                }
                if (jsonResponse.has(Properties.PROPERTY_HOW_AM_I_DOING)) {
                    responseBundle.putInt(Properties.PROPERTY_HOW_AM_I_DOING_GAS,
                            jsonResponse.optInt(Properties.PROPERTY_HOW_AM_I_DOING));
                }
                break;
            case PARSE_SUMMARY_COST:
                double change = jsonResponse.optDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY);
                // A missing change is left out instead of being stored as NaN; the energy route
                // checks for this key before copying the figure.
                if (!Double.isNaN(change)) {
                    responseBundle.putDouble(Properties.PROPERTY_PERCENTAGE_CHANGE_SINCE_YESTERDAY, change);
                }
                // Summary values go under plain keys with no energy prefix.
                responseBundle.putDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH,
                        jsonResponse.optDouble(Properties.PROPERTY_PREDICTED_THIS_MONTH));
                responseBundle.putDouble(Properties.PROPERTY_LAST_MONTH, jsonResponse.optDouble(
                        Properties.PROPERTY_LAST_MONTH, -1));
                responseBundle.putDouble(Properties.PROPERTY_ELECTRICITY_HOURLY,
                        jsonResponse.optDouble(Properties.PROPERTY_ELECTRICITY_HOURLY));
                responseBundle.putDouble(Properties.PROPERTY_GAS_HOURLY,
                        jsonResponse.optDouble(Properties.PROPERTY_GAS_HOURLY));
                if (jsonResponse.has(Properties.PROPERTY_CURRENCY)) {
                    responseBundle.putString(Properties.PROPERTY_CURRENCY,
                            jsonResponse.optString(Properties.PROPERTY_CURRENCY, null));
                }
                if (jsonResponse.has(Properties.PROPERTY_HOW_AM_I_DOING)) {
                    responseBundle.putInt(Properties.PROPERTY_HOW_AM_I_DOING,
                            jsonResponse.optInt(Properties.PROPERTY_HOW_AM_I_DOING));
                }
                break;
            case PARSE_INFO_USAGE:
                // The info usage layout nests the reading in a rightNow object holding units and
                // value.
                final JSONObject rightNowJson = jsonResponse.optJSONObject(Properties.PROPERTY_RIGHT_NOW);
                if (null != rightNowJson) {
                    // Units are written first because the conversion below reads them back from
                    // the bundle.
                    if (rightNowJson.has(Properties.PROPERTY_UNITS)) {
                        responseBundle.putString(Properties.PROPERTY_UNITS,
                                rightNowJson.optString(Properties.PROPERTY_UNITS, null));
                    }
                    if (rightNowJson.has(Properties.PROPERTY_VALUE)) {
                        // Example: value 1.5 with units equal to the kilowatt symbol becomes 1500
                        // under the electricity right-now key. Any other units, or none, keep the
                        // value unchanged.
                        final double rightNowElectricity = rightNowJson.optDouble(Properties.PROPERTY_VALUE, 0);
                        responseBundle.putDouble(Properties.PROPERTY_RIGHT_NOW_ELECTRICITY,
                                convertValue(rightNowElectricity, responseBundle
                                        .getString(Properties.PROPERTY_UNITS)));
                    }
                }
                break;
            case PARSE_INFO_COST:
                // The info cost layout writes only to the electricity cost keys.
                if (jsonResponse.has(Properties.PROPERTY_CURRENCY)) {
                    responseBundle.putString(Properties.PROPERTY_CURRENCY_ELECTRICITY,
                            jsonResponse.optString(Properties.PROPERTY_CURRENCY, null));
                }
                if (jsonResponse.has(Properties.PROPERTY_TODAY_SO_FAR)) {
                    responseBundle.putDouble(Properties.PROPERTY_TODAY_SO_FAR_ELECTRICITY,
                            jsonResponse.optDouble(Properties.PROPERTY_TODAY_SO_FAR));
                }
                break;
        }
        // A responseCode with no case above leaves the bundle empty.
        return responseBundle;
    }

    /**
     * Multiplies by 1000 only on an exact match with the resource symbol; a null units value never
     * matches.
     */
    private double convertValue(double value, String units) {
        return kilowattSymbol.equals(units) ? value * 1000 : value;
    }
}
