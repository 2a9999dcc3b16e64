/*
 * Reports whether the server URL from the user manager can be reached. It sends a GET through the
 * shared HTTP client and session context, with connect and read timeouts, and drains any body. It
 * returns a Bundle whose "isConnected" flag is true for any HTTP response at all and false when
 * anything throws.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.HttpClientFactory;

/**
 * Pings the configured server and answers "isConnected": true when the server gave any HTTP
 * response, false when it could not be reached.
 */
public class ConnectivityCommand extends BaseCommand {

    private static final String TAG = "ConnectivityCommand";

    private static final String IS_CONNECTED = "isConnected";

    // The check repeats every 10 seconds, so a ping never waits longer than that.
    private static final int TIMEOUT = 10000;

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        boolean isConnected = false;
        try {
            HttpGet request = new HttpGet(AlertMeApplication.getApplication(context).getUserManager().getServerUrl());
            BasicHttpParams params = new BasicHttpParams();
            // The connect timeout bounds opening the socket, and the socket timeout bounds each
            // wait for data, so a silent server fails after 10 s rather than hanging.
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            request.setParams(params);
            HttpResponse response = HttpClientFactory.getInstance().execute(request, HttpClientFactory.getLocalContext());
            if (response.getEntity() != null) {
                // Draining the body hands the connection back to the shared pool, which other
                // threads draw from.
                response.getEntity().consumeContent();
            }
            // Reached only when execute returned, whatever the status code, so even an error page
            // counts as connected.
            isConnected = true;
        } catch (Exception e) {
            AlertMeLog.w(TAG, "Server not reachable", e);
        }

        Bundle result = new Bundle();
        result.putBoolean(IS_CONNECTED, isConnected);
        return result;
    }

}
