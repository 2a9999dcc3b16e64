/*
 * Shows the number of active cameras with a plural-aware label. Both texts are cached, so the
 * constructor can restore them before fresh data arrives. When the device is missing, the count is
 * cleared and a fixed message is shown and cached instead.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardCameraWidget extends AbstractDashboardWidget {

	private TextView cameraActiveCount;
	private TextView cameraActiveCountLabel;

	/**
	 * Restores both cached texts, and sets the icon to level 1 only when widget icons are enabled.
	 */
	public DashboardCameraWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_camera);
		final View view = getView();
		cameraActiveCount = (TextView) view
				.findViewById(R.id.dashboard_camera_count);
		cameraActiveCountLabel = (TextView) view
				.findViewById(R.id.dashboard_camera_count_label);

		cameraActiveCount.setText(IrisCache
				.getDashboardCameraActiveCount(context));
		cameraActiveCountLabel.setText(IrisCache
				.getDashboardCameraActiveCountLabel(context));

		// Show the widget icon when widget icons are enabled.
		if (IrisCache.isShownWidgetsIcon(context)) {
			widgetIcon.setImageLevel(1);
		}

	}

	@Override
	protected String getDeviceName() {
		return "Camera";
	}

	@Override
	protected void setWidgetData(final Bundle from) {
		// A missing key reads as 0, which displays "0" with the plural form chosen for zero.
		int activeCameras = from.getInt("activeCameras");
		cameraActiveCount.setText(String.valueOf(activeCameras));
		// The quantity string picks the form for the count, so 1 and 3 can get different wording.
		cameraActiveCountLabel.setText(getContext().getResources()
				.getQuantityString(R.plurals.dashboard_camera_count_label,
						activeCameras));

		// The cache gets the displayed strings, not the raw integer.
		IrisCache.setDashboardCameraActiveCount(context, cameraActiveCount
				.getText().toString());
		IrisCache.setDashboardCameraActiveCountLabel(context,
				cameraActiveCountLabel.getText().toString());
	}

	/**
	 * Writes the same fixed English text to both the view and the cache, so a new instance created
	 * from the cache also shows it.
	 */
	@Override
	protected void setDeviceMissingWidgetData(final Bundle from) {
		cameraActiveCount.setText("");
		cameraActiveCountLabel.setText("No active cameras");

		IrisCache.setDashboardCameraActiveCount(context, "");
		IrisCache.setDashboardCameraActiveCountLabel(context,
				"No active cameras");
	}

	@Override
	public String getOwnBundleKey() {
		return "CAMERA";
	}

	@Override
	public String getWidgetName() {
		return "CAMERA";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[] { this.cameraActiveCount,
				this.cameraActiveCountLabel };
	}

}
