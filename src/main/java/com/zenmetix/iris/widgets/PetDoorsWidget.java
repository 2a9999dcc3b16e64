/*
 * Shows the first pet door and lets the user set its mode with a seek bar whose positions are
 * multiples of 50, one per mode. Polled results enter through deflateBundleData and updateData,
 * which set modeValue unless a mode change is still pending. A drag reaches requestModeChange,
 * which snaps the bar, records the mode, sends PetDoorsPutCommand and redraws through changeMode.
 * modeValue and id are shared state: id comes from the last poll and is sent with each change.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.PetDoorsGetCommand;
import com.zenmetix.iris.widgets.dal.commands.PetDoorsPutCommand;
import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource.PetDoorsModes;
import com.zenmetix.iris.widgets.util.OnSeekBarChangeDefaultListener;

import java.util.Locale;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class PetDoorsWidget extends AlertMeWidget {

	private static final int PET_DOORS_REQUEST_ID = 0;
	/**
	 * Request id of the put command; its results are ignored by deflateBundleData.
	 */
	private static final int PET_DOORS_MODE_REQUEST_ID = 1;

	private TextView deviceNameField;
	private SeekBar seekBar;
	private ImageView modeImage;

	private PetDoorsModes modeValue;
	private String id;

	public PetDoorsWidget(Context context, String type, String widgetId) {
		super(context, R.layout.widget_petdoors, type, widgetId);
	}

	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "widget_pet_doors");
	}

	@Override
	protected void registerCommands() {
		registerCommand(PetDoorsGetCommand.class, 10000, false, new Bundle(), PET_DOORS_REQUEST_ID);

		// boostrap this request on view creation and do not repeat
		registerBootstrapCommand(PetDoorsGetCommand.class, PET_DOORS_REQUEST_ID, new Bundle());
	}

	@Override
	protected void onViewCreated(View view) {

		deviceNameField = (TextView) view.findViewById(R.id.petdoors_device_name);

		seekBar = (SeekBar) view.findViewById(R.id.widget_petdoors_control_statebar);

		modeImage = (ImageView) view.findViewById(R.id.petdoors_mode_image);
		// Both callbacks below can report the same drag, and requestModeChange ignores a repeat of
		// the current mode.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeDefaultListener() {

			@Override
			public void onUserChangedProgress(int progress) {

				requestModeChange(progress);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The fromUser check matters because requestModeChange calls setProgress itself,
				// which reports back with fromUser false and so does not loop.
				if (fromUser) {
					requestModeChange(progress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// mode changes are already applied while dragging
			}
		});

		if (readOnly()) {

			// Returning true consumes every touch, so a read-only user cannot move the bar and
			// only sees the toast.
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					showReadOnlyToast();
					return true;
				}
			});
		}
	}

	@Override
	protected View getInfoDialogContentLayout() {

		String content = getContext().getResources().getString(R.string.petdoors_info);
		return getInfoDialogDefault(content);
	}

	@Override
	protected void deflateBundleData(Bundle data, int requestId) {

		// Only poll results are applied, and a null Bundle leaves the widget unchanged.
		if (requestId == PET_DOORS_REQUEST_ID && data != null) {
			updateData(data);
		}
	}

	private void updateData(Bundle data) {

		// Only the first pet door in the list is shown; with a count of zero nothing is updated.
		int len = data.getInt(HandyUtils.getCount("petdoors"));
		if (len > 0) {
			Bundle bundle = data.getBundle(HandyUtils.getArrayItemByIndex("petdoors", 0));
			String mode = bundle.getString("mode");

			String name = bundle.getString("name");
			id = bundle.getString("id");

			deviceNameField.setText(name);

			//if mode change is not pending, update the state
			if (!isPropertyPendingChange("mode")) {
				if (!TextUtils.isEmpty(mode)) {
					try {
						// An empty mode, or one that does not name a PetDoorsModes constant in any
						// case, becomes UNKNOWN.
						modeValue = PetDoorsModes.valueOf(mode.toUpperCase(Locale.ENGLISH));
					} catch (IllegalArgumentException e) {
						modeValue = PetDoorsModes.UNKNOWN;
					}
				} else {
					modeValue = PetDoorsModes.UNKNOWN;
				}
				changeMode();
			}
		}
	}

	private void changeMode() {

		// Each mode's bar position is its ordinal times 50, so ordinal 2 maps to 100.
		seekBar.setProgress(modeValue.ordinal() * 50);

		if (!modeValue.equals(PetDoorsModes.UNKNOWN)) {
			getView().findViewById(R.id.widget_petdoors_seekbar_pane).setVisibility(View.VISIBLE);
		}

		switch (modeValue) {
			case UNLOCKED:
				modeImage.setImageDrawable(getDrawable(R.drawable.petdoor_icon_unlocked));
				break;
			case AUTO:
				modeImage.setImageDrawable(getDrawable(R.drawable.petdoor_icon_auto));
				break;
			case LOCKED:
				modeImage.setImageDrawable(getDrawable(R.drawable.petdoor_icon_locked));
				break;
			case UNKNOWN:
				modeImage.setImageDrawable(getDrawable(R.drawable.petdoor_icon_unknown));
				getView().findViewById(R.id.widget_petdoors_seekbar_pane).setVisibility(View.INVISIBLE);
				// This appends to the name that updateData has just set, which adds the notice
				// once per poll result.
				deviceNameField.append("\n\n" + getString(R.string.widget_petdoor_unavaiable));
				break;
			default:
		}
	}

	/**
	 * Snaps a raw bar position to a mode, and sends a change only when the mode differs from
	 * modeValue.
	 */
	private void requestModeChange(int position) {

		//normalize position
		int modePosition = HandyUtils.scaleAndRound(position, 50);

		//finalize new position
		seekBar.setProgress(modePosition * 50);

		// The scaled position is used both as an index into values() and, times 50, as the snapped
		// bar position, so it must fall within the enum's range.
		PetDoorsModes newModeValue = PetDoorsModes.values()[modePosition];

		if (modeValue != newModeValue) {
			// modeValue is set before the command is sent, so the bar shows the new mode at once,
			// and updateData leaves it in place while "mode" is pending.
			modeValue = newModeValue;

			Bundle args = new Bundle();
			args.putString("id", id);
			args.putString("mode", modeValue.name());

			EasyTracker.getTracker().sendEvent("petdoor", "change_mode", modeValue.name().toLowerCase(), 1L);
			executeInteractiveCommand(PetDoorsPutCommand.class, PET_DOORS_MODE_REQUEST_ID, args);

			changeMode();
		}
	}
}
