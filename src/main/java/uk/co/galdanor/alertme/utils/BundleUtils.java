package uk.co.galdanor.alertme.utils;

import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.DALConstants;

/**
 * Generally useful methods for dealing with bundles
 * 
 *
 */
public class BundleUtils {

	/**
	 * Static helpers only; the class cannot be instantiated.
	 */
	private BundleUtils() {
	}

	/**
	 * Create an error bundle with no message
	 * 
	 * @return The error bundle
	 */
	public static Bundle createErrorBundle() {
		return createErrorBundle(null);
	}

	/**
	 * Create an error bundle with the supplied error message
	 * 
	 * @param message The error mesage
	 * @return The error bundle
	 */
	public static Bundle createErrorBundle(String message) {
		Bundle bundle = new Bundle();

		bundle.putBoolean(DALConstants.PARAM_ERROR, true);
		// The message may be null; PARAM_ERROR is always true.
		bundle.putString(DALConstants.PARAM_ERROR_MESSAGE, message);

		return bundle;
	}
}
