/*
 * Shows one control model, such as a water shut-off valve or smart plug, as a name, an on/off
 * toggle, a state image and label, and a schedule line underneath. The constructor that takes a
 * listener inflates the layout and wires the toggle. updateModel must run before the toggle is
 * tapped, because the click handler reads the stored model. Each updateModel call refreshes the
 * widgets from the model and then rebuilds the bottom label. In read-only mode, touches on the
 * toggle only show a toast and never reach the listener.
 */
package com.zenmetix.iris.widgets.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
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

import java.text.NumberFormat;

import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

/**
 * Widget to display information and control shut-off valves and smart-plugs
 */
@SuppressLint("SimpleDateFormat")
public class ControlOnOffLockView extends RelativeLayout 
{
	/**
	 * Listener for when states of the user has changed their state and wishes the event to be sent
	 * to the server
	 */
	public static interface LockStateChangeListener
	{
		/**
		 * Receives the requested lock state, the lock id and the model it belongs to.
		 */
		public void onLockStateChanged(boolean newLockState, String lockId, ControlModel aModel);
	}
	
	private ControlView.StateChangeListener listener;
	private TextView smartPlugNameLabel;
	private ToggleButton smartPlugToggleButton;
	private ImageView smartPlugImage;
	private ControlModel model;
	private NumberFormat numberFormat; 
	private TextView smartPlugStateLabel;
	private TextView bottomLabel;
	/**
	 * Set by updateModel to the inverse of the model's presence; updateBottomLabel reads it, so it
	 * must be set first.
	 */
	private boolean isDisabled;
	private boolean isReadOnly = false;
	private Toast readOnlyToast;
	private Animation flashAnimation;
	
	public ControlOnOffLockView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ControlOnOffLockView(Context context, ControlView.StateChangeListener stateChangedListener, boolean readOnlyStatus) 
	{
		super(context);
		this.isReadOnly = readOnlyStatus;
		listener = stateChangedListener;
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		flashAnimation = AnimationUtils.loadAnimation(context, R.anim.locks_widget_buzzin_flash);
			
		createView();
	}

	private void createView() 
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflater.inflate(R.layout.view_control_lock, this, true);
		
		smartPlugNameLabel = (TextView) v.findViewById(R.id.smartplug_name_label);
		smartPlugStateLabel = (TextView) v.findViewById(R.id.smartplug_state_label);
		ViewGroup buttonParent = (ViewGroup) smartPlugNameLabel.getParent();

		// The toggle is inflated into the parent of the name label so that it sits beside it. With
		// attach set to true, inflate returns that parent, so the lookup below searches the
		// parent.
		int id = R.layout.oc_toggle_button;

		View toggle = inflater.inflate(id, buttonParent, true);
		smartPlugToggleButton = (ToggleButton) toggle.findViewById(R.id.smart_plug_toggle_button);
		
		if (isReadOnly) 
		{
			// Returning true consumes every touch event, so no click ever fires. Each event of a
			// gesture (down, up) asks for a toast.
			smartPlugToggleButton.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					showReadOnlyToast();
					return true;
				}
			});
		} 
		else 
		{
			smartPlugToggleButton.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					if (listener != null) 
					{
						// Passes the toggle's new checked state and the model id.
						listener.onStateChanged(smartPlugToggleButton.isChecked(), model.getId(), model);
						// Puts the toggle back to the model's current state, so it shows the known
						// state until a later updateModel call arrives.
						smartPlugToggleButton.setChecked(model.getOnOffState().equals("on"));
						
						if (model.getType().equals("WATERSHUTOFFVALVE"))
						{
							// Uses the state before the change: a valve whose model reads "on"
							// shows closing and logs CLOSING; any other state shows opening.
							smartPlugToggleButton.setText(model.getOnOffState().equals("on") ? R.string.widget_appliances_state_closing : R.string.widget_appliances_state_opening);

							EasyTracker.getTracker().sendEvent("controls", "watershutoff", model.getOnOffState().equals("on") ? "CLOSING" : "OPENING", 1l);
						}
					}
				}
			});
		}
		
		smartPlugImage = (ImageView) v.findViewById(R.id.smart_plug_image);
		
		bottomLabel = (TextView) v.findViewById(R.id.appliances_bottom_label);
	}

	public void updateModel(ControlModel aModel) 
	{
		model = aModel;
		
		isDisabled = !model.isPresence();
		
		smartPlugToggleButton.setEnabled(!isDisabled);
		smartPlugNameLabel.setEnabled(!isDisabled);
		
		smartPlugNameLabel.setText(model.getSmartPlugTitleName());
		
		smartPlugImage.setImageResource(R.drawable.shutoff_valve_state_list);
		
		// View.setAlpha(float) exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT > 10) 
		{
			smartPlugImage.setAlpha(isDisabled ? 0.5f : 1.0f);
		}
		
		// isSwitchOn is assigned only in the two branches. While a water shut-off valve is
		// updating, the label shows it closing or opening.
		final boolean isSwitchOn;
		boolean updating = model.isUpdating("upd_on_off");
		
		if (updating == false)
		{
			// Any state other than "off" counts as on, including "fault". Image level 0 shows open
			// and 1 shows closed.
			isSwitchOn = !model.getOnOffState().equals("off");
			
			smartPlugImage.setImageLevel(isSwitchOn ? 0 : 1);
			
			smartPlugStateLabel.setText(isSwitchOn ? R.string.widget_appliances_state_open : R.string.widget_appliances_state_closed); 
			smartPlugToggleButton.setChecked(isSwitchOn);
		}
		else if (model.getType().equals("WATERSHUTOFFVALVE"))
		{
			// While updating, the image level and checked state are left alone. A non-valve model
			// that is updating keeps its previous label.
			isSwitchOn = model.getOnOffState().equals("on");			
			smartPlugStateLabel.setText(isSwitchOn ? R.string.widget_appliances_state_closing : R.string.widget_appliances_state_opening);
		}
		
		// The flash runs only while the device is present; an absent device has its state text
		// blanked.
		if (isDisabled == false)
			smartPlugToggleButton.setAnimation(model.isUpdating("upd_on_off") ? flashAnimation : null);
		else
			// Hide information text
			smartPlugStateLabel.setText("");

		updateBottomLabel();
		
		// A fault overrides the state shown above
		if (model.getOnOffState().equals("fault") && isDisabled == false)
		{
			// Builds a two-line message and then disables the toggle even when the device is
			// present, overriding the state set above.
			String faultState = getContext().getString(R.string.widget_appliances_state_fault);
			faultState += "\n";
			faultState += getContext().getString(R.string.widget_appliances_operate_directly);
			smartPlugStateLabel.setText(faultState);
			
			if (Build.VERSION.SDK_INT > 10)
				smartPlugImage.setAlpha(0.5f);
			smartPlugToggleButton.setEnabled(false);
		}
	}
	
	protected void updateBottomLabel() 
	{
		// Checked in order: unavailable device, disabled schedule, a pending next event, otherwise
		// hide the line and its separator.
		if (isDisabled) 
		{
			// Smart plug is unavailable, mask the text
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			bottomLabel.setVisibility(View.VISIBLE);
			bottomLabel.setText(R.string.widget_appliances_status_smartplug_unavailable);
		} 
		else if (!model.isScheduleEnabled()) 
		{
			// Schedule is disabled
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			bottomLabel.setVisibility(View.VISIBLE);
			bottomLabel.setText(R.string.schedule_deactivated);
		}
		else if (model.isScheduleEnabled() == true 
				&& TextUtils.isEmpty(model.getNextEventAction()) == false) 
		{
			bottomLabel.setVisibility(View.VISIBLE);
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			// Converts seconds to milliseconds, for example 60 becomes 60000. The long literal
			// keeps the multiplication in long arithmetic.
			long timeStamp = model.getNextEventTimestamp()*1000l;
			String time = AlertMeDateUtils.formatTime(timeStamp);
			String prettyDetails = AlertMeDateUtils.formatEventDateDetails(getContext(), timeStamp);
			// Fills the placeholder with the action, the formatted time and the date details, in
			// that order.
			bottomLabel.setText(getContext().getString(R.string.control_event_placeholder, model.getNextEventAction(), time, prettyDetails));
		}
		else
		{
			bottomLabel.setVisibility(View.GONE);
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.GONE);
		}
	}
	
	protected void showReadOnlyToast() {
		// A Handler created here uses the calling thread's looper, so the toast code runs later on
		// that thread.
		Handler mainHandler = new Handler();
		
		mainHandler.post(new Runnable() 
		{		
			@Override
			public void run() 
			{
				// Cancelling the previous toast means repeated touches replace the message instead
				// of queueing several.
				if (readOnlyToast != null)
					readOnlyToast.cancel();
				
				readOnlyToast = Toast.makeText(getContext(), R.string.you_are_not_allowed_to_make_changes, Toast.LENGTH_LONG);
				readOnlyToast.show();
			}
		});
	}
}
