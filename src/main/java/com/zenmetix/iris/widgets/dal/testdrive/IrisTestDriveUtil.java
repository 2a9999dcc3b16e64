/*
 * Keeps simulated state for an irrigation controller, a pet door, a water heater and a water
 * softener in static fields, and turns it into nested Bundles for widget screens. Static
 * initialisation seeds the defaults. Setter methods change that state, and the create* methods
 * read it back, so each read reflects every earlier call. Lists are flattened as "prefix.N" keys
 * plus a "prefix.count" entry. A water-now request starts a java.util.Timer whose task changes the
 * irrigation fields on the timer's own thread until it cancels itself or a stop or control change
 * cancels it.
 */
package com.zenmetix.iris.widgets.dal.testdrive;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.widgets.IrrigationWidget;
import com.zenmetix.iris.widgets.dal.resources.PetDoorsResource;
import com.zenmetix.iris.widgets.dal.resources.WaterHeaterResource;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

/**
 * homeMode, lockStates, setAlarmState, setApplianceState, setThermostatControl, insertEvent, isDay
 * and the base createDashboardData are inherited from TestDriveUtil, so this class shares their
 * state.
 */
public class IrisTestDriveUtil extends TestDriveUtil
{
	private static final int LOW_TEMPERATURE_THRESHOLD = 45;

	/* IRRIGATION VARIABLES */
	private static boolean isAllZonesWatering = false;
	private static IrrigationWidget.IrrigationStatus irrigationStatus;
	private static IrrigationWidget.IrrigationControl irrigationControl;
	private static String irrigationId;
	private static String irrigationName;
	private static String irrigationOnOffState;
	/**
	 * Keys are zone numbers 1 to 5. The map is a LinkedHashMap, so iteration follows those numbers
	 * and "zones.0" in createIrrigationData is zone 1.
	 */
	private static Map<Integer, Bundle> irrigationZones;
	/**
	 * Key into irrigationZones. A water-now request never leaves it at 0, because 0 is rewritten
	 * to 1.
	 */
	private static int irrigationCurrentZone;
	/**
	 * The zone to return to when watering ends. Stop, the SCHEDULE control and the timer's last
	 * tick copy it back into irrigationCurrentZone.
	 */
	private static int irrigationPrevZone;
	private static int irrigationNextZone;
	/**
	 * Held in seconds, converted from hours by setIrrigationRainDelay. It stays 0 until that is
	 * called.
	 */
	private static int irrigationRainDelaySeconds;
	private static int irrigationWaterSaverValue;
	/**
	 * The Timer of the latest water-now run. Each new run cancels the one it replaces.
	 */
	private static Timer irrigationWaterNowTimer;

	/* PET DOOR VARIABLES */
	private static PetDoorsResource.PetDoorsModes petDoorMode = PetDoorsResource.PetDoorsModes.AUTO;

	/* WATER HEATER VARIABLES */
	public static String waterHeaterId;
	private static String waterHeaterName;
	private static String waterHeaterType;
	/**
	 * setWaterHeaterTargetTemperature derives waterHeaterDeviceState from this value, so change it
	 * through that method to keep the two consistent.
	 */
	private static int waterHeaterTargetTemperature;
	private static final int WATER_HEATER_OFF_TEMP = 60;
	private static final int WATER_HEATER_ON_TEMP = 80;
	/**
	 * The initial target. Because the comparison is "<=", this value itself still yields IDLE.
	 */
	private static final int WATER_HEATER_HEATING_TEMP = 120;
	private static WaterHeaterResource.WaterHeaterHotWaterLevel waterHeaterHotWaterLevel;
	private static WaterHeaterResource.WaterHeaterMode waterHeaterMode;
	private static WaterHeaterResource.WaterHeaterDeviceState waterHeaterDeviceState;
	private static WaterHeaterResource.WaterHeaterHealthState waterHeaterHealthState;

	/* WATER SOFTENER VARIABLES */
	public static String waterSoftenerId;
	private static String waterSoftenerName;
	private static String waterSoftenerType;

	/**
	 * Runs once when the class loads. The zone map must exist before any create* call, because
	 * those calls look zones up by number. irrigationPrevZone starts equal to the current zone, so
	 * a stop before any water-now stays on zone 1.
	 */
	static
	{
		/* Irrigation static vars initialization */
		irrigationId = "00-0D-6F-00-00-AB-CE-01";
		irrigationName = "Irrigation Control";
		irrigationControl = IrrigationWidget.IrrigationControl.SCHEDULE;
		irrigationStatus = IrrigationWidget.IrrigationStatus.WATERING;
		irrigationOnOffState = "on";
		irrigationCurrentZone = 1;
		irrigationNextZone = 2;
		irrigationPrevZone = irrigationCurrentZone;
		irrigationZones = createIrrigationZones();

		/* Water heater core data */
		waterHeaterId = "00-0D-6F-00-00-AB-CE-02";
		waterHeaterName = "Basement";
		waterHeaterType = "waterheater";
		waterHeaterTargetTemperature = WATER_HEATER_HEATING_TEMP;
		waterHeaterHotWaterLevel = WaterHeaterResource.WaterHeaterHotWaterLevel.HIGH;
		waterHeaterMode = WaterHeaterResource.WaterHeaterMode.SCHEDULE;
		waterHeaterDeviceState = WaterHeaterResource.WaterHeaterDeviceState.IDLE;
		waterHeaterHealthState = WaterHeaterResource.WaterHeaterHealthState.OK;

		/*Water softener core data */
		waterSoftenerId = "00-0D-6F-00-00-AB-CD-02";
		waterSoftenerName = "Water softener";
		waterSoftenerType = "watersoftener";
	}


	public static Bundle setHomeMode(Context context, Bundle data)
	{
		// The bundle's "profile" string is stored in the shared homeMode, so later reads see the
		// new mode even if it matches none of the branches below.
		homeMode = data.getString("profile");

		if (HomeModes.HOME.name().equals(homeMode))
		{
			setAlarmState(context, "HOME", true, false);
			setApplianceState(context, "test_drive_blind_livingroom", "up", false);
		}
		else if (HomeModes.AWAY.name().equals(homeMode))
		{
			setAlarmState(context, "AWAY", true, false);
		}
		else if (HomeModes.NIGHT.name().equals(homeMode))
		{
			setAlarmState(context, "NIGHT", true, false);
			setApplianceState(context, "test_drive_blind_livingroom", "down", false);
		}
		else if(HomeModes.VACATION.name().equals(homeMode))
		{
			setAlarmState(context, "AWAY", true, false);

			// VACATION forces every entry of the shared lockStates array to LOCKED.
			for (int i = 0; i < lockStates.length; i++)
			{
				lockStates[i] = LocksResource.LockState.LOCKED;
			}

			setThermostatControl(context, Thermostat_Control.SCHEDULE.name(), true);
			// 60 is at or below 120, so this also sets the device state to IDLE.
			setWaterHeaterTargetTemperature(WATER_HEATER_OFF_TEMP);
			waterHeaterHotWaterLevel = WaterHeaterResource.WaterHeaterHotWaterLevel.LOW;
		}


		// HOME is logged as "At home" and upper-cased, giving "Home mode set to AT HOME"; NIGHT
		// gives "Home mode set to NIGHT". A missing profile makes toUpperCase throw a
		// NullPointerException after homeMode is already stored.
		String homeModeString = homeMode;

		if (HomeModes.HOME.name().equals(homeModeString))
		{
			homeModeString = "At home";
		}

		insertEvent(context, "Home mode set to " + homeModeString.toUpperCase(), false, true);

		return new Bundle();
	}

	/**
	 * Dashboard shape: the door sits under "petdoors" with key "0". createPetDoorsData uses the
	 * flat "petdoors.0" key plus a count instead. Both read petDoorMode, so they show the latest
	 * mode set.
	 */
	public static Bundle createDashBoardPetDoorsData()
    {
        Bundle result = new Bundle();
        Bundle petdoors = new Bundle();

		petdoors.putBundle("0", createPetdoor());

		result.putBundle("petdoors", petdoors);
        return result;
    }

	public static Bundle createPetDoorsData()
    {
        Bundle result = new Bundle();
		result.putBundle("petdoors.0", createPetdoor());
		result.putInt("petdoors.count", 1);
        return result;
    }

	private static Bundle createPetdoor()
	{
		Bundle petdoor = new Bundle();
		petdoor.putString("id", "PD-TestDrive");
		petdoor.putString("name", "Kitchen");
		petdoor.putString("mode", petDoorMode.name());
		return petdoor;
	}

	public static Bundle setPetDoorsMode(Context context, Bundle args)
	{
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// a missing one. In either case the mode stays as it was and no event is logged.
		petDoorMode = PetDoorsResource.PetDoorsModes.valueOf(args.getString("mode"));
		insertEvent(context, "Kitchen (smart pet door) mode changed to " + petDoorMode.name().toLowerCase(), false, false);
		return new Bundle();
	}

	/**
	 * Returns a one-entry device list and an "active" bundle with the controller's full state: all
	 * zones, the current and next zones, rain delay, water saver value and a fixed weather block.
	 */
	public static Bundle createIrrigationData()
	{
		Bundle result = new Bundle();
		Bundle device0 = new Bundle();
		device0.putString("id", irrigationId);
		device0.putString("name", irrigationName);
		result.putBundle("devices.0", device0);
		result.putInt("devices.count", 1);

		Bundle active = new Bundle();
		active.putString("id", irrigationId);
		active.putString("name", irrigationName);
		active.putString("onOffState", irrigationOnOffState);
		active.putString("control", irrigationControl.toString());
		active.putString("state", irrigationStatus.toString());
		active.putBoolean("presence", true);

		int i = 0;
		for (Bundle zone : irrigationZones.values())
		{
			active.putBundle("zones." + i, zone);
			i++;
		}
		active.putInt("zones.count", irrigationZones.size());

		Bundle current = new Bundle();
		// If irrigationCurrentZone is not a map key, get returns null and that null is stored
		// under "zone".
		current.putBundle("zone", irrigationZones.get(irrigationCurrentZone));
		current.putInt("delay", irrigationRainDelaySeconds);
		active.putBundle("current", current);

		active.putInt("waterSaver", irrigationWaterSaverValue);

		Bundle next = new Bundle();
		next.putBundle("zone", irrigationZones.get(irrigationNextZone));
		Calendar now = Calendar.getInstance();
		// The next run is always shown two hours after the call. For example, a call at 14:10
		// gives "at " followed by the short form of 16:10.
		now.add(Calendar.HOUR, 2);
		next.putString("time", "at " + AlertMeDateUtils.formatShortTime(now.getTimeInMillis()));
		active.putBundle("next", next);

		Bundle weather = new Bundle();
		weather.putInt("now", 59);
		weather.putBoolean("isLow", false);
		// Only the icon changes, by time of day from isDay; the temperature and low flag are
		// constants.
		weather.putString("icon", isDay() ? "day_white_cloud" : "night_clear_sky");
		active.putBundle("weather", weather);

		result.putBundle("active", active);

		return result;
	}

	// TEST DRIVE DASHBOARD DATA
	public static Bundle createIrrigationDashboardData()
	{
		Bundle result = new Bundle();
		Bundle irrigation = new Bundle();

		irrigation.putString("state", irrigationStatus.toString());
		irrigation.putBoolean("presence", true);

		Bundle current = new Bundle();
		current.putBundle("zone", irrigationZones.get(irrigationCurrentZone));
		current.putInt("delay", irrigationRainDelaySeconds);
		irrigation.putBundle("current", current);

		irrigation.putString("control", irrigationControl.name());
		irrigation.putString("onOffState", irrigationOnOffState);

		Bundle next = new Bundle();
		next.putBundle("zone", irrigationZones.get(irrigationNextZone));
		Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR, 2);
		// Unlike createIrrigationData, this time has no "at " prefix.
		next.putString("time", AlertMeDateUtils.formatShortTime(now.getTimeInMillis()));
		irrigation.putBundle("next", next);

		result.putBundle("irrigation", irrigation);

		return result;
	}

	// TEST DRIVE IRRIGATION ZONES
	public static Map<Integer, Bundle> createIrrigationZones()
	{
		Map<Integer, Bundle> result = new LinkedHashMap<Integer, Bundle>();
		Bundle zone0 = new Bundle();
		zone0.putString("id", "1");
		zone0.putString("name", "Front Yard");
		zone0.putString("image", "blue");
		zone0.putString("number", "1");
		zone0.putBoolean("active", true);
		result.put(1, zone0);

		Bundle zone1 = new Bundle();
		zone1.putString("id", "2");
		zone1.putString("name", "Shrubs");
		zone1.putString("image", "dark_blue");
		zone1.putString("number", "2");
		zone1.putBoolean("active", true);
		result.put(2, zone1);

		Bundle zone2 = new Bundle();
		zone2.putString("id", "3");
		zone2.putString("name", "Back Yard");
		zone2.putString("image", "dark_green");
		zone2.putString("number", "3");
		zone2.putBoolean("active", true);
		result.put(3, zone2);

		Bundle zone3 = new Bundle();
		zone3.putString("id", "4");
		zone3.putString("name", "Greenhouse");
		zone3.putString("image", "dark_orange");
		zone3.putString("number", "4");
		zone3.putBoolean("active", true);
		result.put(4, zone3);

		Bundle zone4 = new Bundle();
		zone4.putString("id", "5");
		zone4.putString("name", "Roses");
		zone4.putString("image", "green");
		zone4.putString("number", "5");
		zone4.putBoolean("active", true);
		result.put(5, zone4);

		return result;
	}

	public static void setIrrigationOnOffState(Bundle request)
	{
		// getBoolean returns false when the key is absent, so a request without "onOffState" turns
		// the controller off.
		boolean isOn = request.getBoolean("onOffState");

		irrigationOnOffState = isOn ? "on" : "off";
	}

	public static void setIrrigationRainDelay(Bundle request)
	{
		irrigationStatus = IrrigationWidget.IrrigationStatus.DELAY;
		// The request gives hours. A delay of 2 stores 7200 seconds, and the status stays DELAY
		// until irrigationStop switches it back to WATERING.
		irrigationRainDelaySeconds = request.getInt("delay") * 3600;
	}

	public static void setIrrigationWaterSaver(Bundle request)
	{
		irrigationWaterSaverValue = request.getInt("saverValue");
	}

	public static void irrigationStop(Bundle request)
	{
		// WATERING stops and returns to the previous zone under manual control. DELAY resumes
		// watering. IDLE is left as it is.
		switch (irrigationStatus)
		{
			case WATERING:
				irrigationCurrentZone = irrigationPrevZone;
				irrigationStatus = IrrigationWidget.IrrigationStatus.IDLE;
				irrigationControl = IrrigationWidget.IrrigationControl.MANUAL;
				if (irrigationWaterNowTimer != null)
				{
					// Cancelling here keeps a pending tick from changing the zone or status after
					// the stop.
					irrigationWaterNowTimer.cancel();
				}
				break;
			case DELAY:
				irrigationStatus = IrrigationWidget.IrrigationStatus.WATERING;
				break;
			case IDLE:
				break;
			default:
				break;
		}
	}

	public static void setIrrigationWaterNow(final Bundle request)
	{
		// The previous zone is saved before parsing. A non-numeric zoneId throws
		// NumberFormatException after irrigationPrevZone has already been overwritten.
		irrigationPrevZone = irrigationCurrentZone;
		irrigationCurrentZone = Integer.parseInt(request.getString("zoneId"));

		// zone id 0 means water all zones one after another
		isAllZonesWatering = false;
		// Zone 0 requests every zone in turn, starting from zone 1.
		if(irrigationCurrentZone == 0)
		{
			isAllZonesWatering = true;
			irrigationCurrentZone = 1;
		}

		irrigationControl = IrrigationWidget.IrrigationControl.MANUAL;
		irrigationStatus =  IrrigationWidget.IrrigationStatus.WATERING;

		// Minutes per zone. A missing key gives 0, and a period of 0 makes scheduleAtFixedRate
		// throw IllegalArgumentException.
		final int duration = request.getInt("duration");

		if (irrigationWaterNowTimer != null)
		{
			irrigationWaterNowTimer.cancel();
		}
		// The task cancels this local reference, not the field, so it stops its own timer even
		// after a later call has put a newer timer in the field.
		final Timer waterNowTimer = new Timer();
		irrigationWaterNowTimer = waterNowTimer;
		// First tick after one duration, then one tick per duration. With all zones and duration
		// 5, zone 1 moves to 2 at 5 minutes and reaches 5 at 20 minutes. At 25 minutes 5 > 5 is
		// false, so watering ends. A single zone ends on the first tick.
		irrigationWaterNowTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// Advancing while size exceeds the current number assumes zones are numbered 1 to
				// size with no gaps.
				if(isAllZonesWatering && irrigationZones.size() > irrigationCurrentZone)
					irrigationCurrentZone++;
				else
				{
					irrigationCurrentZone = irrigationPrevZone;
					irrigationStatus = IrrigationWidget.IrrigationStatus.IDLE;
					waterNowTimer.cancel();
				}

			}
		}, duration * 60 * 1000, duration * 60 * 1000);
	}

	public static void setIrrigationControl(Bundle request)
	{
		// Upper-casing first accepts "manual" or "schedule". An unknown value throws
		// IllegalArgumentException and a missing one throws NullPointerException.
		irrigationControl = IrrigationWidget.IrrigationControl.valueOf(request.getString("control").toUpperCase());

		if(irrigationControl == IrrigationWidget.IrrigationControl.MANUAL)
		{
			irrigationStatus = IrrigationWidget.IrrigationStatus.IDLE;
		}
		else if(irrigationControl == IrrigationWidget.IrrigationControl.SCHEDULE)
		{
			// Switching to SCHEDULE ends any water-now run: it restores the saved zone and cancels
			// the timer.
			irrigationStatus = IrrigationWidget.IrrigationStatus.WATERING;
			irrigationCurrentZone = irrigationPrevZone;
			if (irrigationWaterNowTimer != null)
			{
				irrigationWaterNowTimer.cancel();
			}
		}
	}

	public static Bundle createDashboardData(Context context)
	{
		Bundle result;
		// The base dashboard bundle is extended in place, adding PET_DOORS, IRRIGATION and WATER
		// entries.
		result = TestDriveUtil.createDashboardData(context);

		Bundle petDoorsTestDriveData = createDashBoardPetDoorsData();
		petDoorsTestDriveData.putString("status", "OK");

		result.putBundle("PET_DOORS", petDoorsTestDriveData);


		Bundle irrigationTestDriveData = createIrrigationDashboardData();
		irrigationTestDriveData.putString("status", "OK");

		result.putBundle("IRRIGATION", irrigationTestDriveData);

		/**
		 * WaterHeater Dashboard Test Drive Data*/
		Bundle waterHeaterTestDriveData = createWaterHeaterDashboardData();
		result.putBundle("WATER", waterHeaterTestDriveData);


		return result;
	}

	/**
	 * Devices are keyed by their id strings rather than "devices.N". "selectedDevice" names the
	 * water heater's key, so that entry is the one selected.
	 */
	public static Bundle createWaterHeaterData()
	{
		Bundle result = new Bundle();
		Bundle device = new Bundle();

		/* WATER HEATER CORE DATA */
		device.putString("id", waterHeaterId);
		device.putString("name", waterHeaterName);
		device.putString("type", waterHeaterType);
		device.putBoolean("presence", true);
		// The 60 to 150 range is fixed and not checked against the stored target, which
		// setWaterHeaterTargetTemperature accepts unchanged.
		device.putInt("minTemperature", 60);
		device.putInt("maxTemperature", 150);
		device.putInt("targetTemperature", waterHeaterTargetTemperature);

		Bundle bypassInterval = new Bundle();
		bypassInterval.putInt("start",60);
		bypassInterval.putInt("end", 80);

		device.putBundle("bypassIntervals.0", bypassInterval );
		device.putInt("bypassIntervals.count", 1 );
		device.putString("hotWaterLevel", waterHeaterHotWaterLevel.name());
		/* WATER HEATER EVENT DATA */
		device.putString("mode", waterHeaterMode.name());
		device.putString("healthState", waterHeaterHealthState.name());
		device.putString("deviceState", waterHeaterDeviceState.name());


		// The next-event message is added only in SCHEDULE mode. The initial mode is SCHEDULE, and
		// only setWaterHeaterMode changes it.
		if(WaterHeaterResource.WaterHeaterMode.SCHEDULE.equals(waterHeaterMode))
		{

			Bundle nextEvent = new Bundle();
			nextEvent.putString("message", "Your next event is night.\n(11:55 pm - 6:00 am)");
			nextEvent.putString("messageIcon", WaterHeaterResource.MessageIcon.CLOCK.name());
			device.putBundle("nextEvent", nextEvent);
		}

		/* WATER SOFTENER CORE DATA */
		Bundle waterSoftener = new Bundle();
		waterSoftener.putString("id", waterSoftenerId);
		waterSoftener.putString("name", waterSoftenerName);
		waterSoftener.putString("type", waterSoftenerType);
		// The softener readings are fixed strings and never change between calls.
		waterSoftener.putString("saltLevel", "5");
		waterSoftener.putString("usedToday", "16");
		waterSoftener.putString("flowRate", "1.4");
		waterSoftener.putString("usedAverage", "18");
		waterSoftener.putBoolean("resinAlert", false);
		waterSoftener.putString("healthState", "HEALTH_STATE_OPERATIONAL" );


		Bundle devices = new Bundle();
		devices.putBundle(waterHeaterId, device);
		devices.putBundle(waterSoftenerId, waterSoftener);

		result.putBundle("devices", devices);
		result.putString("widgetStatus", "OK");
		result.putString("selectedDevice", waterHeaterId);

		return result;
	}

	public static void setWaterHeaterOnOffState(Bundle data)
	{
	}

	public static void setWaterHeaterMode(WaterHeaterResource.WaterHeaterMode mode)
	{
		waterHeaterMode = mode;
	}

	/**
	 * Examples: 60 gives IDLE, 120 gives IDLE because of "<=", and 130 gives HEATING.
	 */
	public static void setWaterHeaterTargetTemperature(int targetTemperature)
	{
		waterHeaterTargetTemperature = targetTemperature;

		if (waterHeaterTargetTemperature <= WATER_HEATER_HEATING_TEMP)
		{
			waterHeaterDeviceState = WaterHeaterResource.WaterHeaterDeviceState.IDLE;
		}
		else
		{
			waterHeaterDeviceState = WaterHeaterResource.WaterHeaterDeviceState.HEATING;
		}
	}

	/**
	 * A summary of the state used by createDashboardData, with temperatures labelled in
	 * Fahrenheit.
	 */
	public static Bundle createWaterHeaterDashboardData()
	{
		Bundle result = new Bundle();
		result.putString("status", "OK");
		result.putString("deviceState", waterHeaterDeviceState.name());
		result.putString("healthState", waterHeaterHealthState.name());
		result.putString("hotWaterLevel", waterHeaterHotWaterLevel.name());


		result.putInt("targetTemperature", waterHeaterTargetTemperature);
		result.putString("temperatureUnit", "F");

		return result;
	}
}
