/*
 * Shows a pet door's mode as one status line. The constructor restores the last text from
 * IrisCache. setWidgetData reads a nested "petdoors" bundle, uses only the entry under key "0",
 * chooses a string resource for the mode and saves the resulting text back to the cache.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardPetdoorsWidget extends AbstractDashboardWidget {

	/**
	 * Field initializers run after the super constructor returns, so getView() already holds the
	 * inflated layout when this lookup runs.
	 */
	private TextView petDoorsStatusLabel = (TextView) this.getView().findViewById(R.id.dashboard_pet_doors_state_label);

	public DashboardPetdoorsWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_petdoors);

		petDoorsStatusLabel.setText(IrisCache.getDashboardPetDoorsStatusLabel(context));

		if(IrisCache.isShownWidgetsIcon(context)) {
			super.widgetIcon.setImageLevel(1);
		}
	}

	@Override
	protected void setWidgetData(Bundle widgetData) {

		// Only the door stored under key "0" is read; with no "petdoors" bundle or an empty one,
		// mode stays null and the label keeps its previous text.
		String mode = null;
		final Bundle bundle = widgetData.getBundle("petdoors");
		if (bundle != null && bundle.size() > 0) {
			mode = bundle.getBundle("0").getString("mode");
		}
		if(mode != null){
			// Matching ignores case; "unlocked" and "locked" share one template filled with the
			// lowercased mode, so "LOCKED" is shown as "locked"; any other mode leaves the label
			// unchanged.
			if (mode.equalsIgnoreCase("auto")) {
				this.petDoorsStatusLabel.setText(this.getContext().getString(R.string.dashboard_petdoors_status_template_auto));
			} else if (mode.equalsIgnoreCase("unknown")) {
				this.petDoorsStatusLabel.setText(this.getContext().getString(R.string.dashboard_petdoors_status_template_unknown));
			} else if (mode.equalsIgnoreCase("unlocked")) {
				this.petDoorsStatusLabel.setText(this.getContext().getString(R.string.dashboard_petdoors_status_template, mode.toLowerCase()));
			} else if (mode.equalsIgnoreCase("locked")) {
				this.petDoorsStatusLabel.setText(this.getContext().getString(R.string.dashboard_petdoors_status_template, mode.toLowerCase()));
			}
		}

		// Saved on every call, even when the label did not change, so the cache always matches
		// what is on screen.
		IrisCache.setDashboardPetDoorsStatusLabel(context, this.petDoorsStatusLabel.getText().toString());
	}

	@Override
	protected String getDeviceName() {
		return "a Smart Pet Door";
	}

	@Override
	public String getOwnBundleKey() {
		return "PET_DOORS";
	}

	@Override
	public String getWidgetName() {
		return "PET_DOORS";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[]{this.petDoorsStatusLabel};
	}
}
