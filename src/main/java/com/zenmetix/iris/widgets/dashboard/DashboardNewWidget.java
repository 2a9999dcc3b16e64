/*
 * Builds a banner widget, keyed IRIS_SHUTDOWN_BANNER, that reads no bundle data of its own. Its
 * root view is sized 0 by 0 both at construction and in setNoDataStatus, which hides it.
 * setIris2StatusOK switches it to wrap-content size, which shows it. The constructor also applies
 * a font from the app assets to both labels and dims the status label.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

public class DashboardNewWidget extends AbstractDashboardWidget {

	private TextView dashboardLabel;
	private TextView statusLabel;
	public DashboardNewWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_new);

		final View view = this.getView();
		//XXX: Temporary solution -- set width and height of dashboard widget to 0, so it's not visible
		view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		this.dashboardLabel = (TextView) view.findViewById(R.id.dashboard_newlabel);
		this.statusLabel = (TextView) view.findViewById(R.id.dashboard_state_label);

		// The typeface is loaded from the assets on each construction and is shared by both
		// labels.
		Typeface avenirNextFont = Typeface.createFromAsset(getContext().getAssets(), "font/avenir_next.ttc");
		this.dashboardLabel.setTypeface(avenirNextFont);
		this.dashboardLabel.setTypeface(avenirNextFont, Typeface.NORMAL);


		// View.setAlpha exists only from API level 11, hence the SDK_INT > 10 guards; the later
		// call wins, so the status label ends at 0.6 alpha.
		if (Build.VERSION.SDK_INT > 10)
			this.statusLabel.setAlpha(1f);
		this.statusLabel.setTypeface(avenirNextFont);
		this.statusLabel.setTypeface(avenirNextFont, Typeface.NORMAL);
		if (Build.VERSION.SDK_INT > 10)
			this.statusLabel.setAlpha(0.6f);

		this.statusLabel.setText(R.string.dashboard_new_text);

	}

	@Override
	protected void setWidgetData(Bundle widgetData) {

	}

	@Override
	protected String getDeviceName() {
		return "IRIS_SHUTDOWN_BANNER";
	}

	@Override
	public String getOwnBundleKey() {
		return "IRIS_SHUTDOWN_BANNER";
	}

	@Override
	public String getWidgetName() {
		return "IRIS_SHUTDOWN_BANNER";
	}

	@Override
	public void setNoDataStatus(){
		this.getView().setLayoutParams(new ViewGroup.LayoutParams(0, 0));//XXX: Temporary solution
	}

	@Override
	public void setIris2StatusOK(){
		this.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
