package uk.co.galdanor.alertme.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.widgets.AlarmWidget;
import uk.co.galdanor.alertme.ui.widgets.CostWidget;
import uk.co.galdanor.alertme.ui.widgets.PresenceWidget;
import uk.co.galdanor.alertme.ui.widgets.TemperatureWidget;
import uk.co.galdanor.alertme.ui.widgets.camera.CameraWidget;

public class WidgetFactory {
    
    public static final String WIDGET_NAME_DASHBOARD = "DASHBOARD";
    
    /**
     * The constant name differs from its value; all matching is done on the value "THERMOSTAT".
     */
    public static final String WIDGET_NAME_CLIMATE = "THERMOSTAT";
    public static final String WIDGET_NAME_TEMPERATURE = "TEMPERATURE";
    public static final String WIDGET_NAME_ALARM = "ALARM";
    public static final String WIDGET_NAME_PRESENCE = "PRESENCE";
    public static final String WIDGET_NAME_USAGE = "USAGE";
    public static final String WIDGET_NAME_COST = "COST";
    public static final String WIDGET_NAME_SYSTEM = "SYSTEM";
    public static final String WIDGET_NAME_CAMERA = "CAMERA";
    
    public static final String WIDGET_NAME_PETDOORS = "PET_DOORS";
    public static final String WIDGET_NAME_NEW = "IRIS_SHUTDOWN_BANNER";
    public static final String WIDGET_NAME_IRIS2 = "IRIS2";
    public static final String WIDGET_NAME_CARE = "CARE";
    
    public static final String WIDGET_NAME_EVENTS = "LOG";
    
    
    
    /**
     * Display names are read once, here, from the constructor's context. A later locale change is
     * not reflected until a new factory is built.
     */
    protected HashMap<String, String> mWidgetsNamesMap = new HashMap<String, String>();
    protected final List<String> widgetsDefaultOrder = new ArrayList<String>();
    /**
     * List of default widgets order
     * @return the default widgets order
     */
    public List<String> getWidgetsDefaultOrder() {
        // Returns the list itself, not a copy, so changes made by callers are seen by the factory.
        // Nothing in this class adds to it.
        return widgetsDefaultOrder;
    };

    public WidgetFactory(Context context) {
        mWidgetsNamesMap.put(WIDGET_NAME_ALARM, context.getString(R.string.tab_name_alarm));
        mWidgetsNamesMap.put(WIDGET_NAME_TEMPERATURE, context.getString(R.string.tab_name_temperature));
        mWidgetsNamesMap.put(WIDGET_NAME_PRESENCE, context.getString(R.string.tab_name_presence));
        // USAGE takes its name from a widget string, not from a tab_name string like the others.
        mWidgetsNamesMap.put(WIDGET_NAME_USAGE, context.getString(R.string.widget_usage_info_title));
        mWidgetsNamesMap.put(WIDGET_NAME_COST, context.getString(R.string.tab_name_cost));
        mWidgetsNamesMap.put(WIDGET_NAME_SYSTEM, context.getString(R.string.tab_name_system));
        mWidgetsNamesMap.put(WIDGET_NAME_CAMERA, context.getString(R.string.tab_name_camera));
        mWidgetsNamesMap.put(WIDGET_NAME_CLIMATE, context.getString(R.string.tab_name_climate));
    }
    
    /**
     * Says whether or not a widget requires full access.
     * @param widgetCode the ID of a widget
     * @return true if has to be hidden if full access not granted, false otherwise
     */
    public boolean widgetRequiresFullAccess(String widgetCode) {
        // Always false in this class, so no widget is hidden for lack of full access.
        return false;
    }
    
    /**
     * Gets a user friendly name for corresponding widget
     * @param widgetCode the ID of a widget
     * @return a user friendly name for corresponding widget
     */
    public String getWidgetName(String widgetCode) {
        // Codes without a registered name fall back to the raw code, so an unknown code is shown
        // as-is.
        String widgetName = mWidgetsNamesMap.get(widgetCode);
        if (widgetName == null) {
            widgetName = widgetCode;
        }
        return widgetName;
    }
    
    /**
     * Creates required {@link AlertMeWidget} instance according to the passed parameters.
     * @param widgetCode type of widget.
     * @param context context.
     * @return instance of created widget.
     */
    public AlertMeWidget createWidget(String widgetCode, Context context) {
        // Returns null for every code not listed below, including THERMOSTAT, USAGE and SYSTEM,
        // which still have names and tabs. Callers must handle null.
        AlertMeWidget widget = null;
        if (WidgetFactory.WIDGET_NAME_TEMPERATURE.equals(widgetCode)) {
       
            widget = new TemperatureWidget(context, getWidgetName(widgetCode), widgetCode);
        }
        else if (WidgetFactory.WIDGET_NAME_PRESENCE.equals(widgetCode)) {

            widget = new PresenceWidget(context, getWidgetName(widgetCode), widgetCode);
        }
        else if (WidgetFactory.WIDGET_NAME_CAMERA.equals(widgetCode)) {

            widget = new CameraWidget(context, getWidgetName(widgetCode), widgetCode);
        }
        else if (WidgetFactory.WIDGET_NAME_ALARM.equals(widgetCode)) {

            widget = new AlarmWidget(context, getWidgetName(widgetCode), widgetCode);
        }
        else if(WidgetFactory.WIDGET_NAME_COST.equals(widgetCode)) {
            widget = new CostWidget(context, getWidgetName(widgetCode), widgetCode);
        }
        return widget;
    }
}
