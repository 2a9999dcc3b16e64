/*
 * Row view for one blind that shows the blind's name, type icon and next scheduled event. Taps on
 * the favorite, up and down controls go to a BlindStateChangeListener as an action string plus the
 * model's id and model, and each tap logs an analytics event. Only the three-argument constructor
 * inflates the layout and sets the listener, and updateModel must be called before any tap because
 * the click handlers read model. In read-only mode, touches on the controls are swallowed and a
 * toast is shown instead.
 */
package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.model.ControlModel;

import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

public class ControlBlindView extends RelativeLayout
{
    private boolean readOnly = false;

    private TextView blindName;

    private TextView bottomInfoLabel;

    private ImageView blindIcon;

    private Button favorite;

    private ImageView upButton;

    private ImageView downButton;

    private BlindStateChangeListener listener;

    private ControlModel model;
    private Toast readOnlyToast;

    /**
     * This constructor neither inflates the layout nor sets a listener, so the child view fields
     * stay null and updateModel cannot be used on a view built this way.
     */
    public ControlBlindView(Context context, AttributeSet attr)
    {
	super(context, attr);
    }

    public ControlBlindView(Context context, BlindStateChangeListener l, boolean readOnly)
    {
	super(context);
	this.readOnly = readOnly;
	this.listener = l;
	createView();
    }

    private void createView()
    {

	// Inflation attaches the layout to this view, so the returned view is this layout itself and
	// findViewById on either finds the same children.
	View v = ((LayoutInflater) getContext().getSystemService(
	                                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
		                                                                                 R.layout.view_control_blind,
		                                                                                 this, true);

	blindName = (TextView) v
	        .findViewById(R.id.control_blinds_info_label);

	bottomInfoLabel = (TextView) v
	        .findViewById(R.id.control_blinds_bottom_text);

	favorite = (Button) findViewById(R.id.controls_blinds_fav);
	favorite.setOnClickListener(new OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		EasyTracker.getTracker().sendEvent("controls", "blind", "favorite", 1L);
		listener.onStateChanged("favorite", model.getId(), model);
	    }
	});

	upButton = (ImageView) v.findViewById(R.id.controls_blinds_up);
	upButton.setOnClickListener(new OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		EasyTracker.getTracker().sendEvent("controls", "blind", "up", 1L);
		listener.onStateChanged("up", model.getId(), model);
	    }
	});

	downButton = (ImageView) v.findViewById(R.id.controls_blinds_down);
	downButton.setOnClickListener(new OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		EasyTracker.getTracker().sendEvent("controls", "blind", "down", 1L);
		listener.onStateChanged("down", model.getId(), model);
	    }
	});

	blindIcon = (ImageView) v
	        .findViewById(R.id.control_blinds_icon);
    }

    /**
     * This method should be called to load the data model on the view.
     * 
     * @param model
     *            the new data model to load;
     */
    public void updateModel(ControlModel model)
    {
	this.model = model;

	blindName.setText(model.getSmartPlugTitleName());

	// Blinds Icon
	final String type = model.getType();
	// Type is matched case-insensitively against group, tilt and roller; any other type keeps the
	// icon already set.
	if ("group".equalsIgnoreCase(type))
	{
	    blindIcon.setImageResource(R.drawable.blind_icon_group_selector);
	}

	if ("tilt".equalsIgnoreCase(type))
	{
	    blindIcon.setImageResource(R.drawable.blind_icon_tilt_selector);
	}

	if ("roller".equalsIgnoreCase(type))
	{
	    blindIcon.setImageResource(R.drawable.blind_icon_roller_selector);
	}

	//Presence Enabled?
	boolean presence = model.isPresence();
	// Without presence, the icon and all three controls are disabled.
	blindIcon.setEnabled(presence);
	upButton.setEnabled(presence);
	favorite.setEnabled(presence);
	downButton.setEnabled(presence);

	// Each touch listener returns true and consumes the event, so the click listeners never run in
	// read-only mode. The listeners are set again on every updateModel call, replacing the
	// previous ones.
	if (readOnly)
	{
	    upButton.setOnTouchListener(new OnTouchListener()
	    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
		    showReadOnlyToast();
		    return true;
		}
	    });
	    favorite.setOnTouchListener(new OnTouchListener()
	    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
		    showReadOnlyToast();
		    return true;
		}
	    });
	    downButton.setOnTouchListener(new OnTouchListener()
	    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
		    showReadOnlyToast();
		    return true;
		}
	    });
	}

	// Label info from the scheduler
	boolean schedule = model.isScheduleEnabled();
	// The event label needs both an enabled schedule and a non-empty next action. The event
	// timestamp is in seconds and is converted to milliseconds for formatting.
	if (schedule && !TextUtils.isEmpty(model.getNextEventAction()))
	{
	    bottomInfoLabel.setVisibility(View.VISIBLE);
	    final long timestamp = model.getNextEventTimestamp() * 1000;
	    bottomInfoLabel.setText(getContext()
		                            .getString(R.string.control_event_placeholder,
		                                       model.getNextEventAction(),
		                                       AlertMeDateUtils.formatTime(timestamp),
		                                       AlertMeDateUtils.formatEventDateDetails(getContext(),
		                                                                               timestamp)));
	} else
	{
	    bottomInfoLabel.setText(R.string.schedule_deactivated);
	}

    }

    protected void showReadOnlyToast()
    {

        // The handler uses the calling thread's looper, so the toast is shown after the current
        // touch dispatch finishes. One touch produces several events, so the previous toast is
        // cancelled first instead of letting copies queue up.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (readOnlyToast != null)
                {
                    readOnlyToast.cancel();
                }
                readOnlyToast = Toast.makeText(getContext(), R.string.you_are_not_allowed_to_make_changes, Toast.LENGTH_LONG);
                readOnlyToast.show();
            }
        });

    }

    /**
     * Actions sent by this view are favorite, up and down.
     */
    public interface BlindStateChangeListener
    {
	void onStateChanged(String action, String id, ControlModel model);
    }

}
