/*
 * Specialises AbstractGetCommand for irrigation by supplying an IrrigationResource, the cache name
 * "widget_irrigation" and a cacheData value of false. In test drive it returns canned irrigation
 * data and creates no resource.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.IrrigationResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.get.AbstractGetCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class GetIrrigationCommand extends AbstractGetCommand {
  @Override
  protected String getWidgetCacheName() {
    return "widget_irrigation";
  }

  @Override
  protected BaseResource createResource(final Context context) {
    return new IrrigationResource(context);
  }

  @Override
  protected boolean cacheData() {
    return false;
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {
    return IrisTestDriveUtil.createIrrigationData();
  }
}
