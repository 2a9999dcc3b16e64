/*
 * Fetches a user's settings and extracts the pin from them. getResourceBase gives the settings
 * path under the user path built by BaseUsersResource. prepareGetRequest sets the username
 * placeholder and builds the request. processGetResponse returns null for a body that does not
 * start with a brace, otherwise a Bundle that holds the pin when the reply has one. Properties
 * lists the names of the settings keys.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Supports work with pin code.
 */
public class PinCodeResource extends BaseUsersResource {

    /**
     * Values of argument pin.
     */
    public static final String PIN_PROPERTY = "pin_code";

    public static final String DATA_URI = "/settings";

    public PinCodeResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient httpclient, Bundle requestData, RequestBuilder chainedBuilder) {
        // Sets :username to the same requestData value that
        // BaseUsersResource.getChainedRequestBuilder already used.
        return chainedBuilder.addPathParameter(USERNAME, requestData.getString(USERNAME)).build();
    }

    /**
     * @see uk.co.galdanor.alertme.dal.dao.BaseResource#processGetResponse(int, String,
     *      Bundle)
     */
    @Override
    protected Bundle processGetResponse(int responseCode, String response, Bundle requestData) throws JSONException {
        final Bundle result;
        // Only the first character is checked, so a body with leading whitespace also yields null;
        // callers must handle a null result.
        if (!response.startsWith("{")) {
            //Empty response has been received. Nothing needs to be parsed.
            result = null;
        } else {
            //Non-empty response has been received. Let's parse it.
            result = new Bundle();

            final JSONObject responseObject = new JSONObject(response);

            // The pin is read under Properties.PIN ("pin"), not PIN_PROPERTY; a reply without it
            // gives an empty Bundle rather than null.
            if (responseObject.has(Properties.PIN)) {
                // getString turns a numeric pin into text, so a reply value of 1234 is stored as
                // "1234".
                result.putString(Properties.PIN, responseObject.getString(Properties.PIN));
            }
        }

        return result;
    }


     /** Values of this class should be exact same as they are in the user settings */
    public static class Properties {
        public static final String USERNAME = "username";
        public static final String FIRSTNAME = "firstname";
        public static final String LASTNAME = "lastname";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String MOBILE = "mobile";
        public static final String DOB = "dob";
        public static final String LANGUAGE = "language";
        public static final String PIN = "pin";
        public static final String TEMPERATURE = "temperature";
        public static final String CURRENCY = "currency";
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String POSTCODE = "postcode";
        public static final String COUNTY = "county";
        public static final String COUNTRY = "country";
        public static final String ANSWER = "answer";
        public static final String USERLEVEL = "userlevel";
    }
}
