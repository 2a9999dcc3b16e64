/*
 * Fetches the camera list through CamerasResource and, for each camera, runs a nested
 * CameraRecordingsCommand before the base class caches the list under "camera_widget_cache".
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CamerasResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

/**
 * Command that retrives data for cameras
 *
 */
public class CameraWidgetCommand extends AbstractGetCommand {


	@Override
	protected String getWidgetCacheName() {
		return "camera_widget_cache";
	}


	@Override
	protected BaseResource createResource(Context context) {
		return new CamerasResource(context);
	}

	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		return TestDriveUtil.createCameraTestDriveData();
	}

	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		int count = bundle.getInt("cameras.count");
		
		for (int i = 0; i < count; i++) {
			// These keys have no dot after the prefix, for example "cameras0.id" for index 0.
			String key = "cameras" + i;
			String id = bundle.getString(key + ".id");
			Bundle data = new Bundle();
			data.putString("cameraId", id);
			data.putInt("type", CamerasResource.TYPE_RECORDINGS);
			CameraRecordingsCommand command = new CameraRecordingsCommand();
			try {
				// The nested command has its own context holder, so its cleanup leaves this
				// command's getContext intact. It caches its recordings under the same cache name
				// and returns at most an error flag to merge. A failure for one camera is ignored
				// and the loop goes on.
				Bundle result = command.execute(getContext(), data);
				bundle.putAll(result);
			} catch (CommandExecutionException e) {
				
			}
		}
		return bundle;
	}
	
	
}
