/*
 * Sets up a get command cached as "widget_newwidget" that fetches through PetDoorsResource and
 * returns pet-door test-drive data. It matches PetDoorsGetCommand except for the cache name, and
 * cacheData returns false.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.get.AbstractGetCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class NewWidgetGetCommand extends AbstractGetCommand {
  @Override
  protected String getWidgetCacheName() {
    return "widget_newwidget";
  }

  @Override
  protected BaseResource createResource(final Context context) {
    return new PetDoorsResource(context);
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {
    return IrisTestDriveUtil.createPetDoorsData();
  }

  @Override
  protected boolean cacheData() {
    return false;
  }
}
