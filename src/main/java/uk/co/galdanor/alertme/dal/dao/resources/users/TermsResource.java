/*
 * Handles terms-and-conditions state for one user. GET reads the terms state, PUT confirms a
 * version, and POST asks for the terms to be emailed. GET and PUT each build their own
 * "/users/:username/..." request, while POST extends the caller's chained builder. Each
 * process*Response method checks the body, then calls parseResponse with PARSE_GET, PARSE_ACCEPT
 * or PARSE_EMAIL to choose which fields land in the result Bundle.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.utils.BundleUtils;

/**
 * Terms resource.
 *
 * This resource has custom {@link #getResourceBase()}
 */
public class TermsResource extends BaseUsersResource {
    public static final String BASE_URI = "/users/:username";
    /**
     * Selectors for the switch in parseResponse, one per HTTP verb's response handler.
     */
    public static final int PARSE_GET = 0, PARSE_ACCEPT = 1, PARSE_EMAIL = 2;
    public static String CONFIRM_URI = "/confirmTandc";

    public TermsResource(Context mContext) {
        super(mContext);
    }

    public static class TermsState {
        public static final String STATE_URI = "/termsstate";
        public static final String LATEST_VERSION = "latestVersion";
        public static final String LATEST_ACCEPTED = "latestAcceptedVersion";
        public static final String LATEST_TEXT = "latestText";

        public static final String SHOULD_SHOW = "shouldShow";
    }

    public static class TermsConfirm {
        public static final String PARAM_VERSION = "version";
    }

    public static class TermsEmail {
        public static final String SEND_EMAIL_URI = "/sendterms";
        public static final String PARAM_VERSION = "version";
        public static final String EMAIL = "email";
    }

    @Override
    protected String getResourceBase() {
        // Kept empty because GET and PUT start from BASE_URI in fresh builders rather than from an
        // inherited base path.
        return  "";
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {
        final String username = parameters.getString("username");

        // A new builder is used and chainedBuilder is ignored, so the full path is
        // "/users/<username>/termsstate".
        RequestBuilder builder = new RequestBuilder(BASE_URI, GET)
            .addPathParameter("username", username)
            .addPathElement(TermsState.STATE_URI);

        return builder.build();
    }

    @Override
    protected HttpRequestBase preparePutRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {
        final String username = parameters.getString("username");

        RequestBuilder builder = new RequestBuilder(BASE_URI, PUT)
                .addPathParameter("username", username)
                .addPathElement(CONFIRM_URI);

        // Bundle.getFloat returns 0.0f when "version" is absent, which sends "0.0". A version of
        // 1.5f is sent as "1.5".
        builder.addRequestParameter(TermsConfirm.PARAM_VERSION, Float.toString(parameters.getFloat("version")));

        return builder.build();
    }

    @Override
    protected HttpRequestBase preparePostRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {
        // Unlike GET and PUT, this path is appended to the caller's chained builder, so the
        // username part must already be in that builder.
        chainedBuilder.addPathElement(TermsEmail.SEND_EMAIL_URI);
        chainedBuilder.addRequestParameter(TermsEmail.PARAM_VERSION,
                Float.toString(parameters.getFloat("version")));

        return chainedBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        Bundle result;

        // Both checks must pass before parsing. Anything else yields an error Bundle instead of an
        // exception from the JSONObject constructor.
        if(isResponseValid(response) && isResponseObject(response)){
            JSONObject responseJSON = new JSONObject(response);

            result = parseResponse(responseJSON, PARSE_GET);
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }

        return result;
    }

    @Override
    protected Bundle processPutResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        Bundle result;

        if(isResponseValid(response) && isResponseObject(response)){
            JSONObject responseJSON = new JSONObject(response);

            result = parseResponse(responseJSON, PARSE_ACCEPT);
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }

        return result;
    }

    @Override
    protected Bundle processPostResponse(int statusCode, String response, Bundle parameters) throws JSONException {
        Bundle result;

        if(isResponseValid(response) && isResponseObject(response)){
            JSONObject responseJSON = new JSONObject(response);

            result = parseResponse(responseJSON, PARSE_EMAIL);
        } else {
            result = BundleUtils.createErrorBundle("Wrong server response");
        }
        return result;
    }

    @Override
    public Bundle parseResponse(JSONObject response, int code) throws JSONException {
        Bundle bundle = new Bundle();

        switch (code){
            case PARSE_GET:
                if(response.has(TermsState.LATEST_VERSION)){
                    // The JSON number is read as a double and narrowed to float, matching the
                    // getFloat used when a version is sent back in PUT and POST.
                    bundle.putFloat(TermsState.LATEST_VERSION,
                            (float) response.getDouble(TermsState.LATEST_VERSION));
                }
                if(response.has(TermsState.LATEST_ACCEPTED)){
                    bundle.putFloat(TermsState.LATEST_ACCEPTED,
                            (float)response.getDouble(TermsState.LATEST_ACCEPTED));
                }
                if(response.has(TermsState.LATEST_TEXT)){
                    // The text is stored exactly as received, without any decoding.
                    String httpEncoded = response.getString(TermsState.LATEST_TEXT);
                    bundle.putString(TermsState.LATEST_TEXT, httpEncoded);
                }
                if(response.has(TermsState.SHOULD_SHOW)){
                    // org.json's getBoolean also accepts the strings "true" and "false", so the
                    // server may send either form.
                    bundle.putBoolean(TermsState.SHOULD_SHOW, response.getBoolean(TermsState.SHOULD_SHOW));
                }

                break;

            case PARSE_ACCEPT:
                // A confirmed PUT yields an empty Bundle, and callers can tell it from a failed
                // one because the failure path builds an error Bundle.
                break;

            case PARSE_EMAIL:
                if(response.has(TermsEmail.EMAIL)){
                    bundle.putString(TermsEmail.EMAIL, response.getString(TermsEmail.EMAIL));
                }
                break;
            // An unknown code returns the empty Bundle created above.
            default:
                // Do nothing here
        }

        return bundle;
    }
}
