/*
 * Shows current electricity usage as a dial image and a house icon, both chosen by a 1 to 7
 * rating, along with a power label, today's and average totals, and a comparison with yesterday. A
 * bootstrap command and a periodic one (REFRESH_PERIOD) both use ENERGY_REQUEST_ID.
 * deflateBundleData settles the device-missing state first, because both the image choice and
 * setRightNow read it. It also keeps maximum and alwaysOn for the info dialog and publishes the
 * live reading in a static field. In test drive mode the missing-device display is skipped and a
 * fixed sample comparison is shown.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.IrisWidgetHostActivity;
import com.zenmetix.iris.R;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.UsageWidgetCommand;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.LevelDrawableFactory;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class UsageNowWidget extends AlertMeWidget {

	private static final int ENERGY_REQUEST_ID = 28673;

	/**
	 * The range of the howAmIDoing rating; its span of 6 spreads the rating over the dial levels.
	 */
	private static final int HOW_AM_I_DOING_MIN = 1;
	private static final int HOW_AM_I_DOING_MAX = 7;
	private static final int SCALE_LEVELS = 32;
	/**
	 * Passed to registerCommand as the refresh period.
	 */
	private static final int REFRESH_PERIOD = 120000;

	/**
	 * The last rightNow value, static so it can be read without a widget instance.
	 */
	public static double electricityUsageRightNow;

	private ImageView scale;
	private ImageView houseIcon;
	private TextView scaleStart;
	private TextView scaleEnd;
	private TextView powerLabel;
	private TextView powerLabelDeviceMissing;

	private TextView bottomLabel;
	private TextView soFarTodayValue;
	private TextView dailyAverageValue;

	/**
	 * -1 means no data has been loaded yet; the info dialog adds the extra figures only once both
	 * values are set.
	 */
	private double maximum = -1;
	private double alwaysOn = -1;
	private LevelDrawableFactory swingometerFactory;
	private LevelDrawableFactory swingometerHouseFactory;

	public UsageNowWidget(Context context, String name, String id) {
		super(context, R.layout.widget_usage_now_iris, name, id);

		swingometerFactory = new LevelDrawableFactory(context.getResources(), "usage_spectrum_", SCALE_LEVELS);
		swingometerHouseFactory = new LevelDrawableFactory(context.getResources(), "house_", HOW_AM_I_DOING_MAX);
	}

	@Override
	protected View getInfoDialogContentLayout() {
		String infoText = getString(R.string.widget_usage_info);
		// Both values are needed because the extra text formats a value and a unit symbol for
		// each.
		if (maximum != -1 && alwaysOn != -1) {
			infoText += getString(R.string.widget_usage_additional_info, HandyUtils.getEnergyUsageValue(maximum), HandyUtils.getEnergyUsageSymbol(getContext(), maximum), HandyUtils.getEnergyUsageValue(alwaysOn),
					HandyUtils.getEnergyUsageSymbol(getContext(), alwaysOn));
		}
		return getInfoDialogDefault(infoText);
	}

	/**
	 * Retrieve any data that has previously been cached.
	 * 
	 * @return bundle containing data, if present
	 */
	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "usage_now_widget_cache");
	}

	@Override
	protected void onViewCreated(View view) {

		scale = (ImageView) view.findViewById(R.id.swingometer_icon);
		scaleStart = ((TextView) view.findViewById(R.id.swingometer_scale_start));
		scaleEnd = ((TextView) view.findViewById(R.id.swingometer_scale_end));
		houseIcon = (ImageView) view.findViewById(R.id.swingometer_house);
		powerLabel = (TextView) view.findViewById(R.id.swingometer_power_label);
		powerLabelDeviceMissing = (TextView) view.findViewById(R.id.swingometer_power_label_missing);
		bottomLabel = (TextView) view.findViewById(R.id.swingometer_comparison_label);
		soFarTodayValue = (TextView) view.findViewById(R.id.usage_so_far_today_value);
		dailyAverageValue = (TextView) view.findViewById(R.id.usage_daily_average_value);

		// The widget starts in the missing state until the first bundle arrives.
		setDeviceMissing(true);

	}

	@Override
	protected void registerCommands() {
		registerBootstrapCommand(UsageWidgetCommand.class, ENERGY_REQUEST_ID, new Bundle());
		registerCommand(UsageWidgetCommand.class, REFRESH_PERIOD, false, new Bundle(), ENERGY_REQUEST_ID);

	}

	@Override
		protected void updateUiProperty(String key, Bundle bundle, int requestId) {
			
		}

	@Override
	protected void deflateBundleData(Bundle bundle, int requestId) {

		// Reads the status of the missing device
		setDeviceMissing(isMissing(bundle.getString("widgetStatus")));

		double rightNow = bundle.getDouble("electricity.rightNow");
		electricityUsageRightNow = rightNow;

		double percentageChangeSinceYesterday = bundle.getDouble("electricity.percentageChangeSinceYesterday");
		int howAmIDoing = bundle.getInt("electricity.howAmIDoing");
		double soFarToday = bundle.getDouble("electricity.soFarToday");
		double average = bundle.getDouble("electricity.average");
		maximum = bundle.getDouble("electricity.maximum");
		alwaysOn = bundle.getDouble("electricity.alwaysOn");

		if (isDeviceMissing() && !IrisWidgetHostActivity.userManager.isTestDrive()) {
			// Show blank dial
			scale.setImageDrawable(getDrawable(R.drawable.usage_spectrum));
			houseIcon.setImageDrawable(swingometerHouseFactory.getDrawableForLevel(0));
		} else {
			try {
				int houseLevel = (howAmIDoing - HOW_AM_I_DOING_MIN);
				// The rating is rescaled to 0 to 32: a rating of 4 gives 3 × (32/6) = 16.0, which
				// rounds to level 16; a rating of 7 gives 32 and a rating of 1 gives 0.
				scale.setImageDrawable(swingometerFactory.getDrawableForLevel(Math.round(houseLevel * ((float) SCALE_LEVELS / (HOW_AM_I_DOING_MAX - HOW_AM_I_DOING_MIN)))));
				houseIcon.setImageDrawable(swingometerHouseFactory.getDrawableForLevel(howAmIDoing));
			} catch (OutOfMemoryError oome) {
				// Leave the images unchanged when they cannot be loaded
			}
		}

		// Values above 10 are rounded to whole numbers, so 12.6 shows as "13"; values of 10 or
		// less use two-digit formatting. Averages are shown the same way.
		String soFarTodayString = soFarToday > 10 ? String.valueOf(Math.round(soFarToday)) : HandyUtils.format2DigitDouble(soFarToday);
		soFarTodayValue.setText(soFarTodayString);
		setRightNow(rightNow);
		String averageString = average > 10 ? String.valueOf(Math.round(average)) : HandyUtils.format2DigitDouble(average);
		dailyAverageValue.setText(averageString);
		updateStatusText(percentageChangeSinceYesterday);

	}

	public void setRightNow(double rightNow) {
		// The label text is always updated, even when it is hidden because the device is missing.
		powerLabel.setText(new StringBuilder().append(HandyUtils.getEnergyUsageValue(rightNow)).append(HandyUtils.getEnergyUsageSymbol(getContext(), rightNow)).toString());

		if (isDeviceMissing() && !IrisWidgetHostActivity.userManager.isTestDrive()) {
			// Show missing label
			powerLabel.setVisibility(View.GONE);
			powerLabelDeviceMissing.setVisibility(View.VISIBLE);
			scaleStart.setVisibility(View.GONE);
			scaleEnd.setVisibility(View.GONE);
		} else {
			powerLabel.setVisibility(View.VISIBLE);
			powerLabelDeviceMissing.setVisibility(View.GONE);
			scaleStart.setVisibility(View.VISIBLE);
			scaleEnd.setVisibility(View.VISIBLE);

		}
	}

	private void updateStatusText(double change) {
		String status;
		Resources res = getContext().getResources();
		// The int cast truncates toward zero, so any change strictly between -1 and 1, such as
		// -0.7, counts as "same". A drop is shown as the positive value -change with a green
		// triangle.
		if ((int) change < 0) {
			status = getString(R.string.widget_usage_status_less, -change);
			bottomLabel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.triangle_green), null, null, null);

		} else if ((int) change > 0) {
			status = getString(R.string.widget_usage_status_more, change);
			bottomLabel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.triangle_red), null, null, null);

		} else {
			status = getString(R.string.widget_usage_status_same);
			bottomLabel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.yellow_circle), null, null, null);
		}

		// Test drive mode shows a fixed sample status
		if (IrisWidgetHostActivity.userManager.isTestDrive()) {
			status = "Today's usage is predicted to be 50% less than yesterday";
			bottomLabel.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.triangle_green), null, null, null);
		}
		bottomLabel.setText(status);
	}

}
