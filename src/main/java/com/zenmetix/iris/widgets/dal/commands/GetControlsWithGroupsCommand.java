/*
 * Fetches groups and appliances for the current user and returns them as one merged Bundle, which
 * it also stores in the widget cache. execute adds the username to the extras and queries both
 * resources. It merges each result that does not carry the error flag, and caches the merge only
 * when something survived. executeTestDrive builds the same merged shape from canned data.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.GroupsResource;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetControlsWithGroupsCommand extends BaseCommand {
  /**
   * Both execute paths use this key to store the cache. A subclass can override it to cache under
   * another name.
   */
  protected String getWidgetCacheName() {
    return "appliances_widget_cache";
  }

  @Override
  public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {
    String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
    extras.putString("username", username);
    try {
      Bundle result = new Bundle();
      // Both resources get the same extras, so both see the username added above. Groups are
      // merged first, so on a shared key the appliance value overwrites the group value.
      Bundle groupsResult = new GroupsResource(context).get(extras);
      Bundle applianceResult = new AppliancesResource(context).get(extras);
      if (!groupsResult.getBoolean(DALConstants.PARAM_ERROR)) {
        result.putAll(groupsResult);
      }
      if (!applianceResult.getBoolean(DALConstants.PARAM_ERROR)) {
        result.putAll(applianceResult);
      }
      // The merge is empty when both results were flagged as errors or returned no keys. In that
      // case the cache is left untouched and the caller gets only the error flag.
      if (!result.isEmpty()) {
        WidgetCacheManager.storeWidgetCache(context, getWidgetCacheName(), result);
      } else {
        result.putBoolean(DALConstants.PARAM_ERROR, true);
      }
      return result;
    } catch (Throwable t) {
      throw new CommandExecutionException("Failed executing command", t);
    }
  }

  @Override
  public Bundle executeTestDrive(Context context, Bundle extras) {
    // Test drive merges groups and appliances in the same order but makes no error checks. It
    // caches unconditionally, even an empty result.
    Bundle result = new Bundle();

    Bundle groupsResult = TestDriveUtil.createGroupsTestDriveData();
    Bundle applianceResult = TestDriveUtil.createApplianceTestDriveData();
    result.putAll(groupsResult);
    result.putAll(applianceResult);

    WidgetCacheManager.storeWidgetCache(context, getWidgetCacheName(), result);

    return result;
  }
}
