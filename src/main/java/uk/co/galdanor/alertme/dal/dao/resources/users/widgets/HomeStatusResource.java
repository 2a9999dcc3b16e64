/*
 * Points the widget resource at "/homeStatus/" and sends GET requests as the inherited builder
 * prepares them; the public strings hold key names such as "batteryLevel" and "healthState".
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Implements communication with 'home status' resource of user widgets.
 */
public class HomeStatusResource extends BaseWidgetsResource {

	public static String DATA_URI = "/homeStatus/";

	public static String HUB = "hub";
	public static String DEVICES = "devices";

	public static String NAME = "name";
	public static String TYPE = "type";

	public static String PRESENCE = "presence";

	public static String BATTERY_LOW = "batteryLow";
	public static String BATTERY_LEVEL = "batteryLevel";
	public static String MAINS = "mains";
	public static String SIGNAL_LOW = "lowSignal";
	public static String STATE = "state";

	public static String UPGRADE = "upgrade";
	public static String HEALTHSTATE = "healthState";
	public static String PARENTID = "parentId";

	public static String ID = "id";

	public HomeStatusResource(Context context) {
		super(context);
	}

	@Override
	protected String getResourceBase() {
		return DATA_URI;
	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client,
			Bundle intent, RequestBuilder builder) {
		// Adds nothing to the builder it is given, so the request carries only what the inherited
		// chain already put there.
		return builder.build();
	}

}
