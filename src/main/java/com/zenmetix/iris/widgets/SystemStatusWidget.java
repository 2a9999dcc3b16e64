/*
 * Shows a system status dialog listing the hub and each device with a status line and a battery
 * icon. onViewCreated binds the views, fills the version line and wires a button that asks for
 * confirmation before opening a web page. deflateBundleData handles each result bundle: it resets
 * the Genie door fields with clearGenieHealthStatus, then rebuilds the list with the hub first,
 * then devices in error, then devices that are OK. Door and light entries are never listed, but
 * door health states from both lists are gathered before any OK row is drawn, and they decide
 * whether a controller row reads "door missing".
 */
package com.zenmetix.iris.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.util.DeviceUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.command.SystemWidgetCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HomeStatusResource;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

public class SystemStatusWidget extends AlertMeWidget {

	private TextView mSystemStatusVersion;
	private LinearLayout mDevicesContainer;
	private LinearLayout mServicesStatus;
	private LinearLayout mDialog;

	private static final int SYSTEM_REQUEST_ID = 401;
	private boolean isGenieDoorMissing;
	/**
	 * Door health states go into the first free slot of 0, 1 and 2; only those three slots are
	 * read or reset, so a fourth door's state is not stored.
	 */
	private String[] healthStateArr = new String[6];
	/**
	 * Parent id of the most recent door seen in the error list; a controller whose DEVICE_ID
	 * matches it can be shown as door missing.
	 */
	private String currentErrorGenieGDODoorID;
	/**
	 * Parent id of the most recent door seen in the OK list, matched against controller ids in the
	 * same way.
	 */
	private String currentOKGenieGDODoorID;
	private String genieGDOController;


	private static final int BATTERY_LEVELS_COUNT = 6;



	public SystemStatusWidget(Context context, String name, String id) {
		super(context, R.layout.dialog_system_status, name, id);

	}

	@Override
	protected void onViewCreated(View view) {
		mSystemStatusVersion = (TextView) view.findViewById(R.id.system_status_version);
		mServicesStatus = (LinearLayout) view.findViewById(R.id.services_status);
		mDialog = (LinearLayout) view.findViewById(R.id.system_status_dialog);
		try {
			// versionName of this app's own package; if the package cannot be found the version
			// line is hidden.
			String ver = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;

			String releaseVersion = getString(R.string.release_version);
			// Extract the numeric version from the version name
			Pattern version_pattern = getVersionPattern();
			Matcher matcher = version_pattern.matcher(ver);

			// The anchored pattern keeps only a leading numeric triple, so "2.4.1-beta" shows as
			// "2.4.1"; a name with no match is shown whole.
			mSystemStatusVersion.setText(getString(R.string.widget_system_status_version, matcher.find() ? matcher.group() : ver, releaseVersion));

		} catch (PackageManager.NameNotFoundException e) {
			mSystemStatusVersion.setVisibility(View.GONE);
		}

		mDevicesContainer = (LinearLayout) view.findViewById(R.id.system_device_states_container);
		mServicesStatus.setVisibility(View.GONE);
		mDialog.setVisibility(View.VISIBLE);

		// The button only opens a confirmation dialog; the browser is launched only from its OK
		// button.
		view.findViewById(R.id.system_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {


				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				builder.setTitle(R.string.widget_common_nav_bar_title);
				builder.setMessage(R.string.widget_system_link_alert_message_british_gas);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.alertme_website)));
						// With this flag the browser activity is cleared from the task if the task
						// is later reset.
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						getContext().startActivity(browserIntent);
					}
				});
				// A null listener means Cancel just dismisses the dialog.
				builder.setNegativeButton(android.R.string.cancel, null);
				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});

	}

	@Override
	protected void deflateBundleData(Bundle bundle, int requestId) {

		// Clearing comes before the null check, so even an empty refresh leaves no door state over
		// from the last bundle.
		clearGenieHealthStatus();


		if (bundle == null) {
			return;
		}

		// Data has arrived, so the device list replaces the placeholder dialog layout.
		mServicesStatus.setVisibility(View.VISIBLE);
		mDialog.setVisibility(View.GONE);

		// Rows are rebuilt from scratch on each refresh; without this they would pile up below the
		// previous ones.
		mDevicesContainer.removeAllViews();
		mDevicesContainer.setVisibility(View.VISIBLE);


		// Get the hub state
		int hubState = bundle.getInt("HUB_STATE");
		String hubUpgrade = bundle.getString("PROPERTY_HUB_UPGRADE");
		String hubQuaterDescription = "";

		// get the Hub description
		if (null != hubUpgrade && getString(R.string.eligible).equals(hubUpgrade.toLowerCase())) {
			hubQuaterDescription = getString(R.string.device_upgrade);
		} else {
			switch (hubState) {
			case 0:
				hubQuaterDescription = getString(R.string.widget_system_link_alert_ok);
				break;
			case 1:
				hubQuaterDescription = getString(R.string.widget_system_hub_state_batteries);
				break;
			case 2:
				hubQuaterDescription = getString(R.string.widget_system_hub_state_gprs);
				break;
			case 3:
				hubQuaterDescription = getString(R.string.widget_system_hub_state_not_connected);
				break;
			case 4:
				hubQuaterDescription = getString(R.string.widget_system_no_hub_installed);
				break;
			case 5:
				hubQuaterDescription = getString(R.string.widget_system_hub_state_upgrading);
				break;
			}
		}

		Drawable hubIcon = getDrawable(DeviceUtils.getDeviceDrawableId("HUB", getContext()));
		// Add the hub first
		if (Build.VERSION.SDK_INT < 11) {

			// On API levels below 11 the static upgrading flag overrides whatever description was
			// chosen above.
			if (WidgetsHostActivity.hubUpgradingStatus == true) {
				hubQuaterDescription = "Upgrade in progress";
			}

			try {
				// A missing HUB_NAME makes toUpperCase throw, and the catch then draws the row
				// with the name "HUB".
				addDeviceView(hubIcon, 0, bundle.getString("HUB_NAME").toUpperCase(), hubQuaterDescription, 0);
			} catch (Exception e) {
				addDeviceView(hubIcon, 0, "HUB", hubQuaterDescription, 0);
			}

		} else {

			// The same fallback is done here with a null check instead of an exception.
			addDeviceView(hubIcon, 0, (bundle.getString("HUB_NAME") != null ? bundle.getString("HUB_NAME") : "HUB").toUpperCase(), hubQuaterDescription, 0);
		}
		// Each count defaults to 0 and indexes nested bundles keyed "deviceErrors.0" up to
		// "deviceErrors.<count-1>".
		int deviceErrors = bundle.getInt("deviceErrors", 0);
		int deviceOks = bundle.getInt("deviceOks", 0);

		// Add Devices in status error
		for (int i = 0; i < deviceErrors; i++) {
			Bundle deviceBundle = bundle.getBundle("deviceErrors." + i);

			int connected = deviceBundle.getInt("DEVICE_CONNECTION_STATE");
			int standalone = deviceBundle.getInt("DEVICE_STANDALONE_STATE");
			String deviceName = deviceBundle.getString("DEVICE_NAME");
			String deviceType = deviceBundle.getString("DEVICE_TYPE");
			String description = ""; // default device description stays blank when no specific state applies to the device
			int batteryLevel = 0;

			// Every filled slot is rechecked after each door. checkHealthState sets or clears the
			// flag each time, so the flag ends up matching the last filled slot. For example, a
			// LockOut door in slot 0 and a door in any other state in slot 1 leave it false.
			if (deviceType.equals("GenieGDODoor")) {

				currentErrorGenieGDODoorID = deviceBundle.getString("DEVICE_PARENTID"); // current Error door id

				if (healthStateArr[0] == null) {

					healthStateArr[0] = deviceBundle.getString("DEVICE_HEALTHSTATE");

				} else if (healthStateArr[1] == null) {

					healthStateArr[1] = deviceBundle.getString("DEVICE_HEALTHSTATE");;

				} else if (healthStateArr[2] == null) {

					healthStateArr[2] = deviceBundle.getString("DEVICE_HEALTHSTATE");;
				}

				if (healthStateArr[0] != null) {

					checkHealthState(healthStateArr[0]);
				}

				if (healthStateArr[1] != null) {

					checkHealthState(healthStateArr[1]);
				}

				if (healthStateArr[2] != null) {

					checkHealthState(healthStateArr[2]);
				}

			}

			// A connection state of 1 means lost contact, and the battery icon is hidden.
			// Otherwise standalone values 1, 2 and 3 pick the low battery, low signal or both
			// texts, and any other value keeps the blank description.
			if (connected == 1) {
				description = getString(R.string.widget_system_device_state_lost_contact);
				batteryLevel = -1;
			} else {
				batteryLevel = getDiscreteBatteryLevel(deviceBundle);
				switch (standalone) {
				case 1:
					description = getString(R.string.widget_system_device_state_low_battery);
					break;
				case 2:
					description = getString(R.string.widget_system_device_state_low_signal);
					break;
				case 3:
					description = getString(R.string.widget_system_device_state_low_battery_and_signal);
					break;
				default:
					break;
				}
			}

			// This only checks to see if the word blind is contained with the
			// device type; blind devices are shown without a battery level.

			Drawable drawable = getDrawable(DeviceUtils.getDeviceDrawableId(deviceBundle.getString("DEVICE_TYPE"), getContext()));

			// The blind check is case-insensitive because the type is lowercased first.
			if (deviceBundle.getString("DEVICE_TYPE").toLowerCase().contains("blind")) {

				deviceName = deviceName.toUpperCase();
				batteryLevel = -1;

				addDeviceView(drawable, 0, deviceName, description, batteryLevel);

			} else if (deviceBundle.getString("DEVICE_TYPE").equals("GenieGDODoor") || deviceBundle.getString("DEVICE_TYPE").equals("UtilitechGDOLight")) {
				// we don't want to add genieGDODoor or UtilitechGDOLight to
				// system status.

			} else {

				addDeviceView(drawable, 0, deviceName.toUpperCase(), description, batteryLevel);
			}

		}

		// OK doors are checked before any controller is drawn, whatever the list order.
		for (int i = 0; i < deviceOks; i++) {
			Bundle deviceBundle = bundle.getBundle("deviceOks." + i);
			// checkHealthOKState can only set the flag, so a missing door found in the error pass
			// stays flagged through this pass.
			if (deviceBundle.getString("DEVICE_TYPE").equals("GenieGDODoor")) {
				currentOKGenieGDODoorID = deviceBundle.getString("DEVICE_PARENTID"); // current OK door id

				if (healthStateArr[0] == null) {

					healthStateArr[0] = deviceBundle.getString("DEVICE_HEALTHSTATE");

				} else if (healthStateArr[1] == null) {

					healthStateArr[1] = deviceBundle.getString("DEVICE_HEALTHSTATE");

				} else if (healthStateArr[2] == null) {

					healthStateArr[2] = deviceBundle.getString("DEVICE_HEALTHSTATE");
				}

				if (healthStateArr[0] != null) {

					checkHealthOKState(healthStateArr[0]);
				}

				if (healthStateArr[1] != null) {

					checkHealthOKState(healthStateArr[1]);
				}

				if (healthStateArr[2] != null) {

					checkHealthOKState(healthStateArr[2]);
				}

			}
		}

		// Add Devices in status Ok
		for (int i = 0; i < deviceOks; i++) {
			Bundle deviceBundle = bundle.getBundle("deviceOks." + i);
			// Blind rows below ignore this value and pass -1 instead.
			int batteryLevel = getDiscreteBatteryLevel(deviceBundle);
			String description = deviceBundle.getString("DEVICE_STATE");
			// An empty or absent state shows the generic OK text; any other state is shown in
			// upper case.
			if (TextUtils.isEmpty(description)) {
				description = getString(R.string.widget_system_device_state_ok);
			} else {
				description = description.toUpperCase();
			}
			String upgrade = deviceBundle.getString("DEVICE_UPGRADE");

			// Both checks compare the lowercased text, so an uppercased "FAULT" still matches a
			// lowercase resource and is swapped for the display string.
			if (getString(R.string.fault).equals(description.toLowerCase())) {

				description = getString(R.string.device_fault);
			}

			if (getString(R.string.recharging).equals(description.toLowerCase())) {

				description = getString(R.string.device_recharging);
			}

			String deviceType = deviceBundle.getString("DEVICE_TYPE");

			// Only the six listed types show upgrade text. An "upgrading" value replaces an
			// "eligible" one because it is checked later.
			if ((deviceType.matches("SmartPlug|Camera|Keypad|Repeater|OrbitHoseEnd|OrbitSprinkler") && upgrade != null) && getString(R.string.eligible).equals(upgrade.toLowerCase())) {
				description = getString(R.string.device_upgrade);
			}

			if ((deviceType.matches("SmartPlug|Camera|Keypad|Repeater|OrbitHoseEnd|OrbitSprinkler") && upgrade != null) && getString(R.string.upgrading).equals(upgrade.toLowerCase())) {

				description = getString(R.string.device_upgradeing);

			}

			String name = deviceBundle.getString("DEVICE_NAME");

			
			Drawable drawable = getDrawable(DeviceUtils.getDeviceDrawableId(deviceBundle.getString("DEVICE_TYPE"), getContext()));

			// The door ids and the flag are fields that clearGenieHealthStatus resets along
			// with the slots at the start of each refresh. A controller shows "door missing"
			// when the flag is set and its DEVICE_ID equals the parent id of the last error door
			// or OK door seen.
			if (deviceType.equals("GenieGDOController")) {

				genieGDOController = deviceBundle.getString("DEVICE_ID"); // get the controller id
				
				// Both branches give the same text; a controller matches if its id equals either
				// the last error door's parent or the last OK door's parent, provided the flag is
				// set.
				if(isGenieDoorMissing && currentErrorGenieGDODoorID != null && currentErrorGenieGDODoorID.equals(genieGDOController)){ // controller is OK but the door under controller is missing or bad
					
					 addDeviceView(drawable, 0, name.toUpperCase(), getString(R.string.widget_system_device_state_door_missing), batteryLevel);
					 
				}else if(isGenieDoorMissing && currentOKGenieGDODoorID != null && currentOKGenieGDODoorID.equals(genieGDOController)){ // controller is OK but the door under controller is missing or bad
					
					 addDeviceView(drawable, 0, name.toUpperCase(), getString(R.string.widget_system_device_state_door_missing), batteryLevel);
					 
				}else { 
					
					 addDeviceView(drawable, 0, name.toUpperCase(), description, batteryLevel);
				}

			}else if (deviceType.toLowerCase().contains("blind")) {
				
				 // Blinds never show a battery level, even when the bundle reports one.
				 addDeviceView(drawable, 0, name.toUpperCase(), description, -1);
			
			}else if (deviceType.equals("GenieGDODoor") || deviceType.equals("UtilitechGDOLight")) {
				// we don't want to add genieGDODoor or UtilitechGDOLight to system status.
				
			}	else {
			
				addDeviceView(drawable, 0, name.toUpperCase(), description, batteryLevel);
				
			}
		}
	}

	/**
	 * Unknown, Paired, NotConfig and LockOut count as a missing door; any other state clears the
	 * flag.
	 */
	private void checkHealthState(String genieState) {

		if (genieState.equals("Unknown") || genieState.equals("Paired") || genieState.equals("NotConfig") || genieState.equals("LockOut")) {

			isGenieDoorMissing = true;

		} else {

			isGenieDoorMissing = false;
		}
	}

	/**
	 * Unlike checkHealthState, this only raises the flag and never clears it.
	 */
	private void checkHealthOKState(String genieOKState) {

		if (genieOKState.equals("Unknown") || genieOKState.equals("Paired") || genieOKState.equals("NotConfig") || genieOKState.equals("LockOut")) {

			isGenieDoorMissing = true;
		}
	}

	/**
	 * Resets the three used slots, the flag and both door ids; genieGDOController is left as it is
	 * because it is reassigned before each read.
	 */
	private void clearGenieHealthStatus() {

		healthStateArr[0] = null;
		healthStateArr[1] = null;
		healthStateArr[2] = null;
		isGenieDoorMissing = false;
		currentErrorGenieGDODoorID = null;
		currentOKGenieGDODoorID = null;

	}

	/**
	 * Get the discrete battery level of a fixture.
	 * 
	 * @param deviceBundle
	 * @return
	 * 		The discrete battery level.
	 */

	private int getDiscreteBatteryLevel(Bundle deviceBundle) {
		// Mains power returns 0. Otherwise the stored level is shifted up by one, so level 2
		// becomes 3, while -1 stays -1 and hides the icon. A missing BATTERY_LEVEL key reads as 0
		// and gives 1.
		int batteryLevel = -1;
		boolean mainsPlug = deviceBundle.getBoolean(HomeStatusResource.MAINS);
		if (mainsPlug) {
			batteryLevel = 0;
		} else {
			int level = deviceBundle.getInt(HomeStatusResource.BATTERY_LEVEL);

			if (level != -1) {
				batteryLevel = level + 1; // Add 1 as mains power is level 0
			}
		}
		return batteryLevel;
	}

	protected Pattern getVersionPattern() {
		// This is protected so a subclass can change which part of versionName is shown.
		return Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+");
	}

	@Override
	protected void updateUiProperty(String key, Bundle bundle, int requestId) {
		
	}

	@Override
	protected void registerCommands() {

		// The periodic command uses SYSTEM_REQUEST_ID, the same id that updateWidget uses for a
		// manual request.
		registerCommand(SystemWidgetCommand.class, 10000, false, new Bundle(), SYSTEM_REQUEST_ID);

		registerBootstrapCommand(SystemWidgetCommand.class, 10000, new Bundle());

	}

	/**
	 * Retrieve the Google Analytics marker for this widget
	 * 
	 * @return The Google Analytics marker
	 */
	@Override
	public String getGoogleAnalyticsMarker() {

		return "system";
	}

	/**
	 * Updates the widget manually with new data
	 */
	@Override
	public void updateWidget() {

		// Fire off Server Request
		Bundle bundle = new Bundle();
		executeCommand(SystemWidgetCommand.class, SYSTEM_REQUEST_ID, bundle);
		// After the manual request is sent, any pending post of mUpdateWidgetRunnable on
		// mOnLoadUpgrade is removed.
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);

	}

	/**
	 * Determines if this widget requires a dialog.
	 * 
	 * @return true if the widget requires a dialog
	 */

	@Override
	public boolean requiresDialog() {

		return true;
	}

	/**
	 * Rows are appended in call order, which gives the hub, error, OK order. Every caller passes 0
	 * for the icon level. A battery of -1 makes the icon INVISIBLE rather than GONE, so the row
	 * keeps its space.
	 */
	private void addDeviceView(Drawable image, int level, String title, String desc, int battery) {

		LayoutInflater li = LayoutInflater.from(getContext());
		View v = li.inflate(R.layout.view_system_device, null);

		// Set the icon
		ImageView icon = (ImageView) v.findViewById(R.id.system_widget_status_icon);
		if (image != null) {
			icon.setImageDrawable(image);
		}
		TextView deviceName = (TextView) v.findViewById(R.id.system_widget_status_name);
		TextView deviceStatus = (TextView) v.findViewById(R.id.system_widget_status_description);
		deviceStatus.setSelected(true);
		icon.setImageLevel(level);
		deviceName.setText(title);
		deviceStatus.setText(desc);
		ImageView batteryImage = (ImageView) v.findViewById(R.id.system_widget_battery_level);
		if (battery != -1) {
			batteryImage.setVisibility(View.VISIBLE);
			batteryImage.setImageLevel(battery);
		} else {
			batteryImage.setVisibility(View.INVISIBLE);
		}
		mDevicesContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

}
