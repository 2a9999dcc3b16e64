/*
 * Asks for the terms to be emailed: execute adds the signed-in user's name to the request Bundle
 * and posts it through a new TermsResource.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.TermsResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class TermsSendEmailCommand extends  BaseCommand {
	private ThreadLocal<Context> mContextHolder = new ThreadLocal<Context>();
	
	protected BaseResource createResource(Context context) {
		return new TermsResource(context);
	}

	@Override
	public Bundle execute(Context context, Bundle bundle)
			throws CommandExecutionException {
		Bundle result;
		// The Context is held for this thread only while the post runs, and the finally block
		// clears it on success or failure.
		mContextHolder.set(context);
		try {
			String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
			bundle.putString("username", username);
			result = createResource(context).post(bundle);
		} 
		catch (Throwable e) {
			throw new CommandExecutionException("Failed executing command.", e);
		} finally {
			mContextHolder.remove();
		}

		return result;
	}
}
