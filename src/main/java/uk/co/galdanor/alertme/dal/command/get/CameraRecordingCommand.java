/*
 * Fetches one camera recording's playback URL through CamerasResource and returns it under a key
 * built from the camera and recording ids, together with those ids. Unlike the AbstractGetCommand
 * subclasses, it runs its own execute, writes nothing to the widget cache, and adjusts the URL
 * scheme for the running OS version through setStreamScheme.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CamerasResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.SystemVersionUtils;

/**
 * Camera recording command
 *
 */
public class CameraRecordingCommand extends BaseCommand {

	/**
	 * Schemma http
	 */
	public static final String HTTP_SCHEME = "http";
	
	/**
	 * Schemma http_live
	 */
	public static final String HTTP_LIVE_SCHEME = "httplive";
	
	/**
	 * The prefix used for property for camera recordings 
	 */
	private static final String PROPERTY_RECORDINGS = "recordings.";
	
	
	/**
	 * Processes the resource result
	 * @param bundle source bundle
	 * @param requestBundle request bundle
	 * @return bundle with the processes property
	 */
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		Bundle result = new Bundle();
		StringBuffer sb = new StringBuffer();
		sb.append(PROPERTY_RECORDINGS).append(requestBundle.getString("cameraId")).append(".").append("recordingId").append(".").append("playbackUrl"); 
		String playbakUrl = bundle.getString("playbackUrl");
		result.putString(sb.toString(), playbakUrl);
		return result;
	}

	
	
	@Override
	public Bundle execute(Context context, Bundle bundle) throws CommandExecutionException {
		String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
		BaseResource resource = new CamerasResource(context);
		// The caller's bundle gains the username and is passed as the request, so it must already
		// carry cameraId and recordingId.
		bundle.putString("username", username);		

		
		Bundle dataBundle = new Bundle();
		Bundle result = resource.get(bundle);
		if (!result.getBoolean(DALConstants.PARAM_ERROR)) {
			String playbackUrl = setStreamScheme(result.getString("playbackUrl"));
			// For cameraId "c1" and recordingId "r7" the key is "recordings.c1.r7.playbackUrl".
			dataBundle.putString(PROPERTY_RECORDINGS + bundle.getString("cameraId") + "." + bundle.getString("recordingId") + "." + "playbackUrl", playbackUrl);
			dataBundle.putString("recordingId", bundle.getString("recordingId"));
			dataBundle.putString("cameraId", bundle.getString("cameraId"));
		} else {
			// On error the returned bundle holds only the error flag, with neither id.
			dataBundle.putBoolean(DALConstants.PARAM_ERROR, true);
		}
		
		return dataBundle;
	}
	
	

	
	/**
	 * Defines the correct scheme for specified url according to OS
	 * @param url source url
	 * @return updated url
	 */
	public static String setStreamScheme(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Only an exact "http" scheme is rewritten. "https" or any other scheme, and OS versions
		// for which isVersionOlder reports false, return the URL unchanged.
		if (HTTP_SCHEME.equals(scheme)) {
			if (SystemVersionUtils.isVersionOlder(Build.VERSION_CODES.HONEYCOMB_MR1)) {
				String replaceWith = HTTP_LIVE_SCHEME;
				url = url.replaceFirst(scheme, replaceWith);
			} 
		}
		return url;
	}



	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		// Test drive data comes from TestDriveUtil built from the request bundle, with no resource
		// call.
		return TestDriveUtil.processRecording(context, bundle);
	}	
	
}
