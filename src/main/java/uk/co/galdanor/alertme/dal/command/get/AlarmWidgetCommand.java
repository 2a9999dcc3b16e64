/*
 * Fetches alarm widget data through AlarmResource and, within the base execute flow, may make two
 * more AlarmResource calls whose results are merged in. Because cacheData returns false, the
 * merged bundle is stored in the widget cache here, and the base execute also copies it into the
 * bundle it returns.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AlarmResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

/**
 * Command that retrieves data for Alarm
 *
 */
public class AlarmWidgetCommand extends AbstractGetCommand {


	@Override
	protected BaseResource createResource(Context context) {
		return new AlarmResource(context);
	}

	
	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		// The overview request is made only when the first response lists more than one behavior;
		// a missing array or a single behavior skips it.
		String[] behaviors = bundle.getStringArray("behaviors");
		if (behaviors != null && behaviors.length > 1) {
			requestBundle.putInt("type", AlarmResource.ALARM_OVERVIEW);
			Bundle result = new AlarmResource(getContext()).get(requestBundle);
			if (!result.getBoolean(DALConstants.PARAM_ERROR)) {
				bundle.putAll(result);
			}
		}

		// This mutates the request bundle. The type 4 result is merged only if it reports no
		// error.
		requestBundle.putInt("type", AlarmResource.ALARM_DEVICES);
		Bundle imagesResult = new AlarmResource(getContext()).get(requestBundle);
		if (!imagesResult.getBoolean(DALConstants.PARAM_ERROR)) {
			bundle.putAll(imagesResult);
		}
		// The cache is written here rather than by the base class. getContext is still set because
		// this runs inside execute, before its finally block clears the holder.
		WidgetCacheManager.storeWidgetCache(getContext(), getWidgetCacheName(), bundle);
		return bundle;
	}

	
	

	@Override
	protected boolean cacheData() {
		return  false;
	}


	@Override
	protected String getWidgetCacheName() {
		return "camera_widget_alarm";
	}

	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		return TestDriveUtil.createAlarmTestDriveData(context);
	}
}
