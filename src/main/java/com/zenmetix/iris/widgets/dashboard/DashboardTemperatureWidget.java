/*
 * Shows the inside and outside temperatures and an optional weather icon. The constructor restores
 * the two temperature texts from IrisCache. setWidgetData formats new readings with a degree sign,
 * shows "--°" for a missing reading, resolves the icon by name to a drawable, and saves the
 * temperature texts back to the cache. The icon is not cached.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardTemperatureWidget extends AbstractDashboardWidget {

	private TextView temperatureOutsideLabel;
	private TextView temperatureOutside;

	private TextView temperatureInsideLabel;
	private TextView temperatureInside;

	private TextView temperatureStatusLabel;

	private ImageView temperatureWeatherIcon;

	/**
	 * Resource prefix prepended to the weather icon name from the data to form a drawable resource
	 * name.
	 */
	private final String WEATHER_RES_PREF;

	public DashboardTemperatureWidget(final Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_temperature);
		final View view = this.getView();

		this.temperatureOutsideLabel = (TextView) view.findViewById(R.id.dashboard_temperature_outside_label);
		this.temperatureOutside = (TextView) view.findViewById(R.id.dashboard_temperature_outside);

		this.temperatureInsideLabel = (TextView) view.findViewById(R.id.dashboard_temperature_inside_label);
		this.temperatureInside = (TextView) view.findViewById(R.id.dashboard_temperature_inside);

		this.temperatureWeatherIcon = (ImageView) view.findViewById(R.id.dashboard_temperature_weather_icon);

		this.WEATHER_RES_PREF = context.getString(R.string.dashboard_weather_resource_prefix);

		// Populate labels from cache
		this.temperatureInside.setText(IrisCache.getDashboardTemperatureInside(context));
		this.temperatureOutside.setText(IrisCache.getDashboardTemperatureOutside(context));

		if(IrisCache.isShownWidgetsIcon(context)) {
			super.widgetIcon.setImageLevel(1);
		}	
		
	}

	@Override
	protected String getDeviceName() {
		return "Thermostat";
	}

	@Override
	protected void setWidgetData(Bundle widgetData) {

		// A missing key returns this sentinel, so a reading exactly equal to Integer.MIN_VALUE
		// would also show as unavailable; e.g. outside=12 shows "12°" and no "outside" key shows
		// "--°".
		final int TEMP_NOT_AVAILABLE = Integer.MIN_VALUE;

		int intTempOutside = widgetData.getInt("outside", TEMP_NOT_AVAILABLE);
		int intTempInside = widgetData.getInt("inside", TEMP_NOT_AVAILABLE);

		if (intTempOutside != TEMP_NOT_AVAILABLE) {
			this.temperatureOutside.setText(intTempOutside + "\u00B0");
		} else {
			this.temperatureOutside.setText("--" + "\u00B0");
		}

		if (intTempInside != TEMP_NOT_AVAILABLE) {
			this.temperatureInside.setText(intTempInside + "\u00B0");
		} else {
			this.temperatureInside.setText("--" + "\u00B0");
		}

		// Set up the weather icon.
		this.temperatureWeatherIcon.setVisibility(View.GONE);

		String weatherIconName = widgetData.getString("weatherIcon");
		if (weatherIconName != null) {
			// The name is lowercased and trimmed before the prefix is added, e.g. " Sunny "
			// becomes the prefix followed by "sunny".
			weatherIconName = this.WEATHER_RES_PREF + weatherIconName.toLowerCase().trim();
			// getIdentifier returns 0 when no drawable of that name exists in
			// AlertMeApplication.PACKAGE, which keeps the icon hidden.
			int resid = this.getContext().getResources().getIdentifier(weatherIconName, "drawable", AlertMeApplication.PACKAGE);
			if (resid != 0) {
				this.temperatureWeatherIcon.setVisibility(View.VISIBLE);
				this.temperatureWeatherIcon.setImageResource(resid);
			} else {
				this.temperatureWeatherIcon.setVisibility(View.GONE);
			}
		}

		// Only the two temperature texts are cached; the icon is resolved again on each update.
		IrisCache.setDashboardTemperatureInside(context, this.temperatureInside.getText().toString());
		IrisCache.setDashboardTemperatureOutside(context, this.temperatureOutside.getText().toString());
	}

	@Override
	public String getOwnBundleKey() {
		return "TEMPERATURE";
	}

	@Override
	public String getWidgetName() {
		return "TEMPERATURE";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[]{temperatureOutsideLabel, temperatureOutside,
				temperatureInsideLabel, temperatureInside, temperatureStatusLabel};
	}

}
