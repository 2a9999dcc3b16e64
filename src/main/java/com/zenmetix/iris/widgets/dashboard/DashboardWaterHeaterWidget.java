/*
 * Renders a dashboard tile that shows either a water heater or a water softener, filled from a
 * dashboard Bundle. The constructor looks up the child views once and starts with the heater panel
 * showing. setWidgetData takes one of two paths. In test-drive mode it reads heater fields from
 * the top-level bundle, or shows fixed softener values when
 * WaterHeaterWidget.waterSoftenerSelected is set. Otherwise it reads the "WATER_HEATER" sub-bundle
 * and falls back to "WATER_SOFTENER" when that is absent. The heater display first maps hot water
 * level and heating state to an icon level, then lets the health state override icon and text.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;
import com.zenmetix.iris.widgets.WaterHeaterWidget;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterDeviceState;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterHealthState;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterHeaterHotWaterLevel;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource.WaterSoftenerHealthState;

import uk.co.galdanor.alertme.AlertMeApplication;

public class DashboardWaterHeaterWidget extends AbstractDashboardWidget {
	/**
	 * Public static, so it is shared by every instance; set true on a fault health state or a
	 * non-empty failures bundle and false on grid-disabled, while other outcomes leave the
	 * previous value in place.
	 */
	public static boolean isWaterHeaterFault = false;

	private RelativeLayout waterHeaterView;
	private RelativeLayout waterSoftenerView;

	private TextView waterheaterState;
	private TextView waterheaterHotWaterLevel;
	private ImageView waterheaterStatusIcon;

	private TextView softenerOperationalState;
	private TextView softenerSaltLevel;
	private ImageView softenerStatusIcon;
	private ImageView softenerStatusRechargeIcon;

	/**
	 * These strings persist across calls, so a later call that skips an update still shows the
	 * earlier text.
	 */
	private String softenerOperationalStateText;
	private String softenerSaltLevelText;

	public DashboardWaterHeaterWidget(Context context, DashboardWidget dashboardWidget) {
		super(context, dashboardWidget, R.layout.dashboard_widget_waterheater);
		View view = getView();

		waterHeaterView = (RelativeLayout) view.findViewById(R.id.dashboard_waterheater);
		waterSoftenerView = (RelativeLayout) view.findViewById(R.id.dashboard_watersoftener);

		waterheaterState = (TextView) view.findViewById(R.id.dashboard_waterheater_state);
		waterheaterHotWaterLevel = (TextView) view.findViewById(R.id.dashboard_waterheater_hot_water_level);
		waterheaterStatusIcon = (ImageView) view.findViewById(R.id.dashboard_waterheater_status_icon);

		softenerOperationalState = (TextView) view.findViewById(R.id.dashboard_softener_operational_status);
		softenerSaltLevel = (TextView) view.findViewById(R.id.dashboard_softener_salt_level);
		softenerStatusIcon = (ImageView) view.findViewById(R.id.dashboard_softener_status_icon);
		softenerStatusRechargeIcon = (ImageView) view.findViewById(R.id.dashboard_softener_status_resharge_icon);

        // Default layout until setWidgetData chooses a panel: heater shown, softener removed from
        // layout.
        waterHeaterView.setVisibility(View.VISIBLE);
        waterSoftenerView.setVisibility(View.GONE);
	}

	@Override
	protected void setWidgetData(Bundle dashboardData) {
		Bundle bundle = dashboardData.getBundle("WATER_HEATER");
		Bundle softenerBundle = dashboardData.getBundle("WATER_SOFTENER");
		// Test-drive data keeps heater fields in dashboardData itself, not in the "WATER_HEATER"
		// sub-bundle.
		if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
			
			// Fixed sample: salt OK with level 5 and icon level 5; no softener health state is
			// read.
			if (WaterHeaterWidget.waterSoftenerSelected)
			{
				waterHeaterView.setVisibility(View.GONE);
				waterSoftenerView.setVisibility(View.VISIBLE);
				softenerSaltLevel.setVisibility(View.VISIBLE);
				
				softenerOperationalState.setText(getContext().getString(R.string.dashboard_softeners_ok));
				softenerSaltLevel.setText( getContext().getString(R.string.dashboard_softener_salt_ok)+" (5)");
				softenerStatusIcon.setImageLevel(5);
			}else{
			waterHeaterView.setVisibility(View.VISIBLE);
	        waterSoftenerView.setVisibility(View.GONE);
			// Enum valueOf throws if "healthState" is missing or not an exact constant name, so
			// the bundle must carry it.
			WaterHeaterHealthState waterHeaterHealthState = WaterHeaterHealthState.valueOf(dashboardData.getString("healthState"));
			Bundle failures = dashboardData.getBundle("failures");

			// Searching means the device is not found, so deviceState and hotWaterLevel are not
			// parsed on this path.
			if (WaterHeaterHealthState.HEALTH_STATE_SEARCHING.equals(waterHeaterHealthState)) {
				waterheaterStatusIcon.setImageLevel(0);
				waterheaterState.setText(getContext().getString(R.string.dashboard_status_device_missing));
				waterheaterHotWaterLevel.setText("");
			} else {
				WaterHeaterDeviceState deviceState = WaterHeaterDeviceState.valueOf(dashboardData.getString("deviceState"));
				WaterHeaterHotWaterLevel hotWaterLevel = WaterHeaterHotWaterLevel.valueOf(dashboardData
						.getString("hotWaterLevel"));
				int iconLevel = 0;

				boolean heatingState = WaterHeaterDeviceState.HEATING.equals(deviceState);
				// Icon level mapping: LOW and heating gives 1, LOW and idle gives 4, MEDIUM or
				// HIGH and heating gives 3, otherwise 6; any other level leaves 0 and the previous
				// level text.
				switch (hotWaterLevel) {
				case LOW:
					if (heatingState) {
						iconLevel = 1;
						waterheaterHotWaterLevel.setText(R.string.waterheater_hot_water_limited);
					} else {
						iconLevel = 4;
						waterheaterHotWaterLevel.setText(R.string.waterheater_low_target);
					}
					break;
				case MEDIUM:
				case HIGH:
					waterheaterHotWaterLevel.setText(R.string.waterheater_hot_water_available);
					if (heatingState) {
						iconLevel = 3;
					} else {
						iconLevel = 6;
					}
					break;
				}
				// Set before the health switch so grid-disabled (7) and fault (0) can overwrite
				// it.
				waterheaterStatusIcon.setImageLevel(iconLevel);

				int targetTemperature = dashboardData.getInt("targetTemperature");

				// Example: HIGH, HEATING, target 55, non-fault health and no failures gives icon
				// 3, the heating text with "55°" and a visible level label.
				switch (waterHeaterHealthState) {
				case HEALTH_STATE_GRID_DISABLED:
					isWaterHeaterFault = false;
					waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_grid_disabled));
					waterheaterStatusIcon.setImageLevel(7);
					waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
					break;
				case HEALTH_STATE_FAULT:
					isWaterHeaterFault = true;
					waterheaterStatusIcon.setImageLevel(0);
					waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_faults_detected));
					waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
					break;
				default:
					// The test-drive check short-circuits, so failures is not read here while it
					// still returns true.
					if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive() ||  failures.size() == 0) {
						waterheaterState.setText(
								heatingState ? getContext().getString(R.string.dashboard_waterheater_heating, 
										String.valueOf(targetTemperature) + "°") : "");
						waterheaterHotWaterLevel.setVisibility(View.VISIBLE);
					} else {
						isWaterHeaterFault = true;
						waterheaterStatusIcon.setImageLevel(iconLevel);
						waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_faults_detected));
						waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			}
		}
		else
		{

			// Live data: the heater sub-bundle wins over the softener one; when both are null
			// nothing is changed.
			if (bundle != null) {
			    waterHeaterView.setVisibility(View.VISIBLE);
			    waterSoftenerView.setVisibility(View.GONE);
				WaterHeaterHealthState waterHeaterHealthState = WaterHeaterHealthState.valueOf(bundle.getString("healthState"));
				// Must be present whenever the health state is not searching, grid-disabled or
				// fault, because size() is called on it below.
				Bundle failures = bundle.getBundle("failures");
				if (WaterHeaterHealthState.HEALTH_STATE_SEARCHING.equals(waterHeaterHealthState)) {
					waterheaterStatusIcon.setImageLevel(0);
					waterheaterState.setText(getContext().getString(
							R.string.dashboard_status_device_missing));
					waterheaterHotWaterLevel.setText("");
				} else {
					WaterHeaterDeviceState deviceState = WaterHeaterDeviceState.valueOf(bundle.getString("deviceState"));
					WaterHeaterHotWaterLevel hotWaterLevel = WaterHeaterHotWaterLevel.valueOf(bundle.getString("hotWaterLevel"));
					int iconLevel = 0;

					boolean heatingState = WaterHeaterDeviceState.HEATING.equals(deviceState);
					switch (hotWaterLevel) {
					case LOW:
						if (heatingState) {
							iconLevel = 1;
							waterheaterHotWaterLevel.setText(R.string.waterheater_hot_water_limited);
						} else {
							iconLevel = 4;
							waterheaterHotWaterLevel.setText(R.string.waterheater_low_target);
						}
						break;
					case MEDIUM:
					case HIGH:
						waterheaterHotWaterLevel.setText(R.string.waterheater_hot_water_available);
						if (heatingState) {
							iconLevel = 3;
						} else {
							iconLevel = 6;
						}
						break;
					}
					waterheaterStatusIcon.setImageLevel(iconLevel);

					int targetTemperature = bundle.getInt("targetTemperature");

					switch (waterHeaterHealthState) {
					case HEALTH_STATE_GRID_DISABLED:
					    isWaterHeaterFault = false;
						waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_grid_disabled));
						waterheaterStatusIcon.setImageLevel(7);
						waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
						break;
					case HEALTH_STATE_FAULT:
					    isWaterHeaterFault = true;
						waterheaterStatusIcon.setImageLevel(0);
						waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_faults_detected));
						waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
						break;
					default:
						// A non-empty failures bundle is shown as a fault even when the health
						// state itself is not FAULT.
						if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive() ||  failures.size() == 0) {
							waterheaterState.setText(
									heatingState ? getContext().getString(R.string.dashboard_waterheater_heating, 
											String.valueOf(targetTemperature) + "°") : "");
							waterheaterHotWaterLevel.setVisibility(View.VISIBLE);
						} else {
						    isWaterHeaterFault = true;
							waterheaterStatusIcon.setImageLevel(iconLevel);
							waterheaterState.setText(getContext().getString(R.string.dashboard_waterheater_faults_detected));
							waterheaterHotWaterLevel.setVisibility(View.INVISIBLE);
						}
						break;
					}
				}
			} else if (softenerBundle != null) {
			    waterHeaterView.setVisibility(View.GONE);
			    waterSoftenerView.setVisibility(View.VISIBLE);

				softenerSaltLevel.setVisibility(View.VISIBLE);

				String saltLevelString = softenerBundle.getString("saltLevel");

				// Any value ending in "OFF" sets icon level 9 on both icons, without parsing a
				// number.
				if (saltLevelString != null && saltLevelString.endsWith("OFF")) {
					softenerSaltLevelText = getContext().getString(R.string.dashboard_softener_salt_off);
					softenerStatusIcon.setImageLevel(9);
					softenerStatusRechargeIcon.setImageLevel(9);
				} else if (saltLevelString != null) {
					// For example, "L5" parses to 5. A non-numeric value leaves the previous text and icons.
					int saltlevel;
					try {
						saltlevel = Integer.parseInt(saltLevelString.replace("L", ""));
					} catch (NumberFormatException e) {
						saltlevel = -1;
					}
					// Ranges: 3 to 8 shows the OK text, 1 to 2 the add-salt text, 0 the no-salt
					// text. The number shown is the string with every "L" removed, so "L2" shows
					// "(2)". A level above 8, a negative one or -1 from a parse failure matches
					// none of the ranges.
					if (3 <= saltlevel && saltlevel <= 8) {
						softenerSaltLevelText = getContext().getString(R.string.dashboard_softener_salt_ok) + " (" + saltLevelString.replace("L", "") + ")";
						softenerStatusIcon.setImageLevel(saltlevel);
						softenerStatusRechargeIcon.setImageLevel(saltlevel);
					}
					if (1 <= saltlevel && saltlevel <= 2) {
						softenerSaltLevelText = getContext().getString(R.string.dashboard_softener_salt_add) + " (" + saltLevelString.replace("L", "") + ")";
						softenerStatusIcon.setImageLevel(saltlevel);
						softenerStatusRechargeIcon.setImageLevel(saltlevel);
					}
					if (saltlevel == 0) {
						softenerSaltLevelText = getContext().getString(R.string.dashboard_softener_salt_no) + " (" + saltLevelString.replace("L", "") + ")";
						softenerStatusIcon.setImageLevel(saltlevel);
						softenerStatusRechargeIcon.setImageLevel(saltlevel);
					}
				}

				softenerOperationalState.setVisibility(View.VISIBLE);

				// Writes the operational text from the previous call; the health switch below
				// replaces it for each case it handles.
				softenerOperationalState.setText(softenerOperationalStateText);
				softenerSaltLevel.setText(softenerSaltLevelText);

				WaterSoftenerHealthState waterSoftenerHealthState = WaterSoftenerHealthState.valueOf(softenerBundle
						.getString("healthState"));
				// Runs after the salt-level block, so FAULT's icon level 9 overrides the salt icon
				// level. RECHARGING swaps which of the two icons is visible. SEARCHING hides only
				// the salt label and leaves the icons as they were.
				switch (waterSoftenerHealthState) {
				case HEALTH_STATE_SEARCHING:
					softenerOperationalStateText = getContext().getString(R.string.dashboard_softeners_device_missing);
					softenerSaltLevel.setVisibility(View.INVISIBLE);

					softenerOperationalState.setText(softenerOperationalStateText);
					break;
				case HEALTH_STATE_FAULT:
					softenerStatusIcon.setVisibility(View.VISIBLE);
					softenerStatusRechargeIcon.setVisibility(View.INVISIBLE);

					softenerSaltLevel.setVisibility(View.INVISIBLE);
					softenerOperationalStateText = getContext().getString(R.string.dashboard_waterheater_faults_detected);

					softenerOperationalState.setText(softenerOperationalStateText);
					softenerStatusIcon.setImageLevel(9);
					break;
				case HEALTH_STATE_OPERATIONAL:
					softenerStatusIcon.setVisibility(View.VISIBLE);
					softenerStatusRechargeIcon.setVisibility(View.INVISIBLE);

					softenerOperationalStateText = getContext().getString(R.string.dashboard_softeners_ok);
					softenerOperationalState.setText(softenerOperationalStateText);
					break;
				case HEALTH_STATE_RECHARGING:
					softenerStatusIcon.setVisibility(View.INVISIBLE);
					softenerStatusRechargeIcon.setVisibility(View.VISIBLE);

					softenerOperationalStateText = getContext().getString(R.string.dashboard_softeners_recharging);
					softenerOperationalState.setText(softenerOperationalStateText);
					break;
				}
			}
		}
	}

	@Override
	protected void setDeviceMissingStatus() {
		softenerSaltLevel.setText(R.string.dashboard_softeners_device_missing);
		softenerOperationalState.setVisibility(View.INVISIBLE);

		softenerStatusIcon.setImageLevel(9);

		if (widgetIcon != null) {
			widgetIcon.setImageLevel(1);
		}

		if (usageStatusLabel != null) {
			usageStatusLabel.setVisibility(View.VISIBLE);
			usageStatusLabel.setText("");
		}
		
		setLabelsColor(getLabels(), getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
		
		if (widgetLabel != null) {
			widgetLabel.setTextColor(getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
		}
		
		// getWidgetName here always returns "WATER", so only the button's presence decides this.
		if (getWidgetName() != null && usageMoreButton != null) {
			usageMoreButton.setTag(false);
			usageMoreButton.setOnClickListener(widgetMoreButtonClickListener);
		}

		waterheaterStatusIcon.setImageLevel(0);
		waterheaterHotWaterLevel.setText("");
		waterheaterState.setText("");
	}

	@Override
	public String getOwnBundleKey() {
		// Setwidgetdata reads the "WATER_HEATER" and "WATER_SOFTENER" entries out of whatever
		// bundle it is given.
		return "WATER";
	}

	@Override
	public String getWidgetName() {
		return "WATER";
	}

	@Override
	public void setNoDataStatus() {
		// Collapses the tile to zero width and height instead of showing placeholder text.
		getView().setLayoutParams(new ViewGroup.LayoutParams(0, 0));
	}
}
