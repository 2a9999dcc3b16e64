/*
 * Builds and sends water heater requests. Three static factories return extras with a type code,
 * the device id, and either the on/off state, a mode name, or a target temperature with its unit.
 * AbstractPutCommand sends these through a WaterHeaterResource. executeTestDrive switches on the
 * type code to update demo state. Only the on/off branch passes the whole extras; the other two
 * read a single value and ignore the id.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class WaterHeaterStateChangeCommand extends AbstractPutCommand {
  
  @Override
  protected BaseResource createResource(final Context context) {
    return new WaterHeaterResource(context);
  }

  public static Bundle createForOnOffState(boolean enabled, String id) {
    Bundle result = new Bundle();
    result.putInt("type", WaterHeaterResource.PUT_ON_OFF_STATE);
    result.putBoolean("onOffState", enabled);
    result.putString("id", id);
    return result;
  }

  /**
   * For test drive, mode must be a constant name of WaterHeaterMode. Otherwise valueOf throws
   * IllegalArgumentException, or NullPointerException when the mode is null.
   */
  public static Bundle createForMode(String id, String mode) {
    Bundle result = new Bundle();
    result.putInt("type", WaterHeaterResource.PUT_MODE);
    result.putString("id", id);
    result.putString("mode", mode);
    return result;
  }

  /**
   * The unit travels with the temperature, but test drive reads only the number.
   */
  public static Bundle createForTargetTemperature(String id, int temperature, String unit) {
    Bundle result = new Bundle();
    result.putInt("type", WaterHeaterResource.PUT_TARGET_TEMPERATURE);
    result.putString("id", id);
    result.putString("temperatureUnit", unit);
    result.putInt("temperature", temperature);
    return result;
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {

    int requestType = extras.getInt("type");
    // Other type codes do nothing, and every path returns an empty Bundle.
    switch (requestType) {
      case WaterHeaterResource.PUT_ON_OFF_STATE:
        IrisTestDriveUtil.setWaterHeaterOnOffState(extras);
        break;

      case WaterHeaterResource.PUT_MODE:
        String mode = extras.getString("mode");
        IrisTestDriveUtil.setWaterHeaterMode(WaterHeaterResource.WaterHeaterMode.valueOf(mode));
        break;

      case WaterHeaterResource.PUT_TARGET_TEMPERATURE:
        int temperature = extras.getInt("temperature");
        IrisTestDriveUtil.setWaterHeaterTargetTemperature(temperature);
        break;
    }

    return new Bundle();
  }
}
