/*
 * Fetches a user's settings over HTTP GET and flattens the JSON reply into a Bundle.
 * getResourceBase supplies "/settings" as the resource path. prepareGetRequest puts the username
 * into the builder handed in by the caller. processGetResponse copies "pin", "language" and every
 * entry of the "pinsAllowed" object into one Bundle of strings.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsResource extends BaseUsersResource {

    private static final String TAG = SettingsResource.class.getSimpleName();

    public static final String DATA_URI = "/settings";
    public static final String RHC_TARIFF = "rhc_en";
    public static final String RHC_TARIFF_PROPERTY = "rhc_tariff";
    public static final String PIN_PROPERTY = "pin_code";

    public SettingsResource(Context mContext) {
        super(mContext);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters, RequestBuilder chainedBuilder) {
        // username-based requests
        String username = parameters.getString(Properties.USERNAME);
        // keep only the part after the first '&'
        if(username.contains("&")) {
            int injected = username.indexOf("&") + 1;
            username = username.substring(injected);
        }

        // The username read above fills the username path parameter; the caller-supplied builder
        // carries the rest of the request.
        return chainedBuilder.addPathParameter(Properties.USERNAME, username).build();
    }

    @Override
    protected Bundle processGetResponse(int code, String response, Bundle parameters) throws JSONException {
        // Stays null when the body does not start with '{', so an empty body or a JSON array gives
        // the caller null rather than an empty Bundle.
        Bundle result = null;
        if (response.startsWith("{")) {
            result = new Bundle();
            JSONObject responseObject = new JSONObject(response);

            if (responseObject.has("pin")) {
                result.putString(Properties.PIN, responseObject.getString("pin"));
            }
            if (responseObject.has("language")) {
                result.putString(Properties.LANGUAGE, responseObject.getString("language"));
            }

            // optJSONObject gives null both when "pinsAllowed" is absent and when it holds a
            // non-object value, so either case just skips the loop.
            JSONObject pinsAllowed = responseObject.optJSONObject("pinsAllowed");
            if (pinsAllowed != null) {
                Iterator<String> iterator = pinsAllowed.keys();
                while (iterator.hasNext()) {
                    String pin = iterator.next();

                    // Entries go in at the top level under their own keys. For
                    // {"pinsAllowed":{"1234":"a"}} the Bundle gains "1234" -> "a". Because this
                    // runs after the "pin" and "language" puts, a key named "pin" here replaces
                    // the earlier value.
                    result.putString(pin, pinsAllowed.getString(pin));
                }
            }
        }

        return result;
    }

    //=========================================================================
    // Helpers
    //=========================================================================

    public static class Properties {
        public static final String ADDRESS = "address";
        public static final String ANSWER = "answer";
        public static final String CITY = "city";
        public static final String COUNTRY = "country";
        public static final String COUNTY = "county";
        public static final String CURRENCY = "currency";
        public static final String DOB = "dob";
        public static final String EMAIL = "email";
        public static final String FIRSTNAME = "firstname";
        public static final String LANGUAGE = "language";
        public static final String LASTNAME = "lastname";
        public static final String MOBILE = "mobile";
        public static final String PHONE = "phone";
        /**
         * Shared key name: the JSON field read in processGetResponse and the Bundle key written
         * there are both "pin".
         */
        public static final String PIN = "pin";
        public static final String POSTCODE = "postcode";
        public static final String TEMPERATURE = "temperature";

        public static final String USERLEVEL = "userlevel";
        public static final String USERNAME = "username";
    }

}
