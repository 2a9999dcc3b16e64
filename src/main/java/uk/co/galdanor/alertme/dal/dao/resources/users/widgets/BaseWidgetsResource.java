/*
 * Adds the "/widgets" segment to request paths for widget resources. The parent builder receives
 * "/widgets" as its specific part, and the subclass's own segment is then appended after it.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.resources.users.BaseUsersResource;

public abstract class BaseWidgetsResource extends BaseUsersResource {

	/** URL path element. */
	private static final String PATH_ELEMENT = "/widgets";

	/** JSON properties. */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String PRESENCE = "presence";
	public static final String WIDGET_STATUS = "widgetStatus";
	public static final String WIDGET_VISIBLE = "widgetVisible";

	public BaseWidgetsResource(Context context) {
		super(context);
	}

	@Override
	protected RequestBuilder getChainedRequestBuilder(Bundle params, int command, String restSpecific) {
		RequestBuilder builder = super.getChainedRequestBuilder(params, command, PATH_ELEMENT);
		// The subclass segment is appended after the parent builds its part, so "/widgets" always
		// comes before it.
		builder.addPathElement(restSpecific);
		return builder;
	}

}
