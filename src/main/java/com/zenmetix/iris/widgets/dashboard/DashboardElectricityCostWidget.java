/*
 * Shows today's electricity cost so far, prefixed by a currency symbol. The currency comes from
 * the update, with the forced branding currency as a fallback. Numeric amounts are formatted, and
 * non-numeric ones are shown as given. In test-drive mode a fixed amount replaces the value, and
 * the displayed text is cached for the constructor to restore.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.IrisWidgetHostActivity;
import com.zenmetix.iris.R;
import com.zenmetix.iris.utils.AlertMeNumber;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.BrandingConstants;
import uk.co.galdanor.alertme.utils.CurrencyUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;
import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardElectricityCostWidget extends AbstractDashboardWidget {

	private TextView costCountLabel;
	private TextView costCount;
	private TextView costStatusLabel;
	/**
	 * Read once at construction and used whenever an update has no "el.currency" entry.
	 */
	private final String DEFAULT_CURRENCY;

	public DashboardElectricityCostWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_cost);
		final View view = getView();
		costCount = (TextView) view.findViewById(R.id.dashboard_cost_count);
		costCountLabel = (TextView) view
				.findViewById(R.id.dashboard_cost_count_label);
		this.DEFAULT_CURRENCY = BrandingConstants.getForcedCurrency(context);

		costCount.setText(IrisCache
				.getDashboardElectricityCostCount(context));

		// Show the widget icon when widget icons are enabled.
		if (IrisCache.isShownWidgetsIcon(context)) {
			widgetIcon.setImageLevel(1);
		}
		

	}

	@Override
	protected void setWidgetData(final Bundle from) {
		
		// The label is set on each update, not in the constructor.
		costCountLabel.setText(R.string.dashboard_cost_count_label);

		// Wrapping the string lets the code tell a number from text. A numeric value goes through
		// formatCostValue, and any other value is appended unchanged after the symbol.
		AlertMeNumber aNumber = new AlertMeNumber(from.getString("todaySoFar"));
		// Fall back to the branding currency when none is given
		String temp_val =  from.getString("el.currency");
		String currency_value = (temp_val == null) ? DEFAULT_CURRENCY : temp_val;
		// The code is upper-cased before the symbol lookup, so "usd" and "USD" give the same
		// result.
		currency_value = CurrencyUtils.getCurrencySymbol(currency_value.toUpperCase());
		if (aNumber.isNumeric())
			costCount.setText(currency_value + HandyUtils.formatCostValue(aNumber.getDoubleValue().doubleValue()));
		else
			costCount.setText(currency_value + aNumber.getStringValue());
		
		// This runs after the real value is set and before caching, so in test-drive mode both the
		// view and the cache hold "$1.20".
		if(IrisWidgetHostActivity.userManager.isTestDrive()){
			costCount.setText("$1.20");
		}

		IrisCache.setDashboardElectricityCostCount(context, 
				costCount.getText().toString());
		
	}

	@Override
	public String getOwnBundleKey() {
		return "COST";
	}

	@Override
	public String getWidgetName() {
		return "COST";
	}

	@Override
	protected String getDeviceName() {
		return "Electricity Meter Reader";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[] { this.costCount, this.costCountLabel,
				this.costStatusLabel };
	}

}
