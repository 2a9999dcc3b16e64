/*
 * Reads lock status from "/locks" and sends lock state changes. For a PUT,
 * getChainedRequestBuilder builds "/locks/:id/lockState" with the new state, and
 * processPutResponse returns only the server's timeout; the prepare methods build the request
 * without adding anything. parseResponse flattens either a lock list (PARSE_DEFAULT) or a summary
 * (PARSE_INFO) into dotted bundle keys.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.utils.BundleUtils;

public class LocksResource extends BaseWidgetsResource {

	private static final String DATA_URI = "/locks";

	public static final String TOTAL = "total";
	public static final String LOCKED = "locked";
	public static final String UNLOCKED = "unlocked";

	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String PRESENCE = "presence";
	public static final String AT_A_GLANCE = "atAGlance";

	public static final String CAN_LOCK = "canLock";
	public static final String CAN_BUZZ_IN = "canBuzzIn";

	public static final String LOCKS = "locks";
	public static final String LOCKS_COUNT = "locks.count";
	public static final String ACTIVE_LOCKS_COUNT = "active_locks.count";
	public static final String ACTIVE_UNLOCKED = "active_unlocked";
	public static final String ACTIVE_LOCKED = "active_locked";
	public static final String ACTIVE_LOCK_NAME = "active_lock_name";

	public static final String LOCK_STATE = "lockState";
	/**
	 * LOCK_STATE and this constant hold the same string, "lockState".
	 */
	public static final String LOCK_STATE_PARAMETER = "lockState";
	public static final String TIMEOUT = "timeout";

	public static final String DEVICE_ID_PARAMETER = "device_id";

	private static final String LOCK_STATE_PATH = "/lockState";

	// get action types
	public static final int PARSE_INFO = 1;

	private static final String DEVICE_ID_PATH = "/:id";

	public LocksResource(Context context) {
		super(context);
	}

	@Override
	protected String getResourceBase() {
		return DATA_URI;
	}

	@Override
	protected RequestBuilder getChainedRequestBuilder(Bundle data, int action,
			String resourceBase) {
		RequestBuilder builder = super.getChainedRequestBuilder(data, action,
				resourceBase);

		// Only PUT adds anything. The path becomes /locks/:id/lockState, with the
		// device id bound to ":id".
		switch (action) {
		case PUT:
			// The new state is read from the key formed by the device id followed by "lockState",
			// e.g. id "12" reads key "12lockState".
			String id = data.getString(DEVICE_ID_PARAMETER);
			builder.addPathElement(DEVICE_ID_PATH)
					.addPathParameter(ID, id)
					.addPathElement(LOCK_STATE_PATH)
					.addRequestParameter(LOCK_STATE_PARAMETER,
							data.getString(id + LOCK_STATE_PARAMETER));
			break;

		default:
			break;
		}

		return builder;
	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {
		// The chained builder already holds everything the GET request needs, so nothing is added
		// here.
		return builder.build();
	}

	@Override
	protected HttpRequestBase preparePutRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {
		// The path, path parameter and lockState parameter for PUT were all added in
		// getChainedRequestBuilder.
		return builder.build();
	}

	@Override
	protected Bundle processGetResponse(int statusCode, String response,
			Bundle requestBundle) throws JSONException {
		return super.processGetResponse(statusCode, response, requestBundle);
	}

	@Override
	protected Bundle processPutResponse(int statusCode, String response,
			Bundle requestBundle) throws JSONException {
		Bundle result = null;
		if (isResponseValid(response) && isResponseObject(response)) {
			JSONObject jsonData = new JSONObject(response);
			result = new Bundle();
			// A missing or non-numeric timeout yields 0.
			result.putInt(TIMEOUT, jsonData.optInt(TIMEOUT));
		} else {
			// No message is passed to the error bundle here.
			result = BundleUtils.createErrorBundle();
		}
		return result;
	}

	@Override
	public Bundle parseResponse(JSONObject jsonResponse, int actionType)
			throws JSONException {
		Bundle result = new Bundle();
		switch (actionType) {
		// PARSE_INFO must differ from the inherited PARSE_DEFAULT, since both are case labels of
		// one switch; missing counts become 0 and a missing name becomes null.
		case PARSE_INFO:
			result.putInt(ACTIVE_LOCKS_COUNT, jsonResponse.optInt(TOTAL));
			result.putInt(ACTIVE_LOCKED, jsonResponse.optInt(LOCKED));
			result.putInt(ACTIVE_UNLOCKED, jsonResponse.optInt(UNLOCKED));
			result.putString(ACTIVE_LOCK_NAME, jsonResponse.optString(NAME, null));
			break;
		case PARSE_DEFAULT:
			JSONArray locks = jsonResponse.optJSONArray(LOCKS);
			if (null != locks) {

				int length = locks.length();
				for (int index = 0; index < length; index++) {
					JSONObject obj = locks.getJSONObject(index);
					// getString throws JSONException when a lock has no id, which aborts the whole
					// parse.
					String id = obj.getString(ID);
					// Each lock gets two key groups, one by position holding its id and one by id
					// holding its details; e.g. [{"id":"7","name":"Front"}] gives
					// "locks.0.id"="7", "locks.7.name"="Front" and locks.count = 1.
					String key = LOCKS + "." + index + ".";
					result.putString(key + ID, obj.getString(ID));

					// Two locks sharing an id overwrite each other's details, while their
					// positional id entries stay separate.
					key = LOCKS + "." + id + ".";
					result.putString(key + NAME, obj.optString(NAME, null));
					result.putString(key + TYPE, obj.optString(TYPE, null));
					result.putBoolean(key + PRESENCE, obj.optBoolean(PRESENCE));
					String lockState = obj.optString(LOCK_STATE_PARAMETER, null);
					result.putString(key + LOCK_STATE_PARAMETER, lockState);
					result.putBoolean(key + CAN_LOCK, obj.optBoolean(CAN_LOCK));
					result.putBoolean(key + CAN_BUZZ_IN,
							obj.optBoolean(CAN_BUZZ_IN));

				}
				// Written only when the array exists: with no "locks" member there is no count key
				// at all, while an empty array gives 0.
				result.putInt(LOCKS_COUNT, length);
			}

			JSONObject at_a_glance = jsonResponse.optJSONObject(AT_A_GLANCE);
			if (null != at_a_glance) {
				// The summary counts go under the plain "locked" and "unlocked" keys, not under
				// the active_* keys used by PARSE_INFO.
				result.putInt(LOCKED, at_a_glance.optInt(LOCKED));
				result.putInt(UNLOCKED, at_a_glance.optInt(UNLOCKED));
			}
			break;
		// Any other action type returns an empty bundle.
		default:
			break;
		}
		return result;
	}

	public static class LockType {
		public static String DEADBOLT = "DEADBOLT";
		public static String LEVER = "LEVER";
	}

	public static class LockState {
		public static String UNLOCKED = "UNLOCKED";
		public static String LOCKED = "LOCKED";
		public static String BUZZ_IN = "BUZZ_IN";
	}
}
