/*
 * Fetches climate data through ClimateResource. When more than one device is returned, it fetches
 * each device's thermostat and merges it in before the base execute caches the bundle under
 * "climate_widget_cache".
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

/**
 * Command that retrieves climate 
 *
 */
public class ClimateWidgetCommand extends AbstractGetCommand {


	@Override
	protected String getWidgetCacheName() {
		return "climate_widget_cache";
	}


	@Override
	protected BaseResource createResource(Context context) {
		return new ClimateResource(context);
	}

	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		int devicesCount = bundle.getInt("devices.count");
		
		// With one device or none, the response is returned as it is and no extra calls are made.
		if (devicesCount > 1) {
			for (int i = 0; i < devicesCount; i++) {
				String devicePrefix = "devices" + i + ".";
				String modulePrefix = "thermostats" + i + ".";
				String device_id = bundle.getString(devicePrefix + "device_id");
				
				requestBundle.putInt("type", ClimateResource.GET_THERMOSTAT);
				requestBundle.putString("device_id", device_id);
				// The shared request bundle is overwritten on each pass; for index 0 it carries
				// the value of "devices0.device_id" and the thermostat_key "thermostats0.".
				requestBundle.putString("thermostat_key", modulePrefix);
				Bundle results = new ClimateResource(getContext()).get(requestBundle);
				bundle.putAll(results);
			}			
		}
		return bundle;
	}
	
	
	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		Bundle result = TestDriveUtil.createClimateData(context);
		// Test drive skips execute, so the cache is written here.
		WidgetCacheManager.storeWidgetCache(context, getWidgetCacheName(), result);
		return result;
	}
	
	
}
