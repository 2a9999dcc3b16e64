/*
 * Shows how many plugs are on and off. The counts are cached and restored on construction, and
 * they are replaced by "--" when data is not OK. Only setWidgetData writes to the cache, so the
 * "--" placeholders are never stored.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardControlWidget extends AbstractDashboardWidget {

	private TextView controlOnLabel;
	private TextView controlOffLabel;
	private TextView controlOnCount;
	private TextView controlOffCount;
	private TextView controlStatusLabel;

	public DashboardControlWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_control);
		final View view = getView();
		controlOnLabel = (TextView) view
				.findViewById(R.id.dashboard_control_on_label);
		controlOffLabel = (TextView) view
				.findViewById(R.id.dashboard_control_off_label);
		controlOnCount = (TextView) view
				.findViewById(R.id.dashboard_control_on_count);
		controlOffCount = (TextView) view
				.findViewById(R.id.dashboard_control_off_count);

		// Only the two counts are restored. The on and off label texts come from the layout.
		controlOnCount.setText(IrisCache
				.getDashboardControlWidgetOnCount(context));
		controlOffCount.setText(IrisCache
				.getDashboardControlWidgetOffCount(context));

		// Show the widget icon when widget icons are enabled.
		if (IrisCache.isShownWidgetsIcon(context)) {
			widgetIcon.setImageLevel(1);
		}

	}

	@Override
	protected String getDeviceName() {
		return "Plug";
	}

	@Override
	protected void setWidgetData(final Bundle from) {
		// Missing keys read as 0, so an empty bundle shows "0" for both counts.
		final int onCount = from.getInt("on");
		final int offCount = from.getInt("off");
		controlOnCount.setText(String.valueOf(onCount));
		controlOffCount.setText(String.valueOf(offCount));

		IrisCache.setDashboardControlWidgetOnCount(context, controlOnCount
				.getText().toString());
		IrisCache.setDashboardControlWidgetOffCount(context, controlOffCount
				.getText().toString());
	}

	/**
	 * The cache is left untouched, so a new instance restores the last good counts rather than
	 * "--".
	 */
	@Override
	protected void setNotOkWidgetData(final Bundle from) {
		controlOffCount.setText("--");
		controlOnCount.setText("--");
	}

	@Override
	public String getOwnBundleKey() {
		return "CONTROL";
	}

	@Override
	public String getWidgetName() {
		return "CONTROL";
	}

	@Override
	protected TextView[] getLabels() {
		// controlStatusLabel is never looked up in the constructor.
		return new TextView[] { this.controlOnLabel, this.controlOffLabel,
				this.controlOnCount, controlOffCount, this.controlStatusLabel };
	}

}
