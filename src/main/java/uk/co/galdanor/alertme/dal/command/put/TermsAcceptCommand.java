/*
 * Accepts the terms and conditions by binding this put command to a TermsResource built from the
 * caller's Context.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;

import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.TermsResource;

public class TermsAcceptCommand extends AbstractPutCommand {

	private ThreadLocal<Context> mContextHolder = new ThreadLocal<Context>();
	
	@Override
	protected BaseResource createResource(Context context) {
		return new TermsResource(context);
	}

}
