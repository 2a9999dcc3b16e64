/*
 * Lists the primary users linked to the current user and flattens them into indexed keys of one
 * Bundle. processGetResponse parses the body only when isResponseValid and isResponseArray both
 * pass, and otherwise returns an error Bundle. parseResponse writes an id, full name and first hub
 * name for each array entry, plus a count. For entries without a hub name it also writes the full
 * name into the shared userManager.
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
 * Supports work with primary users.
 */
public class PrimaryUsersResource extends BaseUsersResource {

    public static final String KEY_PRIMARY_USERS = "primary_users";
    /**
     * Result key layout: primary_users.count holds the count, and entry i uses
     * primary_users.<i>.user_id, .user_name and .hub_name; for example, the second user's name is
     * at "primary_users.1.user_name".
     */
    public static final String KEY_COUNT = KEY_PRIMARY_USERS + ".count";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_HUB_NAME = "hub_name";

    private static final String PARAM_USER_ID = "id";
    private static final String PARAM_USER_FIRST_NAME = "firstName";
    private static final String PARAM_USER_LAST_NAME = "lastName";
    private static final String PARAM_HUB_NAME = "hubNames";
    private static final String PARAM_ACCESS_LEVEL = "accessLevel";
    private static final String DATA_URI = "/primary";

    public PrimaryUsersResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected RequestBuilder getChainedRequestBuilder(Bundle requestData, int requestType,
            String pathElement) {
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
        // Both checks must pass; a body that is an object rather than an array gets the error
        // Bundle.
        if(true == isResponseValid(response) && true == isResponseArray(response)) {
            final JSONArray responseArray = new JSONArray(response);

            //TODO: refactor ans remove constant
            result = parseResponse(responseArray, PARSE_DEFAULT);
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }

        return result;
    }

    @Override
    public Bundle parseResponse(JSONArray responseArray, int executionIndex) throws JSONException {
        final Bundle result = new Bundle();

        final int primaryUsersCounter = responseArray.length();
        // Keys use the array position, and entries that are not objects are skipped, so [obj, 5,
        // obj] writes keys for 0 and 2 only, while the count is 3.
        for(int i = 0; i < primaryUsersCounter; i++) {
            final JSONObject primaryUser = responseArray.optJSONObject(i);
            if(null != primaryUser) {
                final String userId = primaryUser.optString(PARAM_USER_ID, null);
                final String userFirstName = primaryUser.optString(PARAM_USER_FIRST_NAME, null);
                final String userLastName = primaryUser.optString(PARAM_USER_LAST_NAME, null);
                final JSONArray hubNames = primaryUser.optJSONArray(PARAM_HUB_NAME);
                // Only the first hub name is kept; a missing or empty hubNames array gives null.
                final String hubName = null != hubNames ? hubNames.optString(0, null) : null;

                final String prefix = KEY_PRIMARY_USERS + "." + i + ".";
                result.putString(prefix + KEY_USER_ID, userId);
                // String concatenation turns a missing part into the text "null", so a user with
                // firstName Ann and no lastName gets "Ann null".
                result.putString(prefix + KEY_USER_NAME, userFirstName + " " + userLastName);
                result.putString(prefix + KEY_HUB_NAME, hubName);
                // Each user without a hub name overwrites the name in userManager, so the last
                // such entry in the array wins.
                if (hubName == null) {
                    userManager.setuserFirstName(userFirstName + " " + userLastName);
                }
            }
        }
        // The count is the array length, not the number of entries actually written.
        result.putInt(KEY_COUNT, primaryUsersCounter);

        return result;
    }
}
