/*
 * Shows a list of door locks, keeps it fresh by polling, and lets the user lock, unlock or buzz in
 * each one. Polled Bundles pass through deflateBundleData into LocksAdapter.setData, which keeps
 * any optimistic state still awaiting confirmation before getView redraws the rows. A button press
 * reads the row's LockHolder tag, and setStateAndStartPutStateCommand writes the new state into
 * the adapter's Bundle before sending the put command. Rows keep the layout "locks.count",
 * "locks.<index>.id" and "locks.<id>.<field>", so index 0 with id "abc" reads its state from
 * "locks.abc.lockState". One flash animation is shared by every buzzing row and runs only while
 * the widget is attached.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dashboard.DashboardLocksWidget;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.LocksWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.LocksWidgetPutStateCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

public class LocksWidget extends AlertMeWidget {

	private static final String SHOW_PROGRESS_PROPERTY = "show_progress";

	private static final int LOCKS_REQUEST = 0;
	/**
	 * Poll period for LocksWidgetCommand, in milliseconds.
	 */
	private static final int LOCKS_UPDATE_INTERVAL = 5000; // msec

	private ListView locksList;
	private LocksAdapter locksAdapter;
	private Animation flashAnimation;

	public LocksWidget(Context context, String type, String widgetId) {
		super(context, R.layout.widget_locks, type, widgetId);

		locksAdapter = new LocksAdapter(context);
		// locksList must already have been assigned by onViewCreated by this point, or this call
		// throws.
		locksList.setAdapter(locksAdapter);

		flashAnimation = AnimationUtils.loadAnimation(context, R.anim.locks_widget_buzzin_flash);
	}

	@Override
	protected void onViewCreated(View view) {
		locksList = (ListView) view.findViewById(R.id.locks_list);
	}

	@Override
	public void onAttach() {
		super.onAttach();

		// The one animation shared by all rows is restarted on each attach so that buzzing icons
		// flash again.
		flashAnimation.reset();
		flashAnimation.startNow();
	}

	@Override
	public void onDetach() {
		flashAnimation.cancel();

		super.onDetach();
	}

	@Override
	protected View getInfoDialogContentLayout() {

		String content = getContext().getResources().getString(R.string.widget_locks_info);
		return getInfoDialogDefault(content);
	}

	@Override
	protected void registerCommands() {
		// The polled command and the bootstrap command share LOCKS_REQUEST, so both results reach
		// deflateBundleData with the same request id.
		registerCommand(LocksWidgetCommand.class, LOCKS_UPDATE_INTERVAL, false, new Bundle(), LOCKS_REQUEST);

		registerBootstrapCommand(LocksWidgetCommand.class, LOCKS_REQUEST, new Bundle());
	}

	@Override
	protected Bundle getCachedFieldsData() {

		return WidgetCacheManager.loadWidgetCache(getContext(), "locks_widget_cache");
	}

	@Override
	protected void deflateBundleData(Bundle data, int requestId) {

		locksAdapter.setData(data);
	}

	@Override
	public void onInteractionStateChange(Intent intent, int id, boolean shouldAnimateChange) {

		super.onInteractionStateChange(intent, id, shouldAnimateChange);
	}

	/**
	 * A single listener serves both row buttons, and the row's lock id comes from the LockHolder
	 * tag set in getView.
	 */
	private View.OnClickListener lockOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			LockHolder tag = (LockHolder) v.getTag();
			boolean buzzin = false;
			// Any view other than the buzz-in button counts as the lock button and toggles the
			// lock.
			switch (v.getId()) {
				case R.id.locks_buzzin_button:
					buzzin = true;
					break;
			}

			setStateAndStartPutStateCommand(tag.id, buzzin);
		}
	};

	/**
	 * Works out the target state, writes it into the adapter's Bundle and redraws at once, then
	 * sends the put command. The lock button moves LOCKED to UNLOCKED and any other state,
	 * including null or BUZZ_IN, to LOCKED, while the buzz-in button always asks for BUZZ_IN.
	 */
	private void setStateAndStartPutStateCommand(String id, boolean buzzin) {

		Bundle data = locksAdapter.getData();

		Bundle bundle = new Bundle();
		String key = "locks." + id + ".";

		String current = data.getString(key + "lockState");

		bundle.putString("device_id", id);

		String newState = null;
		if (buzzin) {
			newState = LocksResource.LockState.BUZZ_IN;
			EasyTracker.getTracker().sendEvent("locks", "change_state", "buzzin", 1L);
		} else {
			if (LocksResource.LockState.LOCKED.equals(current)) {
				newState = LocksResource.LockState.UNLOCKED;
				EasyTracker.getTracker().sendEvent("locks", "change_state", "unlocked", 1L);
			} else {
				newState = LocksResource.LockState.LOCKED;
				EasyTracker.getTracker().sendEvent("locks", "change_state", "locked", 1L);
			}
		}

		// This key matches the property name that setData checks with isPropertyPendingChange.
		bundle.putString(id + "lockState", newState);

		// Optimistic update, so the row shows the new state before the server answers.
		data.putString(key + "lockState", newState);

		locksAdapter.notifyDataSetChanged();

		// Using the id's hash as request id gives each lock its own interactive request.
		executeInteractiveCommand(LocksWidgetPutStateCommand.class, id.hashCode(), bundle, null);
	}

	/**
	 * Tag shared by a row's buttons and name, which carries the lock id to the click listener.
	 */
	private class LockHolder {

		private String id;
	}

	private class ViewHolder {

		private ImageView icon;
		private TextView name;
		private TextView status;
		private TextView deviceMissing;
		private Button lockButton;
		private Button buzzinButton;
		private ProgressBar progress;
	}

	private class LocksAdapter extends BaseAdapter {

		private final Context context;

		//data
		private Bundle data;

		public LocksAdapter(Context context) {
			this.context = context;
		}

		public Bundle getData() {

			return data;
		}

		/**
		 * Replaces the row data; the old Bundle is read first so that pending local changes can be
		 * carried across.
		 */
		public void setData(Bundle newData) {

			String lockId;
			String lockKey;

			// While a lock's state change is still pending, the optimistic value from the old
			// Bundle is copied into the new one, so a poll does not undo what the user just
			// tapped.
			if (isPropertiesPendingChange()) {
				int len;
				if (newData == null) {
					len = 0;
				} else {
					len = newData.getInt("locks.count");
				}

				for (int i = 0; i < len; ++i) {

					lockKey = "locks." + i + ".";
					lockId = newData.getString(lockKey + "id");

					String objKey = "locks." + lockId + ".";
					if (isPropertyPendingChange(lockId + "lockState")
							&& data.containsKey(objKey + "lockState")) {

						newData.putString(objKey + "lockState", data.getString(objKey + "lockState"));
					}
				}
			}

			int len;

			if (newData == null) {
				len = 0;
			} else {
				len = newData.getInt("locks.count");
			}

			for (int i = 0; i < len; ++i) {
				lockKey = "locks." + i + ".";
				lockId = newData.getString(lockKey + "id");
				String key = "locks." + lockId + ".";
				// Once any lock is found without presence, the shared flag stays true, because
				// this loop never sets it back to false.
				if (!DashboardLocksWidget.isLockMissing) {
					DashboardLocksWidget.isLockMissing = !newData.getBoolean(key + "presence");
				}
			}
			data = newData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.getInt("locks.count");
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Rows are inflated and wired only when no recycled view is given, and later binds
			// reuse the ViewHolder kept in the tag.
			if (convertView == null) {
				LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflator.inflate(R.layout.locks_item, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.lock_icon);
				viewHolder.name = (TextView) convertView.findViewById(R.id.lock_name);
				viewHolder.status = (TextView) convertView.findViewById(R.id.lock_status);
				viewHolder.lockButton = (Button) convertView.findViewById(R.id.locks_lock_button);
				viewHolder.buzzinButton = (Button) convertView.findViewById(R.id.locks_buzzin_button);
				viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.lock_progress);
				viewHolder.deviceMissing = (TextView) convertView.findViewById(R.id.lock_device_missing);

				viewHolder.lockButton.setOnClickListener(lockOnClickListener);
				viewHolder.buzzinButton.setOnClickListener(lockOnClickListener);

				convertView.setTag(viewHolder);
			}

			viewHolder = (ViewHolder) convertView.getTag();

			String keyPrefix = "locks." + position + ".";
			String id = data.getString(keyPrefix + "id");

			// Switches from the index key to the id key, since every per-lock field is stored
			// under the lock id.
			keyPrefix = "locks." + id + ".";
			boolean presence = data.getBoolean(keyPrefix + "presence");
			boolean canLock = data.getBoolean(keyPrefix + "canLock");
			boolean canBuzzin = data.getBoolean(keyPrefix + "canBuzzIn");
			String lockState = data.getString(keyPrefix + "lockState");
			String name = data.getString(keyPrefix + "name");

			// Level 1 only for LOCKED, so null and BUZZ_IN show the same icon level as UNLOCKED.
			viewHolder.icon.setImageLevel(LocksResource.LockState.LOCKED.equals(lockState)
					? 1 : 0);

			// The label shows the action the tap would take, so any state other than UNLOCKED
			// offers "unlock".
			viewHolder.lockButton.setText(LocksResource.LockState.UNLOCKED.equals(lockState)
					? R.string.widget_locks_lock : R.string.widget_locks_unlock);

			if (!TextUtils.isEmpty(lockState)) {
				viewHolder.status.setText(LocksResource.LockState.LOCKED.equals(lockState)
						? R.string.widget_locks_locked : R.string.widget_locks_unlocked);
			} else {
				viewHolder.status.setText("");
			}

			if (!TextUtils.isEmpty(name)) {
				viewHolder.name.setText(name);
			} else {
				viewHolder.name.setText("");
			}

			// Buttons appear only when the lock reports the capability and is present.
			viewHolder.lockButton.setVisibility(canLock && presence ? View.VISIBLE : View.GONE);
			viewHolder.buzzinButton.setVisibility(canBuzzin && presence ? View.VISIBLE : View.GONE);
			// During buzz-in the lock button is disabled, and buzz-in is possible only from
			// LOCKED.
			viewHolder.lockButton.setEnabled(!LocksResource.LockState.BUZZ_IN.equals(lockState));
			viewHolder.buzzinButton.setEnabled(LocksResource.LockState.LOCKED.equals(lockState));

			// In read-only mode each bind replaces the click listeners, so taps show a toast and
			// send no command.
			if (readOnly()) {
				MyListener l = new MyListener();
				viewHolder.lockButton.setOnClickListener(l);
				viewHolder.buzzinButton.setOnClickListener(l);
			}

			LockHolder lockHolder = new LockHolder();
			lockHolder.id = id;
			viewHolder.lockButton.setTag(lockHolder);
			viewHolder.buzzinButton.setTag(lockHolder);
			viewHolder.name.setTag(lockHolder);

			boolean showProgress = data.getBoolean(keyPrefix + SHOW_PROGRESS_PROPERTY, false);

			// A missing device wins over progress, and progress wins over the normal view with
			// icon and status.
			if (!presence) {
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.icon.setVisibility(View.INVISIBLE);
				viewHolder.status.setVisibility(View.INVISIBLE);
				viewHolder.deviceMissing.setVisibility(View.VISIBLE);
				viewHolder.name.setTextColor(context.getResources().getColor(R.color.locks_device_missing));
			} else if (showProgress) {
				viewHolder.progress.setVisibility(View.VISIBLE);
				viewHolder.icon.setVisibility(View.INVISIBLE);
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.deviceMissing.setVisibility(View.GONE);
				viewHolder.name.setTextColor(context.getResources().getColor(R.color.text_color_p1));
			} else {
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.deviceMissing.setVisibility(View.GONE);
				viewHolder.name.setTextColor(context.getResources().getColor(R.color.text_color_p1));
			}

			boolean buzzin = LocksResource.LockState.BUZZ_IN.equals(lockState);

			// Only present, buzzing locks get the shared flash, and the animation is cleared on
			// every other row, which matters because row views are recycled.
			if (buzzin && presence) {
				viewHolder.icon.setAnimation(flashAnimation);
			} else {
				viewHolder.icon.setAnimation(null);
			}

			return convertView;
		}
	}

	public class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			LocksWidget.this.showReadOnlyToast();
		}
	}
}
