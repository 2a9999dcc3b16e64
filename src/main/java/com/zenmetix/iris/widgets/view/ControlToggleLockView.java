/*
 * A RelativeLayout widget that shows one lock-style control from a ControlModel: its name, an
 * image, an open or closed state label, a toggle button and a bottom status line. The
 * three-argument constructor inflates the layout and wires the toggle. updateModel then stores the
 * model and refreshes every view from it, and it must run before any click because the click
 * handler reads the stored model. A click flips LOCKED and UNLOCKED on the model, sends an
 * analytics event and notifies the listener. Read-only views swallow touches and show a toast
 * instead.
 */
package com.zenmetix.iris.widgets.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.model.ControlModel;
import com.zenmetix.iris.model.ControlModel.LockState;

import java.text.NumberFormat;

import uk.co.galdanor.alertme.utils.AlertMeDateUtils;
import uk.co.galdanor.alertme.utils.DeviceTypeUtils;

@SuppressLint("SimpleDateFormat")
public class ControlToggleLockView extends RelativeLayout {

	private ToggleButton smartPlugToggleButton;
	private ImageView smartPlugImage;
	private TextView smartPlugNameLabel;
	private TextView smartPlugStateLabel;
    private TextView bottomLabel;
	private Animation flashAnimation;
	/**
	 * True while the model reports a pending "upd_lock" update. It is refreshed on each
	 * updateModel call, and the click handler ignores clicks while it is set.
	 */
	private boolean isUpdating;
	private LockStateChangeListener listener;
	private ControlModel model;
	private NumberFormat numberFormat;
	private Toast readOnlyToast;
	private boolean isReadOnly = false;
	private boolean isDisabled;
	
	public interface LockStateChangeListener {
		void onLockStateChanged(boolean isLocked, String id, ControlModel model);
	}

	protected DeviceTypeUtils deviceTypeUtils;

	public ControlToggleLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlToggleLockView(Context context, LockStateChangeListener stateChangedListener, boolean readOnly) {
		super(context);
        // Set before createView, because createView picks the toggle's listener from this flag.
        this.isReadOnly = readOnly;
		this.listener = stateChangedListener;
        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumFractionDigits(2);
        this.numberFormat.setMaximumFractionDigits(2);
		this.flashAnimation = AnimationUtils.loadAnimation(context, R.anim.locks_widget_buzzin_flash);
		createView();
	}

	private void createView() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.view_control_lock, this, true);
        smartPlugNameLabel = (TextView)v.findViewById(R.id.smartplug_name_label);
		smartPlugStateLabel = (TextView)v.findViewById(R.id.smartplug_state_label);
		
		final int layout = R.layout.ud_toggle_button;
        // With attachToRoot true, inflate returns the name label's parent rather than the new
        // button, so findViewById is needed to reach the toggle.
        final ToggleButton switchButton = (ToggleButton) inflater.inflate(layout, (ViewGroup) smartPlugNameLabel.getParent(), true).findViewById(R.id.smart_plug_toggle_button);
		
        smartPlugToggleButton = switchButton;
        
        if (isReadOnly) {
        	// Returning true consumes every touch event, so the button can never change state or
        	// fire a click.
        	smartPlugToggleButton.setOnTouchListener (new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					showReadOnlyToast();
					return true;
				}
			});
        } else {
        	smartPlugToggleButton.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		       		if (isUpdating) {
		                return;
		            }
		       		LockState newState;
					// Uses the model stored by the last updateModel call, so that call must come
					// first.
					switch (model.getLockState()) {
					case UNLOCKED:
						EasyTracker.getTracker().sendEvent("controls", "gdo", "CLOSED", 1l);
						newState = LockState.LOCKED;
						break;
					case LOCKED:
						EasyTracker.getTracker().sendEvent("controls", "gdo", "OPENED", 1l);
						newState = LockState.UNLOCKED;
						break;
					// In ERROR or any other state, nothing is changed and the listener is not
					// called.
					default:
						return;
					}

		       		model.setLockState(newState);
		       		if (listener != null) {
		       			// The flag is true only for LOCKED. For example, a click on an UNLOCKED
		       			// model sets LOCKED and calls onLockStateChanged(true, id, model).
		       			listener.onLockStateChanged(LockState.LOCKED.equals(newState), model.getId(), model);
		       		}
				}
			});
        }

		smartPlugImage = (ImageView)v.findViewById(R.id.smart_plug_image);
        bottomLabel = (TextView)v.findViewById(R.id.appliances_bottom_label);

	}

	public void updateModel(final ControlModel model) {
		// Only an explicit FALSE shows the error toast. A null result shows nothing.
		final Boolean lastMergeSucceed = model.isLastMergeSucceed();
		this.model = model;

		if (Boolean.FALSE.equals(lastMergeSucceed)) {
			Toast.makeText(getContext(), R.string.gdc_error, Toast.LENGTH_LONG).show();
		}

		smartPlugNameLabel.setText(model.getSmartPlugTitleName());
		smartPlugImage.setImageResource(R.drawable.gdc_state_list);
		// The state-list drawable's level is the enum ordinal, so the drawable's levels must
		// follow LockState's declaration order.
		smartPlugImage.setImageLevel(model.getLockState().ordinal());
		
		// Must be set before updateBottomLabel, which reads isDisabled first.
		isDisabled = !model.isPresence();
		smartPlugToggleButton.setEnabled(!isDisabled);
        updateBottomLabel();
		
		isUpdating = model.isUpdating("upd_lock");
		switch (model.getLockState()) {
		case UNLOCKED:
			smartPlugStateLabel.setText(isUpdating ? R.string.widget_appliances_state_gdc_opening : R.string.widget_appliances_state_open);
			break;
		case LOCKED:
			smartPlugStateLabel.setText(isUpdating ? R.string.widget_appliances_state_gdc_closing : R.string.widget_appliances_state_closed);
			break;
		// ERROR disables the toggle even when the device is present. It also resets the image to
		// the LOCKED or UNLOCKED level based on isLocked, so the ERROR ordinal is never shown.
		case ERROR:
			smartPlugStateLabel.setText(R.string.gdc_locked);
			smartPlugToggleButton.setEnabled(false);
			smartPlugImage.setImageLevel(model.isLocked() ? LockState.LOCKED.ordinal() : LockState.UNLOCKED.ordinal());
			break;
		}

		// The flash animation is set or cleared only when the device is present.
		if (!isDisabled) {
			smartPlugToggleButton.setAnimation(isUpdating ? flashAnimation : null);
		}

	}

    /**
     * Cases are checked in priority order: unavailable, schedule off, upcoming event. If none
     * applies, the label and its separator are hidden.
     */
    protected void updateBottomLabel() {
        if (isDisabled) {
            findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
            bottomLabel.setVisibility(View.VISIBLE);
            bottomLabel.setText(R.string.widget_appliances_status_smartplug_unavailable);
        } else if (!model.isScheduleEnabled()) {
            findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
            bottomLabel.setVisibility(View.VISIBLE);
            bottomLabel.setText(R.string.schedule_deactivated);
        } else if (model.isScheduleEnabled() && !TextUtils.isEmpty(model.getNextEventAction())) {
            bottomLabel.setVisibility(View.VISIBLE);
            findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
            // Converts the model's seconds to milliseconds, so 1,700,000,000 becomes
            // 1,700,000,000,000.
            long nextEventTimestamp = model.getNextEventTimestamp() * 1000L;
            bottomLabel.setText(getContext().getString(R.string.control_event_placeholder,
                    model.getNextEventAction(),
                    AlertMeDateUtils.formatTime(nextEventTimestamp),
                    AlertMeDateUtils.formatEventDateDetails(getContext(), nextEventTimestamp)));
        } else {
            bottomLabel.setVisibility(View.GONE);
            findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.GONE);
        }
    }

	
	protected void showReadOnlyToast() {
		// The Handler binds to the calling thread's looper, so the toast is shown on a later pass
		// of that loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Cancels any earlier toast so repeated taps replace it instead of queueing long
				// toasts.
				if (readOnlyToast != null)
					readOnlyToast.cancel();
				readOnlyToast = Toast.makeText(getContext(), R.string.you_are_not_allowed_to_make_changes, Toast.LENGTH_LONG);
				readOnlyToast.show();
			}	
		});
	}
	
}
