/*
 * Dashboard widget that shows and controls an irrigation controller. A bootstrap command fetches
 * the state, and deflateBundleData reads the cached Bundle: the device list, the "active"
 * controller, its zones and its weather. It then syncs the spinners and picks the status to show
 * before updateUi redraws. Button and spinner handlers send IrrigationStateChangeCommand requests
 * tagged with the REQUEST_ ids, or change only the local status to open a setup panel. The
 * handlers and redraws share currentStatus, cachedStatus and activeCache. onViewCreated must run
 * before any deflateBundleData call, because it assigns every view field that the later code uses.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.GetIrrigationCommand;
import com.zenmetix.iris.widgets.dal.commands.IrrigationStateChangeCommand;
import com.zenmetix.iris.widgets.dal.commands.PutSelectedIrrigationControllerCommand;
import com.zenmetix.iris.widgets.dal.resources.IrrigationResource.IrrigationZone;
import com.zenmetix.iris.widgets.dal.resources.IrrigationResource.IrrigationZone.IrrigationZoneStatus;
import com.zenmetix.iris.widgets.view.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galdanor.alertme.dal.dao.AbstractEntity;
import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.AbstractAdapter;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class IrrigationWidget extends AlertMeWidget
{
	/**
	 * Request id for the bootstrap fetch; the public ids below tag each interactive state change
	 * so replies can be told apart.
	 */
	private static final int IRRIGATION_GENERIC_REQUEST = 1; 
	public static final int REQUEST_PUT_ON_OFF_STATE = 9473; 
	public static final int REQUEST_PUT_RAIN_DELAY = 9474;
	public static final int REQUEST_PUT_WATER_NOW = 9475;
	public static final int REQUEST_PUT_CONTROL = 9476;
	public static final int REQUEST_PUT_STOP = 9477;
	public static final int REQUEST_PUT_WATER_SAVER = 9478;
	
	/**
	 * Ordinals double as image levels for irrigationStatusImage, and updateUi sets a level only
	 * for ordinals 0 to 3 (IDLE to INACTIVE), so the server statuses must stay first and in this
	 * order. valueOf on a server string that names none of these constants throws
	 * IllegalArgumentException.
	 */
	public enum IrrigationStatus
	{
		IDLE,
		WATERING,
		DELAY,
		INACTIVE, 
		/* Non server side statuses */
		RAIN_DELAY_SETUP, 
		WATER_NOW_SETUP, 
		UNKNOWN
	}
	
	/**
	 * Parsed with valueOf from the cached "control" string; a MANUAL value hides rain delay, water
	 * saver and next schedule in the UI.
	 */
	public enum IrrigationControl
	{
		SCHEDULE,
		MANUAL
	}
	
	private TextView topInfoLabel;
	private TextView bottomInfoLabel;
	private ToggleButton powerButton;
	private Button rainDelayOrWaterNowStartButton;
	private Button rainDelayButton;
	private Button waterNowButton;	
	private ImageView irrigationStatusImage;
	/**
	 * The "active" sub-bundle of the last cached state; updateUi and updateBottomInfoLabel read
	 * it, so it must be set before either runs.
	 */
	private Bundle activeCache;
	/**
	 * Last status reported by the server; cancelling a setup panel restores currentStatus to this
	 * value.
	 */
	private IrrigationStatus cachedStatus;
	private TextView controllerLabel;
	private TextView offLabel;
	private Spinner zoneSpinner;
	private Spinner controlSpinner;
	private Spinner rainDelaySpinner;
	private Spinner durationSpinner;
	private Spinner controllerSpinner;
	/**
	 * Backing list of zoneAdapter holding only active zones, so spinner positions index this list,
	 * not zone numbers.
	 */
	private List<IAbstractEntity> zoneList;
	private AbstractAdapter zoneAdapter;
	private List<IAbstractEntity> deviceList;
	private AbstractAdapter deviceAdapter;
	private IrrigationControl currentControl;
	private String currentDeviceId;
	/**
	 * Status currently drawn; unlike cachedStatus it may hold the local RAIN_DELAY_SETUP or
	 * WATER_NOW_SETUP values.
	 */
	private IrrigationStatus currentStatus;
	private String currentDeviceName;
	private Spinner waterSaverSpinner;
	/**
	 * Parallel to the water saver titles by position; deflateBundleData finds a position with
	 * binarySearch, which needs this array in ascending order.
	 */
	private int[] waterSaverValues;
	private TextView waterSaverLabel;
	private ImageView weatherImage;
	private TextView weatherLabel;

	@Override
	protected void registerCommands()
	{
		// Runs GetIrrigationCommand with empty arguments; its result comes back through
		// deflateBundleData.
		registerBootstrapCommand(GetIrrigationCommand.class, IRRIGATION_GENERIC_REQUEST, new Bundle());
	}
	
	public IrrigationWidget(final Context context, final String widgetName, final String widgetId)
	{
		super(context, R.layout.widget_irrigation, widgetName, widgetId);
	}

	@Override
	protected void onViewCreated(final View view)
	{
		topInfoLabel = (TextView) view.findViewById(R.id.irrigation_top_label);
		bottomInfoLabel = (TextView) view.findViewById(R.id.irrigation_bottom_label);
		controlSpinner = (Spinner) view.findViewById(R.id.irrigation_control);

		// Titles come from a resource array, and deflateBundleData later looks up the server
		// control by its capitalized text, so the titles must match that form.
		final ArrayAdapter<CharSequence> controlAdapter = ArrayAdapter.createFromResource(getContext(), R.array.irrigation_control_titles, R.layout.abstract_item);
		controlAdapter.setDropDownViewResource(R.layout.abstract_dropdown_item);
		controlSpinner.setAdapter(controlAdapter);
		
		// In read-only mode no handlers are attached here; deflateBundleData attaches listeners
		// that only show a toast or revert the selection.
		if(!readOnly())
		{
			controlSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					// The tag marks programmatic selections: code sets it true before
					// setSelection, so the event is skipped and the tag reset to false. A null tag
					// is also skipped, so the first selection event, fired before any tag is set,
					// sends nothing. Only a false tag, meaning the user picked the item, sends a
					// command.
					Boolean selectedProgrammatically = (Boolean) parent.getTag();
					parent.setTag(false);
					
					if(selectedProgrammatically != null && !selectedProgrammatically)
					{
						setControl((String) controlSpinner.getSelectedItem());
						EasyTracker.getTracker().sendEvent("irrigation", "change_schedule", controlSpinner.getSelectedItem().toString(), 1L);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
		}
		
		waterNowButton = (Button) view.findViewById(R.id.irrigation_water_now_button); 
		
		if(!readOnly())
		{
			waterNowButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Three-way toggle: while watering it sends a stop, in setup it cancels back
					// to the server status, and otherwise it opens the local setup panel without
					// sending anything.
					if(currentStatus == IrrigationStatus.WATERING)
					{
						EasyTracker.getTracker().sendEvent("irrigation", "water_now_stop", "", 1L);
						setStop();
					}
					else if(currentStatus == IrrigationStatus.WATER_NOW_SETUP)
					{
						currentStatus = cachedStatus;
						updateUi();
					}
					else
					{
						currentStatus = IrrigationStatus.WATER_NOW_SETUP;
						updateUi();
					}
				}
			});
		}
		
		rainDelayButton = (Button) view.findViewById(R.id.irrigation_delay_button);
		
		if(!readOnly())
		{
			rainDelayButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same toggle pattern for rain delay: cancel setup, stop an active delay, or
					// open the setup panel.
					if(IrrigationStatus.RAIN_DELAY_SETUP.equals(currentStatus))
					{
						currentStatus = cachedStatus;
						updateUi();
					}
					else if(IrrigationStatus.DELAY.equals(currentStatus))
					{
						EasyTracker.getTracker().sendEvent("irrigation", "rain_delay_stop", "", 1L);
						setStop();
					}
					else
					{
						currentStatus = IrrigationStatus.RAIN_DELAY_SETUP;
						updateUi();
					}
				}
			});
		}
		
		rainDelayOrWaterNowStartButton = (Button) view.findViewById(R.id.irrigation_start_delay_or_water_now_button);
		
		// Attached even in read-only mode; it acts only in the two setup statuses, which are
		// entered only from the water now and rain delay handlers.
		rainDelayOrWaterNowStartButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(currentStatus == IrrigationStatus.RAIN_DELAY_SETUP)
				{
					// The titles and values arrays are parallel, so the spinner position picks the
					// value; for example position 2 selects delays[2] hours.
					int[] delays = getContext().getResources().getIntArray(R.array.irrigation_delays_values);
					int hours = delays[rainDelaySpinner.getSelectedItemPosition()];
					setRainDelay(hours);
					EasyTracker.getTracker().sendEvent("irrigation", "rain_delay", "duration: " + Integer.toString(hours), 1L);
				}
				else if(currentStatus == IrrigationStatus.WATER_NOW_SETUP)
				{
					int[] durations = getContext().getResources().getIntArray(R.array.irrigation_durations_values);
					int minutes = durations[durationSpinner.getSelectedItemPosition()];
					IAbstractEntity zone = (IAbstractEntity)zoneSpinner.getSelectedItem();
					// The selected item is null when no active zone exists, and then nothing is
					// sent.
					if(zone == null)
						return;
					String zoneId = zone.getId();
					setWaterNow(minutes, zoneId);
					EasyTracker.getTracker().sendEvent("irrigation", "water_now_start", "duration: " + Integer.toString(minutes), 1L);
				}
			}
		});
		
		powerButton = (ToggleButton) view.findViewById(R.id.irrigation_power_button);
		
		if(!readOnly())
		{
			powerButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A ToggleButton has already flipped its checked state when onClick runs, so
					// this is the state the user asked for.
					final boolean isOn = powerButton.isChecked();
					setOnOffState(isOn);
				}
			});
		}
		
		rainDelaySpinner = (Spinner) view.findViewById(R.id.irrigation_delay);
		final ArrayAdapter<CharSequence> delayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.irrigation_delays_titles, R.layout.abstract_item);
		delayAdapter.setDropDownViewResource(R.layout.abstract_dropdown_item);
		rainDelaySpinner.setAdapter(delayAdapter);

		zoneSpinner = (Spinner) view.findViewById(R.id.irrigation_zone);
		zoneList = new ArrayList<IAbstractEntity>();
		zoneAdapter = new AbstractAdapter(getContext(), 0, zoneList);
		zoneSpinner.setAdapter(zoneAdapter);

		durationSpinner = (Spinner) view.findViewById(R.id.irrigation_duration);
		final ArrayAdapter<CharSequence> durationAdapter = ArrayAdapter.createFromResource(getContext(), R.array.irrigation_durations_titles, R.layout.abstract_item);
		durationAdapter.setDropDownViewResource(R.layout.abstract_dropdown_item);
		durationSpinner.setAdapter(durationAdapter);

		offLabel = (TextView) view.findViewById(R.id.irrigation_off_label);
		irrigationStatusImage = (ImageView) view.findViewById(R.id.irrigation_status_image);

		deviceList = new ArrayList<IAbstractEntity>();
		deviceAdapter = new AbstractAdapter(getContext(), 0, deviceList);
		controllerLabel = (TextView) view.findViewById(R.id.irrigation_controller_label);
		controllerSpinner = (Spinner) view.findViewById(R.id.irrigation_controller_spinner);
		controllerSpinner.setAdapter(deviceAdapter);
		// Set regardless of read-only mode, using the same tag rule as the other spinners to skip
		// programmatic selections.
		controllerSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				Boolean selectedProgrammatically = (Boolean) parent.getTag();
				parent.setTag(false);

				if(selectedProgrammatically != null && !selectedProgrammatically)
				{
					setCurrentController(pos);
					EasyTracker.getTracker().sendEvent("irrigation", "change_device", "", 1L);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		// Read once here; the water saver handlers and deflateBundleData index it by spinner
		// position.
		waterSaverValues = getContext().getResources().getIntArray(R.array.irrigation_water_saver_values);
		waterSaverLabel = (TextView) view.findViewById(R.id.irrigation_water_saver_label);
		waterSaverSpinner = (Spinner) view.findViewById(R.id.irrigation_water_saver_spinner);
		final SpinnerAdapter<CharSequence> waterSaverAdapter = new SpinnerAdapter<CharSequence>(getContext(), R.layout.abstract_item, getContext().getResources().getStringArray(R.array.irrigation_water_saver_titles));
		waterSaverAdapter.setDropDownViewResource(R.layout.abstract_dropdown_item);
		waterSaverSpinner.setAdapter(waterSaverAdapter);
		
		if(!readOnly())
		{
			waterSaverSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					Boolean selectedProgrammatically = (Boolean) parent.getTag();
					parent.setTag(false);

					if(selectedProgrammatically != null && !selectedProgrammatically)
					{
						int value = waterSaverValues[waterSaverSpinner.getSelectedItemPosition()];
						setWaterSaver(value);
						EasyTracker.getTracker().sendEvent("irrigation", "change_water_saver", Integer.toString(value), 1L);
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
		}
		
		weatherImage = (ImageView) view.findViewById(R.id.irrigation_weather_image);
		weatherLabel = (TextView) view.findViewById(R.id.irrigation_weather_label);
		
		// set up default state
		setNoDeviceState(false);
	}
	
	/**
	 * Hides all device controls, disables the power button and shows the missing-device text. The
	 * controller spinner and its label are shown only when the caller passes true, which
	 * deflateBundleData does for an absent device among several, so the user can still switch
	 * controllers.
	 */
	private void setNoDeviceState(boolean isControllerSpinnerShown)
	{
		controlSpinner.setVisibility(View.INVISIBLE);
		rainDelayOrWaterNowStartButton.setVisibility(View.INVISIBLE);
		rainDelaySpinner.setVisibility(View.INVISIBLE);
		zoneSpinner.setVisibility(View.INVISIBLE);
		durationSpinner.setVisibility(View.INVISIBLE);
		waterNowButton.setVisibility(View.INVISIBLE);
		rainDelayButton.setVisibility(View.INVISIBLE);
		
		controllerSpinner.setVisibility(isControllerSpinnerShown? View.VISIBLE : View.GONE);
		controllerLabel.setVisibility(isControllerSpinnerShown? View.VISIBLE : View.GONE);
		
		powerButton.setChecked(false);
		powerButton.setEnabled(false);
		offLabel.setVisibility(View.VISIBLE);
		offLabel.setText(R.string.dashboard_status_device_missing);

		irrigationStatusImage.setImageLevel(IrrigationStatus.INACTIVE.ordinal());
		
		weatherImage.setVisibility(View.INVISIBLE);
		weatherLabel.setVisibility(View.INVISIBLE);
		waterSaverLabel.setVisibility(View.INVISIBLE);
		waterSaverSpinner.setVisibility(View.INVISIBLE);
		topInfoLabel.setVisibility(View.INVISIBLE);
		bottomInfoLabel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Handles each cached result. With no "active" bundle or no devices it shows the no-device
	 * state, and for an absent device it shows that state too. For a present device it rebuilds
	 * the lists and spinners, chooses the shown status, and then applies weather, power and
	 * read-only handling, in that order.
	 */
	@Override
	protected void deflateBundleData(Bundle cachedState, int requestId)
	{
		activeCache = cachedState.getBundle("active");
		if(activeCache == null)
		{
			setNoDeviceState(false);
		}
		else
		{
			// Kept to detect a device switch, which forces the shown status to be replaced below.
			final String oldCurrentDeviceId = currentDeviceId;
			currentDeviceId = activeCache.getString("id");
			currentDeviceName = activeCache.getString("name");
			// Filled before the presence check so the controller spinner lists all devices even
			// when the active one is absent.
			final int devicesCount = processDeviceList(cachedState); 
			
			if(devicesCount == 0)
				setNoDeviceState(false);
			else
			{
				boolean isPresent = activeCache.getBoolean("presence");

				if(!isPresent)
				{
					setNoDeviceState(devicesCount > 1);
				}
				else
				{
					processZoneList();
					
					String control = activeCache.getString("control");
					currentControl = IrrigationControl.valueOf(control);
					// Skips the sync while a control change is pending, so a refresh does not undo
					// a choice the user just made.
					if(!isPropertyPendingChange("control"))
					{
						int pos = ((ArrayAdapter<String>) controlSpinner.getAdapter()).getPosition(AlertMeTextUtils.capitalizeFirstLetter(control));
						if(controlSpinner.getSelectedItemPosition() != pos)
						{
							// Setting the tag to true first makes the listener skip the event this
							// setSelection fires, so no command is sent back.
							controlSpinner.setTag(true);
							controlSpinner.setSelection(pos);
						}
					}
					
					int waterSaverValue = activeCache.getInt("waterSaver");
					if(!isPropertyPendingChange("saverValue"))
					{
						// Looks up the position of the server value in the sorted values array.
						int pos = Arrays.binarySearch(waterSaverValues, waterSaverValue);
						if(waterSaverSpinner.getSelectedItemPosition() != pos)
						{
							waterSaverSpinner.setTag(true);
							waterSaverSpinner.setSelection(pos);
						}
					}
					
					String onOffState = activeCache.getString("onOffState");
					// Only "on" counts as on; any other value, including "off_on_wheel", is
					// treated as off.
					final boolean isOn = "on".equalsIgnoreCase(onOffState);
					
					String state = activeCache.getString("state");
					
					cachedStatus = IrrigationStatus.valueOf(state);
					
					// The refresh replaces the shown status with the server one only in some
					// cases. It keeps a setup screen open while the controller reports on, unless
					// the server already reports the state that setup starts, DELAY for rain delay
					// setup or WATERING for water now setup. A change of device always replaces
					// it, and so does the first load, where the old id is still null.
					if( !(((IrrigationStatus.WATER_NOW_SETUP.equals(currentStatus) || IrrigationStatus.RAIN_DELAY_SETUP.equals(currentStatus)) && isOn) 
						&& !(IrrigationStatus.RAIN_DELAY_SETUP.equals(currentStatus) && IrrigationStatus.DELAY.equals(cachedStatus))
						&& !(IrrigationStatus.WATER_NOW_SETUP.equals(currentStatus) && IrrigationStatus.WATERING.equals(cachedStatus)))
						|| !currentDeviceId.equals(oldCurrentDeviceId) )
					{
						currentStatus = cachedStatus;
						updateUi();
					}
									
					Bundle weather = activeCache.getBundle("weather");
					if(weather != null)
					{
						weatherLabel.setText(getContext().getString(R.string.irrigation_temperature, String.valueOf(weather.getInt("now"))));
						// Low temperatures show in red, others in a mid grey (0x666666).
						weatherLabel.setTextColor(weather.getBoolean("isLow")? Color.RED : Color.argb(0xFF, 0x66, 0x66, 0x66));
						weatherLabel.setVisibility(View.VISIBLE);
						
						String imageName = weather.getString("icon");
						// getIdentifier returns 0 when no drawable has that name, and the previous
						// weather image is then left as it was.
						int imageId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName()); 
						if(imageId != 0)
						{
							weatherImage.setImageDrawable(getDrawable(imageId));
							weatherImage.setVisibility(View.VISIBLE);
						}
					}
					
					// power state could be pending! overrides all other states
					if(!isPropertyPendingChange("onOffState"))
					{
						// Runs after updateUi, so an off state hides what updateUi just made
						// visible.
						updateOnOffStateRelatedUi(isOn);
						// The value "off_on_wheel" disables the power toggle and is the only case
						// that shows the off label.
						powerButton.setEnabled(!"off_on_wheel".equalsIgnoreCase(onOffState));
						offLabel.setText(getContext().getString(R.string.irrigation_off, currentDeviceName));
						offLabel.setVisibility("off_on_wheel".equalsIgnoreCase(onOffState)? View.VISIBLE : View.GONE);
					}
					
					if(readOnly())
					{
						if(!waterSaverSpinner.isEnabled() && waterSaverSpinner.getSelectedView() != null)
							waterSaverSpinner.getSelectedView().setEnabled(false);
						if(!controlSpinner.isEnabled() && controlSpinner.getSelectedView() != null)
							controlSpinner.getSelectedView().setEnabled(false);
						// In read-only mode the buttons only show a toast, replacing any click
						// listener set earlier.
						MyListener listener = new MyListener(); 
						waterNowButton.setOnClickListener(listener);
						rainDelayButton.setOnClickListener(listener);
						powerButton.setOnClickListener(listener);
						// Captured at each refresh and used to put the spinner back; a new
						// listener is attached on every call.
						final int rPosition1 = waterSaverSpinner.getSelectedItemPosition();
						waterSaverSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
						{

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								Boolean selectedProgrammatically = (Boolean) parent.getTag();
								parent.setTag(false);
								if(selectedProgrammatically != null && !selectedProgrammatically)
								{
									// The tag is set before reverting so the event from this
									// setSelection is skipped, not treated as another user pick.
									waterSaverSpinner.setTag(true);
									waterSaverSpinner.setSelection(rPosition1);
									showReadOnlyToast();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
						final int rPosition2 = controlSpinner.getSelectedItemPosition();
						controlSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
						{

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								Boolean selectedProgrammatically = (Boolean) parent.getTag();
								parent.setTag(false);
								if(selectedProgrammatically != null && !selectedProgrammatically)
								{
									controlSpinner.setTag(true);
									controlSpinner.setSelection(rPosition2);
									showReadOnlyToast();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Reads "devices.count" and the bundles "devices.0" up to count minus one, rebuilds deviceList
	 * and selects the active device. The controller spinner is shown only for two or more devices;
	 * with zero or one it is GONE. Returns the count for deflateBundleData to branch on.
	 */
	private int processDeviceList(Bundle cachedState)	{
		final int devicesCount = cachedState.getInt("devices.count");
		
		if(devicesCount <= 1)
		{
			controllerSpinner.setVisibility(View.GONE);
			controllerLabel.setVisibility(View.GONE);
		}
		else
		{
			controllerSpinner.setVisibility(View.VISIBLE);
			controllerLabel.setVisibility(View.VISIBLE);
		}
		
		deviceList.clear();
		for(int i=0; i<devicesCount; i++)
		{
			final String key = "devices." + i;
			final Bundle device = cachedState.getBundle(key);
			final String deviceId = device.getString("id");
			final String deviceName = device.getString("name");
			AbstractEntity deviceEntity = new AbstractEntity(deviceId, deviceName);
			deviceList.add(deviceEntity);
			
			// The spinner position equals the loop index because deviceList is filled in bundle
			// order.
			if(deviceId.equals(currentDeviceId))
			{
				int pos = i;
				if(controllerSpinner.getSelectedItemPosition() != pos)
				{
					controllerSpinner.setTag(true);
					controllerSpinner.setSelection(pos);
				}
			}
		}
		// deviceAdapter wraps deviceList directly, so the spinner sees the new items only after
		// this call.
		deviceAdapter.notifyDataSetChanged();
		return devicesCount;
	}

	/**
	 * Rebuilds zoneList from "zones.0" onward in activeCache, keeping only active zones. For
	 * example with "zones.count" 3 and zone 1 inactive, the list holds zones 0 and 2 at positions
	 * 0 and 1.
	 */
	private void processZoneList()
	{
		final int zoneCount = activeCache.getInt("zones.count");
		zoneList.clear();
		for(int i=0; i<zoneCount; i++)
		{
			final String key = "zones." + i;
			IrrigationZone irrigationZone = parseZone(activeCache.getBundle(key), false);
			
			if(irrigationZone.isActive())
				zoneList.add(irrigationZone);
		}
		zoneAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets every control to a base layout, applies the MANUAL override, then adjusts per status.
	 * The order matters, because each step only changes what the previous one set. INACTIVE and
	 * UNKNOWN have no case, so they keep the base layout.
	 */
	private void updateUi()
	{
		// Only server statuses change the image; the setup statuses leave the level that was last
		// drawn.
		if(currentStatus.ordinal() <= IrrigationStatus.INACTIVE.ordinal())
			irrigationStatusImage.setImageLevel(currentStatus.ordinal());
		
		controlSpinner.setVisibility(View.VISIBLE);
		rainDelayOrWaterNowStartButton.setVisibility(View.INVISIBLE);
		rainDelaySpinner.setVisibility(View.INVISIBLE);
		zoneSpinner.setVisibility(View.INVISIBLE);
		durationSpinner.setVisibility(View.INVISIBLE);
		waterNowButton.setVisibility(View.VISIBLE);
		rainDelayButton.setVisibility(View.VISIBLE);
		rainDelayButton.setText(R.string.irrigation_rain_delay);
		waterNowButton.setText(R.string.irrigation_water_now);
		waterNowButton.setEnabled(true);
		waterNowButton.setTag(R.string.irrigation_water_now);
		topInfoLabel.setVisibility(View.VISIBLE);
		bottomInfoLabel.setVisibility(View.VISIBLE);
		waterSaverLabel.setVisibility(View.INVISIBLE);
		waterSaverSpinner.setVisibility(View.INVISIBLE);
		
		// manual mode should remove rain delay feature
		if(currentControl == IrrigationControl.MANUAL)
		{
			rainDelayButton.setVisibility(View.INVISIBLE);
			rainDelaySpinner.setVisibility(View.INVISIBLE);
		}

		switch(currentStatus)
		{
			case IDLE:
				topInfoLabel.setText("");
				topInfoLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				if(currentControl != IrrigationControl.MANUAL)
				{
					waterSaverLabel.setVisibility(View.VISIBLE);
					waterSaverSpinner.setVisibility(View.VISIBLE);
				}				
				updateBottomInfoLabel(activeCache);
				break;
			case DELAY:
				zoneSpinner.setVisibility(View.INVISIBLE);
				durationSpinner.setVisibility(View.INVISIBLE);
				controlSpinner.setVisibility(View.INVISIBLE);
				waterNowButton.setText(R.string.irrigation_rain_delay);
				waterNowButton.setEnabled(false);
				rainDelayButton.setText(R.string.irrigation_cancel);
				Bundle current = activeCache.getBundle("current");
				
				// The cached delay is in seconds and is rounded to whole hours; for example 5400
				// seconds gives 1.5, which rounds to 2.
				final int hours = Math.round(current.getInt("delay")/(60*60f));
				topInfoLabel.setText(getString(R.string.irrigation_rain_delay_active, hours));
				topInfoLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				
				updateBottomInfoLabel(activeCache);
				break;
			case WATERING:
				current = activeCache.getBundle("current");
				// The watering zone sits in the "zone" sub-bundle of "current", and its time is
				// read from "current" itself.
				IrrigationZone zone = parseZone(current, true);
				topInfoLabel.setText(getString(R.string.irrigation_now_watering_title) + getString(R.string.irrigation_now_watering_value, zone.getName()));
				topInfoLabel.setCompoundDrawablesWithIntrinsicBounds(getZoneDrawable(getContext(), zone), null, null, null);
				updateBottomInfoLabel(activeCache);		
				waterNowButton.setText(R.string.irrigation_stop);
				zoneSpinner.setVisibility(View.INVISIBLE);
				durationSpinner.setVisibility(View.INVISIBLE);
				controlSpinner.setVisibility(View.INVISIBLE);
				if(currentControl == IrrigationControl.MANUAL)
				{
					controlSpinner.setVisibility(View.INVISIBLE);
				}
				else
				{
					waterSaverLabel.setVisibility(View.VISIBLE);
					waterSaverSpinner.setVisibility(View.VISIBLE);
				}
				break;
			case RAIN_DELAY_SETUP:
				rainDelayOrWaterNowStartButton.setVisibility(View.VISIBLE);
				rainDelayOrWaterNowStartButton.setText(R.string.irrigation_rain_delay_start);
				rainDelaySpinner.setVisibility(View.VISIBLE);
				rainDelayButton.setText(R.string.irrigation_cancel);
				zoneSpinner.setVisibility(View.INVISIBLE);
				durationSpinner.setVisibility(View.INVISIBLE);
				waterNowButton.setVisibility(View.INVISIBLE);
				controlSpinner.setVisibility(View.INVISIBLE);
				break;
			case WATER_NOW_SETUP:
				topInfoLabel.setText("");
				topInfoLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				controlSpinner.setVisibility(View.INVISIBLE);
				final String controllerType = activeCache.getString("type");
				// For the "OrbitHoseEnd" controller type the zone spinner is GONE instead of
				// shown.
				zoneSpinner.setVisibility("OrbitHoseEnd".equalsIgnoreCase(controllerType)? View.GONE : View.VISIBLE);
				durationSpinner.setVisibility(View.VISIBLE);
				waterNowButton.setText(R.string.irrigation_cancel);
				rainDelayOrWaterNowStartButton.setVisibility(View.VISIBLE);
				rainDelayOrWaterNowStartButton.setText(R.string.irrigation_water_now_start);
				rainDelayButton.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Builds a zone badge from the drawable named "box_" plus the lowercased zone image name,
	 * falling back to box_blue when that name is missing. The bitmap is copied to a mutable
	 * ARGB_8888 copy before drawing, so the resource bitmap itself is not changed. The zone number
	 * is drawn in white and centered, with text size and baseline both at 80% of the height; a 40
	 * px bitmap gives size 32 at y 32. The cast requires the resource to be a bitmap drawable.
	 */
	public static Drawable getZoneDrawable(final Context context, final IrrigationZone irrigationZone)
	{
		int id = context.getResources().getIdentifier("box_" + irrigationZone.getImage().toLowerCase(), "drawable", context.getPackageName());
		BitmapDrawable db = (BitmapDrawable)( id == 0? context.getResources().getDrawable(R.drawable.box_blue) : context.getResources().getDrawable(id) );
		Bitmap workingBitmap = db.getBitmap();
		Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(mutableBitmap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(c.getHeight()*0.8f);
		c.drawText(String.valueOf(irrigationZone.getNumber()), c.getClipBounds().centerX(), c.getHeight()*0.8f, paint);
		
		return new BitmapDrawable(context.getResources(), mutableBitmap);
	}
	
	/**
	 * Reads a zone either straight from the given bundle or, when hasParent is true, from its
	 * "zone" sub-bundle. "time" is always read from the given bundle, so for a direct zone it
	 * comes from the zone bundle itself. "number" may be an Integer or a numeric String; any other
	 * string makes parseInt throw NumberFormatException. The status is set only when the string
	 * names an IrrigationZoneStatus constant, otherwise it keeps the default of IrrigationZone.
	 */
	public static IrrigationZone parseZone(Bundle parent, boolean hasParent)
	{
		Bundle zone;
		if (hasParent)
		{
			zone = parent.getBundle("zone");
		}
		else
		{
			zone = parent;
		}
		String id = zone.getString("id");
		String name = zone.getString("name");
		String image = zone.getString("image");
		String status = zone.getString("status");
		boolean isActive = zone.getBoolean("active");
		Object numberObject = zone.get("number");
		int number = (numberObject instanceof Integer) ? ((Integer) numberObject).intValue()
				: Integer.parseInt((String) numberObject);
		String time = parent.getString("time");
		
		IrrigationZone irrigationZone = new IrrigationZone(id, name, number, image);
		irrigationZone.setTime(time);
		irrigationZone.setActive(isActive);
		
		if(HandyUtils.isEnumContains(IrrigationZoneStatus.class, status))
			irrigationZone.setStatus(IrrigationZoneStatus.valueOf(status));

		return irrigationZone;
	}
	
	/**
	 * Faulty zones take priority: their names are listed with a "zone " or "zones " prefix for one
	 * or several. Only when there is no fault does it show the next scheduled zone, and then only
	 * under SCHEDULE control and when a "next" bundle exists. Otherwise the label is left empty.
	 */
	private void updateBottomInfoLabel(Bundle active)
	{
		bottomInfoLabel.setText("");
		List<String> faultyZones = new ArrayList<String>();
		
		for(IAbstractEntity entity: zoneList)
		{
			IrrigationZone zone = (IrrigationZone) entity;
			if(IrrigationZoneStatus.FAULT.equals(zone.getStatus()))
				faultyZones.add(zone.getName());
		}
		if(faultyZones.size() > 0)
		{
			StringBuffer message = new StringBuffer();
			message.append(faultyZones.size() > 1? "zones " : "zone ");
			message.append(AlertMeTextUtils.stringListToCommaSeparatedString(faultyZones));
			bottomInfoLabel.setText(getString(R.string.irrigation_fault, message.toString()));
		}
		else
		{
			Bundle next = active.getBundle("next");
			if(next != null && currentControl == IrrigationControl.SCHEDULE)
			{
				IrrigationZone zone = parseZone(next, true);
				bottomInfoLabel.setText(getString(R.string.irrigation_next_title)+getString(R.string.irrigation_next_value,	zone.getName(), zone.getTime()));
			}
		}
	}
	
	/**
	 * The position indexes deviceList, which backs the controller spinner. This is sent through
	 * executeCommand with request id 0 rather than as an interactive command.
	 */
	private void setCurrentController(int pos)
	{
		Bundle arguments = new Bundle();
		arguments.putString("id", deviceList.get(pos).getId());
		executeCommand(PutSelectedIrrigationControllerCommand.class, 0, arguments);
	}
	
	/**
	 * Each setter builds its arguments with an IrrigationStateChangeCommand factory for the device
	 * from the last refresh and sends them with its own REQUEST_ id.
	 */
	private void setOnOffState(boolean isOn)
	{
		Bundle data = IrrigationStateChangeCommand.createForOnOffState(isOn, currentDeviceId);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_ON_OFF_STATE, data);
	}

	private void setRainDelay(int hours)
	{
		Bundle data = IrrigationStateChangeCommand.createForRainDelay(hours, currentDeviceId);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_RAIN_DELAY, data);
	}

	private void setWaterSaver(int value)
	{
		Bundle data = IrrigationStateChangeCommand.createForWaterSaver(currentDeviceId, value);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_WATER_SAVER, data);
	}
	
	private void setWaterNow(int minutes, String zoneId)
	{
		Bundle data = IrrigationStateChangeCommand.createForWaterNow(zoneId, minutes, currentDeviceId);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_WATER_NOW, data);
	}
	
	private void setStop()
	{
		Bundle data = IrrigationStateChangeCommand.createForStop(currentDeviceId);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_STOP, data);
	}
	
	private void setControl(String control)
	{
		Bundle data = IrrigationStateChangeCommand.createForControl(currentDeviceId, control);
		executeInteractiveCommand(IrrigationStateChangeCommand.class, REQUEST_PUT_CONTROL, data);
	}
	
	/**
	 * When on it only sets the toggle and leaves the visibility that updateUi chose. When off it
	 * hides every control and the weather, and shows the inactive image.
	 */
	private void updateOnOffStateRelatedUi(boolean isOn)
	{
		powerButton.setChecked(isOn);
		if(!isOn)
		{
			irrigationStatusImage.setImageLevel(IrrigationStatus.INACTIVE.ordinal());
			rainDelayButton.setVisibility(View.INVISIBLE);
			zoneSpinner.setVisibility(View.INVISIBLE);
			durationSpinner.setVisibility(View.INVISIBLE);
			waterNowButton.setVisibility(View.INVISIBLE);
			controlSpinner.setVisibility(View.INVISIBLE);
			topInfoLabel.setVisibility(View.INVISIBLE);
			bottomInfoLabel.setVisibility(View.INVISIBLE);
			weatherImage.setVisibility(View.INVISIBLE);
			weatherLabel.setVisibility(View.INVISIBLE);
			waterSaverLabel.setVisibility(View.INVISIBLE);
			waterSaverSpinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Uses the irrigation help text as the content of the default info dialog.
	 */
	@Override
	protected View getInfoDialogContentLayout() 
	{
		String info = getContext().getResources().getString(R.string.irrigation_help);
		return getInfoDialogDefault(info);
	}
	
	/**
	 * Shared click handler for read-only mode that only shows the read-only toast.
	 */
	private class MyListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				showReadOnlyToast();
			}
		}
}
