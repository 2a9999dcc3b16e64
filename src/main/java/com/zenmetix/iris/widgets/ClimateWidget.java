/*
 * Drives a dashboard widget for one or more thermostats. A polled ClimateWidgetCommand result
 * arrives as a flat Bundle in deflateBundleData. That method picks the selected thermostat and
 * pushes its power, filter, temperature range, mode, fan and message values into the views built
 * by onViewCreated. User actions in the dialogs, slider, power toggle and spinner go through the
 * change* methods, which first record the chosen value in uiCacheData under a per-device key and
 * then send a ClimateStateChangeCommand. While such a change is pending, deflateBundleData shows
 * the recorded value instead of the polled one. onViewCreated must run before any update, because
 * it creates devicesList, the slider thumbs and the views that the update methods use without null
 * checks.
 */
package com.zenmetix.iris.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.PutSelectedThermostatCommand;
import com.zenmetix.iris.widgets.view.ThermostatSlider;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.ClimateWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.ClimateStateChangeCommand;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.AbstractAdapter;
import uk.co.galdanor.alertme.ui.view.ThermometerView;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 * Widget with a fixed layout, one shared UI cache bundle and a poll registered in
 * registerCommands. Most state is per instance, but isOn and currentAcMode are static, so every
 * ClimateWidget in the process reads and writes the same two values.
 */
public class ClimateWidget extends AlertMeWidget {
    private static final String TAG = ClimateWidget.class.getSimpleName();

    /**
     * Appended to the rounded current temperature for the label, for example 71 becomes "71°".
     */
    private static final String DEGREE_SIGN = "\u00B0";

    /**
     * Icon names that may arrive in the "messageIcon" field; updateBottomMessage maps each one to
     * a drawable, and any other value leaves the message without an icon.
     */
    private static final String MESSAGE_ICON_CLOCK = "CLOCK";
    private static final String MESSAGE_ICON_WARNING = "WARNING";
    private static final String MESSAGE_ICON_CROSS = "CROSS";
    private static final String MESSAGE_ICON_HOME = "HOME";
    private static final String MESSAGE_ICON_AWAY = "AWAY";

    /**
     * These values are also indices into status_items ("Hold", "Schedule", "Presence"), so
     * reordering either side changes which label is shown and which control mode is sent.
     */
    protected static final int TEMP_MODE_MANUAL = 0;
    protected static final int TEMP_MODE_SCHEDULE = 1;
    protected static final int TEMP_MODE_AUTO = 2;

    /**
     * Poll period in milliseconds (10 seconds) for the repeating ClimateWidgetCommand registered
     * in registerCommands.
     */
    private static final int CLIMATE_UPDATE_INTERVAL = 10 * 1000;
    /**
     * Request id that marks poll and bootstrap results; deflateBundleData only parses thermostat
     * data for this id or for -1.
     */
    private static final int CLIMATE_UPDATE_REQUEST_ID = 8193;

    /**
     * Request ids passed with each executeInteractiveCommand call, so that the id says which kind
     * of change a request carried.
     */
    public static final int REQUEST_PUT_AC_MODE_ID = 8449;
    public static final int REQUEST_PUT_CONTROL_MODE_ID = 8450;
    public static final int REQUEST_PUT_TT_ID = 8451;
    public static final int REQUEST_PUT_ON_OFF_STATE = 8452;
    public static final int REQUEST_PUT_FAN_MODE_ID = 8453;
    public static final int REQUEST_PUT_HTT_ID = 8454;
    public static final int REQUEST_PUT_CTT_ID = 8455;

    // Spinner
    private int currentDeviceIndex = -1;
    private View thermostatSelectionContainer;
    private Spinner thermostatSelectionSpinner;
    private AbstractAdapter devicesAdapter;
    /**
     * Created in onViewCreated and shared with devicesAdapter, so deflateBundleData clears and
     * refills this same list object rather than replacing it, and then notifies the adapter.
     */
    private List<IAbstractEntity> devicesList;

    private Button hvacButton;
    // Widget Views
    protected Button temperatureModeButton;
    protected Button acModeButton;
    protected Button fanModeButton;
    private TextView fanModeLabel;
    private TextView currentTemperatureLabel;
    private ImageView hvacState;
    private TextView hvacStatus;
    private TextView bottomIndicator;
    private TextView bottomIndicatorOffline;
    protected View thermometerContainer;
    protected ThermometerView thermometer;

    private ToggleButton thermostatPowerButton;
    private TextView offlineMessage;

    // Temperature range
    private ThermostatSlider targetTemperatureSlider;
    private ThermostatSlider.Thumb coolingThumb;
    private ThermostatSlider.Thumb heatingThumb;

    /**
     * Static and public: written by updateOnOffStateRelatedUi and read by setupHvac,
     * updateThermometerColorScheme and the power button listener, where it decides whether a click
     * actually changed the state.
     */
    public static boolean isOn;
    private int currentTemperatureInt;
    /**
     * One of the TEMP_MODE_* values. updateTemperatureMode keeps the previous value when the
     * server sends an unrecognised control string.
     */
    protected int currentTemperatureMode;
    /**
     * Static, so the mode last set by any instance is what getCurrentAcMode returns;
     * setCurrentThermostat resets it to COOL and changeAcMode(int) updates it before the server
     * confirms.
     */
    private static ClimateResource.ClimateMode currentAcMode;
    private ClimateResource.FanMode currentFanMode;
    /**
     * Holds values the user chose, keyed "thermostats<deviceId>.<property>", for example
     * "thermostats42.mode". deflateBundleData reads them back while that property is reported as
     * pending.
     */
    private Bundle uiCacheData = new Bundle();

    /**
     * Raw ClimateMode string from the last update (or from uiCacheData while pending);
     * changeTargetTemperature compares it with "COOL", "HEAT" and "CLIMATE" to decide which
     * targets to send.
     */
    private String mode;
    private boolean deviceAvailable;
    private boolean isThermostatChanged;
    private String currentUnits;

    /**
     * The free list is the first two entries of the full list, so an index picked in either dialog
     * also indexes status_items correctly.
     */
    private final String[] status_items = {"Hold", "Schedule", "Presence"};
    private final String[] status_items_free = {"Hold", "Schedule"};

    /**
     * Fan mode names supplied per thermostat in each update; the fan dialog lists them and
     * changeFanMode(int) maps the picked index back through this list.
     */
    private ArrayList<String> fan_items;
    /**
     * Order must match the ordinal order of ClimateResource.ClimateMode: updateAcMode labels the
     * button with mode_items[ordinal], and changeAcMode(int) turns a picked index into
     * values()[index].
     */
    private String[] mode_items = {"Cool", "Auto", "Heat"};

    /**
     * Filter age from the last update; showHvacConfirmationDialog shows hours when filterHours is
     * positive and otherwise days.
     */
    private int filterDays;
    private int filterHours;

    private final UserManager userManager;
    public static ClimateResource.ClimateMode getCurrentAcMode() {
        return currentAcMode;
    }
    public boolean isPremium;
    public boolean isTestDrive;
    /**
     * Reads the premium and test-drive flags once here. onAttach and onPremiumStatusUpdate refresh
     * them later, because the status dialog decides on each click whether to offer "Presence".
     */
    public ClimateWidget(Context context, String name, String id) {
        super(context, R.layout.widget_climate, name, id);

        AlertMeApplication app = AlertMeApplication.getApplication(context);
        userManager = app.getUserManager();
        isPremium = userManager.isPremium();
        isTestDrive = userManager.isTestDrive();
        fan_items = new ArrayList<String>();
    }

    /**
     * Re-reads the account flags each time the widget is attached, so a status change made while
     * it was detached takes effect in the next dialog.
     */
    @Override
    public void onAttach() {
        isPremium = userManager.isPremium();
        isTestDrive = userManager.isTestDrive();
    }

    @Override
    public void onPremiumStatusUpdate(boolean premium) {
        isPremium = premium;
    }

    /**
     * Prefixes the standard info text with one line per known thermostat, such as "Kitchen - 45%",
     * or "Kitchen - N/A" when the humidity string is null or empty. With no devices only the
     * heading and a blank line are added.
     */
    @Override
    protected View getInfoDialogContentLayout() {
        String txt = getContext().getResources().getString(R.string.widget_heating_info);

        StringBuilder humidityString = new StringBuilder();
        humidityString.append("Humidity in your home:\n");
        for (IAbstractEntity aDevicesList : devicesList) {
            ClimateResource.ThermostatDevice device = (ClimateResource.ThermostatDevice) aDevicesList;
            humidityString.append(device.getName() + " - " +
                    (TextUtils.isEmpty(device.getHumidity()) ? "N/A" : device.getHumidity() + "%"));
            humidityString.append("\n");
        }
        humidityString.append("\n");
        txt = humidityString.toString() + txt;
        return getInfoDialogDefault(txt);
    }

    /**
     * Returns the persisted bundle stored under "climate_widget_cache"; its keys follow the same
     * flat "devices<i>." and "thermostats<i>." layout that deflateBundleData parses.
     */
    @Override
    protected Bundle getCachedFieldsData() {
        return WidgetCacheManager.loadWidgetCache(getContext(), "climate_widget_cache");
    }

    @Override
    protected int getDeviceMissingMessageResource() {
        return R.string.widget_climate_error_thermostat_unavailable;
    }

    /**
     * Parses a flat bundle in a fixed order. The device list and selection come first, then power
     * state, units, fan list, temperature ranges, filter, targets, AC mode, control mode, fan mode
     * and message. Each step reads the fields set by the steps before it, for example the thumb
     * ranges are set before updateTemperatureControl and currentAcMode before
     * updateThermometerColorScheme.
     */
    @Override
    protected void deflateBundleData(Bundle data, int requestId) {

        // -1 marks an update restored from the cache
        if (requestId == CLIMATE_UPDATE_REQUEST_ID || requestId == -1) {
            int devicesCount = data.getInt("devices.count");
            setDeviceMissing(devicesCount == 0);

            // Remembers the id of the thermostat shown so far, so that the same device stays
            // selected even if its position in the new list changed.
            String prevDeviceId = null;
            int oldCurrentDeviceIndex = currentDeviceIndex;

            if (currentDeviceIndex != -1 && currentDeviceIndex < devicesList.size()) {
                prevDeviceId = devicesList.get(currentDeviceIndex).getId();
            }

            currentDeviceIndex = -1;
            devicesList.clear();
            // Picks the first device whose id matches the previous one, or device 0 when nothing
            // was selected. Example: previous id "B" and new list [A, B, C] gives index 1. If "B"
            // has gone, the index stays -1 and the fallback below selects A.
            for (int i = 0; i < devicesCount; i++) {
                String prefix = "devices" + i + ".";
                String deviceId = data.getString(prefix + "device_id");
                String name = data.getString(prefix + "device_name");
                String humidity = data.getString(prefix + "device_humidity");
                devicesList.add(new ClimateResource.ThermostatDevice(deviceId, name, humidity));
                if (currentDeviceIndex == -1 && (prevDeviceId == null || prevDeviceId.equals(deviceId))) {
                    prevDeviceId = deviceId;
                    currentDeviceIndex = i;
                }
            }

            // Falls back to the first device when the previous one is no longer listed. With an
            // empty list prevDeviceId becomes null, and the method returns soon after without
            // touching the per-thermostat views.
            if (currentDeviceIndex == -1) {
                if (devicesCount > 0) {
                    currentDeviceIndex = 0;
                    prevDeviceId = devicesList.get(currentDeviceIndex).getId();
                } else {
                    prevDeviceId = null;
                }
            }

            if (thermostatSelectionContainer != null) {
                // The selector is only useful with two or more thermostats, so it is hidden for
                // zero or one.
                thermostatSelectionContainer.setVisibility(devicesList.size() > 1 ? View.VISIBLE : View.GONE);
            }

            if (devicesCount == 0) {
                return;
            }

            // Only moves the spinner when the chosen index actually changed; the tag set just
            // before tells onItemSelected to skip setCurrentThermostat, which would otherwise send
            // another PutSelectedThermostatCommand.
            if (currentDeviceIndex != oldCurrentDeviceIndex &&
                    thermostatSelectionSpinner != null) {
                // Selection was made on a background, programmatically
                thermostatSelectionSpinner.setTag(true);
                thermostatSelectionSpinner.setSelection(currentDeviceIndex);
            }

            if (devicesAdapter != null) {
                devicesAdapter.notifyDataSetChanged();
            }

            // Thermostat values are stored by list position ("thermostats0."), while values the
            // user chose are stored by device id ("thermostats<id>."), so two prefixes are needed
            // for the same device.
            String prefix = "thermostats" + currentDeviceIndex + ".";
            String uiCacheKeyPrefix = "thermostats" + prevDeviceId + ".";

            deviceAvailable = data.getBoolean(prefix + "deviceAvailable");
            setThermostatAvailable(deviceAvailable);

            // This local shadows the static isOn field; the static field is set through
            // updateOnOffStateRelatedUi below.
            boolean isOn;
            // A thermostat that is not available is shown as off even if the data says on. While
            // an on/off change is pending, the value the user chose is kept so that the toggle
            // does not jump back between polls.
            if (!isPropertyPendingChange("onOffState" + prevDeviceId)) {
                boolean isOnData = data.getBoolean(prefix + "on");
                isOn = isOnData && deviceAvailable;
            } else {
                isOn = uiCacheData.getBoolean(uiCacheKeyPrefix + "on");
            }

            if (isThermostatChanged) {
                ClimateWidget.isOn = !isOn;
                isThermostatChanged = false;
            }

            // Runs before setupHvac because setupHvac reads the static isOn set here, and it
            // enables the filter button only when the filter is enabled and the system is on.
            updateOnOffStateRelatedUi(isOn, false, requestId == -1);
            currentUnits = data.getString(prefix + "temperatureUnit");

            // Rebuilds the fan dialog items for the current device; the count key is
            // "<prefix>availableFanModes.count" and the items are "<prefix>availableFanModes.0",
            // ".1" and so on.
            int fan_mode_count = data.getInt(prefix + "availableFanModes" + ".count");

            fan_items.clear();

            for (int i = 0; i < fan_mode_count; i++) {
                fan_items.add(data.getString(prefix + "availableFanModes" + "." + i));
            }

            // Fallback range for any cool or heat bound the data leaves out. Values are rounded,
            // so 59.5 becomes 60.
            int defaultMinTemperature = (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "default" + "." + "min"));
            int defaultMaxTemperature = (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "default" + "." + "max"));


            // Each thumb takes its own bound when the key exists and the default otherwise.
            // Example: default 50..90 with only "heat.min" = 45 gives heating 45..90 and cooling
            // 50..90.
            coolingThumb.maxTemperature = data.containsKey(prefix + "temperatureRanges" + "." + "cool" + "." + "max") ?
                    (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "cool" + "." + "max")) :
                    defaultMaxTemperature;

            coolingThumb.minTemperature = data.containsKey(prefix + "temperatureRanges" + "." + "cool" + "." + "min") ?
                    (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "cool" + "." + "min")) :
                    defaultMinTemperature;

            heatingThumb.maxTemperature = data.containsKey(prefix + "temperatureRanges" + "." + "heat" + "." + "max") ?
                    (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "heat" + "." + "max")) :
                    defaultMaxTemperature;

            heatingThumb.minTemperature = data.containsKey(prefix + "temperatureRanges" + "." + "heat" + "." + "min") ?
                    (int) Math.round(data.getDouble(prefix + "temperatureRanges" + "." + "heat" + "." + "min")) :
                    defaultMinTemperature;


            // The slider spans from the lowest heating target to the highest cooling target, so in
            // the example above it covers 45..90.
            double minTargetTemperature = heatingThumb.minTemperature;
            double maxTargetTemperature = coolingThumb.maxTemperature;
            double currentTemperature = data.getDouble(prefix + "currentTemperature");

            setupHvac(data, prefix);

            double targetHeatingTemperature;
            // The same pending-change rule as for power: the cached target wins until the server
            // has applied the user's slider change.
            if (!isPropertyPendingChange("heatTargetTemperature" + prevDeviceId)) {
                targetHeatingTemperature = data.getDouble(prefix + "heatTargetTemperature");
            } else {
                targetHeatingTemperature = uiCacheData.getDouble(uiCacheKeyPrefix + "heatTargetTemperature");
            }
            double targetCoolingTemperature;
            if (!isPropertyPendingChange("coolTargetTemperature" + prevDeviceId)) {
                targetCoolingTemperature = data.getDouble(prefix + "coolTargetTemperature");
            } else {
                targetCoolingTemperature = uiCacheData.getDouble(uiCacheKeyPrefix + "coolTargetTemperature");
            }

            // Sets the thumb positions and the ranges before updateAcMode, which decides which
            // thumbs are visible and then redraws the slider.
            updateTemperatureControl(targetHeatingTemperature, targetCoolingTemperature, currentTemperature, minTargetTemperature, maxTargetTemperature);

            if (!isPropertyPendingChange("mode" + prevDeviceId)) {
                mode = data.getString(prefix + "mode");
            } else {
                mode = uiCacheData.getString(uiCacheKeyPrefix + "mode");
            }
            updateAcMode(mode);

            String temperatureMode;
            if (!isPropertyPendingChange("control" + prevDeviceId)) {
                temperatureMode = data.getString(prefix + "control");
            } else {
                temperatureMode = uiCacheData.getString(uiCacheKeyPrefix + "control");
            }

            updateTemperatureMode(temperatureMode);

            String fanMode;
            if (!isPropertyPendingChange("fanMode" + prevDeviceId)) {
                fanMode = data.getString(prefix + "fanMode");
            } else {
                fanMode = uiCacheData.getString(uiCacheKeyPrefix + "fanMode");
            }

            updateFanMode(fanMode);
            updateThermometerColorScheme();

            // Free-text status line with an optional icon name taken from the MESSAGE_ICON_*
            // values.
            String messageIcon = data.getString(prefix + "messageIcon");
            String message = data.getString(prefix + "message");
            updateBottomMessage(message, messageIcon);
        }
        // Checked after every update, whatever the request id: in read-only mode the slider is
        // locked and each control's listener is replaced by one that only shows the read-only
        // toast.
        if(readOnly())
        {
            MyListener readOnlyListener = new MyListener();
            targetTemperatureSlider.setReadOnly(true);
            temperatureModeButton.setOnClickListener(readOnlyListener);
            acModeButton.setOnClickListener(readOnlyListener);
            fanModeButton.setOnClickListener(readOnlyListener);
            thermostatPowerButton.setOnClickListener(readOnlyListener);
            hvacButton.setOnClickListener(readOnlyListener);
        }

    }

    /**
     * Reads the filter fields for the selected thermostat and sets the filter image, the footer
     * text and whether the filter-change button can be pressed. The day and hour counts are kept
     * for the confirmation dialog.
     */
    protected void setupHvac(Bundle data, String prefix) {
        boolean filter = data.getBoolean(prefix + "filter.enabled");
        String filterState = data.getString(prefix + "filter.state");
        filterDays = data.getInt(prefix + "filter.days");
        filterHours = data.getInt(prefix + "filter.hours");

        // Overrides the enabled state that updateOnOffStateRelatedUi gave the button, so a
        // disabled filter keeps the button off even while the system is on.
        hvacButton.setEnabled(filter && isOn);
        if (filter) {
            // An unrecognised state keeps the empty image and leaves the footer text from the
            // previous update unchanged.
            int resId = R.drawable.hvac_empty;
            if ("OK".equals(filterState)) {
                resId = R.drawable.hvac_full;
                hvacStatus.setText("Filter OK");
            }

            if ("SATISFACTORY".equals(filterState)) {
                resId = R.drawable.hvac_halfempty;
                hvacStatus.setText("Change filter soon");
            }

            if ("WARNING".equals(filterState)) {
                resId = R.drawable.hvac_empty;
                hvacStatus.setText("Change filter now");
            }

            hvacState.setImageResource(resId);
        } else {
            hvacState.setImageResource(R.drawable.hvac_disabled);
            hvacStatus.setText("Filter management\nis disabled");
        }

    }

    /**
     * Null checks are here because both views are looked up by id and may be missing from the
     * layout; when offline, the power toggle is disabled and the offline notice is shown.
     */
    private void setThermostatAvailable(boolean available) {
        if (thermostatPowerButton != null) {
            thermostatPowerButton.setEnabled(available);
        }
        if (offlineMessage != null) {
            offlineMessage.setVisibility(available ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stores the state in the static isOn and enables or shows every control that only makes sense
     * while the system runs. When off, the targets slider is removed from the layout and a prompt
     * to turn the system on is shown.
     */
    private void updateOnOffStateRelatedUi(boolean on, boolean withAnimation, boolean forceUpdate) {
        isOn = on;
        thermostatPowerButton.setChecked(on);
        if (!on) {
            bottomIndicatorOffline.setVisibility(View.VISIBLE);
            bottomIndicatorOffline.setText("Your system is off. Click the button to turn it on.");
        } else {
            bottomIndicatorOffline.setVisibility(View.GONE);
        }

        temperatureModeButton.setEnabled(on);
        fanModeButton.setEnabled(on);
        bottomIndicator.setVisibility(on ? View.VISIBLE : View.GONE);
        acModeButton.setEnabled(on);
        hvacButton.setEnabled(on);
        targetTemperatureSlider.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Called only for a selection the user made in the spinner. It records the new index, asks the
     * server to remember the choice, and then replays the cached data through request id -1.
     * deflateBundleData then takes the newly selected device's id as the one to keep.
     */
    private void setCurrentThermostat(int i) {
        currentDeviceIndex = i;
        // Resets the shared AC mode so that state from the previous thermostat is not used before
        // the new device's data is applied.
        currentAcMode = ClimateResource.ClimateMode.COOL;
        isThermostatChanged = true;
        Bundle b = new Bundle();
        b.putString("id", devicesList.get(currentDeviceIndex).getId());
        executeCommand(PutSelectedThermostatCommand.class, 0, b);
        restoreUiFromCache(-1);

    }

    /**
     * Maps server control strings onto the three button states, for example "OVERRIDE" shows as
     * "Schedule" and "OFF" as "Presence". For any other string the previous mode, and so the
     * previous label, stays.
     */
    private void updateTemperatureMode(String mode) {
        if ("MANUAL".equals(mode)) {
            currentTemperatureMode = TEMP_MODE_MANUAL;
        } else if ("AUTO".equals(mode) || "OFF".equals(mode) || "PRESENCE".equals(mode)) {
            currentTemperatureMode = TEMP_MODE_AUTO;
        } else if ("SCHEDULE".equals(mode) || "OVERRIDE".equals(mode)) {
            currentTemperatureMode = TEMP_MODE_SCHEDULE;
        }

        temperatureModeButton.setText(status_items[currentTemperatureMode]);
    }

    /**
     * Shows only the thumbs that apply: cooling for COOL, heating for HEAT, both for CLIMATE. For
     * UNKNOWN it disables the mode button and returns early, so the slider is not redrawn and the
     * button text is not changed.
     */
    private void updateAcMode(String mode) {
        currentAcMode = ClimateResource.ClimateMode.getMode(mode);
        switch (currentAcMode) {
            case COOL:
                heatingThumb.visible = false;
                coolingThumb.visible = true;
                break;
            case CLIMATE:
                heatingThumb.visible = true;
                coolingThumb.visible = true;
                break;
            case HEAT:
                heatingThumb.visible = true;
                coolingThumb.visible = false;
                break;
            case UNKNOWN:
                acModeButton.setEnabled(false);
                heatingThumb.visible = false;
                coolingThumb.visible = false;
                return;
        }

        targetTemperatureSlider.update();
        acModeButton.setText(mode_items[currentAcMode.ordinal()]);
    }

    /**
     * The fan control is shown only when the string names a FanMode constant; INVISIBLE rather
     * than GONE keeps the layout space. For example "AUTO" shows as "Auto".
     */
    private void updateFanMode(String mode) {
        if (HandyUtils.isEnumContains(ClimateResource.FanMode.class, mode)) {
            fanModeButton.setVisibility(View.VISIBLE);
            fanModeLabel.setVisibility(View.VISIBLE);
            currentFanMode = ClimateResource.FanMode.valueOf(mode);
            fanModeButton.setText(AlertMeTextUtils.capitalizeFirstLetter(currentFanMode.name()));
        } else {
            fanModeButton.setVisibility(View.INVISIBLE);
            fanModeLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While on, the thermometer colour follows the AC mode. With an UNKNOWN mode neither the
     * colour nor the container visibility changes.
     */
    private void updateThermometerColorScheme() {
        if (!isOn) {
            thermometer.setColorMode(ThermometerView.COLOR_MODE_OFF);
        } else {
            switch (currentAcMode) {
                case COOL:
                    thermometer.setColorMode(ThermometerView.COLOR_MODE_COLD);
                    thermometerContainer.setVisibility(View.VISIBLE);
                    break;
                case CLIMATE:
                    thermometer.setColorMode(ThermometerView.COLOR_MODE_AUTO);
                    thermometerContainer.setVisibility(View.VISIBLE);
                    break;
                case HEAT:
                    thermometer.setColorMode(ThermometerView.COLOR_MODE_HEAT);
                    thermometerContainer.setVisibility(View.VISIBLE);
                    break;

            }
        }
    }

    /**
     * Rounds the current temperature for the label and the thermometer, for example 71.6 becomes
     * 72, and rounds the targets onto the thumbs. The thermometer receives the unrounded bounds as
     * floats, while the slider takes rounded integers.
     */
    private void updateTemperatureControl(double targetHeatingTemperature, double targetCoolingTemperature,
                                          double currentTemperature, double minTargetTemperature,
                                          double maxTargetTemperature) {
        currentTemperatureInt = (int) Math.round(currentTemperature);
        thermometer.setCurrentTemprature(currentTemperatureInt);
        String temperatureFormatted = currentTemperatureInt + DEGREE_SIGN;
        currentTemperatureLabel.setText(temperatureFormatted);

        heatingThumb.temperature = (int) Math.round(targetHeatingTemperature);
        coolingThumb.temperature = (int) Math.round(targetCoolingTemperature);

        targetTemperatureSlider.setMinTemperature((int) Math.round(minTargetTemperature));
        targetTemperatureSlider.setMaxTemperature((int) Math.round(maxTargetTemperature));

        thermometer.setMaxTemperature((float) maxTargetTemperature);
        thermometer.setMaxTemperatureScale((float) maxTargetTemperature);
        thermometer.setMinTemperature((float) minTargetTemperature);
    }

    /**
     * Sets the message text and an icon on its left side; an unknown or null icon name passes
     * null, which removes any icon from the previous update.
     */
    private void updateBottomMessage(String message, String messageIcon) {
        if (bottomIndicator != null) {
            bottomIndicator.setText(message);

            Drawable bottomIndicatorDrawable = null;

            if (MESSAGE_ICON_CLOCK.equals(messageIcon)) {
                bottomIndicatorDrawable = getDrawable(R.drawable.clock);

            } else if (MESSAGE_ICON_CROSS.equals(messageIcon)) {
                bottomIndicatorDrawable = getDrawable(R.drawable.cross);
            } else if (MESSAGE_ICON_WARNING.equals(messageIcon)) {
                bottomIndicatorDrawable = getDrawable(R.drawable.warning);
            } else if (MESSAGE_ICON_HOME.equals(messageIcon)) {
                bottomIndicatorDrawable = getDrawable(R.drawable.person_green);
            } else if (MESSAGE_ICON_AWAY.equals(messageIcon)) {
                bottomIndicatorDrawable = getDrawable(R.drawable.person_grey);
            }

            bottomIndicator.setCompoundDrawablesWithIntrinsicBounds(bottomIndicatorDrawable, null, null, null);
        }
    }

    /**
     * Builds all child views and listeners and creates devicesList and both thumbs; it ends by
     * disabling everything until the first update supplies a device.
     */
    @Override
    protected void onViewCreated(View mWidgetView) {

        devicesList = new ArrayList<IAbstractEntity>();

        temperatureModeButton = (Button) mWidgetView.findViewById(R.id.climate_ac_status);
        temperatureModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-premium users outside test drive get only "Hold" and "Schedule"; since these
                // are the first two entries of status_items, the picked index works with either
                // list.
                final CharSequence[] items = (isPremium || isTestDrive) ? status_items : status_items_free;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Pick a new status");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        temperatureModeButton.setText(status_items[item]);
                        // The index is a TEMP_MODE_* value, and changeControlMode(int) turns it
                        // into the server string, for example 2 becomes "PRESENCE".
                        changeControlMode(item);
                        EasyTracker.getTracker().sendEvent("thermostat", "change_status", status_items[item], 1L);

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        acModeButton = (Button) mWidgetView.findViewById(R.id.climate_ac_mode);
        acModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CharSequence[] items = mode_items;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Pick a new mode");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        acModeButton.setText(mode_items[item]);
                        // The picked index is used as a ClimateMode ordinal, which holds only
                        // while mode_items and the enum share the same order.
                        changeAcMode(item);
                        EasyTracker.getTracker().sendEvent("thermostat", "change_mode", mode_items[item], 1L);

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fanModeButton = (Button) mWidgetView.findViewById(R.id.climate_fan_mode);
        fanModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the current fan names when the dialog opens, so an update that arrives
                // while the dialog is shown does not change its items.
                final CharSequence[] items = fan_items.toArray(new String[fan_items.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Pick a new mode");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        changeFanMode(item);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fanModeLabel = (TextView) mWidgetView.findViewById(R.id.climate_fan_mode_label);

        // Hook for a restricted layout; it is empty in this class and is called only when the
        // account is not premium at the time the view is created.
        if (!isPremium) {
            setModeFree(mWidgetView);
        }

        currentTemperatureLabel = (TextView) mWidgetView.findViewById(R.id.heating_current_temperature);

        hvacState = (ImageView) mWidgetView.findViewById(R.id.hvac_status);
        hvacStatus = (TextView) mWidgetView.findViewById(R.id.hvac_footer);

        hvacButton = (Button) mWidgetView.findViewById(R.id.hvac_button);
        hvacButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHvacConfirmationDialog();
            }
        });

        bottomIndicator = (TextView) mWidgetView.findViewById(R.id.climate_bottom_text);
        bottomIndicatorOffline = (TextView) mWidgetView.findViewById(R.id.climate_bottom_offline_text);

        thermometer = (ThermometerView) mWidgetView.findViewById(R.id.temperature_thermometer);
        thermometerContainer = mWidgetView.findViewById(R.id.temperature_thermometer_container);

        targetTemperatureSlider = (ThermostatSlider) mWidgetView.findViewById(R.id.thermostat_slider);
        // The target change is sent when the thumb is released, not on every move, so dragging
        // sends a single command.
        targetTemperatureSlider.setListener(new ThermostatSlider.ThermostatSliderListener() {

            @Override
            public void onRelease() {
                changeTargetTemperature();
            }
        });

        heatingThumb = new ThermostatSlider.Thumb(
                BitmapFactory.decodeResource(getContext().getResources(), R.drawable.hot_marker),
                getContext().getString(R.string.widget_heating_heating_thumb_title));
        coolingThumb = new ThermostatSlider.Thumb(
                BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cool_marker),
                getContext().getString(R.string.widget_heating_cooling_thumb_title));
        // Placeholder positions shown until the first update sets the real targets.
        coolingThumb.temperature = 80;
        heatingThumb.temperature = 65;

        // The thumbs are created and added only here, so deflateBundleData and updateAcMode assume
        // onViewCreated has already run.
        targetTemperatureSlider.addThumb(coolingThumb);
        targetTemperatureSlider.addThumb(heatingThumb);

        thermostatPowerButton =
                (ToggleButton) mWidgetView.findViewById(R.id.climate_thermostat_power_button);

        if (thermostatPowerButton != null) {
            thermostatPowerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ToggleButton flips its checked state before calling this listener, so
                    // isChecked() is the requested state. Comparing it with isOn avoids sending a
                    // command when nothing changed.
                    boolean state = thermostatPowerButton.isChecked();
                    if (isOn != state) {
                        changeOnOffState(state);
                        EasyTracker.getTracker().sendEvent("thermostat", "change_power", state ? "ON" : "OFF", 1L);
                    }
                }
            });
        }

        thermostatSelectionContainer = mWidgetView.findViewById(R.id.climate_thermostat_selection_container);

        thermostatSelectionSpinner = (Spinner) mWidgetView.findViewById(R.id.climate_thermostat_selection_spinner);
        if (thermostatSelectionSpinner != null) {
            devicesAdapter = new AbstractAdapter(getContext(), 0, devicesList);
            thermostatSelectionSpinner.setAdapter(devicesAdapter);
            thermostatSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A Boolean tag set by deflateBundleData marks a programmatic selection. It is
                    // cleared on every call, so only the next selection event is ignored, and a
                    // user selection then calls setCurrentThermostat.
                    Boolean selectedProgrammatically = (Boolean) adapterView.getTag();
                    adapterView.setTag(null);
                    if (selectedProgrammatically == null || !selectedProgrammatically) {
                        setCurrentThermostat(i);
                    }
                    EasyTracker.getTracker().sendEvent("thermostat", "change_device", "", 1L);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        offlineMessage = (TextView) mWidgetView.findViewById(R.id.climate_thermostat_offline_message);

        // disable views
        setNoDeviceState();
    }

    /**
     * Disables all controls, hides the slider while keeping its space, and turns the thermometer
     * grey; onViewCreated calls it so nothing can be used before the first update.
     */
    public void setNoDeviceState() {
        temperatureModeButton.setEnabled(false);
        acModeButton.setEnabled(false);
        fanModeButton.setEnabled(false);
        hvacButton.setEnabled(false);
        hvacState.setImageResource(R.drawable.hvac_disabled);
        targetTemperatureSlider.setVisibility(View.INVISIBLE);
        thermostatPowerButton.setEnabled(false);
        thermometer.setColorMode(ThermometerView.COLOR_MODE_OFF);
    }

    /**
     * Asks before confirming a filter change. The age shown is in hours when filterHours is
     * positive and otherwise in days, so filterHours 0 with filterDays 12 shows "12 days". OK
     * sends the filter-date command.
     */
    protected void showHvacConfirmationDialog() {
        EasyTracker.getTracker().sendEvent("thermostat", "change_filter", "", 1L);
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        ab.setTitle(R.string.filter_change);
        ab.setMessage(getString(R.string.hvac_change_message,
                filterHours > 0 ? (filterHours + " hours") : (filterDays + " days")));
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_AC_MODE_ID,
                        ClimateStateChangeCommand.createForFilterdate());
            }
        });

        ab.setNegativeButton(android.R.string.cancel, null);

        ab.show();
    }

    protected void setModeFree(View mWidgetView) {
    }

    protected void onTemperatureModeChanged(SeekBar seekBar, final int index, boolean fromUser) {

    }

    /**
     * Registers a repeating ClimateWidgetCommand every CLIMATE_UPDATE_INTERVAL and a bootstrap run
     * of the same command, both with CLIMATE_UPDATE_REQUEST_ID, so each result is parsed by
     * deflateBundleData.
     */
    @Override
    protected void registerCommands() {
        registerCommand(ClimateWidgetCommand.class, CLIMATE_UPDATE_INTERVAL, false, new Bundle(), CLIMATE_UPDATE_REQUEST_ID);
        registerBootstrapCommand(ClimateWidgetCommand.class, CLIMATE_UPDATE_REQUEST_ID, new Bundle());
    }

    /**
     * Records the chosen mode in uiCacheData before sending, so that an update arriving while the
     * change is pending shows this value; all change* methods follow the same order and need a
     * valid currentDeviceIndex.
     */
    private void changeAcMode(String mode) {
        String uiCacheKeyPrefix = "thermostats" + devicesList.get(currentDeviceIndex).getId() + ".";
        uiCacheData.putString(uiCacheKeyPrefix + "mode", mode);
        executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_AC_MODE_ID,
                ClimateStateChangeCommand.createForAcMode(mode, devicesList.get(currentDeviceIndex).getId()));
    }

    private void changeFanMode(String mode) {
        String uiCacheKeyPrefix = "thermostats" + devicesList.get(currentDeviceIndex).getId() + ".";
        uiCacheData.putString(uiCacheKeyPrefix + "fanMode", mode);
        executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_FAN_MODE_ID,
                ClimateStateChangeCommand.createForFanMode(mode, devicesList.get(currentDeviceIndex).getId()));
    }

    private void changeOnOffState(boolean on) {
        String uiCacheKeyPrefix = "thermostats" + devicesList.get(currentDeviceIndex).getId() + ".";
        uiCacheData.putBoolean(uiCacheKeyPrefix + "on", on);
        executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_ON_OFF_STATE,
                ClimateStateChangeCommand.createForOnOffState(on, devicesList.get(currentDeviceIndex).getId()));
    }

    private void changeControlMode(final String mode) {
        String uiCacheKeyPrefix = "thermostats" + devicesList.get(currentDeviceIndex).getId() + ".";
        uiCacheData.putString(uiCacheKeyPrefix + "control", mode);
        executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_CONTROL_MODE_ID,
                ClimateStateChangeCommand.createForControlMode(mode, devicesList.get(currentDeviceIndex).getId()));
    }

    /**
     * Caches both targets and then sends only the ones that apply to the last known mode: the
     * cooling target for COOL, the heating target for HEAT, both for CLIMATE. Any other mode
     * caches the values without sending anything.
     */
    private void changeTargetTemperature() {
        int heatingTargetTemperature = heatingThumb.temperature;
        int coolingTargetTemperature = coolingThumb.temperature;
        String uiCacheKeyPrefix = "thermostats" + devicesList.get(currentDeviceIndex).getId() + ".";

        uiCacheData.putDouble(uiCacheKeyPrefix + "heatTargetTemperature", heatingTargetTemperature);
        uiCacheData.putDouble(uiCacheKeyPrefix + "coolTargetTemperature", coolingTargetTemperature);
        if (mode.equals("COOL")) {
            executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_CTT_ID,
                    ClimateStateChangeCommand.createForTargetCoolTemperatures(String.valueOf(coolingTargetTemperature), currentUnits,
                            devicesList.get(currentDeviceIndex).getId(), false));
        }
        if (mode.equals("HEAT")) {
            executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_CTT_ID,
                    ClimateStateChangeCommand.createForTargetHeatTemperatures(String.valueOf(heatingTargetTemperature), currentUnits,
                            devicesList.get(currentDeviceIndex).getId(), false));
        }
        if (mode.equals("CLIMATE")) {
            executeInteractiveCommand(ClimateStateChangeCommand.class, REQUEST_PUT_CTT_ID,
                    ClimateStateChangeCommand.createForTargetTemperatures(String.valueOf(heatingTargetTemperature),
                            String.valueOf(coolingTargetTemperature), currentUnits, devicesList.get(currentDeviceIndex).getId(), false));
        }
    }

    /**
     * Sends only when the picked mode differs from the shared currentAcMode. The mode is updated
     * locally first, so the thermometer recolours at once.
     */
    private void changeAcMode(int mode) {
        ClimateResource.ClimateMode newClimateMode = ClimateResource.ClimateMode.values()[mode];
        if (newClimateMode != currentAcMode) {
            currentAcMode = newClimateMode;
            changeAcMode(newClimateMode.name());
            updateThermometerColorScheme();
        }
    }

    /**
     * Converts a TEMP_MODE_* index to the control string the server expects; an index outside the
     * three cases falls back to "MANUAL".
     */
    private void changeControlMode(int mode) {
        currentTemperatureMode = mode;
        String newControlMode;
        switch (currentTemperatureMode) {
            case TEMP_MODE_MANUAL:
                newControlMode = "MANUAL";
                break;
            case TEMP_MODE_AUTO:
                newControlMode = "PRESENCE";
                break;
            case TEMP_MODE_SCHEDULE:
                newControlMode = "SCHEDULE";
                break;
            default:
                newControlMode = "MANUAL";
        }

        changeControlMode(newControlMode);
    }

    /**
     * Turns the picked list entry into a FanMode constant by upper-casing it, for example "auto"
     * becomes AUTO. Enum.valueOf throws IllegalArgumentException if the name matches no constant.
     */
    private void changeFanMode(int mode) {
        currentFanMode = ClimateResource.FanMode.valueOf(fan_items.get(mode).toUpperCase());
        String value = currentFanMode.name();
        changeFanMode(value);
    }

    protected void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.premium_feature);
        builder.setMessage(R.string.climate_presence_message);
        builder.show();
    }

    protected void showHvacHelpDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setMessage(R.string.hvac_help_info);
        b.setTitle("");
        b.setPositiveButton(android.R.string.ok, null);
        b.show();
    }


    /**
     * Installed on every control in read-only mode, so any click only shows the read-only toast
     * and sends nothing.
     */
    public class MyListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            showReadOnlyToast();
        }
    }

}
