/*
 * Shows how many keyfobs are at home. The constructor fills the count and label from cached
 * strings, so the last values appear before fresh data arrives. setWidgetData updates them from
 * the bundle and writes the displayed text back to that cache. A "NO_DATA" status shows "--" and
 * is not cached.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardWhoAtHomeWidget extends AbstractDashboardWidget {
	private TextView atHomeNowCount;
	private TextView atHomeNowCountLabel;
	private TextView atHomeNowStatusLabel;

	public DashboardWhoAtHomeWidget(Context context, DashboardWidget dashboardWidget) {
		super(context, dashboardWidget, R.layout.dashboard_widget_info_at_home_now);

		View view = getView();

		atHomeNowCount = (TextView) view.findViewById(R.id.dashboard_at_home_now_count);
		atHomeNowCountLabel = (TextView) view.findViewById(R.id.dashboard_at_home_now_count_label);

		atHomeNowCount.setText(IrisCache.getDashboardWhoAtHomeNowCount(context));
		atHomeNowCountLabel.setText(IrisCache.getDashboardWhoAtHomeNowCountLabel(context));
	}

	@Override
	protected void setWidgetData(Bundle dashboardData) {
		String status = dashboardData.getString("status");
		if ("NO_DATA".equals(status)) {
			atHomeNowCount.setText("--");
			atHomeNowCountLabel.setText(getContext().getResources().getQuantityString(
					R.plurals.dashboard_at_home_now_count_label, 2));
			widgetIcon.setImageLevel(1);
		} else {
			// Bundle.getInt returns 0 for a missing key, which shows the "no one" text.
			int keyfobsAtHome = dashboardData.getInt("keyfobsAtHome");
			// Zero leaves the count blank and puts the whole message in the label.
			if (keyfobsAtHome == 0) {
				atHomeNowCount.setText("");
				atHomeNowCountLabel.setText(getContext().getString(R.string.widget_presence_status_no_one));
			} else {
				atHomeNowCount.setText(String.valueOf(keyfobsAtHome));
				atHomeNowCountLabel.setText(getContext().getResources().getQuantityString(
						R.plurals.dashboard_at_home_now_count_label,
						keyfobsAtHome));
			}
			//cache dashboard data
			IrisCache.setDashboardWhoAtHomeNowCount(context, atHomeNowCount.getText().toString());
			// Caches the text exactly as displayed, including the empty count for zero.
			IrisCache.setDashboardWhoAtHomeNowCountLabel(context, atHomeNowCountLabel.getText().toString());
			if (IrisCache.isShownWidgetsIcon(context)) {
				widgetIcon.setImageLevel(1);
			}
		}
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[] { atHomeNowCount, atHomeNowCountLabel, atHomeNowStatusLabel };
	}

	@Override
	protected String getDeviceName() {
		// Device name this widget reports when no keyfob data is available.
		return "Keyfob";
	}

	@Override
	public String getOwnBundleKey() {
		return "PRESENCE";
	}

	@Override
	public String getWidgetName() {
		return "PRESENCE";
	}
}
