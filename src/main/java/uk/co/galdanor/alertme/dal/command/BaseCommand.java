package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.polling.PollingManager;

/**
 * Base for widget commands. Each instance gets a random ID, and the class works out which polled
 * properties are still pending since the command ran.
 */
public abstract class BaseCommand implements WidgetCommand{

    public static final String COMMAND_FLAGS_EXTRA = AlertMeApplication.PACKAGE + ".COMMAND_FLAGS_EXTRA";

    private final String ID = UUID.randomUUID().toString();
    private long executionTimestamp;
    private String widgetId;

    public String getId(){
        return ID;
    }

    public void setExecutionTimestamp(long ts){
        executionTimestamp = ts;
    }

    public void setWidgetId(String widgetId){
        this.widgetId = widgetId;
    }

    /**
     * Returns null when the polling manager holds nothing for this widget; otherwise returns an
     * array with no duplicates, which may be empty. Each long[] holds the request time at index 0
     * and the response time at index 1. A response time of 0 counts as not yet answered.
     */
    public String[] getPendingProperties(){

        Map<String, long[]> pendingProperties = PollingManager.getPendingProperties(widgetId);
        Set<String> properties = new HashSet<String>();

        if(pendingProperties != null){

            // This is read once, so every property is compared against the same instant.
            long currentTimestamp = System.currentTimeMillis();
            Iterator<String> propIterator = pendingProperties.keySet().iterator();
            String property;
            long[] timestamps;

            while(propIterator.hasNext()){

                property = propIterator.next();
                timestamps = pendingProperties.get(property);

                //add the property if its request time is greater than the command execution time,
                //but earlier than the current time. Do the same if the response time is greater
                //than the command execution time but earlier than the current time.
                //Also, some properties might not have a response timestamp yet, but their request
                //time is earlier than the command execution time so we need to show the widget as
                //stuck/locked.
                if(timestamps[0] > executionTimestamp && timestamps[0] < currentTimestamp || timestamps[1] > executionTimestamp && timestamps[1] < currentTimestamp ||
                        timestamps[0] < executionTimestamp && (timestamps[1] > currentTimestamp || timestamps[1] == 0))
                    properties.add(property);

            }

            return properties.toArray(new String[properties.size()]);

        }

        return null;

    }

    /**
     * Commands with no test-drive data return an empty Bundle and call no resource.
     */
    @Override
    public Bundle executeTestDrive(Context context, Bundle extras) {
        //default implementation returns an empty bundle
        return new Bundle();
    }

}
