/*
 * Shared data-layer string constants: two error markers, plus three parameter keys formed by
 * prefixing AlertMeApplication.PACKAGE, e.g. PACKAGE + ".ERROR".
 */
package uk.co.galdanor.alertme.dal.dao;

import uk.co.galdanor.alertme.AlertMeApplication;

public class DALConstants {

	public static final String NETWORK_ERROR = "network_error";
	public static final String RELOGIN_REQUIRED = "relogin_required";
	
	public static final String  PARAM_ERROR_MESSAGE = AlertMeApplication.PACKAGE + ".ERROR_MESSAGE";
	public static final String  PARAM_ERROR = AlertMeApplication.PACKAGE + ".ERROR";
	public static final String  PARAM_ERROR_REASON = AlertMeApplication.PACKAGE + ".ERROR_REASON";
	
}
