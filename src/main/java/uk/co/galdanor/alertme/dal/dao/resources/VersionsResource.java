package uk.co.galdanor.alertme.dal.dao.resources;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Resource responsible for getting application versions
 */
public class VersionsResource extends BaseResource {

    /** Key for response to access latest version */
    public static final String RESPONSE_LATEST_VERSION = "latestVersion";

    public static final String ERROR_VERSION_DISALLOWED = "disallowedVersion";
    public static final String ERROR_VERSION = "applicationVersionError";

    /** Key for response to access minimum allowed version */
    public static final String RESPONSE_MINIMUM_VERSION = "minimumAllowedVersion";

    /** Key for response to access disallowed versions */
    public static final String RESPONSE_DISALLOWED_VERSIONS = "disallowedVersions";

    public static final String APPLICATION_VERSION = "applicationVersion";

    public static final String USER_PATH_ELEMENT = "userId";
    public static final String HUB_PATH_ELEMENT = "hubId";

    /**
     * The :userId and :hubId placeholders are filled from the bundle keys "userId" and "hubId".
     */
    private static final String DATA_URI = "/users/:userId/hubs/:hubId/platforms/iphone/versions";

    public VersionsResource(Context context) {
        super(context);
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient httpclient, Bundle requestData, RequestBuilder chainedBuilder) {
        String hub = requestData.getString(HUB_PATH_ELEMENT);
        String user = requestData.getString(USER_PATH_ELEMENT);
        RequestBuilder requestBuilder = new RequestBuilder(DATA_URI, GET)
        .addPathParameter(USER_PATH_ELEMENT, user)
        .addPathParameter(HUB_PATH_ELEMENT, hub);
        return requestBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int responseCode, String response, Bundle requestData) throws JSONException {
        return processVersionsList(response);
    }

    /**
     * Get the version of current application.
     *
     * @return application version string.
     */
    private static String getVersion(Context context) {
        // Stays null when the package lookup fails, so APPLICATION_VERSION in the result may be
        // null.
        String result = null;
        try {
            // The ComponentName is used only for its package name, which is the package of the
            // given context.
            ComponentName comp = new ComponentName(context, AlertMeApplication.class);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            result = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, the result should be null.
        }
        return result;
    }

    /**
     * Processes response string containing json with versions list and converts it to a bundle.
     *
     * @param response
     *            - response string containing json with versions.
     * @return bundle containing all information parsed from the json and the current application version.
     * @throws JSONException
     */
    private Bundle processVersionsList(String response) throws JSONException {
        final Bundle result = new Bundle();
        final JSONObject responseObject = new JSONObject(response);

        // minimumAllowedVersion and latestVersion are required. getDouble throws JSONException
        // when either is absent or not numeric.
        result.putDouble(RESPONSE_MINIMUM_VERSION, responseObject.getDouble(RESPONSE_MINIMUM_VERSION));
        // The disallowed list is flattened into one ";"-joined string. JSONArray.join keeps quotes
        // around strings, so ["1.0","1.1"] becomes "\"1.0\";\"1.1\"", while numbers [1.0,1.1]
        // become 1.0;1.1.
        result.putString(RESPONSE_DISALLOWED_VERSIONS, responseObject.getJSONArray(RESPONSE_DISALLOWED_VERSIONS).join(";"));
        result.putDouble(RESPONSE_LATEST_VERSION, responseObject.getDouble(RESPONSE_LATEST_VERSION));
        // The installed version name is put next to the server limits so one bundle holds
        // everything needed to compare them.
        result.putString(APPLICATION_VERSION, getVersion(this.context));

        return result;
    }


}
