/*
 * Shows inside and outside temperatures, today's and last week's inside averages, and a label
 * comparing the two averages with an icon and coloured text. deflateBundleData either takes the
 * device-missing path or fills each field, treating a zero reading as having no value.
 * formatComparisonText builds the styled comparison text. The same command is registered for
 * bootstrap and for periodic refresh, and onFocus and onUnfocus switch the update runnable between
 * a ten-second and a ten-minute interval.
 */
package uk.co.galdanor.alertme.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.TemperatureWidgetCommand;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.TemperatureView;

public class TemperatureWidget extends AlertMeWidget {

	private static final int UPDATE_PERIOD = 10000;
	private static final int UPDATE_REQUEST_ID = 0x00DC;
	
	private TemperatureView mTemperatureView;
	
	private TextView mComparisonLabel;
	private TextView mAverageTodayLabel;
	private TextView mAverageLastWeekLabel;

	public TemperatureWidget(Context context, String widgetName, String widgetId) {
		super(context, R.layout.widget_temperature, widgetName, widgetId);
	}
	
	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "temperature_widget_cache");
	}
	
	@Override
	public String getGoogleAnalyticsMarker() {
		return "temperature";
	}
	
	@Override
	protected void onViewCreated(View widgetContentView) {
		mTemperatureView = (TemperatureView) widgetContentView.findViewById(R.id.temperature_weather_container);
		mAverageTodayLabel = (TextView) widgetContentView.findViewById(R.id.temperature_average_today_label);
		mAverageLastWeekLabel = (TextView) widgetContentView.findViewById(R.id.temperature_average_last_week_label);
		mComparisonLabel = (TextView) widgetContentView.findViewById(R.id.temperature_comparison_label);
	}
	
	@Override
	protected void registerCommands() {
		registerBootstrapCommand(TemperatureWidgetCommand.class, UPDATE_REQUEST_ID, new Bundle());
		registerCommand(TemperatureWidgetCommand.class, UPDATE_PERIOD, false, new Bundle(), UPDATE_REQUEST_ID);
	}
	
	/**
	 * Resets every field to the degree placeholder and removes the comparison icon, so no value
	 * from an earlier update stays on screen.
	 */
	private void fillDeviceMissingData() {
		mTemperatureView.setTemperatureInside(null, null, null);
		mTemperatureView.setTemperatureOutside(null, null);
		
		mAverageTodayLabel.setText("--\u00B0");
		mAverageLastWeekLabel.setText("--\u00B0");
		mComparisonLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		mComparisonLabel.setText("--\u00B0");
	}

	@Override
	protected void deflateBundleData(Bundle cachedData, int requestID) {
		// An absent flag counts as the device being present.
		boolean deviceMissing = cachedData.getBoolean("deviceMissing", false);
		setDeviceMissing(deviceMissing);
		if (deviceMissing) {
			fillDeviceMissingData();
		} else {
			String unit = cachedData.getString("temperatureUnit");
			// Bundle.getDouble gives 0.0 for a missing key, so a missing reading and a real 0.0
			// both show the placeholder.
			Double tempInside = cachedData.getDouble("inside.now");
			if (0.0 == tempInside.doubleValue()) {
				mTemperatureView.setTemperatureInside("--\u00B0");
			} else {
				mTemperatureView.setTemperatureInside(tempInside, unit, "\u00B0");
			}
			Double tempOutside = cachedData.getDouble("outside.now");
			if (0.0 == tempOutside.doubleValue()) {
				mTemperatureView.setTemperatureOutside("--\u00B0");
			} else {
				mTemperatureView.setTemperatureOutside(tempOutside, "\u00B0");
			}
			
			//Rounding averages - 70.9 -> 71
			long averageToday = Math.round(cachedData.getDouble("inside.today"));
			
			// Averages that round to 0, such as 0.4, are shown as the placeholder, and the
			// comparison below treats them as unavailable.
			if (averageToday == 0) {
				mAverageTodayLabel.setText("--\u00B0");
			} else {
				mAverageTodayLabel.setText(averageToday + "\u00B0");
			}
			// Last week's average is cached as a string. The placeholder text, or an empty or null
			// value, goes to the not-available branch. Text that does not parse becomes 0 and is
			// then shown as the placeholder.
			String fetchedAverageLastWeek = cachedData.getString("inside.lastWeek");
			if (!"--\u00B0".equals(fetchedAverageLastWeek) && !TextUtils.isEmpty(fetchedAverageLastWeek)) {
				
				double averageLastWeekD = 0;
				try {
					averageLastWeekD = Double.valueOf(fetchedAverageLastWeek);
				} catch (NumberFormatException e) {
					averageLastWeekD = 0;
				}
				
				long averageLastWeek = Math.round(averageLastWeekD);
				
				// The rounded value is written first and then replaced by the placeholder when it
				// rounds to 0.
				mAverageLastWeekLabel.setText(averageLastWeek + "\u00B0");
				if (averageLastWeek == 0) {
					mAverageLastWeekLabel.setText("--\u00B0");
				}
				
				Drawable drawable = null;
				CharSequence status = "";
				// A positive diff means last week was warmer. For last week 68 and today 71, diff
				// is -3, so the higher icon and 3° are shown. For 72 and 70, diff is 2 and the
				// lower icon is shown. Equal values show the same-status circle, and a zero on
				// either side shows the not-available text instead.
				long diff = averageLastWeek - averageToday;
				if (averageLastWeek == 0 || averageToday == 0) {
					drawable = null;
					status = getContext().getString(R.string.average_reading_not_available);
				} else if (diff < 0) {
					drawable = getContext().getResources().getDrawable(R.drawable.temperature_higher);
					status = TemperatureWidget.this.formatComparisonText(true, (-diff) + "\u00B0");
				} else if (diff > 0) {
					drawable = getContext().getResources().getDrawable(R.drawable.temperature_lower);
					status = TemperatureWidget.this.formatComparisonText(false, diff + "\u00B0");
				} else {
					drawable = getContext().getResources().getDrawable(R.drawable.yellow_circle);
					status = getContext().getString(R.string.widget_temperature_status_same);
				}
				
				mComparisonLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				mComparisonLabel.setText(status);
				
				// No inside value means no device
				
				if (tempInside.doubleValue() == 0) {
					// Runs after the comparison has been set so that it replaces the comparison
					// whenever the inside reading is zero.
					drawable = null;
					status = "Device missing";
					mComparisonLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					mComparisonLabel.setText(status);
				}
				
			} else {
				mAverageLastWeekLabel.setText("--\u00B0");
				
				Drawable drawable = null;
				
				mComparisonLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				mComparisonLabel.setText(R.string.average_reading_not_available);
			}

			// Weather is set whichever way last week's average went, but not on the device-missing
			// path.
			mTemperatureView.setWeather(cachedData.getString("weather"));
		}
	}
	
	/**
	 * Wraps the %1$s and %2$s placeholders of the prefix string in font tags, using one colour for
	 * higher and another for lower. It then fills %1$s with the difference and %2$s with the
	 * higher or lower string and parses the result as HTML. A placeholder absent from the prefix
	 * gets no colour.
	 */
	private Spanned formatComparisonText(boolean higher, String diffVal) {
		String prefix = getContext().getString(R.string.widget_temperature_status_android);
		String postfix = getContext().getString(higher ? 
				R.string.widget_temperature_status_android_higher : R.string.widget_temperature_status_android_lower);
		
		String color = higher ? "ee200a" : "2baadf";
		
		prefix = prefix.replace("%1$s", "<font color=#" + color + ">%1$s</font>");
		prefix = prefix.replace("%2$s", "<font color=#" + color + ">%2$s</font>");
		
		return Html.fromHtml(String.format(prefix, diffVal, postfix));
	}
	
	@Override
	protected View getInfoDialogContentLayout() {
		return getInfoDialogDefault(getContext().getResources().getString(R.string.widget_temperature_info));
	}
	
	@Override
	public void onFocus() {
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		// While focused, the interval is UPDATE_PERIOD (ten seconds), and the next run follows
		// after half a second. Pending posts are removed first, so only this one is queued.
		mUpdateInterval = UPDATE_PERIOD;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 500);
	}

	@Override
	public void onUnfocus() {
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		// Out of focus the interval is ten minutes, and the first run waits that long too.
		mUpdateInterval = 600000;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 600000);
	}
}
