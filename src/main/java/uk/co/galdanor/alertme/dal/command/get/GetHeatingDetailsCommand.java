/*
 * Fetches heating detail through HeatingResource, asking for the detail type through updateBundle.
 * It reshapes the current, next and next-plus-one setpoints into flat "event.*" keys, which the
 * base execute caches under "heating_widget_cache".
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HeatingResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

/**
 * Command for retrieving heating data
 *
 */
public class GetHeatingDetailsCommand extends AbstractGetCommand {
	
	
	@Override
	protected String getWidgetCacheName() {
		return "heating_widget_cache";
	}


	@Override
	protected BaseResource createResource(Context context) {
		return new HeatingResource(context);
	}

	@Override
	protected void updateBundle(Bundle bundle) {
		// This runs in execute after the username is added and before the resource call, so the
		// request always asks for GET_DETAIL.
		bundle.putInt("type", HeatingResource.GET_DETAIL);
	}
	
	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		Bundle bundleToReturn = new Bundle();
		Bundle relativeSetpoints = bundle.getBundle("relativeSetpoints");
		// Without relativeSetpoints the returned bundle is empty, and that empty bundle is what
		// gets cached. When relativeSetpoints is present, all three setpoint bundles are expected.
		if (relativeSetpoints != null) {
			Bundle currentSetpoint = relativeSetpoints.getBundle("current");
			Bundle nextSetpoint = relativeSetpoints.getBundle("next");
			Bundle nextSetpointPlusOne = relativeSetpoints.getBundle("nextPlusOne");
			bundleToReturn.putString("event.current.name", currentSetpoint.getString("name"));
			bundleToReturn.putString("event.current.time.start", currentSetpoint.getString("time"));
			// A period ends when the following setpoint starts, so the current end is the next
			// setpoint's time and the next end is the next-plus-one time.
			bundleToReturn.putString("event.current.time.end", nextSetpoint.getString("time"));
			double temp = BaseResource.tryGetDouble(currentSetpoint.get("temperature"));
			// Math.round rounds half up, so 20.5 gives 21 and 19.4 gives 19.
			bundleToReturn.putInt("event.current.target.temp", ((int)Math.round(temp)));
			bundleToReturn.putString("event.next.name", nextSetpoint.getString("name"));
			bundleToReturn.putString("event.next.time.start", nextSetpoint.getString("time"));
			bundleToReturn.putString("event.next.time.end", nextSetpointPlusOne.getString("time"));
			// The next temperature is read and rounded the same way as the current one.
			double nextTemp = BaseResource.tryGetDouble(nextSetpoint.get("temperature"));
			bundleToReturn.putInt("event.target.temp", ((int)Math.round(nextTemp)));	
		}
		return bundleToReturn;
	}
	
	
	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		return TestDriveUtil.getHeatingDetailsData(context);
	}

	
}
