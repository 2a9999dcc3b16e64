/*
 * Sends a profile switch to a hub as a PUT and turns the reply into a Bundle. The chained builder
 * from HubsResource gets the "/profile" path and a "profile" parameter taken from the request
 * bundle; GET is refused outright. The reply is parsed only when the text is a JSON object. The
 * hub's result must read PROFILE_EXECUTED for HubsResource's own parsing to run; otherwise an
 * error bundle carries the result text.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.HubsResource;
import uk.co.galdanor.alertme.utils.BundleUtils;

public class ProfileResource extends HubsResource {

    public static class Profiles {
        public static final String HOME = "HOME";
        public static final String NIGHT = "NIGHT";
        public static final String AWAY = "AWAY";
        public static final String VACATION = "VACATION";
    }

    public static final String PARAMETER_PROFILE = "profile";

    private static final String PROFILE_EXECUTED_MESSAGE = "PROFILE_EXECUTED";

    private static final String PATH_ELEMENT = "/profile";
    private static final String RESULT_PROPERTY = "result";

    public ProfileResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle requestBundle,
            BaseResource.RequestBuilder requestBuilder) {
        // Throws Error rather than an Exception subclass, so callers that catch Exception will not
        // intercept it.
        throw new Error("method not supported by this resource!");
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle putBundle,
            BaseResource.RequestBuilder putBuilder) {
        return putBuilder.build();
    }

    @Override
    protected BaseResource.RequestBuilder getChainedRequestBuilder(Bundle basicBundle, int basicMethod,
            String basicRequestUri) {
        BaseResource.RequestBuilder requestBuilder = super.getChainedRequestBuilder(basicBundle, basicMethod,
                basicRequestUri);
        requestBuilder.addPathElement(PATH_ELEMENT);
        // The profile value comes from the same bundle passed to the chain; if it is missing,
        // getString returns null and the builder receives null.
        requestBuilder.addRequestParameter(PARAMETER_PROFILE, basicBundle.getString(PARAMETER_PROFILE));
        return requestBuilder;
    }

    @Override
    protected Bundle processPutResponse(int responseCode, String responseText, Bundle requestBundle)
            throws JSONException {
        Bundle responseBundle;
        if (isResponseValid(responseText) && isResponseObject(responseText)) {
            JSONObject responseJSON  = new JSONObject(responseText);
            // Every valid reply is parsed in default mode, so the result check in parseResponse
            // applies to all PUT responses.
            responseBundle = parseResponse(responseJSON, PARSE_DEFAULT);
        } else {
            responseBundle = BundleUtils.createErrorBundle("Wrong server response");
        }
        return responseBundle;
    }

    @Override
    public Bundle parseResponse(JSONObject jsonResponse, int responseCode) throws JSONException {
        // optString gives an empty string when result is absent; that fails the match and becomes
        // the error message.
        final String result = jsonResponse.optString(RESULT_PROPERTY);

        return PROFILE_EXECUTED_MESSAGE.equals(result) ? super.parseResponse(jsonResponse, responseCode)
                : BundleUtils.createErrorBundle(result);
    }
}
