package uk.co.galdanor.alertme.utils;

import android.content.Context;

import uk.co.galdanor.alertme.AlertMeApplication;

/**
 * Constants that represents branding specific features
 * 
 * 
 */
public class BrandingConstants {

	/** Some brandings have temperatures in farenheit */
	public static final String FARENHEIT = "F";
	public static final String CELSIUS = "C";

	/**
	 * Retrieves a force currency from
	 * {@link R.string#force_currency} if not
	 * configured returns null.
	 * 
	 * @param context
	 * @return
	 */
	public static String getForcedCurrency(Context context) {
		// getIdentifier returns 0 when the branding defines no such string, so the resource is
		// optional and null means no forced currency.
		int id = context.getResources().getIdentifier(
				"force_currency", "string", AlertMeApplication.PACKAGE);
		if (id > 0)
			return context.getString(id);
		return null;
	}

	/**
	 * Retrieves the test drive temperature scale from
	 * {@link R.string#test_drive_temp} if value is not
	 * specified default is to {@link #CELSIUS}
	 * 
	 * @param context
	 * @return
	 */
	public static String getTestDriveTemp(Context context) {
		int id = context.getResources().getIdentifier(
				"test_drive_temp", "string", AlertMeApplication.PACKAGE);
		// Without test_drive_temp, the scale falls back to Celsius.
		if (id > 0)
			return context.getString(id);
		return CELSIUS;
	}

}
