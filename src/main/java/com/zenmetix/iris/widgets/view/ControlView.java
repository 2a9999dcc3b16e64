package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenmetix.iris.R;
import com.zenmetix.iris.model.ControlModel;
import com.zenmetix.iris.widgets.util.DeviceUtils;

import java.text.NumberFormat;

import uk.co.galdanor.alertme.utils.AlertMeDateUtils;
import uk.co.galdanor.alertme.utils.CurrencyUtils;

/**
 * One smart plug row (plug, bulb, dimmer or fan): name, appliance icon, power and cost today, an
 * on/off toggle and, for dimmers and fans, a level slider.
 */
public class ControlView extends LinearLayout
{
	/**
	 * Listener for when the user changes a control and wishes the change to be sent to the server
	 */
	public static interface StateChangeListener
	{
		public void onStateChanged(boolean on, String id, ControlModel model);

		public void onIntensityChanged(int value, String id, ControlModel model);

		public void onSpeedChanged(ControlModel.Speed speed, String id, ControlModel model);
	}

	private StateChangeListener listener;
	private TextView smartPlugNameLabel;
	private TextView smartPlugStateLabel;
	private ToggleButton smartPlugToggleButton;
	private ImageView smartPlugImage;
	private TextView bottomLabel;
	private SeekBar levelBar;
	private ControlModel model;
	private NumberFormat numberFormat;
	private boolean isDisabled;
	private boolean isReadOnly;
	private Toast readOnlyToast;
	private Animation flashAnimation;

	public ControlView(Context context, StateChangeListener stateChangedListener, boolean readOnlyStatus)
	{
		super(context);
		setOrientation(VERTICAL);
		isReadOnly = readOnlyStatus;
		listener = stateChangedListener;
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		flashAnimation = AnimationUtils.loadAnimation(context, R.anim.locks_widget_buzzin_flash);

		createView();
	}

	private void createView()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// The row layout is shared with the valve and garage door rows; the level slider goes
		// under it.
		RelativeLayout row = new RelativeLayout(getContext());
		addView(row);
		View v = inflater.inflate(R.layout.view_control_lock, row, true);

		smartPlugNameLabel = (TextView) v.findViewById(R.id.smartplug_name_label);
		smartPlugStateLabel = (TextView) v.findViewById(R.id.smartplug_state_label);
		smartPlugImage = (ImageView) v.findViewById(R.id.smart_plug_image);
		bottomLabel = (TextView) v.findViewById(R.id.appliances_bottom_label);

		ViewGroup buttonParent = (ViewGroup) smartPlugNameLabel.getParent();
		View toggle = inflater.inflate(R.layout.oc_toggle_button, buttonParent, true);
		smartPlugToggleButton = (ToggleButton) toggle.findViewById(R.id.smart_plug_toggle_button);
		// A plug is switched on and off, so it takes a plain toggle's labels, not the valve's.
		ToggleButton plainToggle = new ToggleButton(getContext());
		smartPlugToggleButton.setTextOn(plainToggle.getTextOn());
		smartPlugToggleButton.setTextOff(plainToggle.getTextOff());

		levelBar = new SeekBar(getContext());
		addView(levelBar);

		if (isReadOnly)
		{
			View.OnTouchListener readOnlyListener = new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					showReadOnlyToast();
					return true;
				}
			};
			smartPlugToggleButton.setOnTouchListener(readOnlyListener);
			levelBar.setOnTouchListener(readOnlyListener);
			return;
		}

		smartPlugToggleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener marks the model as updating; updateModel then shows the asked
				// state flashing until the server confirms it.
				if (listener != null)
					listener.onStateChanged(smartPlugToggleButton.isChecked(), model.getId(), model);
			}
		});

		levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (listener == null)
					return;
				// The model holds the asked value while it is pending, which is what
				// ControlModel.merge compares the server's value with.
				if (model.isSupportsSpeed())
				{
					ControlModel.Speed speed = ControlModel.Speed.values()[seekBar.getProgress()];
					model.setSpeed(speed);
					model.setUpdatingProperty("upd_fan", true);
					listener.onSpeedChanged(speed, model.getId(), model);
				}
				else
				{
					model.setIntensity(seekBar.getProgress());
					model.setUpdatingProperty("upd_dimmer", true);
					listener.onIntensityChanged(seekBar.getProgress(), model.getId(), model);
				}
			}
		});
	}

	public void updateModel(ControlModel aModel)
	{
		model = aModel;
		isDisabled = !model.isPresence();

		smartPlugNameLabel.setEnabled(!isDisabled);
		smartPlugNameLabel.setText(model.getSmartPlugTitleName());

		boolean isSwitchOn = "on".equals(model.getOnOffState());
		boolean updating = model.isUpdating("upd_on_off");
		// While a switch is pending the toggle shows the asked state, the opposite of the model's,
		// and takes no taps.
		smartPlugToggleButton.setChecked(updating != isSwitchOn);
		smartPlugToggleButton.setEnabled(!isDisabled && !updating);

		smartPlugImage.setImageResource(DeviceUtils.getControlDrawableId(model.isBulb() ? "LIGHTS" : model.getType()));
		if (Build.VERSION.SDK_INT > 10)
			smartPlugImage.setAlpha(isDisabled || !isSwitchOn ? 0.5f : 1.0f);

		boolean hasLevel = model.isSupportsIntensity() || model.isSupportsSpeed();
		levelBar.setVisibility(hasLevel ? View.VISIBLE : View.GONE);
		levelBar.setEnabled(!isDisabled);
		if (model.isSupportsSpeed())
		{
			levelBar.setMax(ControlModel.Speed.values().length - 1);
			levelBar.setProgress(model.getSpeed().ordinal());
		}
		else if (model.isSupportsIntensity())
		{
			levelBar.setMax(100);
			levelBar.setProgress(model.getIntensity());
		}

		smartPlugStateLabel.setText(isDisabled ? "" : getStateText());

		if (isDisabled == false)
		{
			smartPlugToggleButton.setAnimation(updating ? flashAnimation : null);
			levelBar.setAnimation(model.isUpdating("upd_dimmer") || model.isUpdating("upd_fan") ? flashAnimation : null);
		}

		updateBottomLabel();
	}

	/**
	 * Power now and cost so far today for plugs that measure power, else the dimmer level or the
	 * fan speed.
	 */
	private String getStateText()
	{
		if (model.isSupportsPower())
		{
			return model.getPowerNow() + " " + model.getPowerUnit() + "\n"
					+ CurrencyUtils.getCurrencySymbol(model.getCurrency()) + numberFormat.format(model.getCostToday());
		}
		if (model.isSupportsSpeed())
		{
			return model.getSpeed().name();
		}
		if (model.isSupportsIntensity())
		{
			return model.getIntensity() + "%";
		}
		return "";
	}

	protected void updateBottomLabel()
	{
		// The priority is: unavailable, then schedule off, then the next event, and otherwise the
		// row is hidden.
		if (isDisabled)
		{
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			bottomLabel.setVisibility(View.VISIBLE);
			bottomLabel.setText(R.string.widget_appliances_status_smartplug_unavailable);
		}
		else if (!model.isScheduleEnabled())
		{
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			bottomLabel.setVisibility(View.VISIBLE);
			bottomLabel.setText(R.string.schedule_deactivated);
		}
		else if (!TextUtils.isEmpty(model.getNextEventAction()))
		{
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.VISIBLE);
			bottomLabel.setVisibility(View.VISIBLE);
			long timeStamp = model.getNextEventTimestamp() * 1000L;
			bottomLabel.setText(getContext().getString(R.string.control_event_placeholder, model.getNextEventAction(),
					AlertMeDateUtils.formatTime(timeStamp), AlertMeDateUtils.formatEventDateDetails(getContext(), timeStamp)));
		}
		else
		{
			bottomLabel.setVisibility(View.GONE);
			findViewById(R.id.appliances_bottom_label_sep).setVisibility(View.GONE);
		}
	}

	protected void showReadOnlyToast()
	{
		new Handler().post(new Runnable()
		{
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
