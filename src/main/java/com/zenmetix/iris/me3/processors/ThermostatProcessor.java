/*
 * Turns spoken thermostat commands into climate widget commands and spoken replies. processSet,
 * processIncrease and processDecrease build a message and send a ClimateStateChangeCommand through
 * executeInteractiveCommand, which first marks the extras' keys as pending for the "climate"
 * widget. Temperature changes are refused while the current AC mode is AUTO or CLIMATE. processGet
 * stores the target and attribute in fields and requests a ClimateWidgetCommand under
 * "climate_two". isExpecting claims that id, and processGetResponse then reads the climate cache
 * using those fields, so processGet must come first. Cache entries are matched by index:
 * "devices<i>.device_id" pairs with the "thermostats<i>." values.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;
import com.zenmetix.iris.widgets.ClimateWidget;

import java.util.Locale;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.dal.command.get.ClimateWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.ClimateStateChangeCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.polling.PollingManager;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;

/**
 * Processor for Thermostat commands
 */
public class ThermostatProcessor extends Me3BaseProcessor {
  public static final String WIDGET_ID = "climate";
  /**
   * Id for status and temperature reads; isExpecting matches replies against it.
   */
  public static final String CLIMATE_TWO = "climate_two";

  // The temperature units to use when setting the temperature
  private static final String TEMP_UNIT = "F";

  /**
   * Set by processGet and read by processGetResponse to pick the device and its name.
   */
  private Target target;
  /**
   * Attribute from the last processGet; it selects the status or the temperature reply.
   */
  private String command = null;

  public ThermostatProcessor(Context context) {
    super(context);
  }

  @Override
  public boolean isExpecting(String widgetId) {
    // CLIMATE_TWO is a non-null constant, so only the equality test decides the result.
    return CLIMATE_TWO != null && CLIMATE_TWO.equals(widgetId);
  }

  /**
   * Process a set command for the "STATE", "POWER", "MODE" or "TEMPERATURE"
   * of the target.
   *
   * @param cd The command descriptor object
   * @return a ProcessingResult object containing the results of the command
   */
  @Override
  public ProcessingResult processSet(CommandDescriptor cd, Target t) {
    String message = null;
    // STATE and POWER are handled the same way: a value of "on" in any case switches the
    // thermostat on, and any other value switches it off. The request id is 8452.
    if ("STATE".equals(cd.getAttribute())
            || "POWER".equals(cd.getAttribute())) {
      message =
              context.getString(R.string.me3_thermostat_state, t.getName(), cd.getValue()
                      .toLowerCase(Locale.getDefault()));
      executeInteractiveCommand(ClimateStateChangeCommand.class,
              8452,
              ClimateStateChangeCommand.createForOnOffState(
                      "on".equalsIgnoreCase(cd.getValue()), t.getTargetId()));
    }

    // The attribute checks are separate ifs, but one attribute can match only one of them.
    if ("MODE".equals(cd.getAttribute())) {
      String cdv = AlertMeTextUtils.capitalizeFirstLetter(cd.getValue());
      message = context.getString(R.string.me3_thermostat_ac_mode, t.getName(), cdv);
      final String mode;
      // The comparison is case-sensitive, so only "AUTO" is sent as CLIMATE; "cool" is upper-cased
      // to "COOL" and sent with request id 8449.
      if (ClimateResource.ClimateMode.AUTO.name().equals(cd.getValue())) {
        // Auto is sent as the CLIMATE mode
        mode = ClimateResource.ClimateMode.CLIMATE.name();
      }
      else {
        mode = cd.getValue().toUpperCase(Locale.getDefault());
      }
      executeInteractiveCommand(ClimateStateChangeCommand.class,
              8449,
              ClimateStateChangeCommand.createForAcMode(mode, t.getTargetId()));
    }

    if ("TEMPERATURE".equals(cd.getAttribute())) {
      // Quick preflight check.
      ClimateResource.ClimateMode acMode = ClimateWidget.getCurrentAcMode();

      // The refusal returns early with enforceMessage, before any command is sent.
      if (ClimateResource.ClimateMode.AUTO.equals(acMode) || ClimateResource.ClimateMode.CLIMATE.equals(acMode)) {

        return ProcessingResult
            .forError("NOT IMPLEMENTED",
                context.getString(R.string.me3_thermostat_auto_error))
            .enforceMessage();
      }

      // Temperatures below 36 are not set from here.
      int temperature = Integer.valueOf(cd.getValue()).intValue();
      // The value must parse as an int. Below 36, a fixed English message is returned and no
      // command is sent.
      if (temperature < 36) {
        message =
            "It sounded like you asked to set the thermostat to "
                + cd.getValue() + " degrees. "
                + "Please use the Iris app to set this temperature";
      }
      else {
        // Only the spoken figure is clamped to the cached range; the command that follows sends
        // cd.getValue() as given, in F units, with the current AC mode in lower case and request
        // id 8451.
        message =
            context.getString(R.string.me3_thermostat_temperature,
                t.getName(),
                tryToAdjustBetweenPossibleValues(t, cd.getValue()));

        // Keep mode as is
        executeInteractiveCommand(ClimateStateChangeCommand.class,
            8451,
            ClimateStateChangeCommand.createForTargetTemperature(cd.getValue(),
                TEMP_UNIT,
                t.getTargetId(),
                true,
                acMode.name().toLowerCase()));
      }

    }
    return ProcessingResult.forSuccess(message).withTargetWidget("THERMOSTAT");
  }

  /**
   * Clamps the requested temperature between the minimum and maximum target
   * temperatures cached for this thermostat.
   *
   * @param t the thermostat target
   * @param value the requested temperature
   * @return the clamped temperature, or the value unchanged if it can't be
   *         adjusted
   */
  private String tryToAdjustBetweenPossibleValues(Target t, String value) {
    // If there is no cache, no matching device or no numeric value, the request comes back
    // unchanged.
    String result = value;
    Bundle data =
        WidgetCacheManager.loadWidgetCache(context,
      "climate_widget_cache");
    if (data != null) {
      int size = data.getInt("devices.count");

      // The loop does not break, so if several entries match, the last one sets the result.
      for (int i = 0; i < size; i++) {
        String prefix =
            "thermostats"
                + i
                + ".";
        String deviceId =
            data.getString("devices"
                    + i
                    + "."
                    + "device_id");
        if (deviceId != null && deviceId.equals(t.getTargetId())) {
          double min =
              data.getDouble(prefix
                  + "minTargetTemperature");
          double max =
              data.getDouble(prefix
                  + "maxTargetTemperature");
          String unit =
              data.getString(prefix
                  + "temperatureUnit");
          // Celsius limits are converted before clamping; for example, 7 and 32 become 44.6 and
          // 89.6, so a request of 95 clamps to 89.6.
          if ("C".equals(unit)) {
            min = toFahrenheit(min);
            max = toFahrenheit(max);
          }
          try {
            double d = Double.valueOf(value);
            double dd =
                Math.min(Math.max(d, min), max);
            // The int cast truncates the clamped value, so 89.6 is returned as "89".
            result = String.valueOf((int) dd);
          } catch (NumberFormatException e) {
            // Not a number. Leave as is
          }
        }
      }
    }

    return result;
  }

  public static double toFahrenheit(double celcius) {
    double result = celcius;
    // For example, 20 becomes 20 * 9 / 5 + 32 = 68.
    result = result * 9 / 5 + 32;
    return result;
  }

  protected String executeInteractiveCommand(
          Class<? extends WidgetCommand> widgetCommandClass, int requestId,
          Bundle extras) {
    // The pending keys are registered under "climate" before the command runs.
    PollingManager.addPendingProperties(WIDGET_ID, extras.keySet());
    // Callers pass 8452 for on/off, 8449 for mode and 8451 for target temperature.
    return getPollingManager().executeInteractiveCommand(
            WIDGET_ID, widgetCommandClass, requestId, false, true,
            extras, new int[0]);
  }

  /**
   * Process the "TEMPERATURE" of the target by increasing the desired
   * temperature.
   *
   * @param cd The command descriptor object
   * @return a ProcessingResult object containing the results of the command
   */
  @Override
  public ProcessingResult processIncrease(CommandDescriptor cd, Target t) {
    String message = null;
    if ("TEMPERATURE".equals(cd.getAttribute())) {
      // Quick preflight check.
      ClimateResource.ClimateMode acMode = ClimateWidget.getCurrentAcMode();
      if (ClimateResource.ClimateMode.AUTO.equals(acMode) || ClimateResource.ClimateMode.CLIMATE.equals(acMode)) {
        return ProcessingResult
            .forError("NOT IMPLEMENTED", context.getString(R.string.me3_thermostat_auto_error))
            .enforceMessage();
      }

      message = context.getString(R.string.me3_thermostat_increase_temperature, t.getName(),
              cd.getValue());
      // The value is sent with a leading "+", so "2" becomes "+2"; processDecrease sends "-2" the
      // same way.
      executeInteractiveCommand(ClimateStateChangeCommand.class,
              8451,
              ClimateStateChangeCommand.createForTargetTemperature("+" + cd.getValue(),
                      TEMP_UNIT, t.getTargetId(), true, acMode.name().toLowerCase()));

    }
    return ProcessingResult.forSuccess(message).withTargetWidget("THERMOSTAT");
  }

  /**
   * Process the "TEMPERATURE" of the target by decreasing the desired
   * temperature.
   *
   * @param cd The command descriptor object
   * @return a ProcessingResult object containing the results of the command
   */
  @Override
  public ProcessingResult processDecrease(CommandDescriptor cd, Target t) {
    String message = null;
    if ("TEMPERATURE".equals(cd.getAttribute())) {
      // Quick preflight check.
      ClimateResource.ClimateMode acMode = ClimateWidget.getCurrentAcMode();
      if (ClimateResource.ClimateMode.AUTO.equals(acMode) || ClimateResource.ClimateMode.CLIMATE.equals(acMode)) {

        return ProcessingResult
            .forError("NOT IMPLEMENTED",
                context.getString(R.string.me3_thermostat_auto_error))
            .enforceMessage();
      }

      message =
              context.getString(R.string.me3_thermostat_decrease_temperature, t.getName(),
                      cd.getValue());
      executeInteractiveCommand(ClimateStateChangeCommand.class,
              8451,
              ClimateStateChangeCommand.createForTargetTemperature("-" + cd.getValue(),
                      TEMP_UNIT, t.getTargetId(), true, acMode.name().toLowerCase()));
    }

    return ProcessingResult.forSuccess(message).withTargetWidget("THERMOSTAT");
  }

  /**
   * Process the "STATUS or TEMPERATURE" of the target
   *
   * @param cd The command descriptor object
   * @return a ProcessingResult object containing the results of the command
   */
  @Override
  public ProcessingResult processGet(CommandDescriptor cd, Target t) {
    String message = null;
    target = t;
    command = cd.getAttribute();
    // STATUS and TEMPERATURE start the same fetch; only the stored attribute makes their replies
    // differ.
    if ("STATUS".equals(cd.getAttribute())) {
      message = context.getString(R.string.me3_thermostat_get_status, t.getName());
      getPollingManager().executeCommand(CLIMATE_TWO, ClimateWidgetCommand.class, 1, new Bundle());
    }

    if ("TEMPERATURE".equals(cd.getAttribute())) {
      message = context.getString(R.string.me3_thermostat_get_temperature, t.getName());
      getPollingManager().executeCommand(CLIMATE_TWO, ClimateWidgetCommand.class, 1, new Bundle());
    }

    return ProcessingResult.forSuccess(message).vocalized(false).withTargetWidget("THERMOSTAT");
  }

  @Override
  public String processGetResponse(String widgetId, Bundle data) {
    Bundle b = WidgetCacheManager.loadWidgetCache(context, "climate_widget_cache");
    // If no device id matches the target, idx stays 0 and the first thermostat's data is used.
    int idx = 0;
    int devices_count = b.getInt("devices.count");
    for (int i = 0; i < devices_count; i++) {
      String prefix = "devices" + i + ".";
      String device_id = b.getString(prefix + "device_id");

      if (device_id.equals(target.getTargetId())) {
        idx = i;
        break;
      }
    }
    String prefix = "thermostats" + idx + ".";
    String result = null;
    if ("STATUS".equals(command)) {
      boolean on = b.getBoolean(prefix + "on");
      // Targets are rounded to the nearest degree, so 71.5 becomes 72.
      long cool = Math.round(b.getDouble(prefix + "coolTargetTemperature"));
      long heat = Math.round(b.getDouble(prefix + "heatTargetTemperature"));
      String mode = b.getString(prefix + "mode").toLowerCase(Locale.getDefault());
      String control =
              b.getString(prefix + "control").toLowerCase(Locale.getDefault());
      // A cached "climate" mode is spoken as "auto", the reverse of the mapping in processSet, and
      // a "manual" control is spoken as "hold".
      if ("climate".equalsIgnoreCase(mode)) {
        mode = "auto";
      }
      if ("manual".equalsIgnoreCase(control)) {
        control = "hold";
      }

      // Factor in the current AC mode when deciding what to display
      String temperatureString = null;

      // The mode comes from ClimateWidget rather than the cache. In AUTO or CLIMATE, heat 68 and
      // cool 76 give "68 heat 76 cool"; any other mode leaves the string null.
      switch (ClimateWidget.getCurrentAcMode()) {
      case COOL:
        temperatureString = String.valueOf(cool);
        break;
      case CLIMATE:
      case AUTO:
        temperatureString =
            String.valueOf(heat) + " heat " + String.valueOf(cool) + " cool";
        break;
      case HEAT:
        temperatureString = String.valueOf(heat);
        break;
      default:
        break;
      }
      result =
          context.getString(R.string.me3_thermostat_result_status, target.getName(), control,
                  (on ? "on" : "off"), mode, temperatureString);
    }
    else if ("TEMPERATURE".equals(command)) {
      // The cast truncates the current temperature, so 71.9 is reported as 71.
      int temperature =
              (int) b.getDouble(prefix + "currentTemperature");
      result =
              context.getString(R.string.me3_thermostat_result_status_temperature,
                      target.getName(), temperature);
    }
    return result;
  }
}
