/*
 * Shows lock status on the dashboard, either as one message or as a pair of locked/unlocked
 * counters. The constructor restores the last shown texts and the message visibility from
 * IrisCache, and setWidgetData writes them back after each update, so a new instance starts from
 * what was last shown. Each branch of setWidgetData shows exactly one of the message label and the
 * counters container. The static isLockMissing flag, shared by all instances, decides whether
 * several locks in the same state are shown as a message or as counters.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardLocksWidget extends AbstractDashboardWidget {

	/**
	 * Static, so one value covers every instance; when true, several locks that are all in one
	 * state still show the counters instead of the all-locked or all-unlocked message.
	 */
	public static boolean isLockMissing = false;

	private TextView locksActiveLabel;
	private TextView locksInactiveLabel;
	private TextView locksActiveCount;
	private TextView locksInactiveCount;
	private TextView locksMessageLabel;
	private View locksCountersContainer;
	private TextView locksStatusLabel;

	public DashboardLocksWidget(final Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_locks);

		final View view = this.getView();


		// This is for locks widget.
		this.locksActiveLabel = (TextView) view.findViewById(R.id.dashboard_locks_active_label);
		this.locksInactiveLabel = (TextView) view.findViewById(R.id.dashboard_locks_inactive_label);
		this.locksActiveCount = (TextView) view.findViewById(R.id.dashboard_locks_active_count);
		this.locksInactiveCount = (TextView) view.findViewById(R.id.dashboard_locks_inactive_count);
		this.locksMessageLabel = (TextView) view.findViewById(R.id.dashboard_locks_status_label);

		this.locksCountersContainer = view.findViewById(R.id.dashboard_locks_counters_container);

		// Populate labels from cache
		this.locksActiveCount.setText(IrisCache.getDashboardLocksActiveCount(context));
		this.locksInactiveCount.setText(IrisCache.getDashboardLocksInactiveCount(context));
		this.locksMessageLabel.setText(IrisCache.getDashboardLocksMessageLabel(context));
		this.locksMessageLabel.setVisibility(IrisCache.getDashboardLocksMessageLabelVisibility(context));

		if(IrisCache.isShownWidgetsIcon(context)) {
			super.widgetIcon.setImageLevel(1);
		}

		// The counters are shown exactly when the cached message is not visible, so the two
		// restored views never appear together.
		if (this.locksMessageLabel.getVisibility() == View.VISIBLE) {
			this.locksCountersContainer.setVisibility(View.GONE);
		} else {
			this.locksCountersContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getDeviceName() {
		return "Lock";
	}

	@Override
	protected void setWidgetData(Bundle widgetData) {


		// Bundle.getInt returns 0 for a missing key, so absent counts act as zero in the branches
		// below.
		int locked = widgetData.getInt("locked");
		int unlocked = widgetData.getInt("unlocked");
		int total = widgetData.getInt("total");

		// With exactly one lock, locked > 0 picks the locked string, filled with the lock name;
		// for example locked=1, unlocked=0, total=1 gives the locked message for that name.
		if (total == 1) {
			final String lockName = widgetData.getString("name");
			this.locksMessageLabel.setText(this.getContext().getResources().getString(locked > 0 ? R.string.dashboard_widget_info_locks_locked : R.string.dashboard_widget_info_locks_unlocked, lockName));
			this.locksCountersContainer.setVisibility(View.GONE);
			this.locksMessageLabel.setVisibility(View.VISIBLE);
		} else {
			// Display counters if there are both locked and unlocked locks
			if (locked != 0 && unlocked != 0) {
				this.locksActiveCount.setText(String.valueOf(locked));
				this.locksInactiveCount.setText(String.valueOf(unlocked));
				this.locksCountersContainer.setVisibility(View.VISIBLE);
				this.locksMessageLabel.setVisibility(View.GONE);
			} else {
				// Here at most one count is non-zero; locked > 0 picks all-locked, and any other
				// case, including locked=0 with unlocked=0, picks all-unlocked.
				if(!isLockMissing) {
					this.locksMessageLabel.setText(locked > 0 ? R.string.dashboard_widget_info_locks_all_locked : R.string.dashboard_widget_info_locks_all_unlocked);
					this.locksCountersContainer.setVisibility(View.GONE);
					this.locksMessageLabel.setVisibility(View.VISIBLE);
				} else {
					this.locksCountersContainer.setVisibility(View.VISIBLE);
					this.locksMessageLabel.setVisibility(View.GONE);
					this.locksActiveCount.setText(String.valueOf(locked));
					this.locksInactiveCount.setText(String.valueOf(unlocked));
				}
			}
		}

		// The stored texts and visibility are read back by the constructor of the next instance,
		// so these four values must stay in step with the getters used there.
		IrisCache.setDashboardLocksActiveCount(context, this.locksActiveCount.getText().toString());
		IrisCache.setDashboardLocksInactiveCount(context, this.locksInactiveCount.getText().toString());
		IrisCache.setDashboardLocksMessageLabel(context, this.locksMessageLabel.getText().toString());
		IrisCache.setDashboardLocksMessageLabelVisibility(context, this.locksMessageLabel.getVisibility());
	}

	@Override
	public String getOwnBundleKey() {
		return "LOCKS";
	}

	@Override
	public String getWidgetName() {
		return "LOCKS";
	}

	@Override
	protected TextView[] getLabels() {
		return new TextView[]{locksActiveLabel, locksInactiveLabel,
				locksActiveCount, locksInactiveCount, locksMessageLabel, locksStatusLabel};
	}

}
