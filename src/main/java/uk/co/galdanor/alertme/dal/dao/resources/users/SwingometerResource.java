/*
 * Requests the energy swingometer for one hub by GET. The ":hubId" placeholder in the resource
 * path is filled from the hubId parameter of the request Bundle.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class SwingometerResource extends BaseUsersResource {

    /**
     * The ":hubId" segment is the placeholder matched by the HUB_ID name passed to
     * addPathParameter below.
     */
    public static String DATA_URI = "/hubs/:hubId/energy/swingometer";

    public static final String HUB_ID = "hubId";
    public static final String PROPERTY_ENERGY_ACTUAL = "energy_actual";
    public static final String PROPERTY_ENERGY_EXPECTED = "energy_expected";
    public static final String PROPERTY_ANGLE = "angle";

    public SwingometerResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {

        String hubId = parameters.getString(HUB_ID);

        // Only the hub id is added. The path and method come from the chained builder the caller
        // supplies.
        return chainedBuilder
                .addPathParameter(HUB_ID, hubId)
                .build();
    }
}
