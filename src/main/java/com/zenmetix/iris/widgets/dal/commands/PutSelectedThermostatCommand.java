/*
 * Selects a thermostat by fixing the request type before the generic put runs against a
 * ClimateResource.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class PutSelectedThermostatCommand extends AbstractPutCommand {
  @Override
  protected BaseResource createResource(Context context) {
    return new ClimateResource(context);
  }

  @Override
  public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {
    // This overwrites any caller-supplied type, since the type key decides which put
    // ClimateResource performs.
    extras.putInt("type", ClimateResource.PUT_SELECTED_DEVICE);
    return super.execute(context, extras);
  }
}
