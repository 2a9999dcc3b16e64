/*
 * Lets the user pick a home mode (HOME, NIGHT, AWAY or VACATION) from four buttons.
 * deflateBundleData drives each refresh in order: it shows one random ad, runs setWidgetStatus,
 * calls setWidgetData or setNotOkWidgetData depending on isStatusOK, and finally rebinds the
 * buttons according to the hub-upgrading flag. setWidgetData stores the reported mode in a static
 * field and marks the matching button as selected. A click selects the button, sends an analytics
 * event and asks the parent to run PutProfileCommand with the chosen profile.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;
import com.zenmetix.iris.widgets.dal.commands.PutProfileCommand;

import java.util.Random;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.connectivity.AlertMeConnectivityManager;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeUpgrading;

public class DashboardProfileWidget extends AbstractDashboardWidget {

	/**
	 * Static, so it is shared by all instances; it holds the last "currentMode" read in
	 * setWidgetData, is null before any data, and is not changed by button clicks.
	 */
	private static String currentHomeMode;

	private Button profileHomeButton;
	private Button profileNightButton;
	private Button profileAwayButton;
	private Button profileVacationButton;

	private View upgradeContainer;
	private View dashboardContainer;

	private LinearLayout ads0;
	private ImageView ads1;
	private ImageView ads2;
	private ImageView ads3;
	private ImageView ads4;

	/**
	 * Index 0 to 4 of the ad view currently shown, set on each refresh by setAds.
	 */
	private int adIndex = 0;
	
	//XXX: Temporary solution
	private boolean isPremium;
	

	public DashboardProfileWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_profile);

		final View view = this.getView();

		// This is for profile widget
		this.profileHomeButton = (Button) view.findViewById(R.id.dashboard_profile_home_button);
		this.profileNightButton = (Button) view.findViewById(R.id.dashboard_profile_night_button);
		this.profileAwayButton = (Button) view.findViewById(R.id.dashboard_profile_away_button);
		this.profileVacationButton = (Button) view.findViewById(R.id.dashboard_profile_vacation_button);

		// These bindings last only until the first deflateBundleData, which rebinds all four
		// buttons.
		this.profileHomeButton.setOnClickListener(this.homeModeButtonClickListener);
		this.profileNightButton.setOnClickListener(this.homeModeButtonClickListener);
		this.profileAwayButton.setOnClickListener(this.homeModeButtonClickListener);
		this.profileVacationButton.setOnClickListener(this.homeModeButtonClickListener);

		this.upgradeContainer = view.findViewById(R.id.dashboard_upgrade_container);
		this.dashboardContainer = view.findViewById(R.id.dashboard_container);

		view.findViewById(R.id.dashboard_upgrade_more_button).setOnClickListener(this.upgradeButtonClickListener);
		// Both the "more" button and the whole upgrade container open the same upgrade handler.
		view.findViewById(R.id.dashboard_upgrade_container).setOnClickListener(this.upgradeButtonClickListener);

		this.ads0 = (LinearLayout)view.findViewById(R.id.ads0);
		this.ads1 = (ImageView)view.findViewById(R.id.ads1);
		this.ads2 = (ImageView)view.findViewById(R.id.ads2);
		this.ads3 = (ImageView)view.findViewById(R.id.ads3);
		this.ads4 = (ImageView)view.findViewById(R.id.ads4);
	}

	/**
	 * Returns null until data with a current mode has been received.
	 */
	public static String getCurrentHomeMode() {
		return currentHomeMode;
	}

	/**
	 * Enables the home mode buttons unless there is no data and shows the
	 * dashboard container.
	 *
	 * @param widgetData widget related data
	 */
	@Override
	public void setWidgetStatus(Bundle widgetData) {

		super.setWidgetStatus(widgetData);

		this.isPremium = this.getParent().userManager.isPremium();

		// True means no data, either a null bundle or status "NO_DATA", and disables all four
		// buttons; on the OK path setWidgetData later overwrites the enabled state.
		final boolean status = (widgetData == null) || "NO_DATA".equals(widgetData.getString("status"));
		this.profileHomeButton.setEnabled(!status);
		this.profileNightButton.setEnabled(!status);
		this.profileAwayButton.setEnabled(!status);
		this.profileVacationButton.setEnabled(!status);

		// Whichever branch runs, the two lines after it leave the upgrade container gone and the
		// dashboard container visible.
		if (this.isPremium) {
			this.upgradeContainer.setVisibility(View.GONE);
			this.dashboardContainer.setVisibility(View.VISIBLE);
		} else {
			this.dashboardContainer.setVisibility(View.GONE);
			this.upgradeContainer.setVisibility(View.GONE);
		}
		
		//XXX: Temporary solution for hiding premium users
		this.upgradeContainer.setVisibility(View.GONE);
		this.dashboardContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void deflateBundleData(Bundle widgetData) {
		// The ad is chosen before the status is set, so a new banner appears on every refresh,
		// whatever the data.
		this.setAds();
		this.setWidgetStatus(widgetData);
		// isStatusOK reads state set by setWidgetStatus just above, so the two calls must stay in
		// this order.
		if (this.isStatusOK()) {
			this.setWidgetData(widgetData);
		} else {
			this.setNotOkWidgetData(widgetData);
		}

        // While WidgetsHostActivity.hubUpgradingStatus is true, the mode buttons open the hub
        // upgrade screen instead of sending a command; the binding follows the flag's value at the
        // last refresh.
        if(!WidgetsHostActivity.hubUpgradingStatus) {
            this.profileHomeButton.setOnClickListener(this.homeModeButtonClickListener);
            this.profileNightButton.setOnClickListener(this.homeModeButtonClickListener);
            this.profileAwayButton.setOnClickListener(this.homeModeButtonClickListener);
            this.profileVacationButton.setOnClickListener(this.homeModeButtonClickListener);
        } else {
            this.profileHomeButton.setOnClickListener(this.hubUpgradingButtonClickListener);
            this.profileNightButton.setOnClickListener(this.hubUpgradingButtonClickListener);
            this.profileAwayButton.setOnClickListener(this.hubUpgradingButtonClickListener);
            this.profileVacationButton.setOnClickListener(this.hubUpgradingButtonClickListener);
        }
	}

	// randomly chose ad banner
	private void setAds() {
		// nextInt(5) yields 0 to 4, one value per ad view; setInvisible hides all five first, so
		// exactly one is shown, e.g. adIndex 3 leaves only ads3 visible.
		Random rand = new Random();
		 adIndex = rand.nextInt(5) + 0;
		 this.setInvisible();
		 if(adIndex == 0){
			 this.ads0.setVisibility(View.VISIBLE);
		 }
		 if(adIndex == 1){
			 this.ads1.setVisibility(View.VISIBLE);
		 }
		 if(adIndex == 2){
			 this.ads2.setVisibility(View.VISIBLE);
		 }
		 if(adIndex == 3){
			 this.ads3.setVisibility(View.VISIBLE);
		 }
		 if(adIndex == 4){
			 this.ads4.setVisibility(View.VISIBLE);
		 }
	}
	
	private void setInvisible(){
		this.ads0.setVisibility(View.GONE);
		this.ads1.setVisibility(View.GONE);
		this.ads2.setVisibility(View.GONE);
		this.ads3.setVisibility(View.GONE);
		this.ads4.setVisibility(View.GONE);
	}

	@Override
	protected void setWidgetData(Bundle widgetData) {
		// Hide premium version feature if this is the free version
		this.isPremium = this.getParent().userManager.isPremium();

		if (this.isPremium) {
			this.upgradeContainer.setVisibility(View.GONE);
			this.dashboardContainer.setVisibility(View.VISIBLE);
		} else {
			this.dashboardContainer.setVisibility(View.GONE);
			this.upgradeContainer.setVisibility(View.GONE);
		}
		
		//XXX: Temporary solution for hiding premium users
		this.profileHomeButton.setEnabled(this.isPremium);
		this.profileNightButton.setEnabled(this.isPremium);
		this.profileAwayButton.setEnabled(this.isPremium);
		this.profileVacationButton.setEnabled(this.isPremium);

		// Tab view
		DashboardProfileWidget.currentHomeMode = widgetData.getString("currentMode");
		this.clearButtonSelection();

		if ("HOME".equals(DashboardProfileWidget.currentHomeMode)) {
			this.profileHomeButton.setSelected(true);
		} else if ("NIGHT".equals(DashboardProfileWidget.currentHomeMode)) {
			this.profileNightButton.setSelected(true);
		} else if ("AWAY".equals(DashboardProfileWidget.currentHomeMode)) {
			this.profileAwayButton.setSelected(true);
		} else if ("VACATION".equals(DashboardProfileWidget.currentHomeMode)) {
			this.profileVacationButton.setSelected(true);
		}
	}

	@Override
	public String getOwnBundleKey() {
		return "HOME_MODE";
	}

	private void clearButtonSelection() {
		this.profileHomeButton.setSelected(false);
		this.profileNightButton.setSelected(false);
		this.profileAwayButton.setSelected(false);
		this.profileVacationButton.setSelected(false);
	}

	private final View.OnClickListener homeModeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Selection is cleared before the id is checked, so a click from a view with an
			// unmatched id leaves no button selected and sends nothing.
			DashboardProfileWidget.this.clearButtonSelection();
			String profile;
			switch (view.getId()) {
				case R.id.dashboard_profile_home_button:
					profile = "HOME";
					EasyTracker.getTracker().sendEvent("home_mode", "HOME", "dashboard", 1L);
					break;
				case R.id.dashboard_profile_night_button:
					profile = "NIGHT";
					EasyTracker.getTracker().sendEvent("home_mode", "NIGHT", "dashboard", 1L);
					break;
				case R.id.dashboard_profile_away_button:
					profile = "AWAY";
					EasyTracker.getTracker().sendEvent("home_mode", "AWAY", "dashboard", 1L);
					break;
				case R.id.dashboard_profile_vacation_button:
					profile = "VACATION";
					EasyTracker.getTracker().sendEvent("home_mode", "VACATION", "dashboard", 1L);
					break;
				default:
					return;
			}
			// The button is marked selected at once, before the command runs; the static current
			// mode is updated only by later data.
			view.setSelected(true);
			final Bundle bundledParameters = new Bundle();
			bundledParameters.putString("profile", profile);
			// The chosen mode travels to the command under the "profile" key.
			DashboardProfileWidget.this.getParent().executeInteractiveCommand(PutProfileCommand.class, 0, bundledParameters);
		}

	};

	private final View.OnClickListener upgradeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// state 2: connected
			if (AlertMeApplication.getApplication(DashboardProfileWidget.this.getContext()).getConnectivityManager().getState() == AlertMeConnectivityManager.STATE_GREEN) {
				final String premiumUpgradeUrl = DashboardProfileWidget.this.getContext().getResources().getString(R.string.premium_upgrade_url);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(premiumUpgradeUrl));
				DashboardProfileWidget.this.getContext().startActivity(browserIntent);
			}

		}
	};

    private final View.OnClickListener hubUpgradingButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any mode button opens the hub upgrade screen while the upgrade flag was set at the
            // last refresh.
            final Intent intent = new Intent(DashboardProfileWidget.this.getContext(), HubUpgradeUpgrading.class);
            DashboardProfileWidget.this.getContext().startActivity(intent);
        }
    };

	@Override
	public String getWidgetName() {
		return null;
	}
}
