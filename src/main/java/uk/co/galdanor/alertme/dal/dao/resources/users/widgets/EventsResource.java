/*
 * Fetches a user's event history from the "/history" resource and turns the streamed JSON into
 * database rows. getChainedRequestBuilder adds the sub-activity and limit parameters,
 * prepareGetRequest adds the optional offset and the minimal flag, and processGetResponseStreaming
 * hands the raw stream to getParseJson, which walks the "activities" tree through loadEventsData
 * and collectActivities. The isMinimal field is set while the request is prepared and read while
 * rows are built, so on one instance the request must be prepared before its response is parsed.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.dao.EventsValues;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.BundleUtils;

/**
 * Implements communication with 'events' resource of user widgets.
 */
public class EventsResource extends BaseWidgetsResource {

	/**
	 * Default number of events requested from server
	 */
	public static final int DEFAULT_LIMIT = 99;

	/**
	 * Request parameters
	 */
	public static final String REQUEST_PARAM_LIMIT = "limit";
	public static final String REQUEST_PARAM_MINIMAL = "minimal";

	/**
	 * Extras keys
	 */
	public static final String EXTRA_LIMIT = AlertMeApplication.PACKAGE
			+ ".EXTRA_LIMIT";
	public static final String EXTRA_OFFSET = AlertMeApplication.PACKAGE
			+ ".EXTRA_OFFSET";
	public static final String EXTRA_LOAD_MORE = "load_more_action";

	private static final String TAG = "EventsResource";

	private static final String PATH_ELEMENT = "/history";

	private static final String DEFAULT_SUMMARY_LEVEL = "INCLUDE";

	private static final String REQUEST_PARAM_SUMMARY_LEVEL = "subActivities";

	private static final String REQUEST_PARAM_OFFSET_ID = "offsetId";

	// event types considered to be minimal
	private String[] minimalTypes = { "alarm", "safety alarm",
			"alarm set to on", "alarm set to off", "alarm set to partial" };
	
	/**
	 * Copied from the request bundle by prepareGetRequest and read by collectActivities for every
	 * row; when true, every parsed row is marked is_minimal = 1 whatever its type.
	 */
	public boolean isMinimal;

	public EventsResource(Context context) {
		super(context);
	}

	/**
	 * Returns true so the response is handled as a stream; processGetResponseStreaming is the
	 * override here that reads it.
	 */
	@Override
	protected boolean requireStreaming() {
		return true;
	}

	@Override
	protected String getResourceBase() {
		return PATH_ELEMENT;
	}

	@Override
	protected RequestBuilder getChainedRequestBuilder(Bundle data, int action,
			String resourceBase) {

		RequestBuilder builder = super.getChainedRequestBuilder(data, action,
				resourceBase);

		// request parameters
		builder.addRequestParameter(REQUEST_PARAM_SUMMARY_LEVEL,
				DEFAULT_SUMMARY_LEVEL);

		// The limit is the int stored under the "limit" key of the request bundle; when that key
		// is absent, 99 is sent.
		builder.addRequestParameter(REQUEST_PARAM_LIMIT,
				String.valueOf(data.getInt(REQUEST_PARAM_LIMIT,
						DEFAULT_LIMIT)));

		return builder;

	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {

		/*
		 * EXTRA_OFFSET - id of item to start loading of events from
		 */
		long offset = intent.getLong(EXTRA_OFFSET, -1);
		// -1 is the sentinel for no offset: with no EXTRA_OFFSET in the bundle the offsetId
		// parameter is left out entirely.
		if (-1 != offset) {

			builder.addRequestParameter(REQUEST_PARAM_OFFSET_ID,
					String.valueOf(offset));

		}

		// Kept in the field as well as sent, because collectActivities later uses it to mark every
		// row of this response minimal; the parameter is always sent, as "true" or "false".
		isMinimal = intent.getBoolean(REQUEST_PARAM_MINIMAL, false);
		
		builder.addRequestParameter(REQUEST_PARAM_MINIMAL, String.valueOf(isMinimal));

		return builder.build();

	}
	
	@Override
	protected Bundle processGetResponse(int statusCode, String response,
			Bundle requestBundle) throws JSONException {
		return super.processGetResponse(statusCode, response, requestBundle);
	}

	@Override
	protected Bundle processGetResponseStreaming(int statusCode,
			InputStream inputStream) {

		EventsValues values = getParseJson(inputStream);
		// getParseJson returns null on any read or parse failure, which becomes an error bundle
		// rather than an empty result.
		if (values == null) {
			return BundleUtils.createErrorBundle("Wrong server response");
		}

		Bundle result = new Bundle();
		// All rows travel as one Serializable EventsValues under "db_values".
		result.putSerializable("db_values", values);
		return result;
	}

	/**
	 * Parse inputStream into events values
	 */
	public EventsValues getParseJson(InputStream inputStream) {

		List<ContentValues> values = new ArrayList<ContentValues>();

		JsonReader reader = null;
		try {
			// InputStreamReader here uses the platform default charset.
			reader = new JsonReader(new InputStreamReader(inputStream));
			// The body must be a single JSON object; any other shape throws, is logged, and makes
			// this method return null.
			reader.beginObject();
			loadEventsData(values, reader);
			reader.endObject();
		} catch (Exception e) {
			AlertMeLog.e(TAG, e.getMessage());
			return null;
		} finally {
			// Closing the JsonReader also closes the InputStreamReader and the underlying stream,
			// on success and on failure alike.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					AlertMeLog.e(TAG, e.getMessage());
				}
			}

		}

		// An empty "activities" array, or none at all, gives an EventsValues with zero rows, not
		// null.
		return new EventsValues(values.toArray(new ContentValues[values.size()]));

	}

	/**
	 * Collect root activities and sub activities for them
	 * 
	 * @throws IOException
	 * @throws ParseException
	 */
	public void loadEventsData(List<ContentValues> values, JsonReader reader)
			throws IOException, ParseException {

		while (reader.hasNext()) {

			String name = reader.nextName();

			// Only the "activities" member is read; every other top-level member, in any position,
			// is skipped.
			if ("activities".equals(name)) {

				collectActivities(reader, values);
			} else {

				reader.skipValue();
			}
		}
	}

	/**
	 * Prepare values for activities with no parent
	 * 
	 * @throws IOException
	 */
	public void collectActivities(JsonReader reader, List<ContentValues> values)
			throws IOException {
		collectActivities(reader, -1, values);
	}

	/**
	 * Prepare values for activities
	 * 
	 * @throws IOException
	 */
	private void collectActivities(JsonReader reader, long parentId,
			List<ContentValues> values) throws IOException {

		// Holds the last id read in this array; a nested subActivities list uses it as its parent,
		// so "id" must come before "subActivities" inside an object, or the children get the
		// previous sibling's id, or -1 (no parent_id) for the first element.
		long id = -1;

		reader.beginArray();
		while (reader.hasNext()) {

			ContentValues cv = new ContentValues();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				JsonToken token = reader.peek();

				// JSON nulls are skipped, so the matching column is absent from the row instead of
				// holding null.
				if (token.equals(JsonToken.NULL)) {
					reader.skipValue();
					continue;
				}

				if ("id".equals(name)) {
					id = reader.nextLong();
					cv.put("_id", id);
					// Root rows arrive with parentId -1 and get no parent_id column.
					if (-1 != parentId) {
						cv.put("parent_id", parentId);
					}

				} else if ("type".equals(name)) {
					String type = reader.nextString();
					cv.put("type", type);
					
					// Matching uses the lower-cased type, so "Alarm Set To ON" matches "alarm set
					// to on" and gets is_minimal 1.
					if (type != null
					&& Arrays.asList(minimalTypes).contains(type.toLowerCase())) {
						cv.put("is_minimal", 1);
					}

				} else if ("timestamp".equals(name)) {
					// The server sends seconds and rows store milliseconds, e.g. 90 becomes 90000.
					cv.put("timestamp",
							convertSecondsToMilis(reader.nextLong()));
				} else if ("description".equals(name)) {
					cv.put("description", reader.nextString());
				} else if ("date".equals(name)) {
					cv.put("date", reader.nextString());
				} else if ("time".equals(name)) {
					cv.put("time", reader.nextString());
				} else if ("subActivities".equals(name)) {
					// Recurses into the same array format with this object's id as parent; the
					// children are added to values immediately.
					collectActivities(reader, id, values);
				} else {

					reader.skipValue();
				}

			}
			
			if (true == isMinimal) {
				cv.put("is_minimal", 1);
			}
			// A row is added only after all its members are read, so children precede their
			// parent: a root with id 5 and one sub-activity 6 yields rows [6 (parent_id 5), 5].
			values.add(cv);

			reader.endObject();

		}
		reader.endArray();

	}

	private static long convertSecondsToMilis(long seconds) {
		return seconds * 1000L;
	}
}
