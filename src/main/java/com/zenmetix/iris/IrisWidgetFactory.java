/*
 * Registers display names and a default tab order for the app's widget keys, and builds the widget
 * object for a given key. The constructor fills the inherited name map and order list once.
 * createWidget then tests the key against a chain of string comparisons and passes the matching
 * widget its context, the display name from getWidgetName and the key itself. A static flag links
 * two keys: building the shutdown banner sets it, and while it is set the IRIS2 key produces no
 * widget.
 */
package com.zenmetix.iris;

import android.content.Context;

import com.zenmetix.iris.widgets.AlarmWidget;
import com.zenmetix.iris.widgets.CameraWidget;
import com.zenmetix.iris.widgets.CareWidget;
import com.zenmetix.iris.widgets.ClimateWidget;
import com.zenmetix.iris.widgets.CostWidget;
import com.zenmetix.iris.widgets.DashboardWidget;
import com.zenmetix.iris.widgets.Iris2Widget;
import com.zenmetix.iris.widgets.IrrigationWidget;
import com.zenmetix.iris.widgets.LocksWidget;
import com.zenmetix.iris.widgets.NewWidget;
import com.zenmetix.iris.widgets.PetDoorsWidget;
import com.zenmetix.iris.widgets.SystemStatusWidget;
import com.zenmetix.iris.widgets.UsageNowWidget;
import com.zenmetix.iris.widgets.WaterHeaterWidget;
import com.zenmetix.iris.widgets.controls.ControlsWidget;
import com.zenmetix.iris.widgets.events.EventsWidget;

import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.WidgetFactory;
import uk.co.galdanor.alertme.ui.widgets.PresenceWidget;
import uk.co.galdanor.alertme.ui.widgets.TemperatureWidget;

public class IrisWidgetFactory extends
		WidgetFactory {

	/**
	 * IrisTabFactory also matches these key constants, so changing one value changes both the
	 * widget that is built and its tab icon.
	 */
	public static final String WIDGET_NAME_CONTROLS = "CONTROL";
	public static final String WIDGET_NAME_LOCKS = "LOCKS";
	public static final String WIDGET_NAME_IRRIGATION = "IRRIGATION";
	public static final String WIDGET_NAME_WATERHEATER = "WATER";
	/**
	 * Being static, it is shared by every instance. Within this class only createWidget sets it
	 * and nothing clears it, so once the banner is built, IRIS2 stays suppressed for the process
	 * unless other code resets this public field.
	 */
	public static boolean isShutDown = false;
	public IrisWidgetFactory(Context context) {
		super(context);
		// Only the Iris-specific keys get a display name here; keys in the order list below such
		// as ALARM or THERMOSTAT are not put into the map by this constructor.
		mWidgetsNamesMap.put(WIDGET_NAME_CONTROLS,
				context.getString(R.string.tab_name_controls));
		mWidgetsNamesMap.put("DASHBOARD",
				context.getString(R.string.tab_name_dashboard));
		mWidgetsNamesMap.put("LOG",
				context.getString(R.string.tab_name_events));
		mWidgetsNamesMap.put(WIDGET_NAME_LOCKS,
				context.getString(R.string.tab_name_locks));

		mWidgetsNamesMap.put("CARE",
				context.getString(R.string.tab_name_care));

		mWidgetsNamesMap.put("PET_DOORS",
				context.getString(R.string.tab_name_petdoors));
		mWidgetsNamesMap.put("IRIS_SHUTDOWN_BANNER", context
				.getString(R.string.tab_name_newwidget));
		mWidgetsNamesMap.put("IRIS2", context.getString(R.string.tab_name_iris2));
		mWidgetsNamesMap.put(WIDGET_NAME_IRRIGATION,
				context.getString(R.string.tab_name_irrigation));
		mWidgetsNamesMap.put(WIDGET_NAME_WATERHEATER,
				context.getString(R.string.tab_name_waterheater));
	

		// Entries are appended in this sequence, so the banner comes before IRIS2; creating
		// widgets in this order means the banner sets isShutDown before IRIS2 is tested.
		widgetsDefaultOrder.add("DASHBOARD");
		widgetsDefaultOrder.add("IRIS_SHUTDOWN_BANNER");
		widgetsDefaultOrder.add("IRIS2");
		widgetsDefaultOrder.add("LOG");

		widgetsDefaultOrder.add("ALARM");
		widgetsDefaultOrder.add(WIDGET_NAME_IRRIGATION);
		widgetsDefaultOrder.add(WIDGET_NAME_WATERHEATER);
		widgetsDefaultOrder.add(WIDGET_NAME_CONTROLS);
		widgetsDefaultOrder.add("THERMOSTAT");
		widgetsDefaultOrder.add("CAMERA");
		widgetsDefaultOrder.add("CARE");
		widgetsDefaultOrder.add(WIDGET_NAME_LOCKS);
		widgetsDefaultOrder.add("PET_DOORS");
		widgetsDefaultOrder.add("TEMPERATURE");
		widgetsDefaultOrder.add("USAGE");
		widgetsDefaultOrder.add("COST");
		widgetsDefaultOrder.add("PRESENCE");
		widgetsDefaultOrder.add("SYSTEM");
	}

	@Override
	public AlertMeWidget createWidget(String widgetName, Context context) {
		// This stays null when no branch matches, so an unknown or null key, or IRIS2 after the
		// banner has been built, returns null and the caller must handle that.
		AlertMeWidget widget = null;

		if ("TEMPERATURE".equals(widgetName)) {

			widget = new TemperatureWidget(context,
					getWidgetName(widgetName), widgetName);

		} else if ("PRESENCE".equals(widgetName)) {

			widget = new PresenceWidget(context,
					getWidgetName(widgetName), widgetName);

		} else if ("SYSTEM".equals(widgetName)) {
			widget = new SystemStatusWidget(context,
					getWidgetName(widgetName), widgetName);
		} else if ("CAMERA".equals(widgetName)) {
			widget = new CameraWidget(context, getWidgetName(widgetName), widgetName);
		}  
		else if ("ALARM".equals(widgetName)) {
			widget = new AlarmWidget(context,
					getWidgetName(widgetName), widgetName);
		} else if ("USAGE".equals(widgetName)) {

			widget = new UsageNowWidget(context,
					getWidgetName(widgetName), widgetName);
		} else if ("COST".equals(widgetName)) {

			widget = new CostWidget(context,
					getWidgetName(widgetName), widgetName);
		} else if ("THERMOSTAT".equals(widgetName)){
			widget = new ClimateWidget(context, getWidgetName(widgetName), widgetName);
		}
		else if (WIDGET_NAME_CONTROLS.equals(widgetName)){
			widget = new ControlsWidget(context, getWidgetName(widgetName), widgetName);
		}
		else if ("LOG".equals(widgetName)){
			widget = new EventsWidget(context, getWidgetName(widgetName), widgetName);
		} else if ("DASHBOARD".equals(widgetName)){
			widget = new DashboardWidget(context, getWidgetName(widgetName), widgetName);
		} else if (WIDGET_NAME_LOCKS.equals(widgetName)){
			widget = new LocksWidget(context, getWidgetName(widgetName), widgetName);
		} else if ("CARE".equals(widgetName)) {
			widget = new CareWidget(context, getWidgetName(widgetName), widgetName);
		}else if ("PET_DOORS".equals(widgetName)){
			widget = new PetDoorsWidget(context, getWidgetName(widgetName), widgetName);
		}	else if (WIDGET_NAME_IRRIGATION.equals(widgetName)) {
			widget = new IrrigationWidget(context, getWidgetName(widgetName), widgetName);
		}else if (WIDGET_NAME_WATERHEATER.equals(widgetName)){
			widget = new WaterHeaterWidget(context, getWidgetName(widgetName), widgetName);
		}else if ("IRIS_SHUTDOWN_BANNER".equals(widgetName)) {
			// The flag is set before the banner is built, so any later IRIS2 request refuses to
			// create a widget.
			isShutDown = true;
			widget = new NewWidget(context, getWidgetName(widgetName), widgetName);
		}else if(!isShutDown  && "IRIS2".equals(widgetName)) {
			widget = new Iris2Widget(context, getWidgetName(widgetName), widgetName);
		}


		return widget;
	}

}
