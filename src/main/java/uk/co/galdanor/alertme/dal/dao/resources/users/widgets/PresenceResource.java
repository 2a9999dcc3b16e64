/*
 * Reads presence widget data from the "/presence" resource and flattens it into an Android Bundle.
 * The GET request is built with nothing added to the builder. parseResponse chooses a layout by
 * its mode code. The default mode sorts the keyfobs and writes each one's fields under indexed
 * keys, plus an at-home count and the optional last-arrival block. PARSE_INFO copies only the
 * at-home count. sortKeyfobs and the two comparators run before any key is numbered, so each index
 * reflects the sorted position rather than the server's order.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class PresenceResource extends BaseWidgetsResource {

    /**
     * Mode code passed as responseCode to parseResponse to select the short layout, which holds
     * only the at-home count.
     */
    public static final int PARSE_INFO = 1;

    private static final String DATA_URI = "/presence";

    public static final String PROPERTY_KEYFOBS_COUNT = "keyfobs.count";
    public static final String PROPERTY_KEYFOBS_AT_HOME_COUNT = "atHomeCount";
    /**
     * Prefix for per-keyfob keys; an index and a field name follow, so the second keyfob's name is
     * stored as "keyfobs.1.name".
     */
    public static final String PROPERTY_KEYFOBS = "keyfobs.";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_LOCATION = "location";
    public static final String PROPERTY_LOCATION_HOME = "HOME";
    public static final String PROPERTY_LAST_CHANGED = "lastChanged";

    /**
     * Keyfob count up to which the whole list is sorted by name; above it, only this many leading
     * entries are name-sorted.
     */
    private static final int MAX_KEYFOBS_COUNT = 20;

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    public PresenceResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle requestBundle, BaseResource.RequestBuilder requestBuilder) {
        // No path elements or parameters are added, so the request is whatever the builder already
        // holds.
        return requestBuilder.build();
    }

    @Override
    public Bundle parseResponse(JSONObject jsonResponse, int responseCode) throws JSONException {
        Bundle responseBundle = new Bundle();
        switch (responseCode) {
            case PARSE_DEFAULT:
                // keyfobsCount, not the array's length, sets how many entries the loop reads;
                // getJSONObject throws JSONException when an index holds no object.
                int keyfobsCount = jsonResponse.optInt("keyfobsCount");
                JSONArray keyfobs = jsonResponse.optJSONArray("keyfobs");
                List<JSONObject> keyfobsList = new ArrayList<JSONObject>();
                int index;

                for (index = 0; index < keyfobsCount; index++) {
                    keyfobsList.add(keyfobs.getJSONObject(index));
                }

                // Sorting happens before any keys are written, so index 0 is the first keyfob in
                // sorted order.
                sortKeyfobs(keyfobsCount, keyfobsList);

                int atHomeCount = 0;
                for (index = 0; index < keyfobsList.size(); index++) {
                    JSONObject keyfobJSON = keyfobsList.get(index);
                    String prefix = PROPERTY_KEYFOBS + index;
                    String id = keyfobJSON.optString(PROPERTY_ID, null);
                    String name = keyfobJSON.optString(PROPERTY_NAME, null);
                    String type = keyfobJSON.optString(PROPERTY_TYPE, null);
                    String location = keyfobJSON.optString(PROPERTY_LOCATION, null);
                    // The JSON field is "lastChangedAt" but the Bundle key is "lastChanged"; -1
                    // marks a keyfob with no timestamp.
                    long lastChanged = keyfobJSON.optLong("lastChangedAt", -1);

                    responseBundle.putString(prefix + "." + PROPERTY_ID, id);
                    responseBundle.putString(prefix + "." + PROPERTY_NAME, name);
                    responseBundle.putString(prefix + "." + PROPERTY_TYPE, type);
                    responseBundle.putString(prefix + "." + PROPERTY_LOCATION, location);
                    responseBundle.putLong(prefix + "." + PROPERTY_LAST_CHANGED, lastChanged);

                    // Only an exact, case-sensitive "HOME" counts. A null location never matches,
                    // because equals is called on the constant.
                    if (PROPERTY_LOCATION_HOME.equals(location)) {
                        atHomeCount++;
                    }
                }

                // The stored count is the server's keyfobsCount, the same value that set how many
                // indexed entries were written.
                responseBundle.putInt(PROPERTY_KEYFOBS_COUNT, keyfobsCount);
                responseBundle.putInt(PROPERTY_KEYFOBS_AT_HOME_COUNT, atHomeCount);

                // When this object is absent, no lastKeyfobAtHome keys are written at all, rather
                // than nulls.
                final JSONObject lastKeyfobObject = jsonResponse.optJSONObject("lastKeyfobAtHome");
                if (lastKeyfobObject != null) {
                    final String lastKeyfobId = lastKeyfobObject.optString(PROPERTY_ID, null);
                    final String lastKeyFobName = lastKeyfobObject.optString(PROPERTY_NAME, null);
                    final long lastChanged = lastKeyfobObject.optLong("lastChangedAt", -1);
                    responseBundle.putString("lastKeyfobAtHome." + PROPERTY_ID,
                            lastKeyfobId);
                    responseBundle.putString("lastKeyfobAtHome." + PROPERTY_NAME,
                            lastKeyFobName);
                    responseBundle.putLong("lastKeyfobAtHome." + PROPERTY_LAST_CHANGED,
                            lastChanged);
                }

                break;
            case PARSE_INFO:
                // The count is copied only when present, so a caller can tell a missing count from
                // zero by checking for the key.
                if (jsonResponse.has("keyfobsAtHome")) {
                    responseBundle.putInt(PROPERTY_KEYFOBS_AT_HOME_COUNT, jsonResponse.optInt("keyfobsAtHome"));
                }
                break;
            default:
                break;
        }
        // Added in every mode, including unknown ones; optString gives an empty string when the
        // field is absent.
        responseBundle.putString("widgetStatus", jsonResponse.optString("widgetStatus"));
        return responseBundle;
    }

    // Above the limit, keyfobs are ordered by last change and only the leading part is ordered by name.
    private void sortKeyfobs(int keyfobsCount, List<JSONObject> keyfobsList) {
        if (keyfobsCount <= MAX_KEYFOBS_COUNT) {
            Collections.sort(keyfobsList, new KeyfobNameComparator());
        } else {
            Collections.sort(keyfobsList, new KeyfobDateComparator());
            // The sublist end is exclusive, so with the limit of 20 the first 20 entries are
            // reordered by name and the rest stay in date order.
            Collections.sort(keyfobsList.subList(0, MAX_KEYFOBS_COUNT), new KeyfobNameComparator());
        }
    }

    /**
     * Orders keyfobs by lastChangedAt in ascending order, earliest first. A keyfob without a
     * timestamp (-1) compares as equal to any other keyfob, so this comparator never moves another
     * keyfob past it.
     */
    private class KeyfobDateComparator implements Comparator<JSONObject> {
        public int compare(JSONObject keyfob1, JSONObject keyfob2) {
            long lastChanged1 = keyfob1.optLong("lastChangedAt", -1);
            long lastChanged2 = keyfob2.optLong("lastChangedAt", -1);
            return (-1 == lastChanged1 || -1 == lastChanged2 || lastChanged1 == lastChanged2 ?
                    0 :
                    (lastChanged1 > lastChanged2 ? 1 : -1));
        }
    }

    /**
     * String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. A missing
     * name reads as an empty string and sorts first.
     */
    private class KeyfobNameComparator implements Comparator<JSONObject> {
        public int compare(JSONObject keyfob1, JSONObject keyfob2) {
            String name1 = keyfob1.optString(PROPERTY_NAME);
            String name2 = keyfob2.optString(PROPERTY_NAME);
            return name1.compareTo(name2);
        }
    }
}
