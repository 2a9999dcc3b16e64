/*
 * Drives a dashboard widget that shows and controls either a water heater or a water softener,
 * picked from a list of devices. onViewCreated looks up the views, wires the listeners and starts
 * in the no-device state. Later data arrives in deflateBundleData, which rebuilds the device list,
 * picks the selected device, stores its bundle in activeCache and passes it to updateUi. updateUi
 * switches on the device's health state to show the fault, softener, grid-disabled or normal
 * heater views, and the state helpers read activeCache for failure counts and messages. User
 * changes to mode, target temperature and controller go back out as commands; each spinner's tag
 * separates code-made selections from user ones so refreshes don't send commands back, and target
 * temperatures are cached per device so a pending change shows the user's value.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.GetWaterHeaterCommand;
import com.zenmetix.iris.widgets.dal.commands.PutSelectedWaterHeaterControllerCommand;
import com.zenmetix.iris.widgets.dal.commands.WaterHeaterStateChangeCommand;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.MessageIcon;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterDeviceState;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterHealthState;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterHotWaterLevel;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterMode;
import com.zenmetix.iris.widgets.dal.testdrive.IrisTestDriveUtil;
import com.zenmetix.iris.widgets.dashboard.DashboardWaterHeaterWidget;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.dao.AbstractEntity;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.dialog.AlertMeInfoDialog;
import uk.co.galdanor.alertme.ui.view.AbstractAdapter;
import uk.co.galdanor.alertme.ui.view.TemperatureSeekBar;

public class WaterHeaterWidget extends AlertMeWidget {

    /**
     * Public request codes for state-change commands; setMode and setTargetTemperature both pass
     * REQUEST_PUT_MODE as their request flag.
     */
    public static final int REQUEST_PUT_ON_OFF_STATE = 9473;
    public static final int REQUEST_PUT_MODE = 9474;
    public static final int REQUEST_PUT_TARGET_TEMPERATURE = 9475;
    /**
     * Static flag shared with other classes; updateUi shows the fault dialog only while it is true
     * and resets it to false, so each time it is set the dialog appears at most once.
     */
    public static boolean showWHfault = false;

    /**
     * Static, so it is shared by every instance; onViewCreated resets it to false,
     * deflateBundleData sets it from the selected device's type, and the fault case of updateUi
     * reads it to choose which fault message to show.
     */
    public static boolean waterSoftenerSelected = false;
    /**
     * Raw regeneration time from the device bundle, formatted into the softener status text while
     * recharging.
     */
    private String remainingTime;
    /**
     * Raw salt level string from the bundle, such as "L3", or one ending in "OFF"; saltLevel holds
     * the parsed number used as the image level.
     */
    private String saltLevelString;
    private int saltLevel;
    private String usedToday;
    private String usedAverage;
    private String flowRate;
    /**
     * Taken from the bundle's "resinAlert" boolean, which Bundle returns as false when absent, and
     * used to choose the resin button text.
     */
    private boolean resinAlert;

    /**
     * Request flag passed with the bootstrap GetWaterHeaterCommand in registerCommands.
     */
    private static final int WATERHEATER_GENERIC_REQUEST = 1;

    TextView popupLabel;
    TextView popupLabelSoftener;
    TextView messageLabel;
    TextView targetTemperatureLabel;
    TextView statusLabel;
    TextView noControlMessage;
    TextView faultsDetectedMessage;
    TextView faultsDetectedMessageSoftener;

    TemperatureSeekBar temperatureSeekBar;
    LinearLayout upButton;
    LinearLayout downButton;
    Spinner controllerSpinner;
    Spinner modeSpinner;
    ImageView saltLevelImage;
    ImageView saltLevelRechargingImage;
    ImageView statusImage;
    TextView waterSoftenerStatus;
    View targetTemperatureControl;
    /**
     * Backing list for deviceAdapter; processDevices clears and refills it, so a spinner position
     * is also an index into this list.
     */
    List<IAbstractEntity> deviceList;
    View waterHeaterControl;
    View waterSoftenercontroller;
    TextView waterSoftenerMessage;
    TextView noSoftenerMessage;
    AbstractAdapter deviceAdapter;

    TextView watersoftenersofartoday;
    TextView watersoftenersofartodaytitle;
    TextView watersoftenercurrentrate;
    TextView watersoftenercurrentratetitle;
    TextView watersoftenerdailyaverage;
    TextView watersoftenerdailyaveragetitle;

    private Button buySaltButton;
    private Button resinButton;

    /**
     * Hides the heater popup label; the up and down buttons post it with a one-second delay after
     * each tap.
     */
    private Runnable hidePopupLabel;
    /**
     * Bundle of the currently selected device, null until deflateBundleData first finds one;
     * setGridDisabledState, setCriticalFaultState, setNormalState and both fault dialog builders
     * read failures and device details from it.
     */
    private Bundle activeCache;

    /**
     * Unit string from the selected device, sent with every target temperature change.
     */
    private String temperatureUnit;

    /**
     * Id of the device being shown; it also prefixes the per-device keys in uiCacheData, such as
     * "<id>.temperature".
     */
    private String currentDeviceId;
    /**
     * In test-drive mode this id replaces the server's selected device; it starts at the
     * test-drive heater id and is updated when the user picks a controller or when
     * deflateBundleData matches a heater or softener type.
     */
    private String currentTestDriveDeviceId = IrisTestDriveUtil.waterHeaterId;
    private String currentDeviceName;
    /**
     * Holds values the user has set, keyed by device id and property, so updateUi can show them
     * while the change is still pending.
     */
    private Bundle uiCacheData;

    public WaterHeaterWidget(Context context, String widgetName, String id) {
        // Inflates the widget_waterheater layout through the base widget; views are looked up
        // later in onViewCreated.
        super(context, R.layout.widget_waterheater, widgetName, id);
    }

    @Override
    protected void registerCommands() {
        // Registers GetWaterHeaterCommand with an empty argument bundle as the bootstrap command,
        // tagged with WATERHEATER_GENERIC_REQUEST.
        registerBootstrapCommand(GetWaterHeaterCommand.class, WATERHEATER_GENERIC_REQUEST, new Bundle());
    }

    @Override
    protected void onViewCreated(View layout) {
        // Resets the shared static flag, because another instance may have left it true from an
        // earlier softener selection.
        waterSoftenerSelected = false;
        waterSoftenerStatus = (TextView) layout.findViewById(R.id.watersoftener_status_label);
        waterSoftenerMessage = (TextView) layout.findViewById(R.id.watersoftener_message);

        // establish the device controllers
        waterHeaterControl = layout.findViewById(R.id.waterheater_controller);
        waterSoftenercontroller = layout.findViewById(R.id.watersoftener_controller);

        // WaterSoftener controller
        watersoftenersofartoday = (TextView) layout.findViewById(R.id.watersoftenersofartoday_value);
        watersoftenercurrentrate = (TextView) layout.findViewById(R.id.watersoftenercurrentrate_value);
        watersoftenerdailyaverage = (TextView) layout.findViewById(R.id.watersoftenerdailyaverage_value);
        watersoftenersofartodaytitle = (TextView) layout.findViewById(R.id.watersoftenersofartoday_title);
        watersoftenercurrentratetitle = (TextView) layout.findViewById(R.id.watersoftenercurrentrate_title);
        watersoftenerdailyaveragetitle = (TextView) layout.findViewById(R.id.watersoftenerdailyaverage_title);

        // these controls should be hidden when there's no device
        targetTemperatureControl = layout.findViewById(R.id.waterheater_target_temperature_control);

        modeSpinner = (Spinner) layout.findViewById(R.id.waterheater_mode_spinner);
        // Two mode adapters are built; premium users get the full mode list and other users the
        // basic list, and updateUi maps mode ordinals to positions in whichever list is attached.
        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.waterheater_mode_titles, R.layout.abstract_item);
        // set up adapters for the mode spinner
        ArrayAdapter<CharSequence> modeAdapter_basic = ArrayAdapter.createFromResource(getContext(),
                R.array.waterheater_mode_titles_basic, R.layout.abstract_item);

        if (!AlertMeApplication.getApplication(getContext()).getUserManager().isPremium()) {
            modeAdapter_basic.setDropDownViewResource(R.layout.abstract_dropdown_item);
            modeSpinner.setAdapter(modeAdapter_basic);
        } else {
            modeAdapter.setDropDownViewResource(R.layout.abstract_dropdown_item);
            modeSpinner.setAdapter(modeAdapter);
        }

        // The tag protocol: code sets the tag to true before calling setSelection, and this
        // listener reads it and resets it to false. A null tag, as before the first selection has
        // been handled, is treated the same as true, so only a selection made while the tag is
        // false counts as the user's and sends a command.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Boolean selectedProgrammatically = (Boolean) parent.getTag();
                parent.setTag(false);

                if (selectedProgrammatically != null && !selectedProgrammatically) {
                    // The spinner position is used as an index into WaterHeaterMode.values(), so
                    // the order of the mode titles must match the enum order.
                    setMode(modeSpinner.getSelectedItemPosition());
                    EasyTracker.getTracker().sendEvent("water", "change_mode",
                            modeSpinner.getSelectedItem().toString(), 1L);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Created here rather than at the field so each new view starts with no cached
        // temperatures.
        uiCacheData = new Bundle();

        deviceList = new ArrayList<IAbstractEntity>();
        // The adapter wraps deviceList directly, so processDevices only needs to call
        // notifyDataSetChanged after changing the list.
        deviceAdapter = new AbstractAdapter(getContext(), 0, deviceList);

        controllerSpinner = (Spinner) layout.findViewById(R.id.waterheater_controller_spinner);
        controllerSpinner.setAdapter(deviceAdapter);
        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Boolean selectedProgrammatically = (Boolean) parent.getTag();
                parent.setTag(false);

                if (selectedProgrammatically != null && !selectedProgrammatically) {
                    // Sends the new controller id to the server; in test-drive mode the chosen id
                    // is also stored locally, since deflateBundleData then ignores the server's
                    // selected device.
                    setCurrentController(pos);
                    EasyTracker.getTracker().sendEvent("water", "change_device",
                            controllerSpinner.getSelectedItem().toString(), 1L);

                    if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
                        currentTestDriveDeviceId = deviceList.get(pos).getId();
                    }

                    // Runs the base widget's focus handling after the controller has changed.
                    onFocus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /**
         * Temperature Popup Labels
         */
        popupLabel = (TextView) layout.findViewById(R.id.waterheater_popup_label);
        popupLabelSoftener = (TextView) layout.findViewById(R.id.watersoftener_popup_label);

        messageLabel = (TextView) layout.findViewById(R.id.waterheater_message_label);
        // Created once and reused, so removeCallbacks in the button handlers can cancel a pending
        // hide that was posted earlier.
        hidePopupLabel = new Runnable() {
            @Override
            public void run() {
                popupLabel.setVisibility(View.INVISIBLE);
            }
        };

        // set up the temperature seek bar
        temperatureSeekBar =
                (TemperatureSeekBar) layout.findViewById(R.id.heating_target_temperature_slider);

        temperatureSeekBar.setListener(new TemperatureSeekBar.TemperatureSeekBarListener() {

            @Override
            public void onRelease(TemperatureSeekBar seekBar) {
                // Dragging leaves the popup visible; it is hidden only when the thumb is released.
                popupLabel.setVisibility(View.INVISIBLE);
                EasyTracker.getTracker().sendEvent("water", "change_temperature",
                        Integer.toString(seekBar.getTemperature()), 1L);

            }

            @Override
            public void onProgressChange(TemperatureSeekBar seekBar, int temperature, boolean fromUser) {
                // Only user drags send commands, so the setTemperature calls made by updateUi and
                // the buttons don't send a change through this path.
                if (fromUser) {
                    int targetTemperature = seekBar.getTemperature();
                    setTargetTemperature(targetTemperature);
                    // Below the maximum the popup shows the value, for example 120 and a degree
                    // sign; at the maximum it shows the max-reached text at the normal size.
                    if (targetTemperature < seekBar.getMaxTemperature()) {
                        popupLabel.setText(targetTemperature + "\u00B0");
                        popupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources()
                                .getDimension(R.dimen.waterheater_text));
                    } else {
                        popupLabel.setText(R.string.waterheater_max_reached);
                        popupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources()
                                .getDimension(R.dimen.waterheater_text_normal));
                    }
                    popupLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        upButton = (LinearLayout) layout.findViewById(R.id.slider_up_button);
        downButton = (LinearLayout) layout.findViewById(R.id.slider_down_button);

        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one degree, then reads the value back from the seek bar, so the label and
                // command use whatever the bar actually holds after setTemperature.
                int targetTemperature = temperatureSeekBar.getTemperature() + 1;
                temperatureSeekBar.setTemperature(targetTemperature);
                EasyTracker.getTracker().sendEvent("water", "change_temperature",
                        Integer.toString(targetTemperature), 1L);
                targetTemperature = temperatureSeekBar.getTemperature();
                setTargetTemperature(targetTemperature);
                // For example, a tap at 119 with a maximum of 120 gives 120, which is at or above
                // the maximum, so the popup shows the max-reached text instead of a number.
                if (targetTemperature >= temperatureSeekBar.getMaxTemperature()) {
                    popupLabel.setText(R.string.waterheater_max_reached);
                    popupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources()
                            .getDimension(R.dimen.waterheater_text_normal));
                } else {
                    popupLabel.setText(targetTemperature + "\u00B0");
                    popupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources()
                            .getDimension(R.dimen.waterheater_text));
                }
                popupLabel.setVisibility(View.VISIBLE);
                // Cancels any hide already queued, so repeated taps keep the popup visible until
                // one second after the last tap.
                popupLabel.removeCallbacks(hidePopupLabel);
                popupLabel.postDelayed(hidePopupLabel, 1000L);
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracts one degree and reads the value back from the bar, as the up button
                // does; the popup always shows a number here, since going down cannot reach the
                // maximum.
                int targetTemperature = temperatureSeekBar.getTemperature() - 1;
                temperatureSeekBar.setTemperature(targetTemperature);
                targetTemperature = temperatureSeekBar.getTemperature();
                setTargetTemperature(targetTemperature);
                temperatureSeekBar.setTemperature(targetTemperature);
                EasyTracker.getTracker().sendEvent("water", "change_temperature",
                        Integer.toString(targetTemperature), 1L);
                popupLabel.setText(targetTemperature + "\u00B0");
                popupLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources()
                        .getDimension(R.dimen.waterheater_text));
                popupLabel.setVisibility(View.VISIBLE);
                popupLabel.removeCallbacks(hidePopupLabel);
                popupLabel.postDelayed(hidePopupLabel, 1000L);
            }
        });

        saltLevelImage = (ImageView) layout.findViewById(R.id.watersoftener_status_image);
        saltLevelRechargingImage = (ImageView) layout.findViewById(R.id.watersoftener_rechargingstatus_image);

        statusImage = (ImageView) layout.findViewById(R.id.waterheater_status_image);
        statusLabel = (TextView) layout.findViewById(R.id.waterheater_status_label);
        targetTemperatureLabel = (TextView) layout.findViewById(R.id.waterheater_target_temperature_label);
        noControlMessage = (TextView) layout.findViewById(R.id.waterheater_no_control_message);
        noSoftenerMessage = (TextView) layout.findViewById(R.id.watersoftener_no_control_message);
        faultsDetectedMessage = (TextView) layout.findViewById(R.id.waterheater_faults_detected_message);
        // set up fault dialogs on water heater fault
        faultsDetectedMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the dialog from activeCache's failure list with the heater wording; see
                // getInfoDialogContentLayoutFaultWaterHeater.
                showInfoDialogWaterHeater();
                EasyTracker.getTracker().sendEvent("water", "faults_view", "faults_view", 1L);
            }
        });

        faultsDetectedMessageSoftener = (TextView) layout.findViewById(R.id.watersoftener_faults_detected_message);
        // set up fault dialogs on softener fault
        faultsDetectedMessageSoftener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialogWaterSoftener();
            }
        });

        // set up buy more Salt button on water softener UI
        buySaltButton = (Button) layout.findViewById(R.id.buysalt_button);
        buySaltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent("water_softener", "buy_more_salt", "", 1L);
                // Opens the salt purchase address from a string resource in whatever app handles
                // ACTION_VIEW for it.
                String strURL = getContext().getResources().getString(R.string.softener_salt_url);
                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse(strURL));
                getContext().startActivity(browseIntent);
            }
        });

        // set up resin button on water softener UI
        resinButton = (Button) layout.findViewById(R.id.resin_button);
        resinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EasyTracker.getTracker().sendEvent("water_softener", "resin_button", "", 1L);
                // Opens a fixed shop address through ACTION_VIEW, as the salt button does.
                String strURL = "http://shop.example/pd_287317-43353-WHE-WSC_0__?productId=3918331&Ntt";
                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse(strURL));
                getContext().startActivity(browseIntent);
            }
        });

        // Must run after every view above has been looked up, because it changes their text and
        // visibility; the widget shows the missing-device state until the first data arrives.
        setNoDeviceState();

    }

    /**
     * Builds and shows a dialog titled with the widget name, with the softener failure list as its
     * body.
     */
    private void showInfoDialogWaterSoftener() {
        AlertMeInfoDialog infoDialog = new AlertMeInfoDialog(getContext());
        infoDialog.setTitle(getName());
        infoDialog.setContentLayout(getInfoDialogContentLayoutFaultWaterSoftener());
        // A resource id of -1 from the tab factory means there is no icon, so the title is left
        // without a drawable.
        int iconResourceId = AlertMeApplication.getApplication(getContext()).getTabFactory().getTabResourceForDialog(getId());
        if (iconResourceId != -1) {
            infoDialog.setTitleDrawable(getContext().getResources().getDrawable(iconResourceId));
        }
        infoDialog.show();
    }

    /**
     * Builds and shows a dialog titled with the widget name, with the heater failure list, model
     * and serial as its body.
     */
    private void showInfoDialogWaterHeater() {
        AlertMeInfoDialog infoDialog = new AlertMeInfoDialog(getContext());
        infoDialog.setTitle(getName());
        infoDialog.setContentLayout(getInfoDialogContentLayoutFaultWaterHeater());
        int iconResourceId = AlertMeApplication.getApplication(getContext()).getTabFactory().getTabResourceForDialog(getId());
        if (iconResourceId != -1) {
            infoDialog.setTitleDrawable(getContext().getResources().getDrawable(iconResourceId));
        }
        infoDialog.show();
    }

    /**
     * Processes the device list and registers state changes
     *
     * @param deviceStateBundle The bundle containing the device state
     * @return The total amount of items in the list
     */
    private int processDevices(Bundle deviceStateBundle) {
        // remove all current items...
        deviceList.clear();

        int i = 0;
        // ...before adding the new ones
        for (String key : deviceStateBundle.keySet()) {
            Bundle device = deviceStateBundle.getBundle(key);
            String name = device.getString("name");

            // add the item
            deviceList.add(new AbstractEntity(key, name));
            // detect if it is the active device, if so set the combo selection
            if (key.equals(currentDeviceId) && controllerSpinner.getSelectedItemPosition() != i) {
                // Sets the tag before the selection so the spinner listener treats it as made by
                // code and does not send a PutSelectedWaterHeaterControllerCommand back to the
                // server.
                controllerSpinner.setTag(true);
                controllerSpinner.setSelection(i);
            }
            i++;
        }

        deviceAdapter.notifyDataSetChanged();
        // i counts every key in the bundle, so an empty "devices" bundle returns 0.
        return i;
    }

    @Override
    protected void deflateBundleData(Bundle deviceStateBundle, int requestFlag) {

        // Missing "devices" means there is nothing to show, so both the heater and softener views
        // switch to their missing-device states.
        Bundle deviceList = deviceStateBundle.getBundle("devices");

        if (deviceList == null) {
            setNoDeviceState();
            setNoSoftenerDeviceState();
        } else {
            // Normally the server's "selectedDevice" decides which device is shown; in test-drive
            // mode the locally remembered id is used instead.
            if (!AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
                currentDeviceId = deviceStateBundle.getString("selectedDevice");
            } else {
                currentDeviceId = currentTestDriveDeviceId;
            }
            int deviceCount = processDevices(deviceList);

            // only show the controller spinner if multiple water heaters available
            controllerSpinner.setVisibility(deviceCount >= 2 ? View.VISIBLE : View.GONE);

            String widgetStatus = deviceStateBundle.getString("widgetStatus");

            // Any of these status strings means the widget has no usable device, so it stops here
            // without changing activeCache.
            if ("DEVICE_MISSING".equals(widgetStatus) || "NO_DEVICE".equals(widgetStatus)
                    || "NO_DATA".equals(widgetStatus) || "NOT_AVAILABLE".equals(widgetStatus)) {
                setNoDeviceState();
                setNoSoftenerDeviceState();
                return;
            }

            Bundle selectedDevice = deviceList.getBundle(currentDeviceId);
            // Must be set before updateUi, because the state helpers it calls read failures and
            // messages from activeCache.
            activeCache = selectedDevice;

            currentDeviceName = selectedDevice.getString("name");
            String deviceType = selectedDevice.getString("type");

            // show the controller matching the selected device type
            if (deviceType.toLowerCase().contains("heater")) {
                waterHeaterControl.setVisibility(View.VISIBLE);
                messageLabel.setVisibility(View.VISIBLE);
                waterSoftenercontroller.setVisibility(View.GONE);
                currentTestDriveDeviceId = currentDeviceId;
                waterSoftenerSelected = false;
            } else if (deviceType.toLowerCase().contains("softener")) {
                waterHeaterControl.setVisibility(View.GONE);
                messageLabel.setVisibility(View.GONE);
                waterSoftenercontroller.setVisibility(View.VISIBLE);
                currentTestDriveDeviceId = currentDeviceId;
                waterSoftenerSelected = true;
            }

            // set up bypass intervals
            temperatureSeekBar.clearBypassIntervals();
            for (int i = 0; i < selectedDevice.getInt("bypassIntervals.count"); i++) {
                Bundle interval = selectedDevice.getBundle("bypassIntervals." + i);
                temperatureSeekBar.addBypassInterval(new TemperatureSeekBar.BypassInterval(
                        interval.getInt("start"), interval.getInt("end")));
            }

            // set up temperature unit
            temperatureUnit = selectedDevice.getString("temperatureUnit");

            // updateUi runs after the bypass intervals and unit are set, so the slider and any
            // later temperature command use this device's settings.
            updateUi(selectedDevice);
        }
    }

    private void updateUi(Bundle selectedDevice) {
        // Any failure to read the health state, whether the key is missing or the name is unknown,
        // falls back to OK, which the switch below handles in its default branch.
        WaterHeaterHealthState healthState;
        try {
            healthState = WaterHeaterHealthState.valueOf(selectedDevice.getString("healthState"));
        } catch (Exception e) {
            healthState = WaterHeaterHealthState.valueOf("OK");
        }

        // A device still in the searching state is shown like a missing device, in both the heater
        // and softener views.
        if (WaterHeaterHealthState.HEALTH_STATE_SEARCHING.equals(healthState)) {
            setNoDeviceState();
            setNoSoftenerDeviceState();
        } else {
            // Water heater fault
            if ((getId().endsWith("WATER"))
                    && (DashboardWaterHeaterWidget.isWaterHeaterFault == true) && (showWHfault == true)) {
                showInfoDialog();
                showWHfault = false;
            }

            // The softener figures are written on every refresh whatever the device type; the
            // regex drops a trailing dot and zeros, so "12.00" becomes "12" while "12.50" stays as
            // it is, and a missing value shows as "0".
            usedToday = selectedDevice.getString("usedToday");
            if (usedToday != null) {
                usedToday = usedToday.replaceAll("\\.0*$", "");
            }
            watersoftenersofartoday
                    .setText((usedToday == null ? "0" : usedToday) + " gallons");

            flowRate = selectedDevice.getString("flowRate");
            watersoftenercurrentrate
                    .setText((flowRate == null ? "0" : flowRate) + " gpm");

            usedAverage = selectedDevice.getString("usedAverage");
            if (usedAverage != null) {
                usedAverage = usedAverage.replaceAll("\\.0*$", "");
            }

            watersoftenerdailyaverage
                    .setText((usedAverage == null ? "0" : usedAverage) + " gallons");

            // The resin button text reflects the flag; its visibility is set by the health state
            // branches and state helpers.
            resinAlert = selectedDevice.getBoolean("resinAlert");
            if (resinAlert == false) {
                resinButton.setText(R.string.resin_status_ok);
            } else {
                resinButton.setText(R.string.resin_status_cleaning);
            }

            // Each health state sets its own set of view visibilities; the default branch covers
            // OK and any other state not listed.
            switch (healthState) {
                // Shows the softener panels and sets their status to fault, then uses
                // setCriticalFaultState to hide the heater controls; which fault message is shown
                // depends on whether a softener is selected.
                case HEALTH_STATE_FAULT:
                    waterSoftenerStatus.setVisibility(View.VISIBLE);

                    watersoftenersofartoday.setVisibility(View.VISIBLE);
                    watersoftenersofartodaytitle.setVisibility(View.VISIBLE);
                    watersoftenercurrentrate.setVisibility(View.VISIBLE);
                    watersoftenercurrentratetitle.setVisibility(View.VISIBLE);
                    watersoftenerdailyaverage.setVisibility(View.VISIBLE);
                    watersoftenerdailyaveragetitle.setVisibility(View.VISIBLE);
                    buySaltButton.setVisibility(View.VISIBLE);
                    resinButton.setVisibility(View.VISIBLE);
                    waterSoftenerMessage.setVisibility(View.VISIBLE);

                    noSoftenerMessage.setVisibility(View.INVISIBLE);
                    waterSoftenerStatus.setText(R.string.watersoftener_status_fault);

                    saltLevelImage.setVisibility(View.VISIBLE);
                    saltLevelRechargingImage.setVisibility(View.INVISIBLE);
                    saltLevelImage.setImageLevel(10);

                    setCriticalFaultState();
                    // Both branches hide the softener message that was made visible above; only
                    // the fault message for the selected device type stays visible.
                    if (waterSoftenerSelected == true) {
                        faultsDetectedMessageSoftener.setVisibility(View.VISIBLE);
                        faultsDetectedMessage.setVisibility(View.INVISIBLE);
                        waterSoftenerMessage.setVisibility(View.INVISIBLE);
                    } else {
                        faultsDetectedMessage.setVisibility(View.VISIBLE);
                        // Hide message
                        waterSoftenerMessage.setVisibility(View.INVISIBLE);
                        faultsDetectedMessageSoftener.setVisibility(View.INVISIBLE);
                    }
                    break;
                // In normal softener operation the salt image gets a level taken from the bundle.
                case HEALTH_STATE_OPERATIONAL:
                    waterSoftenerStatus.setVisibility(View.VISIBLE);

                    watersoftenersofartoday.setVisibility(View.VISIBLE);
                    watersoftenersofartodaytitle.setVisibility(View.VISIBLE);
                    watersoftenercurrentrate.setVisibility(View.VISIBLE);
                    watersoftenercurrentratetitle.setVisibility(View.VISIBLE);
                    watersoftenerdailyaverage.setVisibility(View.VISIBLE);
                    watersoftenerdailyaveragetitle.setVisibility(View.VISIBLE);
                    buySaltButton.setVisibility(View.VISIBLE);
                    resinButton.setVisibility(View.VISIBLE);
                    waterSoftenerMessage.setVisibility(View.VISIBLE);

                    saltLevelImage.setVisibility(View.VISIBLE);
                    noSoftenerMessage.setVisibility(View.INVISIBLE);
                    saltLevelRechargingImage.setVisibility(View.INVISIBLE);
                    faultsDetectedMessageSoftener.setVisibility(View.INVISIBLE);
                    waterSoftenerStatus.setText(R.string.watersoftener_status_ok);
                    waterSoftenerMessage.setText(R.string.watersoftener_message_ok);
                    saltLevelString = selectedDevice
                            .getString("saltLevel");
                    // A salt level ending in "OFF" maps to image level 9. Otherwise the L is
                    // removed and the number parsed, so "L3" gives level 3; a missing or
                    // non-numeric value throws, and the empty catch leaves the image at its
                    // previous level.
                    if (saltLevelString != null && saltLevelString.endsWith("OFF")) {
                        saltLevelImage.setImageLevel(9);
                    } else {
                        try {
                            saltLevel = Integer.parseInt(saltLevelString.replaceAll("L", ""));
                            saltLevelImage.setImageLevel(saltLevel);
                        } catch (Exception e) {
                        }
                    }
                    break;
                // While recharging, the recharging image replaces the plain salt image, and the
                // status text includes the remaining regeneration time from "regenTime".
                case HEALTH_STATE_RECHARGING:
                    waterSoftenerStatus.setVisibility(View.VISIBLE);

                    watersoftenersofartoday.setVisibility(View.VISIBLE);
                    watersoftenersofartodaytitle.setVisibility(View.VISIBLE);
                    watersoftenercurrentrate.setVisibility(View.VISIBLE);
                    watersoftenercurrentratetitle.setVisibility(View.VISIBLE);
                    watersoftenerdailyaverage.setVisibility(View.VISIBLE);
                    watersoftenerdailyaveragetitle.setVisibility(View.VISIBLE);
                    buySaltButton.setVisibility(View.VISIBLE);
                    resinButton.setVisibility(View.VISIBLE);
                    waterSoftenerMessage.setVisibility(View.VISIBLE);

                    saltLevelImage.setVisibility(View.INVISIBLE);
                    noSoftenerMessage.setVisibility(View.INVISIBLE);
                    saltLevelRechargingImage.setVisibility(View.VISIBLE);
                    faultsDetectedMessageSoftener.setVisibility(View.INVISIBLE);
                    waterSoftenerMessage.setText(R.string.watersoftener_message_recharging);
                    remainingTime = selectedDevice
                            .getString("regenTime");
                    waterSoftenerStatus.setText(getContext().getString(
                            R.string.watersoftener_status_recharging, remainingTime));
                    // The salt level is parsed as in the operational case, but the level goes to
                    // the recharging image.
                    saltLevelString = selectedDevice.getString("saltLevel");
                    if (saltLevelString != null && saltLevelString.endsWith("OFF")) {
                        saltLevelRechargingImage.setImageLevel(9);
                    } else {
                        try {
                            saltLevel = Integer.parseInt(saltLevelString.replaceAll("L", ""));

                            saltLevelRechargingImage.setImageLevel(saltLevel);
                        } catch (Exception e) {
                        }
                    }
                    break;
                // In the grid-disabled state the heater can't be adjusted: setGridDisabledState
                // hides the controls, and only the target temperature and a hot-water image are
                // shown.
                case HEALTH_STATE_GRID_DISABLED: {
                    setGridDisabledState();

                    noControlMessage.setText(R.string.waterheater_grid_disabled);
                    noControlMessage.setVisibility(View.VISIBLE);
                    statusImage.setImageLevel(4);

                    final int targetTemperature = selectedDevice.getInt("targetTemperature");

                    // Unlike the default branch, these valueOf calls have no fallback, so a
                    // missing or unknown device state or hot-water level throws here.
                    WaterHeaterDeviceState deviceState = WaterHeaterDeviceState.valueOf(selectedDevice
                            .getString("deviceState"));

                    final WaterHeaterHotWaterLevel hotWaterLevel = WaterHeaterHotWaterLevel
                            .valueOf(selectedDevice.getString("hotWaterLevel"));

                    final boolean isHeating = WaterHeaterDeviceState.HEATING.equals(deviceState);

                    int imageLevel = 0;

                    // The image depends on the hot-water level and whether the heater is heating:
                    // LOW gives 1 when heating and 4 when not; MEDIUM and HIGH give 3 when heating
                    // and 6 when not. This level replaces the one set just above.
                    switch (hotWaterLevel) {
                        case LOW:
                            if (isHeating) {
                                imageLevel = 1; // hot water limited
                            } else {
                                imageLevel = 4; // hot water low
                            }
                            break;
                        case MEDIUM:
                        case HIGH:
                            if (!isHeating) {
                                imageLevel = 6;
                            } else {
                                imageLevel = 3; // heating
                            }
                            break;
                    }

                    statusImage.setImageLevel(imageLevel);
                    targetTemperatureLabel.setText(targetTemperature + "\u00B0");
                    targetTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext()
                            .getResources().getDimension(R.dimen.waterheater_target_text));
                    break;
                }
                default: {
                    // setNormalState shows the heater controls and also makes the softener panels
                    // visible; it reads activeCache for the fault message.
                    setNormalState();
                    // update temperature
                    int maxTemperature = selectedDevice.getInt("maxTemperature");
                    int minTemperature = selectedDevice.getInt("minTemperature");
                    int targetTemperature = selectedDevice.getInt("targetTemperature");

                    temperatureSeekBar.setMaxTemperature(maxTemperature);
                    temperatureSeekBar.setMinTemperature(minTemperature);
                    // Normally the slider shows the server's target; while a temperature change is
                    // pending it shows the value setTargetTemperature stored in uiCacheData under
                    // "<deviceId>.temperature", so a refresh does not move the slider back.
                    if (!isPropertyPendingChange("temperature")) {
                        temperatureSeekBar.setTemperature(targetTemperature);
                    } else {
                        temperatureSeekBar.setTemperature(uiCacheData.getInt(currentDeviceId + "." + "temperature"));
                    }

                    // Missing or unknown values fall back to UNKNOWN device state and HIGH
                    // hot-water level, so this branch always reaches the image mapping.
                    WaterHeaterDeviceState deviceState;

                    try {
                        deviceState = WaterHeaterDeviceState.valueOf(selectedDevice.getString("deviceState"));
                    } catch (Exception e) {
                        deviceState = WaterHeaterDeviceState.valueOf("UNKNOWN");
                    }

                    WaterHeaterHotWaterLevel hotWaterLevel;
                    try {
                        hotWaterLevel = WaterHeaterHotWaterLevel.valueOf(selectedDevice.getString("hotWaterLevel"));
                    } catch (Exception e) {
                        hotWaterLevel = WaterHeaterHotWaterLevel.valueOf("HIGH");
                    }


                    final boolean isHeating = WaterHeaterDeviceState.HEATING.equals(deviceState);

                    int imageLevel = 0;

                    boolean showTemperature = false;

                    // Uses the same image mapping as the grid-disabled case. The target
                    // temperature label appears only when the heater is not heating: LOW and not
                    // heating gives the low-target text, while MEDIUM or HIGH gives the available
                    // text for both heating and not heating.
                    switch (hotWaterLevel) {
                        case LOW:
                            if (isHeating) {
                                imageLevel = 1; // hot water limited
                                statusLabel.setText(R.string.waterheater_hot_water_limited);
                            } else {
                                imageLevel = 4; // hot water low
                                showTemperature = true;
                                statusLabel.setText(R.string.waterheater_low_target);
                            }

                            break;
                        case MEDIUM:
                        case HIGH:
                            statusLabel.setText(R.string.waterheater_hot_water_available);
                            if (!isHeating) {
                                imageLevel = 6;
                                showTemperature = true;
                            } else {
                                imageLevel = 3; // heating
                            }

                            break;
                    }

                    statusImage.setImageLevel(imageLevel);
                    if (showTemperature) {
                        // The label uses the slider's current value, which may be the cached user
                        // value rather than the server's target.
                        targetTemperatureLabel.setText(temperatureSeekBar.getTemperature() + "\u00B0");
                        targetTemperatureLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext()
                                .getResources().getDimension(R.dimen.waterheater_target_text));
                    }
                    targetTemperatureLabel.setVisibility(showTemperature ? View.VISIBLE : View.INVISIBLE);

                    // update mode
                    String modeString = selectedDevice.getString("mode");
                    // A missing or unknown mode falls back to HOLD.
                    WaterHeaterMode mode;
                    try {
                        mode = WaterHeaterMode.valueOf(modeString);
                    } catch (Exception e) {
                        mode = WaterHeaterMode.valueOf("HOLD");
                    }

                    int ordinal;
                    // The mode spinner is left alone while a mode change is pending, so the user's
                    // choice is not overwritten by older server data.
                    if (!isPropertyPendingChange("mode")) {
                        ordinal = mode.ordinal();
                        if (modeSpinner.getSelectedItemPosition() != ordinal) {
                            modeSpinner.setTag(true);
                            // basic users' mode list has no entry at position 2
                            if (!AlertMeApplication.getApplication(getContext()).getUserManager().isPremium()) {
                                // The basic mode list has no entry at position 2, so that ordinal
                                // is shown as position 0 for non-premium users.
                                if (ordinal == 2) {
                                    ordinal = 0;
                                }
                            }
                            modeSpinner.setSelection(ordinal);
                        }
                    }

                    // Runs only in the default branch; the fault and grid-disabled paths update
                    // the message through their state helpers instead.
                    updateMessageLabel(selectedDevice);
                }
                break;
            }
        }
    }

    /**
     * Sets the message label from the bundle's optional "nextEvent": its "message" text and an
     * icon chosen from "messageIcon".
     */
    private void updateMessageLabel(Bundle deviceBundle) {

        if (messageLabel != null) {
            String message = null;
            MessageIcon messageIcon = null;

            final Bundle nextEvent = deviceBundle.getBundle("nextEvent");

            if (nextEvent != null) {
                message = nextEvent.getString("message");
                messageIcon = MessageIcon.getIcon(nextEvent.getString("messageIcon"));
            }

            // With no nextEvent the message stays null and no icon is chosen, so the label ends up
            // blank and any earlier icon is removed.
            messageLabel.setText(message);

            Drawable left = null;

            // Each known icon maps to one drawable; an unknown or missing icon leaves left null,
            // which removes any earlier left drawable in the call below.
            if (MessageIcon.CLOCK.equals(messageIcon)) {
                left = getDrawable(R.drawable.clock);
            } else if (MessageIcon.CROSS.equals(messageIcon)) {
                left = getDrawable(R.drawable.cross);
            } else if (MessageIcon.WARNING.equals(messageIcon)) {
                left = getDrawable(R.drawable.warning);
            } else if (MessageIcon.HOME.equals(messageIcon)) {
                left = getDrawable(R.drawable.person_green);
            } else if (MessageIcon.AWAY.equals(messageIcon)) {
                left = getDrawable(R.drawable.person_grey);
            }

            messageLabel.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        }
    }

    /**
     * Hides the heater's mode, temperature, status and fault views and shows the missing-device
     * message; it doesn't touch activeCache, so it is safe to call before any data has arrived.
     */
    private void setNoDeviceState() {
        noControlMessage.setText(R.string.waterheater_device_missing);
        noControlMessage.setVisibility(View.VISIBLE);
        modeSpinner.setVisibility(View.INVISIBLE);
        targetTemperatureControl.setVisibility(View.INVISIBLE);
        statusImage.setImageLevel(7); // Not Detected
        targetTemperatureLabel.setVisibility(View.INVISIBLE);
        statusLabel.setVisibility(View.INVISIBLE);
        faultsDetectedMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * Softener counterpart of setNoDeviceState: shows the missing message, sets the salt image to
     * level 10 and hides every softener panel and button.
     */
    private void setNoSoftenerDeviceState() {
        noSoftenerMessage.setText(R.string.waterheater_device_missing);
        noSoftenerMessage.setVisibility(View.VISIBLE);

        saltLevelImage.setImageLevel(10);

        waterSoftenerStatus.setVisibility(View.INVISIBLE);
        popupLabelSoftener.setVisibility(View.INVISIBLE);
        faultsDetectedMessageSoftener.setVisibility(View.INVISIBLE);

        // hide watersoftener status boxes
        watersoftenersofartoday.setVisibility(View.INVISIBLE);
        watersoftenersofartodaytitle.setVisibility(View.INVISIBLE);
        watersoftenercurrentrate.setVisibility(View.INVISIBLE);
        watersoftenercurrentratetitle.setVisibility(View.INVISIBLE);
        watersoftenerdailyaverage.setVisibility(View.INVISIBLE);
        watersoftenerdailyaveragetitle.setVisibility(View.INVISIBLE);

        buySaltButton.setVisibility(View.INVISIBLE);
        resinButton.setVisibility(View.INVISIBLE);
        waterSoftenerMessage.setVisibility(View.INVISIBLE);

    }

    /**
     * Hides the heater controls but keeps the target temperature label visible, and shows the
     * fault message only when activeCache lists at least one failure; activeCache must not be null
     * here.
     */
    private void setGridDisabledState() {
        noControlMessage.setVisibility(View.INVISIBLE);
        modeSpinner.setVisibility(View.INVISIBLE);
        targetTemperatureControl.setVisibility(View.INVISIBLE);
        statusLabel.setVisibility(View.INVISIBLE);
        targetTemperatureLabel.setVisibility(View.VISIBLE);
        popupLabel.setVisibility(View.INVISIBLE);
        faultsDetectedMessage
                .setVisibility(activeCache.getInt("failures.count") > 0 ? View.VISIBLE
                        : View.INVISIBLE);

        updateMessageLabel(activeCache);
    }

    /**
     * Hides every heater control, including the target label, and shows the fault message only
     * when activeCache reports failures; it depends on activeCache being set, as deflateBundleData
     * does before updateUi.
     */
    private void setCriticalFaultState() {
        noControlMessage.setVisibility(View.INVISIBLE);
        modeSpinner.setVisibility(View.INVISIBLE);
        targetTemperatureControl.setVisibility(View.INVISIBLE);
        statusLabel.setVisibility(View.INVISIBLE);
        targetTemperatureLabel.setVisibility(View.INVISIBLE);
        statusImage.setImageLevel(7); // Not Detected
        popupLabel.setVisibility(View.INVISIBLE);
        faultsDetectedMessage
                .setVisibility(activeCache.getInt("failures.count") > 0 ? View.VISIBLE
                        : View.INVISIBLE);

        updateMessageLabel(activeCache);
    }

    /**
     * Restores the heater controls and all softener panels and buttons; the fault message depends
     * on activeCache's "failures.count", so activeCache must be set first.
     */
    private void setNormalState() {
        modeSpinner.setVisibility(View.VISIBLE);
        targetTemperatureControl.setVisibility(View.VISIBLE);
        noControlMessage.setVisibility(View.INVISIBLE);
        faultsDetectedMessage
                .setVisibility(activeCache.getInt("failures.count") > 0 ? View.VISIBLE
                        : View.INVISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        popupLabel.setVisibility(View.INVISIBLE);

        noSoftenerMessage.setText(R.string.waterheater_device_missing);
        noSoftenerMessage.setVisibility(View.INVISIBLE);
        waterSoftenerStatus.setVisibility(View.VISIBLE);
        popupLabelSoftener.setVisibility(View.INVISIBLE);
        faultsDetectedMessageSoftener.setVisibility(View.INVISIBLE);

        watersoftenersofartoday.setVisibility(View.VISIBLE);
        watersoftenersofartodaytitle.setVisibility(View.VISIBLE);
        watersoftenercurrentrate.setVisibility(View.VISIBLE);
        watersoftenercurrentratetitle.setVisibility(View.VISIBLE);
        watersoftenerdailyaverage.setVisibility(View.VISIBLE);
        watersoftenerdailyaveragetitle.setVisibility(View.VISIBLE);

        buySaltButton.setVisibility(View.VISIBLE);
        resinButton.setVisibility(View.VISIBLE);
        waterSoftenerMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the mode at this spinner position as an interactive state-change command for the
     * current device; for example, position 0 sends the name of WaterHeaterMode.values()[0].
     */
    private void setMode(int selectedItemPosition) {
        executeInteractiveCommand(WaterHeaterStateChangeCommand.class, REQUEST_PUT_MODE,
                WaterHeaterStateChangeCommand.createForMode(currentDeviceId,
                        WaterHeaterMode.values()[selectedItemPosition].name()));
    }

    /**
     * pos indexes deviceList, which processDevices keeps in the same order as the spinner items.
     */
    private void setCurrentController(int pos) {
        // send the id of the newly selected controller
        Bundle command = new Bundle();
        command.putString("id", deviceList.get(pos).getId());

        // Sent with request flag 0; the spinner listener then calls onFocus.
        executeCommand(PutSelectedWaterHeaterControllerCommand.class, 0, command);
    }

    /**
     * Called on every user drag step and button tap; the value is cached under
     * "<deviceId>.temperature" first so updateUi can keep showing it, then sent with the device's
     * current unit.
     */
    private void setTargetTemperature(int targetTemperature) {

        // cache the value
        uiCacheData.putInt(currentDeviceId + "." + "temperature", targetTemperature);
        executeInteractiveCommand(WaterHeaterStateChangeCommand.class, REQUEST_PUT_MODE,
                WaterHeaterStateChangeCommand.createForTargetTemperature(currentDeviceId,
                        targetTemperature, temperatureUnit));
    }

    // -------------------------------------------------------------------------------------------------------------------------|
    // INFO DIALOG CONTENT |
    // -------------------------------------------------------------------------------------------------------------------------|
    @Override
    protected View getInfoDialogContentLayout() {
        // The general help dialog shows only the heater help text.
        String info = getContext().getResources().getString(R.string.waterheater_help);

        return getInfoDialogDefault(info);
    }

    /**
     * Builds the heater fault dialog body. Each failure becomes a line with a bullet, the code and
     * the message; if there is at least one, a summary with model and serial is placed before the
     * help text.
     */
    protected View getInfoDialogContentLayoutFaultWaterHeater() {
        String info = getContext().getResources().getString(R.string.waterheater_help);

        if (activeCache != null) {
            // create the failure list
            StringBuilder failuresString = new StringBuilder();

            // An absent "failures.count" reads as 0, so the list stays empty and only the help
            // text is shown.
            for (int i = 0; i < activeCache.getInt("failures.count"); i++) {
                Bundle failure = activeCache.getBundle("failures." + i);
                String failureString = failure.getString("message");
                String failureCode = failure.getString("code");

                failuresString.append("\u2022 " + failureCode + " " + failureString + "\n");
            }

            if (failuresString.length() > 0) {
                String modelNumber = activeCache.getString("modelNumber");
                String serialNumber = activeCache.getString("serialNumber");

                // An empty or missing model or serial number is replaced by the placeholder
                // string.
                String model = getString(R.string.waterheater_model,
                        TextUtils.isEmpty(modelNumber) ? getString(R.string.waterheater_details_ns)
                                : modelNumber);
                String serial = getString(R.string.waterheater_serial,
                        TextUtils.isEmpty(serialNumber) ? getString(R.string.waterheater_details_ns)
                                : serialNumber);

                info = getString(R.string.waterheater_faults, failuresString.toString(), model,
                        serial)
                        + info;
            }
        }

        return getInfoDialogDefault(info);
    }

    /**
     * Builds the softener fault dialog body. Each failure line is prefixed with "Error" before the
     * code; when there are failures, the softener summary replaces the help text instead of being
     * placed before it.
     */
    protected View getInfoDialogContentLayoutFaultWaterSoftener() {
        String info = getContext().getResources().getString(R.string.waterheater_help);

        if (activeCache != null) {
            // create the failure list
            StringBuilder failuresString = new StringBuilder();

            for (int i = 0; i < activeCache.getInt("failures.count"); i++) {
                Bundle failure = activeCache.getBundle("failures." + i);
                String failureString = failure.getString("message");
                String failureCode = failure.getString("code");

                failuresString.append("\u2022 Error" + failureCode + " " + failureString + "\n");
            }

            if (failuresString.length() > 0) {
                String modelNumber = activeCache.getString("modelNumber");
                String serialNumber = activeCache.getString("serialNumber");

                String model = getString(R.string.watersoftener_model,
                        TextUtils.isEmpty(modelNumber) ? getString(R.string.waterheater_details_ns)
                                : modelNumber);
                String serial = getString(R.string.watersoftener_serial,
                        TextUtils.isEmpty(serialNumber) ? getString(R.string.waterheater_details_ns)
                                : serialNumber);

                info = getString(R.string.watersoftener_faults, failuresString.toString(), model,
                        serial);
            }
        }

        // With a null activeCache or no failures, the dialog shows just the heater help text.
        return getInfoDialogDefault(info);
    }
}
