/*
 * Fetches terms data through a TermsResource using the inherited get flow. It returns false from
 * cacheData and supplies no widget cache name.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.TermsResource;

public class TermsGetCommand extends AbstractGetCommand {

    @Override
    protected String getWidgetCacheName() {
        return null;
    }

    @Override
    protected BaseResource createResource(Context ctx) {
        return new TermsResource(ctx);
    }

    @Override
    protected boolean cacheData() {
        return false;
    }

}
