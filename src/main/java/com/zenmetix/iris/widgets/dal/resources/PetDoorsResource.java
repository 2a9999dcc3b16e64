/*
 * Builds requests for the /petdoors endpoint: GET requests go out as the chained builder produces
 * them, and every PUT sets a door's mode. A PUT bundle needs the door id under Properties.ID and
 * the mode string under Properties.MODE, and both are copied into the request as given. Response
 * handling is left entirely to the parent class.
 */
package com.zenmetix.iris.widgets.dal.resources;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.BaseWidgetsResource;

public class PetDoorsResource extends BaseWidgetsResource {
    public static final String PET_DOORS = "petdoors";
    public static String DATA_URI = "/petdoors";

    public static String PUT_COMMAND_URI = "/:deviceId/mode";

    public PetDoorsResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder.build();
    }

    /**
     * The id fills the :deviceId placeholder of /:deviceId/mode, and the mode string is sent
     * unchanged as a request parameter. For example, id "12" with mode "LOCKED" gives that path
     * for device 12 with mode=LOCKED.
     */
    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle parameters, BaseResource.RequestBuilder chainedBuilder) {
        return chainedBuilder
                .addPathElement(PUT_COMMAND_URI)
                .addPathParameter("deviceId", parameters.getString(Properties.ID))
                .addRequestParameter(Properties.MODE, parameters.getString(Properties.MODE))
                .build();
    }

    /**
     * Both process methods pass straight through to the parent class.
     */
    @Override
    protected Bundle processGetResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        return super.processGetResponse(statusCode, response, parameters);
    }

    @Override
    protected Bundle processPutResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        return super.processPutResponse(statusCode, response, parameters);
    }

    public static class Properties {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String MODE = "mode";
    }

    /**
     * Door modes as named values. preparePutRequest takes the mode as a plain string and does not
     * read this enum.
     */
    public enum PetDoorsModes {
        UNLOCKED, AUTO, LOCKED, UNKNOWN
    }
}
