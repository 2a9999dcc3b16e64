/*
 * Writes the user's profile by adding the current username and hub id to the extras and calling
 * ProfileResource.put. The resource's result is returned unchanged. Test drive hands the extras to
 * a demo helper instead.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ProfileResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class PutProfileCommand extends BaseCommand {

  @Override
  public Bundle execute(final Context context, final Bundle extras) throws CommandExecutionException {
    String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
    String hub = AlertMeApplication.getApplication(context).getUserManager().getHub();

    // The caller's Bundle is modified in place, so these keys stay on it after the call.
    extras.putString("username", username);
    extras.putString("hubId", hub);

    ProfileResource resource = new ProfileResource(context);

    return resource.put(extras);
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {
    // Test Drive Put Home Mode

    return IrisTestDriveUtil.setHomeMode(context, extras);
  }
}
