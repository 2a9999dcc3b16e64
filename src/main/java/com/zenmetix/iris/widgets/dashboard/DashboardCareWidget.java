/*
 * Shows the care alert state: either a triggered banner or an on/off line, chosen from two
 * booleans in each update. The constructor restores both texts from the cache. Every update writes
 * both texts back, including the one that is hidden at that moment.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CareResource;
import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardCareWidget extends AbstractDashboardWidget {

	private TextView careStateLabel;
	private TextView careTriggerMessage;
	private View careTriggerContainer;
	private TextView careStatusLabel;

	/**
	 * The cached texts are restored without changing visibility, so the layout's default
	 * visibility applies until the first update.
	 */
	public DashboardCareWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_care);
		final View view = getView();
		careTriggerContainer = view
				.findViewById(R.id.dashboard_care_triggered_container);
		careTriggerMessage = (TextView) view
				.findViewById(R.id.dashboard_care_triggered_message);
		careStateLabel = (TextView) view
				.findViewById(R.id.dashboard_care_status_label);

		careStateLabel.setText(IrisCache.getDashboardCareStateLabel(context));
		careTriggerMessage.setText(IrisCache
				.getDashboardCareTriggerMessage(context));

		// Show the widget icon when widget icons are enabled.
		if (IrisCache.isShownWidgetsIcon(context)) {
			widgetIcon.setImageLevel(1);
		}

	}

	@Override
	protected void setWidgetData(final Bundle from) {
		// Missing keys read as false, so an empty bundle shows alerts as off with no banner.
		final boolean alarmed = from.getBoolean(CareResource.Properties.ALARMED);
		final boolean enabled = from.getBoolean(CareResource.Properties.ALERTS_ENABLED);

		// The alarmed state takes priority: when it is set, the on/off line is hidden whatever the
		// enabled value is.
		if (alarmed) {
			careStateLabel.setVisibility(View.GONE);
			careTriggerContainer.setVisibility(View.VISIBLE);
			careTriggerMessage.setText(R.string.care_alarm_triggered);
		} else {
			careTriggerContainer.setVisibility(View.GONE);
			careStateLabel.setVisibility(View.VISIBLE);
			careStateLabel.setText(getString(enabled ? R.string.care_alerts_are_set_to_on
					: R.string.care_alerts_are_set_to_off));
		}
		
		IrisCache.setDashboardCareStateLabel(context, 
				careStateLabel.getText().toString());
		// When the widget is not alarmed, the trigger message still holds its last text, and that
		// text is cached again.
		IrisCache.setDashboardCareTriggerMessage(context, 
				careTriggerMessage.getText().toString());
	}

	@Override
	public String getOwnBundleKey() {
		return "CARE";
	}

	@Override
	public String getWidgetName() {
		return "CARE";
	}

	@Override
	protected String getDeviceName() {
		return "Care Pendant";
	}

	@Override
	protected TextView[] getLabels() {
		// careStatusLabel is never looked up in the constructor.
		return new TextView[] { this.careTriggerMessage,
				this.careStateLabel, this.careStatusLabel};
	}
}
