/*
 * Sends requests to the /groups endpoint and turns its JSON group list into bundle data and
 * database rows. GET requests go out as the chained builder produces them. PUT requests are shaped
 * by the TYPE integer in the parameter bundle into either an on/off state change or a dimmer step
 * up or down. Callers build those PUT bundles with getStateChangeBundle or getDimmerChangeBundle,
 * which also add a flag keyed by getStateUpdatingTag. parseResponse flattens each group into
 * prefixed bundle keys and, in the same pass, queues a content-provider batch that rewrites the
 * control_group table.
 */
package com.zenmetix.iris.widgets.dal.resources;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.BaseWidgetsResource;
import uk.co.galdanor.alertme.dal.provider.AlertMeProvider;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;

public class GroupsResource extends BaseWidgetsResource {

    /**
     * Each PUT path element below carries a :groupId placeholder, which preparePutRequest fills
     * with the group id from the parameter bundle.
     */
    private static final String DATA_URI = "/groups";
    private static final String DATA_URI_STATE = "/:groupId/onOffState";
    private static final String DATA_INTENSITY_UP = "/:groupId/dimmerlevelup";
    private static final String DATA_INTENSITY_DOWN = "/:groupId/dimmerleveldown";

    public static final int PARSE_INFO = 1;

    public static final String GROUPS_COUNT = "groups.count";
    public static final String GROUPS = "groups";

    public static final String TYPE = "type";
    public static final String STATE_OFF = "off";
    public static final String STATE_ON = "on";
    public static final String STATE_UNAVAILABLE = "UNAVAILABLE";
    public static final String PROP_UPD_INT = "upd_int:";
    /**
     * Values for the TYPE bundle entry that choose the PUT request. preparePutRequest treats any
     * value other than 1 or 2 as a dimmer step down.
     */
    public static final int TYPE_PUT_STATE = 1;
    public static final int TYPE_PUT_DIMMER_UP = 2;
    public static final int TYPE_PUT_DIMMER_DOWN = 3;

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    public GroupsResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        // Only TYPE_PUT_STATE sends a request parameter, the state as "on" or "off"; the dimmer
        // branches send just the path. Bundle.getInt returns 0 for a missing TYPE and getLong
        // returns 0 for a missing group id, so an empty bundle produces a dimmer-down request for
        // group 0.
        return parameters.getInt(TYPE) == TYPE_PUT_STATE?
                chainedBuilder.addPathElement(DATA_URI_STATE)
                .addPathParameter(Properties.PROPERTY_GROUP_ID, String.valueOf(parameters.getLong(Properties.PROPERTY_GROUP_ID)))
                .addRequestParameter(Properties.PROPERTY_ON_OFF_STATE, parameters.getBoolean(Properties.PROPERTY_ON_OFF_STATE)? STATE_ON:STATE_OFF).build()
                :(parameters.getInt(TYPE) == TYPE_PUT_DIMMER_UP?
                chainedBuilder.addPathElement(DATA_INTENSITY_UP)
                        .addPathParameter(Properties.PROPERTY_GROUP_ID, String.valueOf(parameters.getLong(Properties.PROPERTY_GROUP_ID)))
                        .build()
                :
                chainedBuilder.addPathElement(DATA_INTENSITY_DOWN)
                        .addPathParameter(Properties.PROPERTY_GROUP_ID, String.valueOf(parameters.getLong(Properties.PROPERTY_GROUP_ID)))
                        .build());
    }

    /**
     * Fills a Bundle whose keys are prefixed with "groups.<index>.". For example, the first
     * group's id goes under "groups.0.id", and the total goes under "groups.count".
     */
    @Override
    public Bundle parseResponse(JSONArray response, int parseInfo) throws JSONException {
        Bundle bundle = new Bundle();

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = AlertMeSchema.contentUri(context, "control_group");
        // A delete on the whole control_group URI, with no selection, is queued ahead of every
        // insert so that each parse rewrites the table from this response. For a null array,
        // length is 0 and the batch holds only this delete.
        operations.add(ContentProviderOperation.newDelete(uri).build());

        int length = response == null ? 0 : response.length();
        for (int i = 0; i < length; i++) {

            final String prefix = GROUPS + "." + i;
            JSONObject originalBundle = response.getJSONObject(i);


            // Missing fields fall back to defaults: id 0, name null, device counts 0 and both
            // dimmer flags false.
            long id = originalBundle.optLong(Properties.PROPERTY_ID);
            String name = originalBundle.optString("name", null);
            int devOn = originalBundle.optInt(Properties.PROPERTY_DEVICES_ON, 0);
            int devOff = originalBundle.optInt(Properties.PROPERTY_DEVICES_OFF, 0);
            boolean hasAnyDimmers = originalBundle.optBoolean(Properties.PROPERTY_HAS_ANY_DIMMERS);
            boolean hasAvailableDimmers = originalBundle.optBoolean(Properties.PROPERTY_HAS_AVAILABLE_DIMMERS);
            // The "devices" value is read only to count its keys for total_devices.
            JSONObject additionalObject = originalBundle.optJSONObject("devices");

            bundle.putLong(prefix + "." + Properties.PROPERTY_ID, id);
            bundle.putString(prefix + "." + "name", name);
            bundle.putInt(prefix + "." + Properties.PROPERTY_DEVICES_ON, devOn);
            bundle.putInt(prefix + "." + Properties.PROPERTY_DEVICES_OFF, devOff);
            bundle.putBoolean(prefix + "." + Properties.PROPERTY_HAS_ANY_DIMMERS, hasAnyDimmers);
            bundle.putBoolean(prefix + "." + Properties.PROPERTY_HAS_AVAILABLE_DIMMERS, hasAvailableDimmers);

            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("name", name);
            values.put("devices_on", devOn);
            values.put("devices_off", devOff);
            values.put("has_any_dimmers", hasAnyDimmers);
            values.put("has_available_dimmers", hasAvailableDimmers);

            // total_devices is set only when "devices" is a JSON object, and then to its key
            // count; for example, {"a":1,"b":2} gives 2. Otherwise the inserted row omits that
            // column.
            if (additionalObject != null)
            {
                values.put("total_devices", additionalObject.length());
            }
            operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        }

        // The count equals the array length, so readers can loop from groups.0 through
        // groups.(count-1).
        bundle.putInt(GROUPS_COUNT, length);
        // The batch runs after the bundle is complete. Any exception from it is caught and the
        // bundle is still returned, so the bundle's contents do not show whether the table was
        // written.
        try {
            context.getContentResolver().applyBatch(AlertMeProvider.getAuthority(context), operations);
        } catch (Exception e) {

        }
        return bundle;
    }

    /**
     * Builds the PUT bundle for a dimmer step. For example, up=true and id=42 give groupId 42,
     * TYPE 2 and the flag "upd_state_up:42" set to true.
     */
    public static Bundle getDimmerChangeBundle(boolean up, long id) {
        Bundle b = new Bundle();
        b.putLong(Properties.PROPERTY_GROUP_ID, id);
        b.putInt(TYPE, up? TYPE_PUT_DIMMER_UP : TYPE_PUT_DIMMER_DOWN);
        b.putBoolean(getStateUpdatingTag(up? UpdateProperties.UPD_STATE_UP : UpdateProperties.UPD_STATE_DOWN, id), true);
        return b;
    }

    /**
     * Builds the PUT bundle for switching the whole group. For example, state=false and id=7 give
     * onOffState false, TYPE 1 and the flag "upd_state_all_off:7" set to true.
     */
    public static Bundle getStateChangeBundle(boolean state, long id) {
        Bundle b = new Bundle();
        b.putBoolean(Properties.PROPERTY_ON_OFF_STATE, state);
        b.putLong(Properties.PROPERTY_GROUP_ID, id);
        b.putInt(TYPE, TYPE_PUT_STATE);
        b.putBoolean(getStateUpdatingTag(state ? UpdateProperties.UPD_STATE_ALL_ON : UpdateProperties.UPD_STATE_ALL_OFF, id), true);
        return b;
    }

    /**
     * Joins an update property and a group id with a colon, giving one distinct key per property
     * and group.
     */
    public static String getStateUpdatingTag(String property, long id) {
        return property + ":" + id;
    }

    /**
     * Key names shared by the JSON fields parseResponse reads and the entries the PUT bundles
     * carry.
     */
    public static class Properties {
        public static final String PROPERTY_ID = "id";
        public static final String PROPERTY_NAME = "onOffState";
        public static final String PROPERTY_DEVICES_ON = "devicesOn";
        public static final String PROPERTY_DEVICES_OFF = "devicesOff";
        public static final String PROPERTY_HAS_ANY_DIMMERS = "hasAnyDimmers";
        public static final String PROPERTY_HAS_AVAILABLE_DIMMERS = "hasAvailableDimmers";
        public static final String PROPERTY_GROUP_ID = "groupId";
        public static final String PROPERTY_ON_OFF_STATE = "onOffState";
    }

    /**
     * Property names that getStateUpdatingTag combines with a group id. list returns all four;
     * listDimmerProperties returns only the up and down ones. Each call builds a new array.
     */
    public static class UpdateProperties {
        public static final String UPD_STATE_ALL_ON = "upd_state_all_on";
        public static final String UPD_STATE_ALL_OFF = "upd_state_all_off";
        public static final String UPD_STATE_UP = "upd_state_up";
        public static final String UPD_STATE_DOWN = "upd_state_down";

        public static String[] list() {
            String[] array = {UPD_STATE_ALL_ON, UPD_STATE_ALL_OFF, UPD_STATE_DOWN, UPD_STATE_UP};
            return array;
        }
        public static String[] listDimmerProperties() {
            String[] array = {UPD_STATE_DOWN, UPD_STATE_UP};
            return array;
        }
    }
}
