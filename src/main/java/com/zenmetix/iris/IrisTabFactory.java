/*
 * Maps widget keys to drawable selector resources used as tab icons. getTabResourceForWidget
 * handles the Iris-specific keys itself and passes any other key to the superclass.
 * getTabResourceForDialog handles a wider set of keys itself and returns -1 for any key it does
 * not recognise, instead of deferring. Several keys come from IrisWidgetFactory constants, so both
 * factories must use the same strings for a widget and its tab icon to match.
 */
package com.zenmetix.iris;

import android.content.Context;

import uk.co.galdanor.alertme.ui.TabFactory;

public class IrisTabFactory extends TabFactory {

	public IrisTabFactory(Context context) {
		super(context);
	}
	
	@Override
	protected int getTabResourceForWidget(String name){
		// This starting value is always replaced, because every branch below assigns selector; a
		// null or unknown name ends up in the superclass call.
		int selector = R.drawable.tab_newwidget_selector;
		
		if (IrisWidgetFactory.WIDGET_NAME_CONTROLS.equals(name)) {
			selector = R.drawable.tab_smartplugs_selector;
		} else if ("DASHBOARD".equals(name)){
			selector = R.drawable.tab_dashboard_selector;
		} else if (IrisWidgetFactory.WIDGET_NAME_LOCKS.equals(name)) {
			selector = R.drawable.tab_locks_selector;
		} else	if ("LOG".equals(name)){
			selector = R.drawable.tab_events_selector;
		} else	if ("CARE".equals(name)){
			selector = R.drawable.tab_care_selector;
		} else	if ("PET_DOORS".equals(name)){
			selector = R.drawable.tab_petdoors_selector;
		} else	if (IrisWidgetFactory.WIDGET_NAME_IRRIGATION.equals(name)){
			selector = R.drawable.tab_irrigation_selector;
		} else	if (IrisWidgetFactory.WIDGET_NAME_WATERHEATER.equals(name)){
			selector = R.drawable.tab_waterheater_selector;
		}
		else if("IRIS_SHUTDOWN_BANNER".equals(name) || "IRIS2".equals(name)){
			selector = R.drawable.tab_newwidget_selector;
		}
		else{
			// Keys that this method does not list, such as THERMOSTAT, ALARM or CAMERA, are
			// resolved by the superclass.
			selector = super.getTabResourceForWidget(name);
		}
		
		return selector;
	}
	
	
	@Override
	public int getTabResourceForDialog(String name){
		// Unlike the widget variant, nothing is passed on here. For example, THERMOSTAT maps to
		// the climate selector, and a key listed nowhere yields -1, which a caller must not use as
		// a drawable id.
		int selector = R.drawable.tab_newwidget_selector;
		
		if(IrisWidgetFactory.WIDGET_NAME_CONTROLS.equals(name)){
			selector = R.drawable.tab_smartplugs_selector;
		}else if("THERMOSTAT".equals(name)){
			selector = R.drawable.tab_climate_selector;
		}else if("TEMPERATURE".equals(name)){
			selector = R.drawable.tab_temperature_selector;
		}else if("ALARM".equals(name)){
			selector = R.drawable.tab_alarm_selector;
		}else if("PRESENCE".equals(name)){
			selector = R.drawable.tab_presence_selector;
		}else if("COST".equals(name)){
			selector = R.drawable.tab_cost_selector;
		}else if ("USAGE".equals(name)){
			selector = R.drawable.tab_power_selector;
		}else if ("SYSTEM".equals(name)){
			selector = R.drawable.tab_system_selector;
		}else if ("CAMERA".equals(name)){
			selector = R.drawable.tab_camera_selector;
		}	else if ("LOG".equals(name)){
			selector = R.drawable.tab_events_selector;
		}else if ("DASHBOARD".equals(name)){
			selector = R.drawable.tab_dashboard_selector;
		}else if (IrisWidgetFactory.WIDGET_NAME_LOCKS.equals(name)){
			selector = R.drawable.tab_locks_selector;
		}else	if ("LOG".equals(name)){
			selector = R.drawable.tab_events_selector;
		}else	if ("CARE".equals(name)){
			selector = R.drawable.tab_care_selector;
		}else	if ("PET_DOORS".equals(name)){
			selector = R.drawable.tab_petdoors_selector;
		}else	if (IrisWidgetFactory.WIDGET_NAME_IRRIGATION.equals(name)){
			selector = R.drawable.tab_irrigation_selector;
		}else	if (IrisWidgetFactory.WIDGET_NAME_WATERHEATER.equals(name)){
			selector = R.drawable.tab_waterheater_selector;
		}else if("IRIS_SHUTDOWN_BANNER".equals(name) || "IRIS2".equals(name)){
			selector = R.drawable.tab_newwidget_selector;
		}else{
			// unknown widget: no resource
			selector = -1;
		}
		
		return selector;
	}

	
}
