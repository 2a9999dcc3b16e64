/*
 * Turns a camera resource response listing recordings into flat "recordings.<n>.<field>" keys with
 * a "recordings.count" total. It relies on the base execute, so with default caching the flattened
 * bundle is stored under "camera_widget_cache", while the bundle execute returns holds at most an
 * error flag.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CamerasResource;

/**
 * Command that retrieves recordings for specified camera
 *
 */
public class CameraRecordingsCommand extends AbstractGetCommand {


	/**
	 * The prefix used for property for camera recordings 
	 */
	public static final String PROPERTY_RECORDINGS = "recordings.";
	
	/**
	 * The recordings count property
	 */
	public static final String PROPERTY_COUNT = "count";
	
	/**
	 * The camera id property
	 */
	public static final String PROPERTY_CAMERA_ID = "currentCameraId";	
	
	/**
	 * The camera name property
	 */
	public static final String PROPERTY_NAME = "name";	
	
	/**
	 * The recording id property
	 */
	public static final String PROPERTY_RECORDING_ID = "recordingId";	
	
	/**
	 * The recording timestamp property
	 */
	public static final String PROPERTY_TIMESTAMP = "timestamp";	
	
	/**
	 * The recording length property
	 */
	public static final String PROPERTY_LENGTH = "length";	
	
	/**
	 * The recording thumbnail property
	 */
	public static final String PROPERTY_THUMBNAIL_URL = "thumbnailUrl";

	
	@Override
	protected String getWidgetCacheName() {
		return "camera_widget_cache";
	}


	@Override
	protected BaseResource createResource(Context context) {
		return new CamerasResource(context);
	}
	
	

	
	
	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		Bundle camerasResultBundle = new Bundle();
		// A missing "arrayData.count" gives 0, so the loop does nothing and only a count of 0 is
		// written.
		int c = bundle.getInt("arrayData.count", 0);
		String cameraId = requestBundle.getString("cameraId");
		int count = 0;
		
		for (int i = 0; i < c; i++) {
			String key = "arrayData." + i;
			Bundle cameraBundle = bundle.getBundle(key);
			
			String k;
			// Null entries are skipped without using an output slot, so output indexes stay
			// contiguous: with three entries of which the second is null, results land at
			// recordings.0 and recordings.1 and the count is 2.
			if (cameraBundle != null) {
				String id = cameraBundle.getString("id");
				String name = cameraBundle.getString(PROPERTY_NAME);
				String recordingId = cameraBundle.getString(PROPERTY_RECORDING_ID);
				String thumbnailUrl = cameraBundle.getString(PROPERTY_THUMBNAIL_URL);
				long tsmp = BaseResource.tryGetLong(cameraBundle.get(PROPERTY_TIMESTAMP));
				double length = BaseResource.tryGetDouble(cameraBundle.get(PROPERTY_LENGTH));
				k = PROPERTY_RECORDINGS + count;
				// ".id" takes the camera id from the request, while currentCameraId below takes
				// the entry's own "id" value.
				camerasResultBundle.putString(k + ".id", cameraId);
				camerasResultBundle.putString(k + "." + PROPERTY_NAME, name);
				camerasResultBundle.putString(k + "." + PROPERTY_RECORDING_ID, recordingId);
				camerasResultBundle.putLong(k + "." + PROPERTY_TIMESTAMP, tsmp);
				camerasResultBundle.putDouble(k + "." + PROPERTY_LENGTH, length);
				camerasResultBundle.putString(k + "." + PROPERTY_THUMBNAIL_URL, thumbnailUrl);
				camerasResultBundle.putString(k + "." + PROPERTY_CAMERA_ID, id);
				count++;				
			}
		}
		camerasResultBundle.putInt(PROPERTY_RECORDINGS + PROPERTY_COUNT, count);
		// A new bundle is returned, so none of the raw response keys reach the cache.
		return camerasResultBundle;
	}


	
	
	

}
