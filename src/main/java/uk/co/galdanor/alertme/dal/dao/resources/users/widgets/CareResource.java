/*
 * Talks to the care endpoint: GET fetches the care state and POST switches alerts on or off. The
 * GET reply first goes through the base class parser, which also yields an activityLog entry that
 * is then removed. A second streaming pass over the same body hands the activityLog array to
 * EventsResource.collectActivities and stores the resulting ContentValues list under "db_values".
 * Errors in that pass are swallowed, so the returned bundle may lack "db_values" while keeping the
 * base results.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

public class CareResource extends BaseWidgetsResource {

    /**
     * JSON keys and state values used in care responses.
     */
    public static class Properties {
        public static String STATE = "state";
        public static String ALARMED = "alarmed";
        public static String ALERTS_ENABLED = "alertsEnabled";
        public static String TIMELINE = "timeline";
        public static String END = "end";
        public static final String ACTIVITY_LOG = "activityLog";
        public static final String TIME = "time";
        public static final String LOCATION = "location";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String DEVICES = "devices";
        public static final String LAST_TRIGGERED = "lastTriggered";

        public static final String VALUES = "values";
        public static final String FROM = "from";
        public static final String TO = "to";

        public static final String ACTIVE = "ACTIVE";
        public static final String OPENED = "OPENED";
        public static final String CLOSED = "CLOSED";

    }

    public static final String ENABLED = "enabled";
    private static final String DATA_URI = "/care";
    private static final String CARE_PUT_ALERTS = "/alertsEnabled";
    public static final int PARSE_INFO = 1;
    private static final String TAG = "CareResource";

    public CareResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    /**
     * The care state is fetched from the base path with no extra parameters.
     */
    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient httpClient, Bundle params,
            RequestBuilder requestBuilder) {
        return requestBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int statusCode, String body, Bundle dataBundle)
            throws JSONException {
        Bundle resultDataBundle = super.processGetResponse(statusCode, body, dataBundle);
        // The base parser's activityLog entry is removed, so the log is delivered only through
        // "db_values" in the form EventsResource produces.
        resultDataBundle.remove(Properties.ACTIVITY_LOG);
        extractLogsData(body, resultDataBundle);
        return resultDataBundle;
    }

    /**
     * Reads the body token by token and expects a top-level JSON object; any other shape throws
     * and is silently ignored.
     */
    protected void extractLogsData(String body, Bundle resultDataBundle) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(body));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only the activityLog field is consumed here, by EventsResource, which must leave
                // the reader after the array so that hasNext and nextName keep working.
                if (Properties.ACTIVITY_LOG.equals(name)) {
                    ArrayList<ContentValues> values = new ArrayList<ContentValues>();
                    EventsResource eventsResource = new EventsResource(context);
                    eventsResource.collectActivities(reader, values);
                    // The list is stored only after collectActivities returns, so a failure
                    // partway through leaves no "db_values" at all.
                    resultDataBundle.putParcelableArrayList("db_values",
                            values);
                } else {
                    // Every other field is skipped whole, including nested objects and arrays.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception ignore) {

        } finally {
            // Errors while closing the reader are ignored, so this method never throws to its
            // caller.
            try {
                reader.close();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected HttpRequestBase preparePostRequest(HttpClient client, Bundle dataBundle,
            RequestBuilder requestBuilder) {
        // A bundle without the "enabled" key sends false, the default of getBoolean.
        final boolean enabled = dataBundle.getBoolean(ENABLED);

        // Posts to the alertsEnabled path with "enabled" set to the string "true" or "false".
        return requestBuilder.addPathElement(CARE_PUT_ALERTS)
                .addRequestParameter(ENABLED, String.valueOf(enabled))
                .build();
    }

}
