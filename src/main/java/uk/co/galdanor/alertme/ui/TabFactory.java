/*
 * Builds the square image views used as tab buttons and maps widget codes to drawable resources.
 * createTab pairs a shared background with an icon chosen by getTabResourceForWidget.
 * getTabResourceForDialog maps the same codes to a second set of drawables. Both lookups compare
 * the code against the constants in WidgetFactory and return -1 for any code that matches none of
 * them, including null.
 */
package uk.co.galdanor.alertme.ui;

import android.content.Context;
import android.widget.ImageView;

import uk.co.galdanor.alertme.R;

public class TabFactory {
    
    /**
     * Used both to build each ImageView and to read the tab width dimension, so it must stay
     * usable for as long as tabs are created.
     */
    private Context context;
    
    public TabFactory (Context context) {
        this.context = context;
    }

    /**
     * Returns a new view on every call, nothing is cached; a code with no icon still yields a tab
     * showing only the background.
     */
    public ImageView createTab(String widgetCode) {
        ImageView tab = new ImageView(context);
        tab.setBackgroundResource(R.drawable.tab_background_selector);
        
        int tabResource = getTabResourceForWidget(widgetCode);
        // -1 is the lookup's no-match value; skipping it avoids handing an invalid resource id to
        // setImageResource.
        if (tabResource != -1) {
            tab.setImageResource(tabResource);
        }
        
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        tab.setSelected(false);
        
        // getDimension returns pixels as a float and the cast truncates, e.g. 48.7 becomes 48.
        // That one value sets both minimums, so the tab is at least a square of that size; zero or
        // less keeps the view's default minimums.
        int tabWidth = (int) context.getResources().getDimension(R.dimen.tab_width);
        if (tabWidth > 0) {
            tab.setMinimumHeight(tabWidth);
            tab.setMinimumWidth(tabWidth);
        }
        return tab;
    }
    
    /**
     * Gets a resource for corresponding widget
     * @param widgetCode the ID of a widget
     * @return a resource for corresponding widget
     */
    protected int getTabResourceForWidget(String widgetCode) {
        // Stays -1 when no branch matches, e.g. for "DASHBOARD" or "LOG", which are codes
        // WidgetFactory defines but this chain does not handle.
        int tabResource = -1;
        if (WidgetFactory.WIDGET_NAME_CLIMATE.equals(widgetCode)) {
            tabResource = R.drawable.tab_climate_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_TEMPERATURE.equals(widgetCode)) {
            tabResource = R.drawable.tab_temperature_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_ALARM.equals(widgetCode)) {
            tabResource = R.drawable.tab_alarm_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_PRESENCE.equals(widgetCode)) {
            tabResource = R.drawable.tab_presence_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_COST.equals(widgetCode)) {
            tabResource = R.drawable.tab_cost_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_USAGE.equals(widgetCode)) {
            tabResource = R.drawable.tab_power_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_SYSTEM.equals(widgetCode)) {
            tabResource = R.drawable.tab_system_selector;
        }
        else if (WidgetFactory.WIDGET_NAME_CAMERA.equals(widgetCode)) {
            tabResource = R.drawable.tab_camera_selector;
        }
        return tabResource;
    }
    
    /**
     * Gets a resource for corresponding widget
     * @param widgetCode the ID of a widget
     * @return a resource for corresponding widget
     */
    public int getTabResourceForDialog(String widgetCode) {
        // Checks the same eight codes in the same order as getTabResourceForWidget, so a new
        // widget code has to be added to both chains to get an icon in both places.
        int tabResource = -1;
        if (WidgetFactory.WIDGET_NAME_CLIMATE.equals(widgetCode)) {
            tabResource = R.drawable.tab_climate;
        }
        else if (WidgetFactory.WIDGET_NAME_TEMPERATURE.equals(widgetCode)) {
            tabResource = R.drawable.tab_temperature;
        }
        else if (WidgetFactory.WIDGET_NAME_ALARM.equals(widgetCode)) {
            tabResource = R.drawable.tab_alarm;
        }
        else if (WidgetFactory.WIDGET_NAME_PRESENCE.equals(widgetCode)) {
            tabResource = R.drawable.tab_presence;
        }
        else if (WidgetFactory.WIDGET_NAME_COST.equals(widgetCode)) {
            tabResource = R.drawable.tab_cost;
        }
        else if (WidgetFactory.WIDGET_NAME_USAGE.equals(widgetCode)) {
            tabResource = R.drawable.tab_power;
        }
        else if (WidgetFactory.WIDGET_NAME_SYSTEM.equals(widgetCode)) {
            tabResource = R.drawable.tab_system;
        }
        else if (WidgetFactory.WIDGET_NAME_CAMERA.equals(widgetCode)) {
            tabResource = R.drawable.tab_camera;
        }
        return tabResource;
    }
}
