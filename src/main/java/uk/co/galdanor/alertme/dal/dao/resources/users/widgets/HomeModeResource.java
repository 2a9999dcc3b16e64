/*
 * Extracts the home mode from a JSON response: parseResponse copies "currentMode" into a bundle
 * under the same key, whatever the action, and Mode lists the mode names as string constants.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Implements communication with 'home mode' resource of user widgets.
 */
public class HomeModeResource extends BaseResource {

	public static String TestCurrentMode = "None";

	public static final String CURRENT_MODE = "currentMode";

	public static final class Mode {

		public static final String HOME = "HOME";
		public static final String AWAY = "AWAY";
		public static final String VACATION = "VACATION";
		public static final String NIGHT = "NIGHT";
		
	}

	public HomeModeResource(Context context) {
		super(context);
	}

	@Override
	public Bundle parseResponse(JSONObject jsonResponse, int action)
			throws JSONException {
		Bundle result = new Bundle();
		// When the key is absent, the bundle comes back empty rather than holding a null entry.
		if (jsonResponse.has(CURRENT_MODE)) {
			result.putString(CURRENT_MODE,
					jsonResponse.optString(CURRENT_MODE, null));
		}
		return result;
	}
}
