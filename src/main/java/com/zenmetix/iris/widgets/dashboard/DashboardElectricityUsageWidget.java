/*
 * Shows the current electricity usage reading and its unit, both taken from the "rightNow" bundle.
 * The two texts are cached, so the constructor can restore them before fresh data arrives.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.HandyUtils;
import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardElectricityUsageWidget extends AbstractDashboardWidget {

	private TextView usageCountLabel;
	private TextView usageCountSymbol;
	private TextView usageCount;
	private TextView usageStatusLabel;

	/**
	 * usageStatusLabel here is this class's own field and is never looked up.
	 */
	public DashboardElectricityUsageWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_usage);
		final View view = getView();
		usageCount = (TextView) view.findViewById(R.id.dashboard_usage_count);
		usageCountLabel = (TextView) view
				.findViewById(R.id.dashboard_usage_count_label);
		usageCountSymbol = (TextView) view
				.findViewById(R.id.dashboard_usage_count_symbol);

		usageCount.setText(IrisCache
				.getDashboardElectricityUsageCount(context));
		usageCountSymbol.setText(IrisCache
				.getDashboardElectricityUsageCountSymbol(context));

		// Show the widget icon when widget icons are enabled.
		if (IrisCache.isShownWidgetsIcon(context)) {
			widgetIcon.setImageLevel(1);
		}

	}

	@Override
	protected void setWidgetData(final Bundle from) {
		// The label is set on each update, not in the constructor.
		usageCountLabel.setText(R.string.dashboard_usage_count_label);

		final Bundle rightNow = from.getBundle("rightNow");
		// When "rightNow" is absent, both texts keep their current values, which are then written
		// back to the cache unchanged.
		if (null != rightNow) {
			final Object value = rightNow.get("value");
			final String units = rightNow.getString("units");
			// For example, a value of 1.5 with units "kw" shows "1.5" and "KW". An empty value
			// shows "--", and empty units show nothing.
			usageCount
					.setText(HandyUtils.isEmpty(value) ? "--" : value.toString());
			usageCountSymbol.setText(HandyUtils.isEmpty(units) ? ""
					: units.toUpperCase());
		}

		IrisCache.setDashboardElectricityUsageCount(context, usageCount
				.getText().toString());
		IrisCache.setDashboardElectricityUsageCountSymbol(context,
				usageCountSymbol.getText().toString());
	}

	@Override
	public String getOwnBundleKey() {
		return "USAGE";
	}

	@Override
	public String getWidgetName() {
		return "USAGE";
	}

	@Override
	protected String getDeviceName() {
		return "Electricity Meter Reader";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[] { this.usageCount, this.usageCountLabel,
				this.usageCountSymbol, this.usageStatusLabel };
	}
}
