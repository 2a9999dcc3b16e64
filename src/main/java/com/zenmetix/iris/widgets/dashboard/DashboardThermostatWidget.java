/*
 * Shows a thermostat's current temperature and target setpoints on a dashboard tile. The
 * constructor inflates the thermostat layout through the superclass, finds its views and fills
 * them with the last texts stored in IrisCache. setWidgetData then takes a Bundle of readings and
 * formats the target by climate mode. It switches between the normal view and a single "off" line
 * according to ClimateWidget.isOn, and writes the displayed texts back to IrisCache so the next
 * instance starts with them.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.ClimateWidget;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardThermostatWidget extends AbstractDashboardWidget {

	private TextView thermostatNow;
	private TextView thermostatTarget;

	private TextView thermostatNowLabel;
	private TextView thermostatTargetLabel;

	private TextView thermostatStatusLabel;
	private TextView thermostatOffLabel;

	private TextView thermostatNowOff;

	private ImageView thermostatDivider;

	public DashboardThermostatWidget(Context context, DashboardWidget widget) {
		super(context, widget, R.layout.dashboard_widget_info_thermostat);

		thermostatNow = (TextView) getView().findViewById(R.id.dashboard_thermostat_now);
		thermostatTarget = (TextView) getView().findViewById(R.id.dashboard_thermostat_target);

		thermostatNowLabel = (TextView) getView().findViewById(R.id.dashboard_thermostat_now_label);
		thermostatTargetLabel = (TextView) getView().findViewById(R.id.dashboard_thermostat_target_label);

		thermostatTarget = (TextView) getView().findViewById(R.id.dashboard_thermostat_target);

		thermostatDivider = (ImageView) getView().findViewById(R.id.dashboard_thermostat_divider);

		thermostatNowOff = (TextView) getView().findViewById(R.id.dashboard_thermostat_nowoff);

		// Restores the texts cached at the end of setWidgetData, so the tile shows the last known
		// values before any fresh bundle arrives.
		thermostatNow.setText(IrisCache.getDashboardThermostatNow(context));
		thermostatTarget.setText(IrisCache.getDashboardThermostatTarget(context));

		// widgetIcon comes from the superclass; image level 1 is chosen only when the cached flag
		// is set, otherwise the icon keeps its default level.
		if (IrisCache.isShownWidgetsIcon(context))
			widgetIcon.setImageLevel(1);

	}

	@Override
	protected String getDeviceName() {
		return "Thermostat";
	}

	@Override
	protected void setWidgetData(Bundle bundle) {

		// Bundle.getInt returns 0 for a missing key, so absent readings show as 0° rather than
		// failing.
		double nowTemperature = bundle.getInt("currentTemperature");
		int targetHeatingTemperature = bundle.getInt("heatTargetTemperature");
		int targetCoolingTemperature = bundle.getInt("coolTargetTemperature");
		String climateMode = bundle.getString("mode");

		ClimateResource.ClimateMode mode = ClimateResource.ClimateMode.getMode(climateMode);

		// Stays "--" when the mode is none of COOL, CLIMATE or HEAT.
		String temperatureString = "--";

		switch (mode) {
			case COOL:
				temperatureString = targetCoolingTemperature + "°";
				break;
			case CLIMATE:
				// Heating setpoint comes first: heat 68 and cool 75 give "68°/75°".
				temperatureString = targetHeatingTemperature + "°" + "/" + targetCoolingTemperature + "°";
				break;
			case HEAT:
				temperatureString = targetHeatingTemperature + "°";
				break;
		}

		thermostatNow.setText(Math.round(nowTemperature) + "°");

		// The on/off state comes from a static field on ClimateWidget, not from the bundle.
		if (ClimateWidget.isOn == false) {
			thermostatNow.setVisibility(View.GONE);

			thermostatTarget.setVisibility(View.GONE);
			thermostatTargetLabel.setVisibility(View.GONE);

			thermostatNowLabel.setVisibility(View.GONE);

			thermostatDivider.setVisibility(View.GONE);

			thermostatNowOff.setVisibility(View.VISIBLE);
			// A currentTemperature of 72 gives "Thermostat is OFF, 72°F Now".
			thermostatNowOff.setText("Thermostat is OFF, " + Math.round(nowTemperature) + "°F Now");
		} else {
			thermostatNow.setVisibility(View.VISIBLE);

			thermostatTarget.setVisibility(View.VISIBLE);
			thermostatTargetLabel.setVisibility(View.VISIBLE);

			thermostatNowLabel.setVisibility(View.VISIBLE);

			thermostatDivider.setVisibility(View.VISIBLE);

			thermostatNowOff.setVisibility(View.GONE);

			thermostatTarget.setText(temperatureString);
			thermostatNow.setText(Math.round(nowTemperature) + "°");
		}

		// In the off branch the target view keeps its earlier text, so that older target is what
		// gets cached.
		IrisCache.setDashboardThermostatNow(context, thermostatNow.getText().toString());
		IrisCache.setDashboardThermostatTarget(context, thermostatTarget.getText().toString());

	}

	@Override
	protected void setThermostatMissing() {

	}

	@Override
	public String getOwnBundleKey() {
		return "THERMOSTAT";
	}

	@Override
	public String getWidgetName() {
		return "THERMOSTAT";
	}

	@Override
	protected TextView[] getLabels() {
		final TextView[] labels = { thermostatNowLabel, thermostatTargetLabel, thermostatNow, thermostatTarget, thermostatStatusLabel,
				thermostatOffLabel };

		return labels;
	}
}
