/*
 * Loads the dashboard for the current user and records which widgets are visible. execute expects
 * one nested Bundle per widget name in the resource result. It collects the names whose visible
 * flag is true and stores that array on the user manager as both the current and the cached
 * widgets. It then returns the raw result. isWidgetHasNoDevice classifies a status string, and
 * executeTestDrive returns canned data without touching the user manager.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.DashboardResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class GetDashboardCommand extends BaseCommand {

  @Override
  public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {
    UserManager userManager = AlertMeApplication.getApplication(context).getUserManager();
    String username = userManager.getUsername();
    extras.putString("username", username);

    DashboardResource dashboard = new DashboardResource(context);
    Bundle result = dashboard.get(extras);
    List<String> widgetList = new ArrayList<String>();

    for (String widgetName : result.keySet()) {
      Bundle widgetData = result.getBundle(widgetName);
      // A widget whose Bundle has no visible entry reads as false and is left out of the list.
      if (widgetData.getBoolean("visible")) {
        widgetList.add(widgetName);
      }
    }

    // The array keeps the iteration order of the result's key set. The same array goes to both
    // setters below.
    String[] widgets = widgetList.toArray(new String[widgetList.size()]);
    userManager.setWidgets(widgets);
    userManager.setCachedWidgets(widgets);
    return result;
  }

  /**
   * Returns true for null or for any of the four listed strings, compared case-sensitively. For
   * example, "DEVICE_MISSING" gives true, while "device_missing" or "OK" gives false.
   */
  public static boolean isWidgetHasNoDevice(String widgetStatus) {
    return widgetStatus == null ||
        "NO_DEVICE".equals(widgetStatus) ||
        "NOT_IMPLEMENTED".equals(widgetStatus) ||
        "NOT_AVAILABLE".equals(widgetStatus) ||
        "DEVICE_MISSING".equals(widgetStatus);
  }

  @Override
  public Bundle executeTestDrive(Context context, Bundle extras) {
    // Test Drive Dashboard Data
    return IrisTestDriveUtil.createDashboardData(context);
  }
}
