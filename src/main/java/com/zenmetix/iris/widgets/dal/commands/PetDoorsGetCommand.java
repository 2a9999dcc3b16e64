/*
 * Specialises AbstractGetCommand for pet doors by supplying a PetDoorsResource, the cache name
 * "widget_pet_doors" and a cacheData value of false. In test drive it returns canned pet-door data
 * and creates no resource.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.get.AbstractGetCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class PetDoorsGetCommand extends AbstractGetCommand {

  @Override
  protected String getWidgetCacheName() {
    return "widget_pet_doors";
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
