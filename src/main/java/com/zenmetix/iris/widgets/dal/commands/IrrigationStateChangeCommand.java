/*
 * Builds and sends irrigation controller requests. Each static factory returns extras holding a
 * type code, the device id and whatever value that change needs. AbstractPutCommand sends such
 * extras through an IrrigationResource. executeTestDrive switches on the same type code to the
 * matching demo helper, and each of the six factory types has a branch there.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.IrrigationResource;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;

import uk.co.galdanor.alertme.dal.command.put.AbstractPutCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;

public class IrrigationStateChangeCommand extends AbstractPutCommand {
  @Override
  protected BaseResource createResource(final Context context) {
    return new IrrigationResource(context);
  }

  /**
   * Switches the controller on or off. The id names the device.
   */
  public static Bundle createForOnOffState(boolean enabled, String id) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_ON_OFF_STATE);
    result.putBoolean("onOffState", enabled);
    result.putString("id", id);
    return result;
  }

  /**
   * newDelay is stored unchanged under "delay". No range or unit check is made here.
   */
  public static Bundle createForRainDelay(int newDelay, String id) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_RAIN_DELAY);
    result.putInt("delay", newDelay);
    result.putString("id", id);
    return result;
  }

  /**
   * Waters one zone for durationInMinutes. zoneId selects the zone and id selects the controller.
   */
  public static Bundle createForWaterNow(String zone, int durationInMinutes, String id) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_WATER_NOW);
    result.putInt("duration", durationInMinutes);
    result.putString("id", id);
    result.putString("zoneId", zone);
    return result;
  }

  /**
   * Stopping needs only the device id.
   */
  public static Bundle createForStop(String deviceId) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_STOP);
    result.putString("id", deviceId);
    return result;
  }

  /**
   * command is passed through unchanged as a free-form string under "control".
   */
  public static Bundle createForControl(String deviceId, String command) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_CONTROL);
    result.putString("id", deviceId);
    result.putString("control", command);
    return result;
  }

  /**
   * The saver value is stored unchanged under "saverValue".
   */
  public static Bundle createForWaterSaver(String deviceId, int saver) {
    Bundle result = new Bundle();
    result.putInt("type", IrrigationResource.PUT_WATER_SAVER);
    result.putString("id", deviceId);
    result.putInt("saverValue", saver);
    return result;
  }

  @Override
  public Bundle executeTestDrive(final Context context, final Bundle extras) {

    int requestType = extras.getInt("type");
    // An unknown type code, or a missing one read as 0 that matches no case, falls through without
    // action.
    switch (requestType) {
      case IrrigationResource.PUT_ON_OFF_STATE:
        IrisTestDriveUtil.setIrrigationOnOffState(extras);
        break;

      case IrrigationResource.PUT_RAIN_DELAY:
        IrisTestDriveUtil.setIrrigationRainDelay(extras);
        break;

      case IrrigationResource.PUT_WATER_NOW:
        IrisTestDriveUtil.setIrrigationWaterNow(extras);
        break;

      case IrrigationResource.PUT_CONTROL:
        IrisTestDriveUtil.setIrrigationControl(extras);
        break;

      case IrrigationResource.PUT_STOP:
        IrisTestDriveUtil.irrigationStop(extras);
        break;

      case IrrigationResource.PUT_WATER_SAVER:
        IrisTestDriveUtil.setIrrigationWaterSaver(extras);
        break;
    }

    // Every branch returns an empty Bundle, so callers get no state back in test drive.
    return new Bundle();
  }
}
