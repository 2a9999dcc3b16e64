/*
 * Sends pet door changes through a PetDoorsResource supplied to AbstractPutCommand. In test drive
 * it passes the context and extras to the demo helper and returns that helper's Bundle.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class PetDoorsPutCommand extends AbstractPutCommand {

  @Override
  protected BaseResource createResource(final Context context) {
    return new PetDoorsResource(context);
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {
    return IrisTestDriveUtil.setPetDoorsMode(context, extras);
  }
}
