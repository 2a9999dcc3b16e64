/*
 * Reads the voice-control source of a hub. The resource path is the parent hub path with
 * "/voiceControl/source" appended. The GET request carries no extra parameters, and the response
 * body is passed back unparsed under the "me3" key.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

public class VoiceControlResource extends HubsResource {

    public static final String ME3 = "me3";

    private static final String DATA_URI = "/voiceControl/source";

    public VoiceControlResource(Context context) {
        super(context);
    }

    @Override
    protected String getResourceBase() {
        // Appending to the inherited base keeps any hub path parameters that HubsResource puts
        // into its path.
        return super.getResourceBase() + DATA_URI;
    }

    @Override
    protected RequestBuilder getChainedRequestBuilder(Bundle parameters, int method,
            String dataUri) {
        return super.getChainedRequestBuilder(parameters, method, dataUri);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {

        return chainedBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int code, String response, Bundle parameters) throws JSONException {
        Bundle data = new Bundle();
        // The raw body string is stored as-is, so any JSON in it is left for the caller to parse.
        data.putString(ME3, response);
        return data;
    }

}
