/*
 * Asks the subscription endpoint whether the user has the premium feature and reduces the reply to
 * one boolean. The request path is the user path from BaseUsersResource followed by DATA_URI,
 * which already carries the query string. processGetResponse checks the body with the inherited
 * isResponseValid and isResponseObject. It then either parses the reply through parseResponse or
 * returns an error Bundle from BundleUtils.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.utils.BundleUtils;

/**
 *  Represents premium resource
 */
public class PremiumResource extends BaseUsersResource {

    /**
     * The feature query is part of the base path string itself, so no request parameter is added
     * for it.
     */
    private final static String DATA_URI = "/subscription/trap?feature=MAGIC_UI_PREMIUM";
    private static final String RESULT_PROPERTY = "web3";
    private static final String IS_PREMIUM_MESSAGE = "MAGIC_UI_PREMIUM";

    /**
     * Value that is used as a key of boolean value in the result of this resource.
     * This value defines is the user is premium or not.
     */
    public static final String IS_PREMIUM_PROPERTY = "is_premium";
    public static final String OLD_IS_PREMIUM_PROPERTY = "old_is_premium";

    public PremiumResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected RequestBuilder getChainedRequestBuilder(Bundle requestData, int requestType,
            String pathElement) {
        // Adds nothing to the builder; the username placeholder comes from BaseUsersResource.
        final RequestBuilder chainedBuilder = super.getChainedRequestBuilder(requestData, requestType, pathElement);

        return chainedBuilder;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient httpclient, Bundle requestData,
            RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int responseCode, String response, Bundle requestData)
    throws JSONException {
        final Bundle result;
        // When either check fails, the caller gets an error Bundle instead of an exception.
        if(true == isResponseValid(response) && true == isResponseObject(response)) {
            final JSONObject responseObject = new JSONObject(response);

            //TODO: refactor ans remove constant
            result = parseResponse(responseObject, 0);
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }

        return result;
    }

    @Override
    public Bundle parseResponse(JSONObject responseObject, int executionIndex) throws JSONException {
        final Bundle result = new Bundle();

        final JSONArray responseResult = responseObject.optJSONArray(RESULT_PROPERTY);
        boolean isPremium = false;
        if(null != responseResult && 0 < responseResult.length()) {
            // Only the first element of web3 is compared. ["MAGIC_UI_PREMIUM","X"] gives true,
            // ["X","MAGIC_UI_PREMIUM"] gives false, and a missing or empty array gives false. A
            // first element that is not a string makes the cast throw ClassCastException.
            isPremium = IS_PREMIUM_MESSAGE.equals((String)responseResult.get(0));
        }

        result.putBoolean(IS_PREMIUM_PROPERTY, isPremium);

        return result;
    }
}
