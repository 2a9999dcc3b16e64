/*
 * Builds the two login POST requests and turns the server's JSON reply into a Bundle of session
 * data. preparePostRequest reads the request id from requestData, picks the path and parameters
 * for that request, and returns the built request. processPostResponse then parses the reply body.
 * Required fields are read with throwing getters, and optional ones with defaults.
 * isAuthenticationError lets callers test a server error string against five of the error
 * constants.
 */
package uk.co.galdanor.alertme.dal.dao.resources;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Server communication
 */
public class SessionResource_VM40 extends BaseResource {


    /** Values of application parameter caller */
    private static final String ANDROID_CALLER = "Android";

    //Path constants
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CALLER = "caller";
    public static final String HUB_IDS = "hubIds";
    /**
     * API_SESSION, USER_ID, USER_UTC_OFFSET and HUB_IDS are read with getters that throw
     * JSONException, so a reply lacking any of them makes processPostResponse fail as a whole.
     */
    public static final String API_SESSION = "ApiSession";
    public static final String USER_ID = "userId";
    public static final String ACCESS_PERMISSIONS = "accessLevel";
    public static final String ALLOW_ALARM_CONTROL = "allowAlarmControl";
    public static final String USER_UTC_OFFSET = "userUtcOffset";
    /**
     * The TOC_* keys are looked up inside the termsAndConditions object of the reply, not at its
     * top level, and are copied into the result under the same names.
     */
    public static final String TOC_SHOULD_SHOW = "shouldShow";
    public static final String TOC_LATEST_TEXT = "latestText";
    public static final String TOC_LATEST_VERSION = "latestVersion";
    public static final String TOC_LATEST_ACCEPTED_VERSION = "latestAcceptedVersion";
    public static final String TERMS_AND_CONDITIONS = "termsAndConditions";
    public static final String READ_ONLY = "READ_ONLY";
    public static final String PROPERTY_IS_PREMIUM = "isPremium";
    public static final String WIDGETS = "widgets";
    public static final String HUB = "hub";
    public static final String PRIMARY_USERS = "primaryUsers";
    /**
     * PRIMARY_USERS_Details names an array in the reply; PRIMARY_USER_ID and
     * PRIMARY_USER_FirstName are only keys of the result Bundle, filled from the first entry of
     * that array.
     */
    public static final String PRIMARY_USERS_Details = "primaryUsersDetails";
    public static final String PRIMARY_USER_ID = "primaryUserID";
    public static final String PRIMARY_USER_FirstName = "primaryUserFirstName";
    public static final String VERSION = "version";
    public static final String STANDALONE = "standalone";

    // Errors constants
    public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
    /**
     * Of these error strings, isAuthenticationError matches INVALID_PARAMETER, ERROR_PASSWORD,
     * ERROR_USER, ERROR_ACCOUNT_LOCK and ERROR_USERNAME_PASSWORD.
     */
    public static final String NO_PERMISSION_FOR_THIS_USER = "NO_PERMISSION_FOR_THIS_USER";
    public static final String ERROR_PASSWORD = "WRONG_PASSWORD";
    public static final String ERROR_USER = "NO_SUCH_USER";
    public static final String ERROR_ACCOUNT_LOCK = "ACCOUNT_LOCKED";
    public static final String ERROR_SESSION = "CANNOT_CREATE_SESSION";
    public static final String ERROR_TOKENS = "TOKENS_ARE_NOT_COMPATIBLE_WITH_LOGIN";
    public static final String ERROR_HUB_ABSENT = "HUB_ABSENT";
    public static final String ERROR_HUB_DEACTIVATED = "ACCOUNT_DISABLED";
    public static final String ERROR_USERNAME_PASSWORD = "USERNAME_PASSWORD_ERROR";
    public static final String ERROR_HUB_NOT_CONFIGURED = "HUB_NOT_CONFIGURED";
    public static final String ERROR_NOT_PERMITTED = "NOT_PERMITTED";

    /**
     * Int key in requestData that chooses the branch in preparePostRequest; when it is absent the
     * plain login is sent.
     */
    public static final String REQUEST_ID_KEY = "request_id";

    public static final String IS_SECONDARY = "isSecondary";

    public static final int REQUEST_LOGIN = 1;
    public static final int REQUEST_LOGINTO = 2;

    private static final String PATH_LOGIN  = "/login";
    /**
     * The :username placeholder is filled by addPathParameter in the REQUEST_LOGINTO branch.
     */
    private static final String PATH_LOGINTO = "/users/:username/loginto";

    /**
     * @param context Application context
     */
    public SessionResource_VM40(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase preparePostRequest(HttpClient httpclient, Bundle requestData, RequestBuilder chainedBuilder) {

        RequestBuilder requestBuilder = null;
        // Defaulting to REQUEST_LOGIN means a caller doing a plain login only has to put username
        // and password in the Bundle.
        final int requestID = requestData.getInt(REQUEST_ID_KEY, REQUEST_LOGIN);
        switch (requestID) {

        case REQUEST_LOGIN:
            final String username = requestData.getString(USERNAME);
            requestBuilder = new RequestBuilder(PATH_LOGIN, POST);
            // Only this branch passes the username through userManager.stripUsername; the login-to
            // branch puts its username into the path as given.
            requestBuilder.addRequestParameter(USERNAME, userManager.stripUsername(username));
            requestBuilder.addRequestParameter(PASSWORD, requestData.getString(PASSWORD));
            // The plain login asks for tariff and widgets detail; when the reply has a detail
            // object, processPostResponse reads isPremium and the widgets array from it.
            requestBuilder.addRequestParameter("detail", "tariff + widgets");
            requestBuilder.addRequestParameter(CALLER, ANDROID_CALLER);
            // The API version sent with each login comes from the string resource, so it changes
            // with the app's resources rather than with the request data.
            requestBuilder.addRequestParameter(VERSION, context.getString(R.string.api_version));
            break;

        case REQUEST_LOGINTO:
            requestBuilder = new RequestBuilder(PATH_LOGINTO, POST);
            requestBuilder.addPathParameter(USERNAME, requestData.getString(USERNAME)); // This is the name of the primary user
            requestBuilder.addRequestParameter("detail", "tariff");
            requestBuilder.addRequestParameter(USER_ID, requestData.getString(USER_ID)); //This is the ID of the secondary user
            requestBuilder.addRequestParameter(CALLER, ANDROID_CALLER);
            requestBuilder.addRequestParameter(VERSION, context.getString(R.string.api_version));
            break;

        default:
            break;
        }

        return requestBuilder.build();
    }


    @Override
    protected Bundle processPostResponse(int responseCode, String response, Bundle requestData) throws JSONException {

        // A body that is not a JSON object makes this constructor throw JSONException, which
        // leaves the method without a result.
        final JSONObject responseObject = new JSONObject(response);

        final Bundle result = new Bundle();

        result.putStringArray(HUB_IDS, jsonArrayToStringArray(responseObject.getJSONArray(HUB_IDS)));
        result.putString(API_SESSION, responseObject.getString(API_SESSION));
        result.putInt(USER_ID, responseObject.getInt(USER_ID));
        // The reply spells the key userName but it is stored under USERNAME ("username"); a
        // missing value is stored as null.
        result.putString(USERNAME, responseObject.optString("userName", null));
        result.putString(ACCESS_PERMISSIONS, responseObject.optString(ACCESS_PERMISSIONS, null));
        // A reply without allowAlarmControl grants no alarm control (false).
        result.putBoolean(ALLOW_ALARM_CONTROL, responseObject.optBoolean(ALLOW_ALARM_CONTROL, false));
        result.putInt(USER_UTC_OFFSET, responseObject.getInt(USER_UTC_OFFSET));

        // When the reply has no detail object, neither PROPERTY_IS_PREMIUM nor WIDGETS is put in
        // the result, so readers must supply their own defaults; isPremium alone defaults to false
        // if detail lacks it.
        if (responseObject.has("detail")) {
            result.putBoolean(PROPERTY_IS_PREMIUM, responseObject.getJSONObject("detail").optBoolean("isPremium"));
            result.putStringArray(WIDGETS, jsonArrayToStringArray(responseObject.optJSONObject("detail").getJSONArray("widgets")));
        }

        final JSONObject toc = responseObject.optJSONObject(TERMS_AND_CONDITIONS);
        if(null != toc) {
            // Version numbers are narrowed from double to float, and a missing one becomes 0.0, so
            // for example 2.5 is stored as 2.5f and an absent latestAcceptedVersion compares as 0.
            result.putFloat(TOC_LATEST_VERSION, (float)toc.optDouble(TOC_LATEST_VERSION, 0.0));
            result.putFloat(TOC_LATEST_ACCEPTED_VERSION, (float)toc.optDouble(TOC_LATEST_ACCEPTED_VERSION, 0.0));
            result.putString(TOC_LATEST_TEXT, toc.optString(TOC_LATEST_TEXT, null));
            // Unlike the other fields here, shouldShow is required once termsAndConditions is
            // present, and its absence throws JSONException.
            result.putBoolean(TOC_SHOULD_SHOW, toc.getBoolean(TOC_SHOULD_SHOW));
        }

        final boolean isSecondary = responseObject.optBoolean(IS_SECONDARY, false);
        result.putBoolean(IS_SECONDARY, isSecondary);
        // For a secondary user the primaryUsersDetails array must exist, but only its first entry
        // is used; an empty array leaves PRIMARY_USER_ID and PRIMARY_USER_FirstName out of the
        // result.
        if(true == isSecondary) {
            final JSONArray primaryUsersDettailArray = responseObject.getJSONArray(PRIMARY_USERS_Details);
            if(0 != primaryUsersDettailArray.length()) {
                final JSONObject primaryUsersDettailObject = primaryUsersDettailArray.getJSONObject(0);
                final int id = primaryUsersDettailObject.getInt("id");
                final String firstName = primaryUsersDettailObject.getString("firstName");
                result.putInt(PRIMARY_USER_ID, id);
                result.putString(PRIMARY_USER_FirstName, firstName);
            }
        }

        // A reply without standalone is stored as false.
        final boolean standalone = responseObject.optBoolean(STANDALONE, false);
        result.putBoolean(STANDALONE, standalone);
        return result;
    }


    /**
     * Is error bellow is class of authentication errors. In case of authentication error it is impossible to try to re-login and thus log in screen should be shown to the user.
     * @param error Error structure
     * @return true is passed error is class of authentication errors.
     */
    public static boolean isAuthenticationError(String error) {
        // The constants are on the left of equals, so a null error returns false instead of
        // throwing; for example "WRONG_PASSWORD" gives true and "CANNOT_CREATE_SESSION" gives
        // false.
        return ERROR_PASSWORD.equals(error)
                || ERROR_USER.equals(error)
                || INVALID_PARAMETER.equals(error)
                || ERROR_ACCOUNT_LOCK.equals(error)
                || ERROR_USERNAME_PASSWORD.equals(error);
    }
}
