/*
 * Reads the user's settings through SettingsResource and reports, as the "rhc_tariff" flag,
 * whether the language setting is exactly "rhc_en".
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.SettingsResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

/**
 * Command for checking the tariff for current user
 *
 */
public class CheckTariffCommand extends BaseCommand {

	/**
	 * Creates the corresponding resource
	 * @param context context
	 * @return resource
	 */
	protected BaseResource createResource(Context context) {
		return new SettingsResource(context);
	}
	
	
	@Override	
	public Bundle execute(Context context, Bundle bundle)
			throws CommandExecutionException {
		BaseResource resource = createResource(context); 
		Bundle result = resource.get(bundle);
		
		Bundle bundleToReturn = new Bundle();
		// A null result or one without a language leaves "rhc_tariff" absent, so a reader using
		// getBoolean gets false. No username is added to the request and nothing is cached.
		if (result != null && result.containsKey("language")) {
			String lng = result.getString("language");
			boolean isTest = "rhc_en".equals(lng);
			bundleToReturn.putBoolean("rhc_tariff", isTest);
		}		
		return bundleToReturn;
	}

}
