package uk.co.galdanor.alertme.dal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Extend this receiver if the response does not contain a payload.
 */
public abstract class InteractionResponseReceiver extends BroadcastReceiver {

    /**
     * Final so that subclasses only implement onResponse. This method only unpacks the "widgetId"
     * and "state" extras.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // endpointId is null when the "widgetId" extra is absent.
        String endpointId = intent.getStringExtra("widgetId");
        int state = intent.getIntExtra("state", -1);

        onResponse(context, intent, endpointId, state);
    }


    /**
     * @param context    The context in which the response is received.
     * @param intent     The Intent being received.
     * @param endpointId The ID of the Widget from which the Interaction result is received.
     * @param state      The state of the interaction, or -1 if none was sent
     */
    public abstract void onResponse(Context context, Intent intent, String endpointId, int state);
}
