/*
 * Specialises AbstractGetCommand for water heaters by supplying a WaterHeaterResource, the cache
 * name "widget_waterheater" and a cacheData value of false. In test drive it returns canned water
 * heater data and creates no resource.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.get.AbstractGetCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class GetWaterHeaterCommand extends AbstractGetCommand {
  @Override
  protected String getWidgetCacheName() {
    return "widget_waterheater";
  }

  @Override
  protected BaseResource createResource(final Context context) {
    return new WaterHeaterResource(context);
  }

  @Override
  protected boolean cacheData() {
    return false;
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {
    return IrisTestDriveUtil.createWaterHeaterData();
  }
}
