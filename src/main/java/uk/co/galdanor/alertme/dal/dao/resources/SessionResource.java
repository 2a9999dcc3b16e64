/*
 * Builds login POST requests and unpacks the session reply into a Bundle. The request Bundle's
 * request_id chooses between a plain login with username and password and a loginto call for a
 * chosen user id; both send the caller name and the API version from resources.
 * processPostResponse copies session, user, hub, terms and secondary-user details into flat Bundle
 * keys, and the static helpers classify server error codes.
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

public class SessionResource extends BaseResource {
	
	// ------------------------------------------------------------------------
	// OTHER CONSTANTS
	// ------------------------------------------------------------------------
	private static final String ANDROID_CALLER = "Android";
	
	// ------------------------------------------------------------------------
	// ERROR CONSTANTS
	// ------------------------------------------------------------------------
	public static final String REQUEST_ID_KEY = "request_id";
	
	/**
	 * Reply key for the optional nested terms object, whose fields use the TOC_ keys below.
	 */
	public static final String TERMS_AND_CONDITIONS = "termsAndConditions";
	
	/**
	 * Server error codes as text; isAuthenticationError and isIrisShutdown compare a message
	 * against some of them.
	 */
	public static final String INVALID_PARAMETER = "INVALID_PARAMETER";
	public static final String ERROR_USERNAME_PASSWORD = "USERNAME_PASSWORD_ERROR";
	public static final String ERROR_PASSWORD = "WRONG_PASSWORD";
	public static final String ERROR_USER = "NO_SUCH_USER";
	public static final String ERROR_SESSION = "CANNOT_CREATE_SESSION";
	public static final String ERROR_IRIS_SHUTDOWN = "IRIS_SHUTDOWN";
	public static final String ERROR_ACCOUNT_LOCK = "ACCOUNT_LOCKED";
	public static final String ERROR_HUB_NOT_CONFIGURED = "HUB_NOT_CONFIGURED";
	public static final String ERROR_NOT_PERMITTED = "NOT_PERMITTED";
	public static final String ERROR_HUB_DEACTIVATED = "ACCOUNT_DISABLED";
	public static final String ERROR_HUB_ABSENT = "HUB_ABSENT";
	public static final String ERROR_TOKENS = "TOKENS_ARE_NOT_COMPATIBLE_WITH_LOGIN";
	
	/**
	 * The :username placeholder is filled from the request Bundle in the loginto branch.
	 */
	private static final String PATH_LOGINTO = "/users/:username/loginto";
	/**
	 * Values for the request_id int; a missing id means REQUEST_LOGIN.
	 */
	public static final int REQUEST_LOGINTO = 2;
	
	// ------------------------------------------------------------------------
	// ENDPOINTS
	// ------------------------------------------------------------------------
	private static final String PATH_LOGIN = "/login";
	public static final int REQUEST_LOGIN = 1;
	
	// ------------------------------------------------------------------------
	// DATA KEYS
	// ------------------------------------------------------------------------
	public static final String USERNAME = "username";
	/**
	 * Keys read from the request Bundle. USERNAME and USER_ID also name entries in the result
	 * Bundle.
	 */
	public static final String PASSWORD = "password";
	public static final String USER_ID = "userId";
	public static final String CALLER = "caller";
	public static final String VERSION = "version";
	
	// ------------------------------------------------------------------------
	// JSON PROPERTIES
	// ------------------------------------------------------------------------
	public static final String USER_UTC_OFFSET = "userUtcOffset";
	/**
	 * JSON property names in the login reply; processPostResponse reuses several of them as result
	 * Bundle keys.
	 */
	public static final String HUB_IDS = "hubIds";
	public static final String API_SESSION = "ApiSession";
	public static final String PRIMARY_USER_ID = "primaryUserID";
	public static final String ACCESS_PERMISSIONS = "accessLevel";
	public static final String ALLOW_ALARM_CONTROL = "allowAlarmControl";
	public static final String PROPERTY_IS_PREMIUM = "isPremium";
	public static final String READ_ONLY = "READ_ONLY";
	public static final String NO_PERMISSION_FOR_THIS_USER = "NO_PERMISSION_FOR_THIS_USER";
	public static final String PRIMARY_USERS = "primaryUsers";
	public static final String IS_SECONDARY = "isSecondary";	
	public static final String HUB = "hub";
	public static final String STANDALONE = "standalone";
	public static final String WIDGETS = "widgets";
	
	
	/**
	 * Fields of the termsAndConditions object; the two version fields are stored as floats.
	 */
	public static final String TOC_LATEST_VERSION = "latestVersion";
	public static final String TOC_LATEST_ACCEPTED_VERSION = "latestAcceptedVersion";
	public static final String TOC_LATEST_TEXT = "latestText";
	public static final String TOC_SHOULD_SHOW = "shouldShow";
	
	public SessionResource(Context context) {
		super(context);
	}

	@Override
	protected HttpRequestBase preparePostRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		int requestId;
		String username;
		RequestBuilder requestBuilder = null;
		
		requestId = data.getInt(REQUEST_ID_KEY, REQUEST_LOGIN);
		
		switch (requestId) {
		case REQUEST_LOGIN:
			// The plain login sends its credentials as request parameters, with the username
			// passed through userManager.stripUsername first. Both branches send detail=tariff.
			username = data.getString(USERNAME);
			requestBuilder = new RequestBuilder(PATH_LOGIN, POST);
			requestBuilder.addRequestParameter(USERNAME, userManager.stripUsername(username))
						  .addRequestParameter(PASSWORD, data.getString(PASSWORD))
						  .addRequestParameter("detail", "tariff")
						  .addRequestParameter("caller", ANDROID_CALLER)
						  .addRequestParameter("version", context.getString(R.string.api_version));
			break;
		case REQUEST_LOGINTO:
			// loginto puts the username in the path unchanged and sends the target userId instead
			// of a password.
			requestBuilder = new RequestBuilder(PATH_LOGINTO, POST);
			requestBuilder.addPathParameter(USERNAME, data.getString(USERNAME))
						  .addRequestParameter("detail", "tariff") 
					      .addRequestParameter(USER_ID, data.getString(USER_ID))
					      .addRequestParameter("caller", ANDROID_CALLER)
					      .addRequestParameter("version", context.getString(R.string.api_version));			
			break; 	
		}	
		
		return requestBuilder.build();
	}

	@Override
	protected Bundle processPostResponse(int statusCode, String response, Bundle requestBundle) throws JSONException {
		// Fields read with get* (hubIds, ApiSession, userId, userUtcOffset) must be present or a
		// JSONException ends parsing. The opt* fields fall back to null or false.
		JSONObject jResponse = new JSONObject(response);
		Bundle bundle = new Bundle();
		
		bundle.putStringArray(HUB_IDS, jsonArrayToStringArray(jResponse.getJSONArray(HUB_IDS)));
		bundle.putString(API_SESSION, jResponse.getString(API_SESSION));
		bundle.putInt(USER_ID, jResponse.getInt(USER_ID));
		// Read from the reply's "userName" property but stored under "username"; null when absent.
		bundle.putString(USERNAME, jResponse.optString("userName", null));
		bundle.putString(ACCESS_PERMISSIONS, jResponse.optString("accessLevel", null));
		bundle.putBoolean(ALLOW_ALARM_CONTROL, jResponse.optBoolean(ALLOW_ALARM_CONTROL, false));
		
		bundle.putInt(USER_UTC_OFFSET, jResponse.getInt(USER_UTC_OFFSET));
		
		// isPremium is put only when a detail object exists, so readers of the Bundle must handle
		// the key being absent. Inside detail it defaults to false.
		if(jResponse.has("detail")) {
			JSONObject jDetail = jResponse.getJSONObject("detail");
			bundle.putBoolean(PROPERTY_IS_PREMIUM, jDetail.optBoolean(PROPERTY_IS_PREMIUM));
		}
		
		// Parse terms and conditions
		JSONObject jTerms = jResponse.optJSONObject(TERMS_AND_CONDITIONS);
		if (jTerms != null) {
			// Versions are parsed as doubles and narrowed to float, with 0 when missing.
			// shouldShow, by contrast, is required once the terms object exists.
			bundle.putFloat(TOC_LATEST_VERSION, (float)jTerms.optDouble(TOC_LATEST_VERSION, 0d));
			bundle.putFloat(TOC_LATEST_ACCEPTED_VERSION, (float)jTerms.optDouble(TOC_LATEST_ACCEPTED_VERSION, 0d));
			bundle.putString(TOC_LATEST_TEXT, jTerms.optString(TOC_LATEST_TEXT, null));
			bundle.putBoolean(TOC_SHOULD_SHOW, jTerms.getBoolean(TOC_SHOULD_SHOW));
		}
		
		// isSecondary is always stored, and is false by default.
		boolean isSecondary = jResponse.optBoolean(IS_SECONDARY,false);
		bundle.putBoolean(IS_SECONDARY, isSecondary);
		
		// For a secondary user only the first primary user id is kept; for example, primaryUsers
		// [42, 7] gives primaryUserID 42. An empty array leaves the key out, and a missing array
		// throws.
		if(isSecondary) {
			JSONArray primaryUsersJson = jResponse.getJSONArray(PRIMARY_USERS);
			if (primaryUsersJson.length() != 0) {
				int primaryUserId = primaryUsersJson.getInt(0);
				bundle.putInt(PRIMARY_USER_ID, primaryUserId);
			}
		} 
		
        // standalone defaults to false when the reply omits it.
        boolean standalone = jResponse.optBoolean(STANDALONE, false);
        bundle.putBoolean(STANDALONE, standalone);
		
		return bundle;
	}

	/**
	 * Checks if error message is an authentication error message.
	 */
	public static boolean isAuthenticationError(final String errorMessage){
		// A hub shutdown counts as an authentication error here as well as in isIrisShutdown. A
		// null message matches none of the codes and returns false.
		return ERROR_PASSWORD.equals(errorMessage) 
				|| ERROR_USER.equals(errorMessage) 
				|| INVALID_PARAMETER.equals(errorMessage) 
				|| ERROR_ACCOUNT_LOCK.equals(errorMessage) 
				|| ERROR_USERNAME_PASSWORD.equals(errorMessage)
				|| ERROR_IRIS_SHUTDOWN.equals(errorMessage);
	}
	
	/**
	 * Null-safe because the constant is the receiver of equals.
	 */
	public static boolean isIrisShutdown(final String errorMessage){
		return ERROR_IRIS_SHUTDOWN.equals(errorMessage);
	}
}
