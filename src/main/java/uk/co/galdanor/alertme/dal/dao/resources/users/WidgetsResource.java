/*
 * Lists the subscription widgets to show. GET asks "/subscription/widgets/status" for the
 * "android" platform. processGetResponse keeps the key of each widget whose status object is
 * visible and returns those keys as a string array under "widgets".
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsResource extends BaseUsersResource {

    private static final String PLATFORM = "platform";
    private static final String DATA_URI = "/subscription/widgets/status";

    public static final String WIDGETS = "widgets";

    public WidgetsResource(Context mContext) {
        super(mContext);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {
        // Adds platform=android as a request parameter, so the server reports widget status for
        // this platform.
        chainedBuilder.addRequestParameter(PLATFORM, "android");

        return chainedBuilder.build();
    }

    @Override
    protected Bundle processGetResponse(int code, String response, Bundle parameters) throws JSONException {
        List<String> widgets = new ArrayList<String>();
        // Throws JSONException when the body is not a JSON object, and that exception reaches the
        // caller.
        JSONObject responseObject = new JSONObject(response);

        Iterator<String> iterator = responseObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // getJSONObject throws if any widget's value is not an object, which aborts the whole
            // parse rather than skipping that widget.
            JSONObject status = responseObject.getJSONObject(key);

            if (isVisible(status)) widgets.add(key);
        }

        Bundle result = new Bundle();
        // For {"a":{"visible":false},"b":{}} the array is ["b"]. The order follows the
        // JSONObject's key iteration.
        result.putStringArray(WIDGETS, widgets.toArray(new String[widgets.size()]));
        return result;
    }

    private static boolean isVisible(JSONObject status) throws JSONException {
        if (status == null) return false;
        // A status without a "visible" field counts as visible. A non-boolean value that org.json
        // cannot convert also falls back to true.
        return status.optBoolean("visible", true);
    }
}
