/*
 * Requests one hub of a user and classifies Bundles of hub info into numeric states.
 * getResourceBase supplies the hub path. getChainedRequestBuilder takes the username-prefixed
 * builder from BaseUsersResource and fills :hubId from requestData. prepareGetRequest only builds
 * that chained request, and the response is handled by BaseResource. Static helpers read single
 * fields from a hub info Bundle.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Clinet side of the middleware resource responsible for operation with hub
 */
public class HubsResource extends BaseUsersResource {

    /**
     * Values returned by getHubState.
     */
    public static final int HUB_STATE_OK = 0;
    public static final int HUB_STATE_BATTERY = 1;
    public static final int HUB_STATE_GPRS = 2;
    public static final int HUB_STATE_NOT_CONNECTED = 3;
    public static final int HUB_STATE_FAKE = 4;
    public static final int HUB_UPGRADING = 5;

    public static final String HUB_ID = "hubId";
    /**
     * DATA_URI is static but not final, so assigning it changes the hub path for every instance.
     */
    public static String DATA_URI = "/hubs/:hubId";

    public HubsResource(Context context) {
        super(context);
    }

    /**
     * @see uk.co.galdanor.alertme.dal.dao.resources.users.BaseUsersResource#getResourceBase()
     */
    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected RequestBuilder getChainedRequestBuilder(Bundle requestData, int requestType, String pathElement) {
        // The superclass has already filled :username; this adds the :hubId value taken from the
        // HUB_ID entry of requestData.
        return super.getChainedRequestBuilder(requestData, requestType, pathElement)
        .addPathParameter(HubsResource.HUB_ID, requestData.getString(HubsResource.HUB_ID));
    }

    /**
     * @see uk.co.galdanor.alertme.dal.dao.BaseResource#prepareGetRequest(org.apache.http.client.HttpClient,
     *      android.os.Bundle, uk.co.galdanor.alertme.dal.dao.BaseResource.RequestBuilder)
     */
    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient httpclient, Bundle requestData, RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    /**
     * @see uk.co.galdanor.alertme.dal.dao.BaseResource#processGetResponse(int, java.lang.String, android.os.Bundle)
     */
    @Override
    protected Bundle processGetResponse(int responseCode, String response, Bundle requestData) throws JSONException {
        return super.processGetResponse(responseCode, response, requestData);
    }

    /**
     * Gets hub information in certain state in form of bundle
     *
     * @param hubInfo
     *            - bundle that contains hub state
     * @return - one of the following values: HUB_STATE_OK, HUB_STATE_BATTERY, HUB_STATE_GPRS, HUB_STATE_NOT_CONNECTED,
     *         HUB_STATE_FAKE, HUB_UPGRADING.
     */
    public static int getHubState(Bundle hubInfo) {
        // Bundle.getBoolean gives false for a missing key, so hub info without available is
        // treated as not connected.
        final boolean available = hubInfo.getBoolean("available");
        final boolean upgrading = hubInfo.getBoolean("upgrading");

        int result = HUB_STATE_OK;
        // Checks run in order of precedence: upgrading wins over a fake hub, and a fake hub wins
        // over any availability check.
        if (upgrading) {
            result = HUB_UPGRADING;
        } else if (hubInfo.containsKey("availableStatus") && "FAKE_HUB".equals(hubInfo.getString("availableStatus"))) {
            result = HUB_STATE_FAKE;
        } else {
            // Later checks overwrite earlier ones: a hub on GPRS and battery ends as
            // HUB_STATE_BATTERY, and a null connectionType or powerType gives
            // HUB_STATE_NOT_CONNECTED even if the other one matched.
            if (available) {
                final String connectionType = hubInfo.getString("connectionType");
                final String powerType = hubInfo.getString("powerType");

                if ("GPRS".equals(connectionType)) {
                    result = HUB_STATE_GPRS;
                }

                if ("BATTERY".equals(powerType)) {
                    result = HUB_STATE_BATTERY;
                }

                if (null == connectionType || null == powerType) {
                    result = HUB_STATE_NOT_CONNECTED;
                }

            } else {
                result = HUB_STATE_NOT_CONNECTED;
            }
        }

        return result;
    }

    /**
     * These getters return null when the key is missing from the hub info.
     */
    public static String getHubName(Bundle hubInfo) {
        return hubInfo.getString("name");
    }

    public static String getHubStatus(Bundle hubInfo) {
        return hubInfo.getString("availableStatus");
    }

    public static String getHubTimezone(Bundle hubInfo) {
        return hubInfo.getString("timezoneName");
    }
}
