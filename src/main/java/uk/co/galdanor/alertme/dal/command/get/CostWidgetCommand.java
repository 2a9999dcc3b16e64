/*
 * Builds the cost widget data from three UsageResource calls over one request bundle: electricity
 * cost and gas cost by energy type, then a cost summary. It extends BaseCommand directly and
 * caches the merged result under "cosst_widget_cache" itself, whatever the calls reported.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.UsageResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

/**
 * Command that retrieves data for cost widget
 *
 */
public class CostWidgetCommand extends BaseCommand {


	@Override
	public Bundle execute(Context context, Bundle bundle)
			throws CommandExecutionException {
		Bundle result = new Bundle();
		BaseResource resource = new UsageResource(context);
		
		String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
		bundle.putString("username", username);
		bundle.putInt("mode", UsageResource.USAGE_COST_ENERGY_TYPE);
		bundle.putString("energyType", "electricity");
		Bundle res = resource.get(bundle);
		// A failed call sets the error flag in the result but does not stop the later calls.
		// Successful responses are still merged, and a later response overwrites earlier values
		// for any shared key.
		if (!res.getBoolean(DALConstants.PARAM_ERROR)) {
			result.putAll(res);
		} else {
			result.putBoolean(DALConstants.PARAM_ERROR, true);
		}
		
		bundle.putString("energyType", "gas");
		res = resource.get(bundle);
		if (!res.getBoolean(DALConstants.PARAM_ERROR)) {
			result.putAll(res);
		} else {
			result.putBoolean(DALConstants.PARAM_ERROR, true);
		}
		
		// Only the mode changes here, so energyType is still "gas" when the summary request is
		// made.
		bundle.putInt("mode", UsageResource.USAGE_COST_SUMMARY);
		res = resource.get(bundle);
		if (!res.getBoolean(DALConstants.PARAM_ERROR)) {
			result.putAll(res);
		} else {
			result.putBoolean(DALConstants.PARAM_ERROR, true);
		}
			
		WidgetCacheManager.storeWidgetCache(context, "cosst_widget_cache", result);
		return result;
	}


	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		Bundle bundleToReturn = TestDriveUtil.createCostTestDriveData();
		// Test drive data is cached under the same name as live data.
		WidgetCacheManager.storeWidgetCache(context, "cosst_widget_cache", bundleToReturn);
		return bundleToReturn;
	}
}
