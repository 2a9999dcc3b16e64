package uk.co.galdanor.alertme.dal.dao.resources.users;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.dao.BaseResource;

/**
 * Parent class for all resources touching controllers belonging to User
 */
public abstract class BaseUsersResource extends BaseResource {

    /**
     * Username
     */
    public static final String USERNAME = "username";

    private static final String PATH_ELEMENT = "/users/:username";

    public BaseUsersResource(Context context) {
        super(context);
    }

    @Override
    protected RequestBuilder getChainedRequestBuilder(Bundle requestData, int requestType, String pathElement) {
        // The username placeholder is filled here for every subclass, and the caller's pathElement
        // is appended after /users/:username.
        final RequestBuilder requestBuilder = super.getChainedRequestBuilder(requestData, requestType, PATH_ELEMENT);

        //User name is always on the same place
        requestBuilder.addPathParameter(USERNAME, requestData.getString(USERNAME));
        requestBuilder.addPathElement(pathElement);

        return requestBuilder;
    }
}
