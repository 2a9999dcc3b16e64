/*
 * Selects a water heater controller by fixing the request type before the generic put runs against
 * a WaterHeaterResource.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class PutSelectedWaterHeaterControllerCommand extends AbstractPutCommand {
  @Override
  protected BaseResource createResource(Context context) {
    return new WaterHeaterResource(context);
  }

  @Override
  public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {
    // This overwrites any caller-supplied type, since WaterHeaterResource handles several put
    // types through this key.
    extras.putInt("type", WaterHeaterResource.PUT_SELECTED_CONTROLLER);
    return super.execute(context, extras);
  }
}
