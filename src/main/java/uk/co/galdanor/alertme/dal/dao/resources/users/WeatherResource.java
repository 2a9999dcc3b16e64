/*
 * Fetches weather data for a user by GET on "/weather". The request is sent exactly as the
 * caller's chained builder builds it.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class WeatherResource extends BaseUsersResource {

    public static String DATA_URI = "/weather";

    public WeatherResource(Context mContext) {
        super(mContext);
    }

    @Override
    protected String getResourceBase() {
        return DATA_URI;
    }

    @Override
    protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle parameters,
            RequestBuilder chainedBuilder) {
        // No parameters are added.
        return chainedBuilder.build();
    }
}
