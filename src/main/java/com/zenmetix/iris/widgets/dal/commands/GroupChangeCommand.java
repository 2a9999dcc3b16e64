/*
 * Sends group changes through a GroupsResource supplied to AbstractPutCommand. In test drive it
 * applies the change to demo state and returns an empty Bundle.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.GroupsResource;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;

public class GroupChangeCommand extends AbstractPutCommand {
  @Override
  protected BaseResource createResource(final Context context) {
    return new GroupsResource(context);
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {

    // The long id is narrowed to int because the test-drive helpers take int ids.
    long groupId = extras.getLong("groupId");
    int requestType = extras.getInt("type");
    // Type 1 switches the group on or off; any other type sets the intensity (2 means high)
    if (requestType == GroupsResource.TYPE_PUT_STATE) {
      boolean onOffState = extras.getBoolean("onOffState");
      // A missing onOffState reads as false, so the group is switched off.
      TestDriveUtil.setGroupState(context, (int) groupId, onOffState);
    } else {
      boolean isIntensityHigh = requestType == GroupsResource.TYPE_PUT_DIMMER_UP;
      TestDriveUtil.setGroupIntensity(context, (int) groupId, isIntensityHigh);
    }

    // Every request type returns the same empty Bundle.
    return new Bundle();
  }
}
