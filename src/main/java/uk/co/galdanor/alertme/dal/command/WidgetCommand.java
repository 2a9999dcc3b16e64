/*
 * Contract for widget commands: an id, the widget id and execution time they are tagged with, live
 * and test-drive execution that both return bundles, and a query for pending properties.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public interface WidgetCommand {

    public String getId();

    public void setExecutionTimestamp(long ts);

    public void setWidgetId(String widgetId);

    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException;

    public Bundle executeTestDrive(Context context, Bundle extras);

    public String[] getPendingProperties();

}
