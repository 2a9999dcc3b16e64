/*
 * Reads and updates heating state under "/heating". GET requests go to the base path or, for type
 * GET_DETAIL, to "/heating/detail"; PUT requests choose "/mode" or "/targetTemperature" from the
 * bundle's "type". processGetResponse parses a default GET through the overriding parseResponse,
 * which turns the current temperature into a double and rounds the target to an int, while a
 * detail response goes through the inherited parser unchanged.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.utils.BundleUtils;

public class HeatingResource extends BaseWidgetsResource {

	/**
	 * Json parsable properties
	 */
	public static class Properties {

		public static final String PROPERTY_CONFIRMED = "confirmed";
		public static final String PROPERTY_MODE = "mode";
		public static final String PROPERTY_CURRENT_TEMPERATURE = "currentTemperature";
		public static final String PROPERTY_TARGET_TEMPERATURE = "targetTemperature";
		public static final String PROPERTY_TEMPERATURE_UNIT = "temperatureUnit";
		public static final String PROPERTY_BOILER_ON = "boilerOn";
		public static final String PROPERTY_PRESENCE = "presence";
		public static final String PROPERTY_EVENT_CURRENT_NAME = "event.current.name";
		public static final String PROPERTY_EVENT_CURRENT_TARGET_TEMP = "event.current.target.temp";
		public static final String PROPERTY_EVENT_CURRENT_TIME_START = "event.current.time.start";
		public static final String PROPERTY_EVENT_CURRENT_TIME_END = "event.current.time.end";
		public static final String PROPERTY_EVENT_NEXT_NAME = "event.next.name";
		public static final String PROPERTY_EVENT_NEXT_TIME_START = "event.next.time.start";
		public static final String PROPERTY_EVENT_NEXT_TIME_END = "event.next.time.end";
	}

	/**
	 * Heating status
	 */
	public static final String HEATING_STATUS_ASLEEP = "ASLEEP";
	public static final String HEATING_STATUS_AWAKE = "AWAKE";

	/**
	 * Base data uri
	 */
	private static final String DATA_URI_DEFAULT = "/heating";

	/**
	 * Extra data uri
	 */
	private static final String DATA_URI_MODE = "/mode";
	private static final String DATA_URI_TARGET_TEMPERATURE = "/targetTemperature";

	/**
	 * Request parameters
	 */
	private static final String TEMPERATURE = "temperature";

	public static final String TEMPERATURE_OUTSIDE = "temperature.outside";

	/**
	 * Get action types
	 */
	public static final int GET_DEFAULT = 1;
	/**
	 * GET and PUT type values are distinct (1 and 2 versus 4 and 8), and all of them arrive under
	 * the same "type" bundle key.
	 */
	public static final int GET_DETAIL = 2;

	/**
	 * Put action types
	 */
	public static final int PUT_TARGET_MODE = 4;
	public static final int PUT_TARGET_TEMPERATURE = 8;

	private static final String DATA_URI_DETAIL = "/detail";

	public HeatingResource(Context context) {
		super(context);
	}

	@Override
	protected String getResourceBase() {
		return DATA_URI_DEFAULT;
	}

	@Override
	protected HttpRequestBase preparePutRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {

		// There is no fallback here: a missing "type" reads as 0 and falls to the default branch,
		// which builds the request with no extra path element or parameter.
		int actionType = intent.getInt("type");
		switch (actionType) {
		default:
			break;
		case PUT_TARGET_MODE:
			builder.addPathElement(DATA_URI_MODE).addRequestParameter(
					Properties.PROPERTY_MODE,
					intent.getString(Properties.PROPERTY_MODE));
			break;
		case PUT_TARGET_TEMPERATURE:
			// The target is read as an int from the "targetTemperature" key and sent as the
			// "temperature" parameter, e.g. 21 becomes "temperature=21"; a missing key sends 0.
			String targetTemperature = String.valueOf(intent
					.getInt(Properties.PROPERTY_TARGET_TEMPERATURE));
			builder.addPathElement(DATA_URI_TARGET_TEMPERATURE)
					.addRequestParameter(TEMPERATURE, targetTemperature);
			break;
		}
		return builder.build();
	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {
		// A missing "type" counts as GET_DEFAULT, and any value other than GET_DETAIL also leaves
		// the path as it is.
		int actionType = intent.getInt("type", GET_DEFAULT);
		switch (actionType) {
		case GET_DETAIL:
			builder.addPathElement(DATA_URI_DETAIL);
			break;
		default:
			break;
		}

		return builder.build();
	}

	@Override
	protected Bundle processGetResponse(int statusCode, String response,
			Bundle requestBundle) throws JSONException {
		Bundle result = null;
		if (isResponseValid(response) && isResponseObject(response)) {
			JSONObject jsonData = new JSONObject(response);
			// Uses the same default as prepareGetRequest, so a request sent to the base path is
			// parsed with the temperature conversion.
			if (GET_DEFAULT == requestBundle.getInt("type", GET_DEFAULT)) {
				result = parseResponse(jsonData, PARSE_DEFAULT);
			} else {
				// Calling super skips this class's override, so detail responses keep whatever
				// types the inherited parser stores.
				result = super.parseResponse(jsonData, PARSE_DEFAULT);
			}
		} else {
			result = BundleUtils.createErrorBundle("Wrong server response");
		}
		return result;
	}

	@Override
	public Bundle parseResponse(JSONObject jsonResponse, int action)
			throws JSONException {

		// The action argument is ignored; the inherited parser always runs with PARSE_DEFAULT.
		Bundle b = super.parseResponse(jsonResponse, PARSE_DEFAULT);

		double value = tryGetDouble(b
				.get(Properties.PROPERTY_CURRENT_TEMPERATURE));
		// Removed and put back so the key holds a double, whatever type the inherited parser
		// stored under it.
		b.remove(Properties.PROPERTY_CURRENT_TEMPERATURE);
		b.putDouble(Properties.PROPERTY_CURRENT_TEMPERATURE, value);

		value = tryGetDouble(b.get(Properties.PROPERTY_TARGET_TEMPERATURE));
		b.remove(Properties.PROPERTY_TARGET_TEMPERATURE);
		// Math.round rounds half up, so 20.5 becomes 21 and 20.4 becomes 20; the cast then narrows
		// the long result to int.
		b.putInt(Properties.PROPERTY_TARGET_TEMPERATURE,
				(int) Math.round(value));

		return b;
	}
}
