/*
 * Shows energy cost figures in a widget whose body holds one CostView at a time: a combined view
 * when both electricity and gas are on, otherwise a view for whichever single fuel is on.
 * onViewCreated finds the container and picks the mode, and checkDevices picks it again.
 * deflateBundleData then copies the cached values for the current mode onto that mode's view. The
 * same command is registered for bootstrap and for periodic refresh, and onFocus and onUnfocus
 * change how often the update runnable is posted.
 */
package uk.co.galdanor.alertme.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.CostWidgetCommand;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.CostView;
import uk.co.galdanor.alertme.utils.BrandingConstants;

public class CostWidget extends AlertMeWidget {
	
	/**
	 * Period in milliseconds passed to registerCommand for the repeating cost request; 10000 is
	 * ten seconds.
	 */
	private static final int REFRESH_PERIOD = 10000;

	private static final int COST_REQUEST_ID = 0x8001; 

	/**
	 * Currency from branding. When it is non-null, it is given to each new view and replaces
	 * whatever currency the cached data carries.
	 */
	private String forceCurrency = null;

	/**
	 * Each view is built the first time its mode is chosen and then kept, so switching modes
	 * re-adds an existing view instead of building a new one.
	 */
	private CostView costView;
	private CostView electricityView;
	private CostView gasView;

	private LinearLayout costItemsContainer;
	
	/**
	 * Current mode, written only by updateMode(boolean, boolean); deflateBundleData reads these
	 * flags to choose which set of cache keys and which view to use.
	 */
	private boolean electricity;
	private boolean gas;
	
	public static boolean costMissing = false;

	public CostWidget(Context context, String widgetName, String widgetId) {
		super(context, R.layout.widget_cost, widgetName, widgetId);
		forceCurrency = BrandingConstants.getForcedCurrency(context);
	}
	
	@Override
	protected View getInfoDialogContentLayout() {
		return getInfoDialogDefault(getString(R.string.widget_cost_info));
	}
	
	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "cosst_widget_cache");
	}
	
	@Override
	public void checkDevices() {
		super.checkDevices();
		updateMode();
	}
	
	protected void updateMode() {
		// Within this file both flags are always passed as true, so this overload always selects
		// the combined cost view.
		updateMode(true, true);
	}
	
	protected void updateMode(boolean electricity, boolean gas) {
		this.electricity = electricity;
		this.gas = gas;
		
		// Clears the previous view first so the container holds at most one CostView.
		// costItemsContainer must already have been set by onViewCreated, or this line throws
		// NullPointerException.
		costItemsContainer.removeAllViews();
		
		if (this.electricity && this.gas) {
			if (costView == null) {
				costView = new CostView(getContext());
				costView.setCurrency(forceCurrency);
				costView.setMode(CostView.MODE_COST);
			}
			costItemsContainer.addView(costView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else if (this.electricity) {
			if (electricityView == null) {
				electricityView = new CostView(getContext());
				electricityView.setCurrency(forceCurrency);
				electricityView.setMode(CostView.MODE_ELECTRICITY);
			}
			costItemsContainer.addView(electricityView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else if (this.gas) {
			if (gasView == null) {
				gasView = new CostView(getContext());
				gasView.setCurrency(forceCurrency);
				gasView.setMode(CostView.MODE_GAS);
			}
			costItemsContainer.addView(gasView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// With neither fuel on, no view is added and the widget is flagged as missing its device;
		// either fuel being on clears the flag.
		setDeviceMissing(!(this.electricity || this.gas));
	}
	
	@Override
	protected void onViewCreated(View widgetContentView) {
		costItemsContainer = (LinearLayout)widgetContentView.findViewById(R.id.cost_item_container);
		updateMode();
	}

	@Override
	protected void registerCommands() {
		// Same command class and request id for both calls: once for the bootstrap and once
		// repeating every REFRESH_PERIOD.
		registerBootstrapCommand(CostWidgetCommand.class, COST_REQUEST_ID, new Bundle());
		registerCommand(CostWidgetCommand.class, REFRESH_PERIOD, false, new Bundle(), COST_REQUEST_ID);
	}

	@Override
	protected void deflateBundleData(Bundle cachedData, int requestID) {
		// Combined mode reads unprefixed keys, while single-fuel modes read el. or gas. keys. Each
		// branch writes only to its own view and does nothing if that view has not been built yet.
		if (electricity && gas) {
			double predictedThisMonth = cachedData.getDouble("predictedThisMonth");
			double lastMonth = cachedData.getDouble("lastMonth");
			double electricityHourly = cachedData.getDouble("electricityHourly");
			double gasHourly = cachedData.getDouble("gasHourly");
			int howAmIDoing = cachedData.getInt("howAmIDoing");
			String currency = cachedData.getString("currency");
			
			// Override currency with local setting
			if (forceCurrency != null) {
				currency = forceCurrency;
			}
			
			if (costView != null) {
				costView.setCurrency(currency);
				costView.setHowAmIDoing(howAmIDoing);
				costView.setPredictedCost(predictedThisMonth);
				costView.setLeftValue(electricityHourly);
				costView.setRightValue(gasHourly);
				// -1 marks an unknown last month and clears the footer. Otherwise the footer is
				// the change, e.g. predicted 42.5 and last month 40.0 give 2.5. A missing key
				// reads as 0.0 from Bundle.getDouble, so the footer then equals the prediction.
				if (lastMonth != -1) {
					costView.setPredictedFooterValue(predictedThisMonth - lastMonth);
				} else {
					costView.setPredictedFooterValue(null);
				}
			}
		} else if (electricity) {
			// The left value is today so far, the right the daily average, and the footer compares
			// against last month.
			double predictedThisMonth = cachedData.getDouble("el.predictedThisMonth");
			double todaySoFar = cachedData.getDouble("el.todaySoFar");
			double lastMonth = cachedData.getDouble("el.lastMonth");
			double dailyAverage = cachedData.getDouble("el.dailyAverage");
			int howAmIDoing = cachedData.getInt("el.howAmIDoing");
			String currency = cachedData.getString("el.currency");
			
			// Override currency with local setting
			if (forceCurrency != null) {
				currency = forceCurrency;
			}
			
			if (electricityView != null) {
				
				electricityView.setCurrency(currency);
				electricityView.setHowAmIDoing(howAmIDoing);
				electricityView.setPredictedCost(predictedThisMonth);
				
				electricityView.setLeftValue(todaySoFar);
				electricityView.setRightValue(dailyAverage);
				if (lastMonth != -1) {
					electricityView.setPredictedFooterValue(predictedThisMonth - lastMonth);
				} else {
					electricityView.setPredictedFooterValue(null);
				}
			}
		} else if (gas) {
			double predictedThisMonth = cachedData.getDouble("gas.predictedThisMonth");
			double todaySoFar = cachedData.getDouble("gas.todaySoFar");
			double lastMonth = cachedData.getDouble("gas.lastMonth");
			double dailyAverage = cachedData.getDouble("gas.dailyAverage");
			int howAmIDoing = cachedData.getInt("gas.howAmIDoing");
			String currency = cachedData.getString("gas.currency");
			
			// Override currency with local setting
			if (forceCurrency != null) {
				currency = forceCurrency;
			}
			
			if (gasView != null) {
				
				gasView.setCurrency(currency);
				gasView.setHowAmIDoing(howAmIDoing);
				gasView.setPredictedCost(predictedThisMonth);
				
				gasView.setLeftValue(todaySoFar);
				gasView.setRightValue(dailyAverage);
				if (lastMonth != -1) {
					gasView.setPredictedFooterValue(predictedThisMonth - lastMonth);
				} else {
					gasView.setPredictedFooterValue(null);
				}
			}
		}
	}

	@Override
	protected void updateUiProperty(String property, Bundle cachedData, int requestID) {
		// Do nothing
	}
	
	@Override
	public void onFocus() {
		// Pending posts of the runnable are removed before rescheduling, so only the new post is
		// queued. The interval becomes 300000 ms (five minutes), and the next run comes after half
		// a second.
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		mUpdateInterval = 300000;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 500);
	}

	@Override
	public void onUnfocus() {
		// Out of focus the interval is 600000 ms (ten minutes), and the first run is also delayed
		// by that long.
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		mUpdateInterval = 600000;
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 600000);
	}

}
