package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.model.ControlGroupModel;

/**
 * Physical view that renders Control information and allows some control over both
 * groups and devices
 */
public class ControlGroupView extends RelativeLayout
{
	/**
	 * Listener for when states of the user has changed their state and wishes the event to be sent
	 * to the server
	 */
	public static interface StateChangeListener
	{
		public void onStateChanged(boolean aNewState, long id, ControlGroupModel aModel);
		
		public void onIntensityChanged(boolean anUpOrDown, int aTransactionId, ControlGroupModel aModel);
	}
	
	private ControlGroupModel model;
	
	private StateChangeListener listener;
	private TextView groupTitleLabel;
	private TextView groupStateLabel;
	private Button upButton;
	private Button downButton;
	private View allOnBtn;
	private View allOffBtn;
	private boolean readOnly;
	private Toast readOnlyToast;
	private boolean enabled;
	private Animation flashAnimation;
	
	/**
	 * This constructor does not call createView, so the child views, listener and animation stay
	 * unset and updateModel cannot be used on a view built this way.
	 */
	public ControlGroupView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public ControlGroupView(Context context, StateChangeListener aStateChangeListener, boolean aReadOnly)
	{
		super(context);
		listener = aStateChangeListener;
		readOnly = aReadOnly;
		flashAnimation = AnimationUtils.loadAnimation(context, R.anim.locks_widget_buzzin_flash);
		createView();
	}
	
	private void createView() 
	{
		View v = LayoutInflater.from(getContext()).inflate(R.layout.view_control_group, this, true);
		
		groupTitleLabel = (TextView) findViewById(R.id.controls_groups_title);
		groupStateLabel = (TextView) findViewById(R.id.controls_groups_state);
		
		upButton = (Button) v.findViewById(R.id.controls_groups_up);
		downButton = (Button) v.findViewById(R.id.controls_groups_down);
		
		upButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Taps are ignored until updateModel has set enabled, and again whenever both
				// device counts are zero.
				if (listener != null && !readOnly && enabled)
				{
					// The transaction id is the clock in milliseconds modulo 100000, so it lies in
					// 0..99999 and repeats every 100 seconds, e.g. 123456789 % 100000 = 23456.
					listener.onIntensityChanged(true, (int) (System.currentTimeMillis() % 100000), model);	
					EasyTracker.getTracker().sendEvent("controls", "group_dimmer", "UP", 1l);
				}
			}
		});
		
		downButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (listener != null && !readOnly && enabled)
				{
					listener.onIntensityChanged(false, (int) (System.currentTimeMillis() % 100000), model);
					EasyTracker.getTracker().sendEvent("controls", "group_dimmer", "DOWN", 1l);
				}
			}
		});

		allOnBtn = v.findViewById(R.id.controls_groups_on);
		allOnBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// All devices are on already, no point changing them to on
				if ((model.getDevicesOff() == 0 && model.getDevicesOn() > 0) == false)
				{
					// The check above skips All On when every device is already on; the listener
					// still receives it when the counts are mixed or both zero.
					if (listener != null && !readOnly && enabled)
					{
						listener.onStateChanged(true, model.getId(), model);
						EasyTracker.getTracker().sendEvent("controls", "groups", "ON", 1l);
					}
				}
			}
		});

		allOffBtn = v.findViewById(R.id.controls_groups_off);
		allOffBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// all devices are off already, turning them off is pointless
				if ((model.getDevicesOff() > 0 && model.getDevicesOn() == 0) == false)
				{
					if (listener != null && !readOnly && enabled)
					{
						listener.onStateChanged(false, model.getId(), model);
						EasyTracker.getTracker().sendEvent("controls", "groups", "OFF", 1l);
					}
				}
			}
		});
		
		// In read-only mode the touch listeners consume every event, so the click listeners set
		// above never fire and a toast is shown instead.
		if (readOnly)
		{
			// We override all of the default dimmer functionality
			// and display a toast instead

			upButton.setOnTouchListener(new View.OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					showReadOnlyToast();
					
					// Returning true consumes the event, so no click or pressed state follows.
					return true;
				}
			});
			
			downButton.setOnTouchListener(new View.OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					showReadOnlyToast();
					
					return true;
				}
			});
			
			allOnBtn.setOnTouchListener(new View.OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					showReadOnlyToast();
					
					return true;
				}
			});

			allOffBtn.setOnTouchListener(new View.OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					showReadOnlyToast();
					
					return true;
				}
			});
		}
	}
	
	/**
	 * Update the model which controls what this view will display
	 * 
	 * @param aModel aNew model
	 */
	public void updateModel(ControlGroupModel aModel)
	{
		model = aModel;
		
		groupTitleLabel.setText(model.getName());
		// Enabled is reset on each update, and the setEnabled calls below read this true value
		// because it is only cleared later, in the zero-count branch. The click handlers read the
		// final value.
		enabled = true;
		
		if (model.isHasAnyDimmers() == false)
		{
			// No dimmers on whole control group
			upButton.setVisibility(View.GONE);
			downButton.setVisibility(View.GONE);
		}
		else
		{
			// There is atleast one dimmer in the group
			
			upButton.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
		}

		/*
		 * We have up and down buttons, their functionality is based on whether
		 * the control is available or not.
		 * 
		 * These buttons will also update as the state changes
		 */
		upButton.setEnabled(model.isHasAvailableDimmers() && enabled);
		downButton.setEnabled(model.isHasAvailableDimmers() && enabled);
		
		// All on and off should always be active
		allOnBtn.setEnabled(enabled);
		allOffBtn.setEnabled(enabled);

		// Update our widget to show real-time values
		groupStateLabel.setVisibility(View.VISIBLE);
		
		// Example: on=3 and off=2 gives the mixed text; on=0 and off=0 falls to the last branch.
		if (model.getDevicesOff() == 0 && model.getDevicesOn() > 0)
		{
			// All are on
			groupStateLabel.setText(R.string.all_on);
		}
		else if (model.getDevicesOn() == 0 && model.getDevicesOff() > 0)
		{
			// All are off
			groupStateLabel.setText(R.string.all_off);
		}
		else if (model.getDevicesOff() > 0 && model.getDevicesOn() > 0)
		{
			// There is a mixed set of states
			groupStateLabel.setText(getContext().getString(R.string.group_on_off, model.getDevicesOn(), model.getDevicesOff()));
		}
		else
		{
			// Hide the unknown text
			groupStateLabel.setVisibility(View.GONE);
			// With no counts to show, the label is hidden, taps are ignored and the flashing
			// animations are left as they were.
			enabled = false;
		}	
		
		if (enabled)
		{
			/*
			 * Set the flashing button for any part of the view
			 * that is in an updating state
			 */		
			upButton.setAnimation(model.isUpdating("upd_state_up") ? flashAnimation : null);
			downButton.setAnimation(model.isUpdating("upd_state_down") ? flashAnimation : null);
			allOnBtn.setAnimation(model.isUpdating("upd_state_all_on") ? flashAnimation : null);
			allOffBtn.setAnimation(model.isUpdating("upd_state_all_off") ? flashAnimation : null);
		}
	}
	
	protected void showReadOnlyToast()
	{
		// The Handler binds to the looper of the calling thread, which is the UI thread for touch
		// events. Each touch event (down, move, up) posts one toast, and cancelling the previous
		// one keeps a single toast on screen.
		Handler mainHandler = new Handler();
		
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() 
			{
				if (readOnlyToast != null)
					readOnlyToast.cancel();
				
				readOnlyToast = Toast.makeText(getContext(), R.string.you_are_not_allowed_to_make_changes, Toast.LENGTH_LONG);
				readOnlyToast.show();
			}
		});
	}
}
