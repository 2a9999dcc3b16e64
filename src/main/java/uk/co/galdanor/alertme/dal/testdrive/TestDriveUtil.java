/*
 * Serves fixed sample data, plus a small in-memory model of a home, as Android Bundles with dotted
 * keys such as smartplugs.0.id, locks.<id>.lockState or thermostats0.mode. Static fields hold the
 * changeable parts: appliance on/off state, intensity and speed, alarm behavior, thermostat
 * settings, lock states and care alerts. The set* methods change these fields and the create*
 * methods read them back, so a read after a write shows the change. Most writes also add a row to
 * the activities table through insertEvent, and createDashboardData reads the newest of those rows
 * back. Some calls block their caller for seconds: every appliance change sleeps, and an alarm
 * change may wait on a monitor.
 */
package uk.co.galdanor.alertme.dal.testdrive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.dao.EventsValues;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CareResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.ClimateResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.EventsResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HomeStatusResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.LocksResource;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.BrandingConstants;
import uk.co.galdanor.alertme.utils.DeviceTypeUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

public class TestDriveUtil
{
    public static final String USER_NAME = "testDrive";
    public static final String PASSWORD = "testDrive";
    public static final String HUB = "testDriveHub";
    public static final String SESSION_ID = "testDriveSession";

    /**
     * Last random usage reading and the millisecond time it was drawn. Both are touched only
     * inside the synchronized calculateElectricityUsage. Because the time starts at 0, the first
     * call always draws a fresh value.
     */
    private static int electricityUsageCache = 0;
    private static long electricityUsageNowLastUpdated = 0L;

    /**
     * Bounds passed to HandyUtils.getRandomInt for the usage reading. ELECTRICITY_USAGE_MAX is
     * also the divisor for the howAmIDoing score in createUsageTestDriveData, so changing it
     * shifts that score.
     */
    public static final int ELECTRICITY_USAGE_MIN = 200;
    public static final int ELECTRICITY_USAGE_MAX = 2500;
    /**
     * Reported under the fixed "F" unit by createTemperatureTestDriveData. createDashboardData
     * writes its own literal 72 and 59 rather than reading these constants.
     */
    public static final int TEMPERATURE_INSIDE_NOW = 72;
    public static final int TEMPERATURE_INSIDE_TODAY = 73;
    public static final int TEMPERATURE_OUTSIDE_NOW = 59;
    /**
     * Icon names chosen by isDay() wherever a weather icon is reported.
     */
    public static final String WEATHER_DAY = "day_white_cloud";
    public static final String WEATHER_NIGHT = "night_clear_sky";

    /**
     * Current state of every controllable device, keyed by device id. Switches hold "on" or "off",
     * the blind holds values such as "favorite", "up" or "down", and the garage unit holds "true"
     * or "false". Several helpers call equals on the looked-up value, so every id they are given
     * must have an entry here. getApplianceCount counts any value other than "off" as on.
     */
    public static HashMap<String, String> appliancesState = new HashMap<String, String>();
    /**
     * Dimmer levels in percent; only the two dimmers have entries. getApplianceIntensity reports
     * the stored level only while the device is "on".
     */
    private static HashMap<String, Integer> appliancesIntensity = new HashMap<String, Integer>();
    /**
     * Fan speeds; only the bedroom fan has an entry. setApplianceState uses an "OFF" value here as
     * the cue to restore "LOW" when the device is switched on.
     */
    private static HashMap<String, String> appliancesSpeed= new HashMap<String, String>();
    /**
     * Display names and device types keyed by the same ids. Event descriptions combine the two as
     * "<name> (<type display name>)".
     */
    private static HashMap<String, String> appliancesNames = new HashMap<String,String>();
    private static HashMap<String, String> appliancesDeviceTypes = new HashMap<String, String>();
    /**
     * Counts for the single demo group, which must start out matching its three members: recessed
     * lights on, table lamp on and floor lamp off give 2 on and 1 off. setApplianceState keeps
     * them in step, but only on plain "on"/"off" transitions.
     */
    public static int testGroupOnCount = 2;
    public static int testGroupOffCount = 1;
    /**
     * Members of the one group that setGroupState and setGroupIntensity act on. The id 999 is what
     * createGroupsTestDriveData reports for that group.
     */
    private static final List<String> testGroupDeviceIds = new ArrayList<String>();
    private static final int testGroupId = 999;

    /**
     * Alarm model. alarmBehavior is one of the behaviors passed to setAlarmState. alarmDate is set
     * on the first alarm read and on every setAlarmState. isAlarmTriggered makes sure the intruder
     * event is inserted only once until clearAlarm resets it.
     */
    private static String alarmBehavior = "HOME";
    private static Date alarmDate = null;
    private static boolean isAlarmTriggered = false;
    /**
     * Care Bundle built on the first createCareTestDriveData call. Later calls return and modify
     * this same object.
     */
    private static Bundle careDataCache = null;

    /**
     * Uri of the intruder event row inserted by createAlarmTestDriveData. clearAlarm queries and
     * updates that row.
     */
    private static Uri lastTriggerEvent;

    /**
     * Millisecond time at which processStream last saw STREAMING or RECORDING. It is the start
     * point for the duration logged on STOPPED.
     */
    private static long streamingStart;

    public static final int USER_ID = 1111;

    /**
     * -1 marks a value not yet set. createClimateData replaces each -1 with a unit-dependent
     * default on its first run.
     */
    protected static double targetHeatTemperature = -1;
    protected static double targetCoolTemperature = -1;
    protected static double currentTemperature = -1;
    /**
     * Thermostat settings changed by the setThermostat* methods and reported by createClimateData.
     * thermostatMode and the temperatures also feed the dashboard.
     */
    private static String thermostatMode = ClimateResource.ClimateMode.CLIMATE.name();
    private static String thermostatFanMode = ClimateResource.FanMode.AUTO.name();
    private static boolean isThermostatOn = true;
    private static boolean isThermostatNewFilter = false;
    private static String thermostatControl = "SCHEDULE";

    /**
     * Only read, by createDashboardData as HOME_MODE.currentMode; nothing in this class changes
     * it.
     */
    protected static String homeMode = "HOME";

    /**
     * Camera names keyed by camera id, and recordings keyed by recording id. A recording's "id"
     * and "currentCameraId" entries hold camera ids. Its "timestamp" is in seconds, which is why
     * processRecording multiplies it by 1000.
     */
    private static HashMap<String, HashMap<String, Object>> recordings = new HashMap<String, HashMap<String, Object>>();
    private static HashMap<String, String> cameras = new HashMap<String, String>();

    /**
     * The lock arrays are parallel and indexed by the same i. LOCKS_COUNT comes from lockStates,
     * so lockIds, lockNames, lockTypes, lockTimestamps and lockPresences must keep the same length
     * or the loops over LOCKS_COUNT will break.
     */
    protected static String[] lockStates = {LocksResource.LockState.UNLOCKED, LocksResource.LockState.LOCKED};
    private static final int LOCKS_COUNT = lockStates.length;
    private static String[] lockIds = {"AD-05-00-CC-52-87-EF-0E", "00-0D-6F-00-00-1D-A7-2F"};
    private static String[] lockNames = {"Front door", "Back door"};
    private static String[] lockTypes = {"LEVER", "LEVER"};
    /**
     * Millisecond time of each lock's last buzz-in, set by setLockState. createLocksData compares
     * it with the current time to relock.
     */
    private static long[] lockTimestamps = new long[LOCKS_COUNT];
    private static boolean[] lockPresences = {true, true};
    /**
     * Seconds after a buzz-in before createLocksData reports the lock as LOCKED again.
     * setLockState also returns it as "timeout".
     */
    private static final int LOCKS_TIMEOUT = 10;

    private static final String TAG = "TestDriveUtil";

    static {
        // Initial appliance states. The group members among them must agree with testGroupOnCount
        // and testGroupOffCount declared above.
        appliancesState.put("test_drive_smart_plug_hallway", "on");
        appliancesState.put("test_drive_smart_plug_table_lamp", "on");
        appliancesState.put("test_drive_smart_plug_floor_lamp", "off");
        appliancesState.put("test_drive_smart_plug_iron", "on");
        appliancesState.put("test_drive_smart_plug_television", "on");
        appliancesState.put("test_drive_smart_plug_recessed_lights", "on");
        appliancesState.put("test_drive_smart_plug_kitchen_lights", "on");
        appliancesState.put("test_drive_fan_bedroom", "on");
        appliancesState.put("test_drive_smart_plug_home_water", "on");
        appliancesState.put("test_drive_blind_livingroom", "favorite");
        appliancesState.put("test_drive_smart_plug_gdc_right", String.valueOf(true));

        // Only the dimmers get an intensity. setGroupIntensity skips group members without an
        // entry, so of the three group devices only the recessed lights change level.
        appliancesIntensity.put("test_drive_smart_plug_recessed_lights", Integer.valueOf(40));
        appliancesIntensity.put("test_drive_smart_plug_kitchen_lights", Integer.valueOf(30));

        testGroupDeviceIds.add("test_drive_smart_plug_recessed_lights");
        testGroupDeviceIds.add("test_drive_smart_plug_table_lamp");
        testGroupDeviceIds.add("test_drive_smart_plug_floor_lamp");

        appliancesSpeed.put("test_drive_fan_bedroom", "LOW");

        appliancesNames.put("test_drive_smart_plug_hallway", "Hallway");
        appliancesNames.put("test_drive_smart_plug_table_lamp", "Table Lamp");
        appliancesNames.put("test_drive_smart_plug_floor_lamp", "Floor Lamp");
        appliancesNames.put("test_drive_smart_plug_iron", "Iron");
        appliancesNames.put("test_drive_smart_plug_television", "Television");
        appliancesNames.put("test_drive_smart_plug_recessed_lights", "Recessed Lights");
        appliancesNames.put("test_drive_smart_plug_kitchen_lights", "Kitchen Lights");
        appliancesNames.put("test_drive_fan_bedroom", "Bedroom");
        appliancesNames.put("test_drive_blind_livingroom", "Family room");
        appliancesNames.put("test_drive_smart_plug_home_water", "Shut Off Valve");
        appliancesNames.put("test_drive_smart_plug_gdc_right", "Garage Front");

        appliancesDeviceTypes.put("test_drive_smart_plug_hallway", "JASCOBINARYSWITCH");
        appliancesDeviceTypes.put("test_drive_smart_plug_table_lamp", "JASCOBINARYSWITCH");
        appliancesDeviceTypes.put("test_drive_smart_plug_floor_lamp", "JASCOBINARYSWITCH");
        appliancesDeviceTypes.put("test_drive_smart_plug_iron", "SMARTPLUG");
        appliancesDeviceTypes.put("test_drive_smart_plug_television", "SMARTPLUG");
        appliancesDeviceTypes.put("test_drive_smart_plug_recessed_lights", "JASCODIMMER");
        appliancesDeviceTypes.put("test_drive_smart_plug_kitchen_lights", "JASCODIMMER");
        appliancesDeviceTypes.put("test_drive_fan_bedroom", "JASCOFANSPEEDCONTROL");
        appliancesDeviceTypes.put("test_drive_blind_livingroom", "SOMFYWINDOWBLIND");
        appliancesDeviceTypes.put("test_drive_smart_plug_home_water", "WATERSHUTOFFVALVE");
        appliancesDeviceTypes.put("test_drive_smart_plug_gdc_right", "GDOTAKEOVERUNIT");

        cameras.put("test_drive_camera_1", "Front Porch");
        cameras.put("test_drive_camera_2", "Back Yard");

        // Recording timestamps are seconds and lengths are doubles. createRecordingsTestDriveData
        // and processRecording cast these entries to Long and Double, so the stored types must
        // stay as they are.
        HashMap<String, Object> recording1 = new HashMap<String, Object>();
        recording1.put("id", "test_drive_camera_1");
        recording1.put("currentCameraId", "test_drive_camera_1");
        recording1.put("timestamp", 1341217500L);
        recording1.put("length", 10D);
        recordings.put("test_drive_recording_1", recording1);

        HashMap<String, Object> recording3 = new HashMap<String, Object>();
        recording3.put("id", "test_drive_camera_2");
        recording3.put("currentCameraId", "test_drive_camera_2");
        recording3.put("timestamp", 1343817300L);
        recording3.put("length", 126D);
        recordings.put("test_drive_recording_3", recording3);
    }

    /**
     * Widget names reported as the account's subscription by createSubscriptionTestDriveData.
     */
    protected static final String[] widgetsSubscription = new String[] {
            "LOCKS",
            "ALARM",
            "CAMERA", "CONTROL",
            "THERMOSTAT", "TEMPERATURE",
            "PRESENCE", "USAGE",
            "COST", "SYSTEM",
            "CARE", "PET_DOORS",
            "IRRIGATION",
            "WATER"
    };

    /**
     * Parallel to HUB_IDS: the hub at index i has id HUB_IDS[i]. getPrimaryUsers walks both arrays
     * by the same index.
     */
    public static final String[] HUB_NAMES = new String[] {
        "Test Drive One",
        "Test Drive Two"
    };
    public static final String[] HUB_IDS = new String[] {
        "1111",
        "2222"
    };

    /**
     * Wraps the fixed widget list in a Bundle under the key "widgets".
     */
    public static Bundle createSubscriptionTestDriveData()
    {
        Bundle widgets = new Bundle();
        widgets.putStringArray("widgets", widgetsSubscription);

        return widgets;
    }

    /**
     * Builds a fixed list of thirty device Bundles. Each one has connection state 0, a name, a
     * type, and either a BATTERY_LEVEL or a MAINS flag. Only the contact and hinge sensors also
     * carry DEVICE_STATE. Nothing here reads the changeable static state, so switching an
     * appliance does not change this list.
     */
    public static List<Bundle> createDevicesTestDriveData()
    {
        List<Bundle> devices = new ArrayList<Bundle>();

        // Security
        Bundle deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_STATE", "Closed");
        deviceBundle.putString("DEVICE_NAME", "Front door");
        deviceBundle.putString("DEVICE_TYPE", "CONTACTSENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 4);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_STATE", "Closed");
        deviceBundle.putString("DEVICE_NAME", "Back door");
        deviceBundle.putString("DEVICE_TYPE", "CONTACTSENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 3);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_STATE", "Open");
        deviceBundle.putString("DEVICE_NAME", "Living room");
        deviceBundle.putString("DEVICE_TYPE", "CONTACTSENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_STATE", "Open");
        deviceBundle.putString("DEVICE_NAME", "Nyce Hinge Sensor");
        deviceBundle.putString("DEVICE_TYPE", "NYCEHINGESENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Family room");
        deviceBundle.putString("DEVICE_TYPE", "ZWGENERICALARMSENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 4);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Kitchen");
        deviceBundle.putString("DEVICE_TYPE", "MOTIONSENSOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 2);
        devices.add(deviceBundle);

        // Climate
        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "First Floor");
        deviceBundle.putString("DEVICE_TYPE", "HVACTHERMOSTAT");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        // Usage
        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Electricity");
        deviceBundle.putString("DEVICE_TYPE", "SEELECTRICMETER");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        // Care
        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Grandma");
        deviceBundle.putString("DEVICE_TYPE", "CAREPENDANT");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Allyson");
        deviceBundle.putString("DEVICE_TYPE", "KEYFOB");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 3);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Jack");
        deviceBundle.putString("DEVICE_TYPE", "KEYFOB");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 3);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Alex");
        deviceBundle.putString("DEVICE_TYPE", "KEYFOB");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Front Porch");
        deviceBundle.putString("DEVICE_TYPE", "CAMERA");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Back Yard");
        deviceBundle.putString("DEVICE_TYPE", "CAMERA");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Iron");
        deviceBundle.putString("DEVICE_TYPE", "SMARTPLUG");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Television");
        deviceBundle.putString("DEVICE_TYPE", "SMARTPLUG");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Recessed Lights");
        deviceBundle.putString("DEVICE_TYPE", "JASCODIMMER");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Kitchen Lights");
        deviceBundle.putString("DEVICE_TYPE", "JASCODIMMER");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Hallway");
        deviceBundle.putString("DEVICE_TYPE", "JASCOBINARYSWITCH");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Table Lamp");
        deviceBundle.putString("DEVICE_TYPE", "JASCOBINARYSWITCH");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Floor Lamp");
        deviceBundle.putString("DEVICE_TYPE", "JASCOBINARYSWITCH");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Bedroom");
        deviceBundle.putString("DEVICE_TYPE", "JASCOFANSPEEDCONTROL");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Kitchen");
        deviceBundle.putString("DEVICE_TYPE", "PETDOOR");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 3);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Front door");
        deviceBundle.putString("DEVICE_TYPE", "YALETOUCHLEVERLOCK");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 4);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Back door");
        deviceBundle.putString("DEVICE_TYPE", "YALETOUCHLEVERLOCK");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, 5);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Living room");
        deviceBundle.putString("DEVICE_TYPE", "SOMFYWINDOWBLIND");
        deviceBundle.putInt(HomeStatusResource.BATTERY_LEVEL, -1);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Shut Off Valve");
        deviceBundle.putString("DEVICE_TYPE", "WATERSHUTOFFVALVE");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Garage Front");
        deviceBundle.putString("DEVICE_TYPE", "GDOTAKEOVERUNIT");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Irrigation Control");
        deviceBundle.putString("DEVICE_TYPE", "ORBITSPRINKLER");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        deviceBundle = new Bundle();
        deviceBundle.putInt("DEVICE_CONNECTION_STATE", 0);
        deviceBundle.putString("DEVICE_NAME", "Basement");
        deviceBundle.putString("DEVICE_TYPE", "AOSMITHWATERHEATER");
        deviceBundle.putBoolean(HomeStatusResource.MAINS, true);
        devices.add(deviceBundle);

        return devices;
    }

    /**
     * Counts 08:00 up to 18:59 local time as day. At 19:00 the hour is 19, which fails hour < 19,
     * so the night icon is used.
     */
    protected static boolean isDay()
    {
        Calendar sunUpCal = Calendar.getInstance();
        int hour = sunUpCal.get(Calendar.HOUR_OF_DAY);
        return (hour >= 8 && hour < 19);
    }

    /**
     * Returns fixed inside and outside readings plus a day or night weather icon. The context
     * parameter is not read.
     */
    public static Bundle createTemperatureTestDriveData(Context context)
    {
        Bundle weatherBundle = new Bundle();
        // The unit is set to "F" here rather than read through BrandingConstants, so the else
        // branch is the one that runs.
        String testDriveTemp = "F";
        weatherBundle.putString("temperatureUnit", testDriveTemp);

        if ("C".equals(testDriveTemp))
        {
            weatherBundle.putDouble("inside.now", TEMPERATURE_INSIDE_NOW);
            weatherBundle.putDouble("inside.today", TEMPERATURE_INSIDE_TODAY);
            weatherBundle.putString("inside.lastWeek", "70");
            weatherBundle.putDouble("outside.now", TEMPERATURE_OUTSIDE_NOW);
            weatherBundle.putString("weather", isDay() ? WEATHER_DAY : WEATHER_NIGHT);
        }
        else
        {
            weatherBundle.putDouble("inside.now", TEMPERATURE_INSIDE_NOW);
            weatherBundle.putDouble("inside.today", TEMPERATURE_INSIDE_TODAY);
            weatherBundle.putString("inside.lastWeek", "70");
            weatherBundle.putDouble("outside.now", TEMPERATURE_OUTSIDE_NOW);
            weatherBundle.putString("weather", isDay() ? WEATHER_DAY : WEATHER_NIGHT);
        }
        return weatherBundle;
    }

    /**
     * Returns the stored dimmer level when the device is "on", otherwise 0. For example, kitchen
     * lights at 30 but "off" report 0 while keeping 30 stored.
     */
    private static int getApplianceIntensity(String id)
    {
        return appliancesState.get(id).equals("on") ? appliancesIntensity.get(id) : 0;
    }

    /**
     * Returns the stored fan speed when "on", otherwise "OFF". The stored speed survives an off
     * period and is reported again after switching back on.
     */
    private static String getApplianceSpeed(String id)
    {
        return appliancesState.get(id).equals("on") ? appliancesSpeed.get(id) : "OFF";
    }

    // Counts the appliances that are on (isOn) or off (!isOn)
    private static int getApplianceCount(boolean isOn)
    {
        int result = 0;
        // The XOR test keeps a value when (value is not "off") equals isOn. With the initial
        // states, ten values ("on", "favorite" and "true") count as on and one ("off") counts as
        // off.
        for(String s : appliancesState.values())
            if(!((!s.equals("off")) ^ isOn)) result++;

        return result;
    }

    /**
     * Builds the control widget list: eleven devices under smartplugs.0 to smartplugs.10. States,
     * intensities and speeds are read live from the static maps, and power readings are drawn at
     * random on every call.
     */
    public static Bundle createApplianceTestDriveData()
    {
        Bundle presenceBundle = new Bundle();
        // Points the calendar at 01:00 tomorrow. All scheduled lights use that time as their next
        // OFF event, converted to seconds by dividing by 1000.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        presenceBundle.putString("smartplugs.0.id", "test_drive_smart_plug_recessed_lights");
        presenceBundle.putString("smartplugs.0.name", appliancesNames.get("test_drive_smart_plug_recessed_lights"));
        presenceBundle.putString("smartplugs.0.applianceType", "LIGHTS");
        presenceBundle.putBoolean("smartplugs.0.presence", true);
        presenceBundle.putBoolean("smartplugs.0.supportsIntensity", true);
        presenceBundle.putBoolean("smartplugs.0.supportsPower", false);
        // Reports 0 rather than the stored level when the dimmer is off, through
        // getApplianceIntensity.
        presenceBundle.putInt("smartplugs.0.intensity", getApplianceIntensity("test_drive_smart_plug_recessed_lights"));
        presenceBundle.putString("smartplugs.0.onOffState", appliancesState.get("test_drive_smart_plug_recessed_lights"));
        presenceBundle.putBoolean("smartplugs.0.scheduleEnabled", true);
        presenceBundle.putString("smartplugs.0.nextEventAction", "OFF");
        presenceBundle.putLong("smartplugs.0.nextEventTimestamp", cal.getTimeInMillis() / 1000);

        presenceBundle.putString("smartplugs.1.id", "test_drive_smart_plug_kitchen_lights");
        presenceBundle.putString("smartplugs.1.name", appliancesNames.get("test_drive_smart_plug_kitchen_lights"));
        presenceBundle.putString("smartplugs.1.applianceType", "LIGHTS");
        presenceBundle.putBoolean("smartplugs.1.presence", true);
        presenceBundle.putBoolean("smartplugs.1.supportsIntensity", true);
        presenceBundle.putBoolean("smartplugs.1.supportsPower", false);
        presenceBundle.putInt("smartplugs.1.intensity", getApplianceIntensity("test_drive_smart_plug_kitchen_lights"));
        presenceBundle.putString("smartplugs.1.onOffState", appliancesState.get("test_drive_smart_plug_kitchen_lights"));
        presenceBundle.putBoolean("smartplugs.1.scheduleEnabled", true);
        presenceBundle.putString("smartplugs.1.nextEventAction", "OFF");
        presenceBundle.putLong("smartplugs.1.nextEventTimestamp", cal.getTimeInMillis() / 1000);

        presenceBundle.putString("smartplugs.2.id", "test_drive_smart_plug_iron");
        presenceBundle.putString("smartplugs.2.name", appliancesNames.get("test_drive_smart_plug_iron"));
        presenceBundle.putString("smartplugs.2.applianceType", "IRON");
        presenceBundle.putBoolean("smartplugs.2.supportsIntensity", false);
        presenceBundle.putBoolean("smartplugs.2.supportsPower", true);
        presenceBundle.putBoolean("smartplugs.2.presence", true);
        presenceBundle.putString("smartplugs.2.onOffState", appliancesState.get("test_drive_smart_plug_iron"));
        presenceBundle.putInt("smartplugs.2.howAmIDoing", 4);
        presenceBundle.putDouble("smartplugs.2.costSoFarToday", 0.03D);
        // A new random wattage on each call, so two reads in a row usually differ.
        presenceBundle.putInt("smartplugs.2.powerNow", HandyUtils.getRandomInt(1200, 1299));
        presenceBundle.putString("smartplugs.2.powerUnits", "w");

        presenceBundle.putString("smartplugs.3.id", "test_drive_smart_plug_television");
        presenceBundle.putString("smartplugs.3.name", appliancesNames.get("test_drive_smart_plug_television"));
        presenceBundle.putString("smartplugs.3.applianceType", "TV");
        presenceBundle.putBoolean("smartplugs.3.supportsIntensity", false);
        presenceBundle.putBoolean("smartplugs.3.supportsPower", true);
        presenceBundle.putBoolean("smartplugs.3.presence", true);
        presenceBundle.putString("smartplugs.3.onOffState", appliancesState.get("test_drive_smart_plug_television"));
        presenceBundle.putInt("smartplugs.3.howAmIDoing", 4);
        presenceBundle.putDouble("smartplugs.3.costSoFarToday", 0.02D);
        presenceBundle.putInt("smartplugs.3.powerNow", HandyUtils.getRandomInt(170, 185));
        presenceBundle.putString("smartplugs.3.powerUnits", "w");

        presenceBundle.putString("smartplugs.4.id", "test_drive_smart_plug_hallway");
        presenceBundle.putString("smartplugs.4.name", appliancesNames.get("test_drive_smart_plug_hallway"));
        presenceBundle.putString("smartplugs.4.applianceType", "LIGHTS");
        presenceBundle.putBoolean("smartplugs.4.presence", true);
        presenceBundle.putBoolean("smartplugs.4.supportsIntensity", false);
        presenceBundle.putBoolean("smartplugs.4.supportsPower", false);
        presenceBundle.putString("smartplugs.4.onOffState", appliancesState.get("test_drive_smart_plug_hallway"));
        presenceBundle.putBoolean("smartplugs.4.scheduleEnabled", true);
        presenceBundle.putString("smartplugs.4.nextEventAction", "OFF");
        presenceBundle.putLong("smartplugs.4.nextEventTimestamp", cal.getTimeInMillis() / 1000);

        presenceBundle.putString("smartplugs.5.id", "test_drive_smart_plug_table_lamp");
        presenceBundle.putString("smartplugs.5.name", appliancesNames.get("test_drive_smart_plug_table_lamp"));
        presenceBundle.putString("smartplugs.5.applianceType", "LIGHTS");
        presenceBundle.putBoolean("smartplugs.5.presence", true);
        presenceBundle.putBoolean("smartplugs.5.supportsIntensity", false);
        presenceBundle.putBoolean("smartplugs.5.supportsPower", false);
        presenceBundle.putString("smartplugs.5.onOffState", appliancesState.get("test_drive_smart_plug_table_lamp"));
        presenceBundle.putBoolean("smartplugs.5.scheduleEnabled", true);
        presenceBundle.putString("smartplugs.5.nextEventAction", "OFF");
        presenceBundle.putLong("smartplugs.5.nextEventTimestamp", cal.getTimeInMillis() / 1000);

        presenceBundle.putString("smartplugs.6.id", "test_drive_smart_plug_floor_lamp");
        presenceBundle.putString("smartplugs.6.name", appliancesNames.get("test_drive_smart_plug_floor_lamp"));
        presenceBundle.putString("smartplugs.6.applianceType", "LIGHTS");
        presenceBundle.putBoolean("smartplugs.6.presence", true);
        presenceBundle.putBoolean("smartplugs.6.supportsIntensity", false);
        presenceBundle.putBoolean("smartplugs.6.supportsPower", false);
        presenceBundle.putString("smartplugs.6.onOffState", appliancesState.get("test_drive_smart_plug_floor_lamp"));
        presenceBundle.putBoolean("smartplugs.6.scheduleEnabled", true);
        presenceBundle.putString("smartplugs.6.nextEventAction", "OFF");
        presenceBundle.putLong("smartplugs.6.nextEventTimestamp", cal.getTimeInMillis() / 1000);

        presenceBundle.putString("smartplugs.7.id", "test_drive_fan_bedroom");
        presenceBundle.putString("smartplugs.7.name", appliancesNames.get("test_drive_fan_bedroom"));
        presenceBundle.putString("smartplugs.7.applianceType", "FAN");
        presenceBundle.putBoolean("smartplugs.7.presence", true);
        presenceBundle.putBoolean("smartplugs.7.supportsSpeed", true);
        presenceBundle.putString("smartplugs.7.onOffState", appliancesState.get("test_drive_fan_bedroom"));
        // "OFF" whenever the fan is not "on", whatever speed is stored.
        presenceBundle.putString("smartplugs.7.speed", getApplianceSpeed("test_drive_fan_bedroom"));

        presenceBundle.putString("smartplugs.8.id", "test_drive_blind_livingroom");
        presenceBundle.putString("smartplugs.8.name", appliancesNames.get("test_drive_blind_livingroom"));
        presenceBundle.putString("smartplugs.8.controlType", "BLIND");
        presenceBundle.putString("smartplugs.8.applianceType", "ROLLER");
        presenceBundle.putBoolean("smartplugs.8.presence", true);
        presenceBundle.putString("smartplugs.8.onOffState", appliancesState.get("test_drive_blind_livingroom"));

        presenceBundle.putString("smartplugs.9.id", "test_drive_smart_plug_home_water");
        presenceBundle.putString("smartplugs.9.name", appliancesNames.get("test_drive_smart_plug_home_water"));
        presenceBundle.putString("smartplugs.9.applianceType", "WATERSHUTOFFVALVE");
        presenceBundle.putBoolean("smartplugs.9.presence", true);
        presenceBundle.putString("smartplugs.9.onOffState", appliancesState.get("test_drive_smart_plug_home_water"));

        presenceBundle.putString("smartplugs.10.id", "test_drive_smart_plug_gdc_right");
        presenceBundle.putString("smartplugs.10.name", appliancesNames.get("test_drive_smart_plug_gdc_right"));
        presenceBundle.putString("smartplugs.10.applianceType", "GDOTAKEOVERUNIT");
        presenceBundle.putString("smartplugs.10.controlType", "LOCK");
        presenceBundle.putBoolean("smartplugs.10.presence", true);
        // The garage entry stores a boolean as text. "true" is reported as LOCKED and anything
        // else as UNLOCKED, while its onOffState is always "on".
        presenceBundle.putString("smartplugs.10.state", Boolean.parseBoolean(appliancesState.get("test_drive_smart_plug_gdc_right")) ? "LOCKED" : "UNLOCKED");
        presenceBundle.putString("smartplugs.10.onOffState", "on");
        // Must equal the number of smartplugs.N blocks above. Readers can only reach indices below
        // this count.
        presenceBundle.putInt("smartplugs.count", 11);

        return presenceBundle;
    }

    /**
     * Sets a device's state after an 8-second pause. It keeps the group counts and the fan speed
     * consistent, and unless isSilent is true it logs an event whose wording depends on the state
     * value and the device.
     */
    public static void setApplianceState(Context context, String id, String state, boolean isSilent)
    {
        try
        {
            // Every call blocks for 8 seconds, including the nested calls from
            // setApplianceIntensity, setApplianceSpeed and the group methods. A group change over
            // three devices therefore takes at least 24 seconds.
            Thread.sleep(8000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The group counts move only on a real on-to-off or off-to-on change of a member. Setting
        // "on" twice does not count twice.
        if (testGroupDeviceIds.contains(id))
        {
            String currentState = appliancesState.get(id);

            if (currentState.equals("on") && state.equals("off"))
            {
                testGroupOffCount++;
                testGroupOnCount--;
            }
            else if (currentState.equals("off") && state.equals("on"))
            {
                testGroupOffCount--;
                testGroupOnCount++;
            }
        }

        appliancesState.put(id, state);

        // Switching on a device whose stored speed is "OFF" restores "LOW". That call re-enters
        // this method silently with "on", which costs another 8 seconds but stops there because
        // the speed is no longer "OFF".
        if ("on".equals(state) && "OFF".equals(appliancesSpeed.get(id)))
            setApplianceSpeed(context, id, "LOW", true);

        // Event wording: "up" gives opened, "down" gives closed, "favorite" gives favorite set.
        // For the device named Garage Front, "false" gives set to open, "true" gives set to close,
        // and anything else gives open. Every other case gives "turned " plus the state in upper
        // case, e.g. "Hallway (<type name>) turned OFF".
        if (!isSilent)
        {
            insertEvent(context, appliancesNames.get(id) + " (" +
                    new DeviceTypeUtils(context).replaceName(appliancesDeviceTypes.get(id)) + ") " +
                    ("up".equals(state) ? "opened"
                            : "down".equals(state) ? "closed"
                            : "favorite".equals(state) ? "favorite set"
                            : appliancesNames.get(id).equals("Garage Front") ? ((state.equals("false")) ? "set to open" : (state.equals("true")) ? "set to close" : "open")
                            : "turned " + state.toUpperCase()), false, true);
        }
    }

    /**
     * Stores the level, then switches the device on silently for a positive level or off with an
     * event for 0 or less. It logs its own "set to N%" event only for positive levels when not
     * silent, so a change always logs at most one event.
     */
    public static void setApplianceIntensity(Context context, String id, int intensity, boolean isSilent)
    {
        appliancesIntensity.put(id, intensity);

        if (intensity > 0)
            setApplianceState(context, id, "on", true);
        else
            setApplianceState(context, id, "off", false);

        // Text has the form "Kitchen Lights (<type name>) set to 30%". The optional suffix is
        // added by insertEvent.
        if (intensity > 0 && !isSilent)
            insertEvent(context, appliancesNames.get(id) + " (" +
                    new DeviceTypeUtils(context).replaceName(appliancesDeviceTypes.get(id)) + ")" +
                    " set to " + intensity + "%", false, true);
    }

    /**
     * Stores the speed and derives the on/off state from it: "OFF" turns the device off and any
     * other speed turns it on. The state change itself is always silent.
     */
    public static void setApplianceSpeed(Context context, String id, String speed, boolean isSilent)
    {
        appliancesSpeed.put(id, speed);
        setApplianceState(context, id, speed.equals("OFF") ? "off" : "on", true);

        if (!isSilent)
            insertEvent(context, appliancesNames.get(id) + " (" +
                    new DeviceTypeUtils(context).replaceName(appliancesDeviceTypes.get(id)) + ")" +
                    " set to " + speed.toUpperCase(), false, true);
    }

    /**
     * Applies the same state to each group member with events enabled. The id argument is not
     * consulted, and the group counts follow from setApplianceState.
     */
    public static void setGroupState(Context context, int id, boolean isOn)
    {
        for(String deviceId : testGroupDeviceIds)
        {
            setApplianceState(context, deviceId, isOn ? "on" : "off", false);
        }
    }

    /**
     * Steps each dimmable member's stored level by 10, clamped to 0–100. For example, 40 goes to
     * 50 up, 95 goes to 100 up, and 5 goes to 0 down, which turns the light off through
     * setApplianceIntensity.
     */
    public static void setGroupIntensity(Context context, int id, boolean isUp)
    {
        for(String deviceId : testGroupDeviceIds)
        {
            // Members without an intensity entry are skipped, so switches in the group are left
            // alone.
            if (appliancesIntensity.containsKey(deviceId))
            {
                int intensity = appliancesIntensity.get(deviceId);
                if (isUp)
                    intensity = Math.min(intensity + 10, 100);
                else
                    intensity = Math.max(intensity - 10, 0);
                setApplianceIntensity(context, deviceId, intensity, false);
            }
        }
    }

    /**
     * Reports the one group with its live on and off counts, which setApplianceState maintains.
     */
    public static Bundle createGroupsTestDriveData()
    {
        Bundle presenceBundle = new Bundle();

        presenceBundle.putLong("groups.0.id", testGroupId);
        presenceBundle.putString("groups.0.name", "Living room");
        presenceBundle.putInt("groups.0.devicesOn", testGroupOnCount);
        presenceBundle.putInt("groups.0.devicesOff", testGroupOffCount);
        presenceBundle.putBoolean("groups.0.hasAnyDimmers", true);
        presenceBundle.putBoolean("groups.0.hasAvailableDimmers", true);
        presenceBundle.putInt("groups.count", 1);

        return presenceBundle;
    }

    /**
     * Four fixed presence entries, all stamped with the current time in seconds. atHomeCount is a
     * literal 3, matching the three HOME locations below.
     */
    public static Bundle createPresenceTestDriveData()
    {
        Bundle presenceBundle = new Bundle();
        long timestamp = new Date().getTime() / 1000;
        presenceBundle.putString("keyfobs.0.id", "test_drive_keyfob_allyson");
        presenceBundle.putString("keyfobs.0.name", "Allyson");
        presenceBundle.putString("keyfobs.0.location", "HOME");
        presenceBundle.putLong("keyfobs.0.lastChanged", timestamp);

        presenceBundle.putString("keyfobs.1.id", "test_drive_pendant_grandma");
        presenceBundle.putString("keyfobs.1.name", "Grandma");
        presenceBundle.putString("keyfobs.1.type", "CarePendant");
        presenceBundle.putString("keyfobs.1.location", "HOME");
        presenceBundle.putLong("keyfobs.1.lastChanged", timestamp);

        presenceBundle.putString("keyfobs.2.id", "test_drive_keyfob_jack");
        presenceBundle.putString("keyfobs.2.name", "Jack");
        presenceBundle.putString("keyfobs.2.location", "HOME");
        presenceBundle.putLong("keyfobs.2.lastChanged", timestamp);

        presenceBundle.putString("keyfobs.3.id", "test_drive_keyfob_alex");
        presenceBundle.putString("keyfobs.3.name", "Alex");
        presenceBundle.putString("keyfobs.3.location", "AWAY");
        presenceBundle.putLong("keyfobs.3.lastChanged", timestamp);

        presenceBundle.putInt("keyfobs.count", 4);
        presenceBundle.putInt("atHomeCount", 3);

        return presenceBundle;
    }

    /**
     * Builds the alarm widget data from alarmBehavior. In ARMED or NIGHT state the result always
     * says TRIGGERED with the cancel button shown. The first such read inserts an intruder event
     * and remembers its Uri for clearAlarm.
     */
    public static Bundle createAlarmTestDriveData(Context context)
    {
        Bundle alarmBundle = new Bundle();
        String state = getStateFromBehaviour(alarmBehavior);
        boolean isAlarmGoingToTrigger = false;

        // getStateFromBehaviour maps AWAY and VACATION to ARMED and NIGHT to NIGHT, so those three
        // behaviors trigger. HOME gives DISARMED and shows the slider instead.
        if ("ARMED".equals(state) || "NIGHT".equals(state))
        {
            isAlarmGoingToTrigger = true;
        }

        alarmBundle.putString("behavior", alarmBehavior);
        alarmBundle.putString("targetBehavior", alarmBehavior);
        alarmBundle.putStringArray("behaviors", new String[] { "HOME", "AWAY", "NIGHT" });
        alarmBundle.putBoolean("showSlider", !isAlarmGoingToTrigger);
        alarmBundle.putBoolean("showCancel", isAlarmGoingToTrigger);
        alarmBundle.putString("state", isAlarmGoingToTrigger ? "TRIGGERED" : state);

        // The alarm time is fixed on the first read if setAlarmState has not set it yet. Later
        // reads keep reporting that time.
        if (alarmDate == null)
            alarmDate = new Date();

        Bundle status = new Bundle();
        status.putString("message", state);
        status.putLong("time", alarmDate.getTime() / 1000);

        if (isAlarmGoingToTrigger)
        {
            status.putString("deviceName", "Living room");
            status.putString("deviceType", "CONTACTSENSOR");
            status.putString("alarm", "Intruder");
            // isAlarmTriggered keeps repeated reads from inserting more intruder events. Only
            // clearAlarm resets it.
            if (!isAlarmTriggered)
            {
                lastTriggerEvent = insertEvent(context, "Intruder alarm triggered by Living room (" +
                        new DeviceTypeUtils(context).replaceName("CONTACTSENSOR") +
                        ")", true, false);
                isAlarmTriggered = true;
            }
        }

        alarmBundle.putBundle("status", status);
        alarmBundle.putBoolean("AWAY", true);
        alarmBundle.putBoolean("HOME", true);
        alarmBundle.putBoolean("NIGHT", true);

        return alarmBundle;
    }

    /**
     * Monitor shared by concurrent setAlarmState calls.
     */
    private static Object alarmMonitor = new Object();
    /**
     * Changes the alarm behavior. A call with isSetNow false first waits up to 5 seconds, and
     * returns early if another call with isSetNow true notifies the monitor. An event is logged
     * only when not silent and the behavior really changed.
     */
    public static Bundle setAlarmState(Context context, String state, boolean isSetNow, boolean isSilent)
    {
        synchronized (alarmMonitor)
        {
            try
            {
                // notifyAll wakes any calls already waiting. The change below is made after
                // leaving the synchronized block, so the alarm fields themselves are not guarded
                // by alarmMonitor.
                if (isSetNow)
                    alarmMonitor.notifyAll();
                else
                    alarmMonitor.wait(5000);
            }
            catch (InterruptedException e)
            {
                AlertMeLog.e(TestDriveUtil.class.getSimpleName(), e.getMessage());
            }
        }

        // Compared before assignment, so setting the same behavior again logs nothing but still
        // refreshes alarmDate.
        boolean isBehaviorChanged = !alarmBehavior.equals(state);
        alarmBehavior = state;
        alarmDate = new Date();

        if (!isSilent && isBehaviorChanged)
        {
            String stateString;
            // AWAY or VACATION log "ON", NIGHT logs "PARTIAL", and anything else logs "OFF".
            if ("AWAY".equals(state) || "VACATION".equals(state))
                stateString = "on";
            else if ("NIGHT".equals(state))
                stateString = "partial";
            else
                stateString = "off";

            insertEvent(context, "Alarm set to " + stateString.toUpperCase(), true, true);
        }

        Bundle alarmBundle = new Bundle();
        // The reply carries a fixed grace of 15 and the state mapped from the requested behavior,
        // e.g. "NIGHT" gives "NIGHT" and "HOME" gives "DISARMED".
        alarmBundle.putInt("grace", 15);
        alarmBundle.putString("state", getStateFromBehaviour(state));

        return alarmBundle;
    }

    /**
     * Returns the alarm to HOME, turns off care alerts and clears the trigger flag, so the next
     * alarm read logs a new intruder event if armed again. It then appends a fixed cancellation
     * note to the stored intruder event row.
     */
    public static Bundle clearAlarm(Context context)
    {
        alarmBehavior = "HOME";
        careAlertEnabled = false;
        isAlarmTriggered = false;

        ContentResolver contentResolver = context.getContentResolver();
        // Queries the row whose Uri createAlarmTestDriveData kept when the alarm first reported
        // TRIGGERED.
        Cursor cursor = contentResolver.query(lastTriggerEvent, null, null, null, null);

        if (cursor.moveToNext())
        {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            ContentValues contentValues = new ContentValues();
            // The row is read back and rewritten with the old description plus the note, rather
            // than inserting a separate event.
            contentValues.put("description", description + "; cancelled on the Android app by Jack");
            contentResolver.update(lastTriggerEvent, contentValues, null, null);
        }
        cursor.close();
        Bundle result = new Bundle();
        result.putBoolean("result", true);
        return result;
    }

    /**
     * Maps a behavior name to an alarm state in two steps: first to a code, then to a state. AWAY
     * and VACATION both give "ARMED", HOME gives "DISARMED", NIGHT gives "NIGHT", and any other
     * name gives null.
     */
    public static String getStateFromBehaviour(String behavior)
    {
        final int b2s = behavior.equals("AWAY") ? 1
                        : behavior.equals("HOME") ? 2
                        : behavior.equals("NIGHT") ? 3
                        : behavior.equals("VACATION") ? 4
                        : 0;

        switch(b2s) {
            case 1: return "ARMED";
            case 2: return "DISARMED";
            case 3: return "NIGHT";
            case 4: return "ARMED";
            default: return null;
        }
    }

    /**
     * Lists both cameras with fixed recording settings, then merges in the recordings. The camera
     * keys have no dot after "cameras", e.g. "cameras0.id", unlike the "recordings.0.id" keys.
     * Which camera gets index 0 follows HashMap iteration order.
     */
    public static Bundle createCameraTestDriveData()
    {
        Bundle camerasResultBundle = new Bundle();

        int i = 0;
        for (String cameraId : cameras.keySet())
        {
            camerasResultBundle.putString("cameras" + i + ".id", cameraId);
            camerasResultBundle.putString("cameras" + i + ".name", cameras.get(cameraId));
            camerasResultBundle.putBoolean("cameras" + i + ".presence", true);
            camerasResultBundle.putString("cameras" + i + ".recordingState", "STOPPED");
            camerasResultBundle.putInt("cameras" + i + ".autoRecordDuration", 10);
            i++;
        }

        // Merges the recording keys into the same Bundle, including "recordings.count".
        camerasResultBundle.putAll(createRecordingsTestDriveData());

        camerasResultBundle.putBoolean("runningLow", false);
        camerasResultBundle.putDouble("percentage", 98D);
        camerasResultBundle.putInt("cameras.count", cameras.size());

        return camerasResultBundle;
    }

    /**
     * Lists each stored recording. The running count is kept in the Bundle itself under
     * "recordings.count", and each entry's index is read back from it.
     */
    public static Bundle createRecordingsTestDriveData()
    {
        Bundle camerasResultBundle = new Bundle();

        for (String recordingId : recordings.keySet())
        {
            HashMap<String, Object> recording = recordings.get(recordingId);
            String cameraId = (String) recording.get("id");
            // Reads the count so far (0 on the first pass), stores count+1, then writes the entry
            // at the old count. With two recordings this gives indices 0 and 1 and a final count
            // of 2.
            int i = camerasResultBundle.getInt("recordings.count", 0);
            camerasResultBundle.putInt("recordings.count", ++i);
            camerasResultBundle.putString("recordings." + (i - 1) + ".id", (String) recording.get("id"));
            camerasResultBundle.putString("recordings." + (i - 1) + ".name", cameras.get(cameraId));
            camerasResultBundle.putString("recordings." + (i - 1) + ".recordingId", recordingId);
            camerasResultBundle.putLong("recordings." + (i - 1) + ".timestamp", (Long)recording.get("timestamp"));
            camerasResultBundle.putInt("recordings." + (i - 1) + ".autoRecordDuration", 10);
            camerasResultBundle.putDouble("recordings." + (i - 1) + ".length", (Double) recording.get("length"));
            camerasResultBundle.putString("recordings." + (i - 1) + ".currentCameraId", (String) recording.get("currentCameraId"));
        }

        return camerasResultBundle;
    }

    /**
     * Logs that a recording was watched and returns an empty Bundle. The recording id must be a
     * key of recordings, since its timestamp is read from there.
     */
    public static Bundle processRecording(Context context, Bundle data)
    {
        String recordingId = data.getString("recordingId");
        String cameraId = data.getString("cameraId");
        // Stored seconds times 1000 gives the milliseconds that the date and time formatters take.
        long timestamp = (Long) recordings.get(recordingId).get("timestamp") * 1000;
        insertEvent(context, "Recording made on " + cameras.get(cameraId) + " on " + AlertMeDateUtils.formatShortDate(timestamp) +
                " " + AlertMeDateUtils.formatShortTime(timestamp) + " watched", false, true);

        return new Bundle();
    }

    /**
     * Tracks stream start and stop. STREAMING or RECORDING record the start time; STOPPED logs the
     * elapsed time since then. Any other state does nothing, and an empty Bundle is always
     * returned.
     */
    public static Bundle processStream(Context context, Bundle data)
    {
        String streamingState = data.getString("streamingState");
        if ("STREAMING".equals(streamingState) || "RECORDING".equals(streamingState))
        {
            streamingStart  = System.currentTimeMillis();
        }
        else if ("STOPPED".equals(streamingState))
        {
            String cameraId = data.getString("cameraId");
            // Formats whole seconds as H:MM:SS. For example, 3725 s gives 1 hour, (3725 % 3600) /
            // 60 = 2 minutes and 3725 % 60 = 5 seconds, which prints "1:02:05".
            int seconds = (int)((System.currentTimeMillis() - streamingStart) / 1000);
            String duration = String.format("%d:%02d:%02d", seconds/3600, (seconds%3600)/60, (seconds%60));
            insertEvent(context, "Streaming on " + cameras.get(cameraId) + " for " + duration,
                    false, true);
        }

        return new Bundle();
    }

    /**
     * Fixed swingometer values: expected 1, actual 0.75, angle 25.
     */
    public static Bundle createSwingometerData()
    {
        Bundle resultBundle = new Bundle();
        resultBundle.putDouble("energy_expected", 1);
        resultBundle.putDouble("energy_actual", 0.75);
        resultBundle.putDouble("angle", 25.0);
        return resultBundle;
    }

    /**
     * Heating summary in the unit from BrandingConstants.getTestDriveTemp. Each Fahrenheit value
     * is the Celsius one converted, e.g. 5 × 9/5 + 32 = 41.
     */
    public static Bundle getHeatingBaseData(Context context)
    {
        Bundle resultBundle = new Bundle();
        String testDriveTemp = BrandingConstants.getTestDriveTemp(context);
        resultBundle.putString("mode", "AUTO");
        if ("C".equals(testDriveTemp))
        {
            resultBundle.putDouble("currentTemperature", 24);
            resultBundle.putInt("targetTemperature", 5);
        }
        else
        {
            resultBundle.putDouble("currentTemperature", 75);
            resultBundle.putInt("targetTemperature", 41);
        }
        return resultBundle;
    }

    /**
     * Fixed current and next schedule events. Only the target temperatures depend on the branded
     * unit.
     */
    public static Bundle getHeatingDetailsData(Context context)
    {
        Bundle result = new Bundle();

        result.putString("event.current.name", "AWAY");
        result.putString("event.current.time.start", "05:30");
        result.putString("event.current.time.end", "17:00");
        result.putString("event.next.name", "HOME");
        result.putString("event.next.time.start", "17:00");
        result.putString("event.next.time.end", "01:15");
        String testDriveTemp = BrandingConstants.getTestDriveTemp(context);

        if ("C".equals(testDriveTemp))
        {
            result.putInt("event.current.target.temp", 28);
            result.putInt("event.target.temp", 5);
        }
        else
        {
            result.putInt("event.current.target.temp", 82);
            result.putInt("event.target.temp", 41);
        }
        return result;
    }

    /**
     * Outside temperature in the branded unit: 16 for Celsius, 61 otherwise.
     */
    public static Bundle getHeatingWeatherData(Context context)
    {
        Bundle result = new Bundle();

        String testDriveTemp = BrandingConstants.getTestDriveTemp(context);
        if ("C".equals(testDriveTemp))
        {
            result.putDouble("temperature.outside", 16);
        }
        else
        {
            result.putDouble("temperature.outside", 61);
        }
        return result;
    }

    // Refreshes the random usage value at most every 5 seconds
    private static synchronized int calculateElectricityUsage()
    {
        long timestamp = new Date().getTime();
        // Draws a new value only when more than 5000 ms have passed since the last draw. For
        // example, calls at t = 0 s and t = 4 s return the same value, and a call at t = 6 s draws
        // again.
        if (timestamp - electricityUsageNowLastUpdated > 1000 * 5)
        {
            electricityUsageCache = HandyUtils.getRandomInt(ELECTRICITY_USAGE_MIN, ELECTRICITY_USAGE_MAX);
            electricityUsageNowLastUpdated = timestamp;
        }
        return electricityUsageCache;
    }

    /**
     * Fills the care Bundle with a timeline ending now and five activity intervals stepping back
     * in time. It then loads the sample care activities from the history_care.json asset and
     * restamps them relative to now. An IOException is logged and leaves the timeline in place
     * without "db_values".
     */
    private static void fillCareTimeLineAndEvents(Context context, Bundle result)
    {
        Calendar now = Calendar.getInstance(Locale.getDefault());

        // The timeline end is the current time in seconds.
        result.putLong(CareResource.Properties.TIMELINE + "." + CareResource.Properties.END, now.getTimeInMillis() / 1000);

        for (int i = 0; i < 5; i++)
        {
            // Each pass moves the calendar back a random 5–25 minutes before writing the next
            // interval. Intervals are therefore listed newest first and spread backwards from now.
            now.add(Calendar.MINUTE, -HandyUtils.getRandomInt(5, 25));
            // Each interval is written as "start,end" in seconds, with end = start + a random
            // 120–300. For example, a start of 1000 and a draw of 200 gives "1000,1200".
            result.putString(HandyUtils.getArrayItemByIndex("active", i), now.getTimeInMillis() / 1000 + "," + ((now.getTimeInMillis() / 1000) + HandyUtils.getRandomInt(120, 300)));
        }

        result.putInt(HandyUtils.getCount("active"), 5);

        EventsResource res = new EventsResource(context);

        ArrayList<ContentValues> activities = new ArrayList<ContentValues>();
        try
        {
            // EventsResource.collectActivities parses the asset with Gson's JsonReader and appends
            // one ContentValues per activity to the list.
            InputStream file = context.getAssets().open("history_care.json");
            res.collectActivities(new JsonReader(new InputStreamReader(file)), activities);
            now = Calendar.getInstance(Locale.getDefault());
            // The calendar is reset to now and moved back 15 minutes before each activity. The
            // first activity is dated 15 minutes ago, the second 30 minutes ago, and so on.
            for (ContentValues activity : activities)
            {
                now.add(Calendar.MINUTE, -15);
                activity.put("date", AlertMeDateUtils.formatShortDate(now.getTimeInMillis()));
                activity.put("time", AlertMeDateUtils.formatShortTime(now.getTimeInMillis()));
            }
            result.putParcelableArrayList("db_values", activities);
            file.close();
        }
        catch (IOException e)
        {
            AlertMeLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Care alert switch, set by setCareTestDriveData, cleared by clearAlarm, and reported by both
     * the care and dashboard data.
     */
    private static boolean careAlertEnabled = false;
    /**
     * Returns the cached care Bundle, building it on the first call only, so the timeline and
     * activities stay fixed after the first call. The alert flags are refreshed on every call.
     */
    public static Bundle createCareTestDriveData(Context context)
    {
        Bundle result;
        // The cache is assigned before filling, so an exception during filling would still leave a
        // partly filled Bundle cached.
        if (careDataCache == null)
        {
            result = new Bundle();
            careDataCache = result;
            fillCareTimeLineAndEvents(context, result);
        }
        else
        {
            result = careDataCache;
        }

        // alarmed is a local false, so ALARMED is always reported false and the lastTriggered
        // block below is not reached.
        boolean alarmed = false;
        result.putBoolean(CareResource.Properties.ALARMED, alarmed);

        result.putBoolean(CareResource.Properties.ALERTS_ENABLED, careAlertEnabled);
        if (alarmed)
        {
            Bundle lastTriggered = new Bundle();
            lastTriggered.putLong("time", new Date().getTime());
            Bundle devices = new Bundle();
            devices.putString("type", "Camera");
            devices.putString("name", "Sample device");
            lastTriggered.putBundle("devices", devices);
            result.putBundle("lastTriggered", lastTriggered);
        }

        return result;
    }

    /**
     * Takes only the "enabled" boolean from the request, false when absent. The effect shows on
     * the next createCareTestDriveData or createDashboardData call.
     */
    public static Bundle setCareTestDriveData(Bundle data)
    {
        careAlertEnabled = data.getBoolean("enabled");
        return new Bundle();
    }

    /**
     * Usage figures. Only the electricity reading and its score change, both derived from
     * calculateElectricityUsage; the rest are literals.
     */
    public static Bundle createUsageTestDriveData()
    {
        Bundle resultBundle = new Bundle();
        resultBundle.putDouble("percentageChangeSinceYesterday", 40D);
        // The score scales the reading to 0–7 and rounds. For example, 1250 / 2500 × 7 = 3.5
        // rounds to 4. Across the 200–2500 range it lies between 1 and 7.
        int howIAmDoing = Math.round(((float)calculateElectricityUsage() / (float)ELECTRICITY_USAGE_MAX) * 7F);

        // A second call to calculateElectricityUsage. Within its 5-second cache window it returns
        // the same value used for the score, so the two stay consistent.
        resultBundle.putDouble("electricity.rightNow", calculateElectricityUsage());
        resultBundle.putDouble("electricity.soFarToday", 12D);
        resultBundle.putDouble("electricity.average", 54.33);
        resultBundle.putDouble("electricity.percentageChangeSinceYesterday", 0);
        resultBundle.putInt("electricity.howAmIDoing", howIAmDoing);
        resultBundle.putDouble("electricity.maximum", 101.54);
        resultBundle.putDouble("electricity.alwaysOn", 0.32);

        resultBundle.putDouble("gas.rightNow", 3.8);
        resultBundle.putDouble("gas.soFarToday", 12.8);
        resultBundle.putDouble("gas.average", 15.2);
        resultBundle.putDouble("gas.percentageChangeSinceYesterday", 40D);
        resultBundle.putInt("gas.howAmIDoing", 7);
        resultBundle.putDouble("gas.maximum", 30.54);
        resultBundle.putDouble("gas.alwaysOn", 0.32);

        return resultBundle;
    }

    /**
     * Fixed cost figures for electricity, gas and the combined total, all in USD.
     */
    public static Bundle createCostTestDriveData()
    {
        Bundle commandResult = new Bundle();

        commandResult.putDouble("el.predictedThisMonth", 47.2);
        commandResult.putDouble("el.todaySoFar", 1.2);
        commandResult.putDouble("el.lastMonth", 48.4);
        commandResult.putDouble("el.dailyAverage", 1.32);
        commandResult.putString("el.currency", "USD");
        commandResult.putInt("el.howAmIDoing", 2);

        commandResult.putDouble("gas.predictedThisMonth", 30.82);
        commandResult.putDouble("gas.todaySoFar", 1.84);
        commandResult.putDouble("gas.lastMonth", 26.33);
        commandResult.putDouble("gas.dailyAverage", 1.16);
        commandResult.putString("gas.currency", "USD");
        commandResult.putInt("gas.howAmIDoing", 6);

        commandResult.putDouble("predictedThisMonth", 54.33);
        commandResult.putDouble("lastMonth", 37.33);
        commandResult.putDouble("electricityHourly", 0.25);
        commandResult.putDouble("gasHourly", 1.12);
        commandResult.putString("currency", "USD");
        commandResult.putInt("howAmIDoing", 4);

        return commandResult;
    }

    /**
     * Only "heat" or "cool" targets are stored; any other target string is ignored.
     */
    public static void setThermostatTargetTemperature(double targetTemperature, String target)
    {
        if ("heat".equals(target))
            targetHeatTemperature = targetTemperature;
        else if ("cool".equals(target))
            targetCoolTemperature = targetTemperature;
    }

    /**
     * Logs the change first, then stores the mode. The event always shows the mode in upper case.
     */
    public static void setThermostatMode(Context context, String mode)
    {
        insertEvent(context, "First floor (Smart Thermostat) set to " + mode.toUpperCase(), false, true);
        thermostatMode = mode;
    }

    public static void setThermostatIsOn(boolean isOn)
    {
        isThermostatOn = isOn;
    }

    public static void setThermostatIsNewFilter(boolean isNewFilter)
    {
        isThermostatNewFilter = isNewFilter;
    }

    /**
     * Stores the control mode and, unless silent, logs it. "MANUAL" is logged as "HOLD"; other
     * values are logged as they are, in upper case.
     */
    public static void setThermostatControl(Context context, String control, boolean isSilent)
    {
        thermostatControl = control;
        if (!isSilent)
        {
            String controlString = control;
            if ("MANUAL".equals(control))
                controlString = "hold";
            insertEvent(context ,"First floor (Smart Thermostat) set to " + controlString.toUpperCase(), false, true);
        }
    }

    /**
     * Stores the fan mode and, unless silent, logs it in upper case.
     */
    public static void setThermostatFanMode(Context context, String mode, boolean isSilent)
    {
        thermostatFanMode = mode;
        if (!isSilent)
            insertEvent(context ,"First floor fan set to " + mode.toUpperCase(), false, true);
    }

    /**
     * Builds the thermostat widget from the static thermostat fields. The first call also fills in
     * default temperatures for any still at -1. Those defaults then stay until a setter changes
     * them, and createDashboardData reads the same fields.
     */
    public static Bundle createClimateData(Context context)
    {
        Bundle result = new Bundle();

        // The unit is fixed to "F" here, so the Fahrenheit defaults and ranges below are the ones
        // used.
        String testDriveTemp = "F";

        result.putInt("devices.count", 1);
        result.putString("devices0.device_id", "AD-05-00-CC-52-87-EF-0E");
        result.putString("devices0.device_name", "First floor");
        result.putString("devices0.device_humidity", "54");

        result.putString("thermostats0.temperatureUnit", testDriveTemp);
        result.putString("thermostats0.currencyUnit", "GBP");
        result.putString("thermostats0.timezoneOffset", "+03:00");
        result.putBoolean("thermostats0.deviceAvailable", true);

        result.putBoolean("thermostats0.on", isThermostatOn);
        result.putString("thermostats0.battery", "OK");
        result.putString("thermostats0.mode", thermostatMode);
        result.putString("thermostats0.fanMode", thermostatFanMode);
        result.putString("thermostats0.availableFanModes.0", "On");
        result.putString("thermostats0.availableFanModes.1", "Auto");
        result.putString("thermostats0.availableFanModes.2", "Circulate");
        result.putInt("thermostats0.availableFanModes.count", 3);
        // isThermostatNewFilter true gives filter state "OK"; the initial false gives "WARNING".
        if (isThermostatNewFilter)
            result.putString("thermostats0.filter.state", "OK");
        else
            result.putString("thermostats0.filter.state", "WARNING");
        result.putBoolean("thermostats0.filter.enabled", true);
        result.putString("thermostats0.control", thermostatControl);
        result.putString("thermostats0.presenceStatus", "HOME");

        // Defaults in Fahrenheit are 67 heat, 86 cool and 72 current. Until this runs once,
        // createDashboardData still sees -1 for each.
        if (targetHeatTemperature == -1)
            targetHeatTemperature = "F".equals(testDriveTemp) ? 67 : 19;
        if (targetCoolTemperature == -1)
            targetCoolTemperature = "F".equals(testDriveTemp) ? 86 : 30;
        if (currentTemperature == -1)
            currentTemperature = "F".equals(testDriveTemp) ? 72 : 22;

        result.putDouble("thermostats0.heatTargetTemperature", targetHeatTemperature);
        result.putDouble("thermostats0.coolTargetTemperature", targetCoolTemperature);

        if ("F".equals(testDriveTemp))
        {
            result.putDouble("thermostats0.minTargetTemperature", 35);
            result.putDouble("thermostats0.maxTargetTemperature", 95);
            result.putDouble("thermostats0.temperatureRanges.default.max", 95);
            result.putDouble("thermostats0.temperatureRanges.default.min", 35);
            result.putDouble("thermostats0.currentTemperature", currentTemperature);
        }
        else
        {
            result.putDouble("thermostats0.minTargetTemperature", 10);
            result.putDouble("thermostats0.maxTargetTemperature", 55);
            result.putDouble("thermostats0.currentTemperature", currentTemperature);
        }

        // A status message is added only when the mode is not "OFF" and control is SCHEDULE or
        // PRESENCE. Any other control, such as MANUAL, gets no message.
        if (!"OFF".equals(thermostatMode))
        {
            if ("SCHEDULE".equals(thermostatControl))
            {
                result.putString("thermostats0.message", "Your next event is  Evening.\n" +
                        "(04:00 pm - 11:00 pm)");
                result.putString("thermostats0.messageIcon", "CLOCK");
            }
            else if ("PRESENCE".equals(thermostatControl))
            {
                result.putString("thermostats0.message", "Currently controlling in Home Mode.\n" +
                        "The next event is Night at 10:00 pm)");
                result.putString("thermostats0.messageIcon", "HOME");
            }
        }

        return result;
    }

    /**
     * Loads sample activities from the minimal or full history asset and pages through them. It
     * keeps rows whose _id is below offsetId until limit rows are taken, in file order. A limit of
     * 0 or less yields an empty result, and an IOException returns null.
     */
    public static EventsValues createEventsData(Context context, boolean isMinimal, long offsetId, int limit)
    {
        EventsResource res = new EventsResource(context);
        res.isMinimal = isMinimal;

        EventsValues values = null;
        try
        {
            InputStream file = context.getAssets().open(isMinimal ? "history_minimal.json" : "history_full.json");
            values = res.getParseJson(file);
            file.close();

            List<ContentValues> filteredActivities = new ArrayList<ContentValues>();
            for (ContentValues contentValues : values.getActivities())
            {
                // For example, with offsetId 100 and limit 2, the first two rows in the file with
                // _id below 100 are kept and the rest are skipped.
                if (limit > 0 && contentValues.getAsLong("_id") < offsetId)
                {
                    filteredActivities.add(contentValues);
                    limit--;
                }
            }

            // The parsed values are replaced by a new EventsValues built only from the kept rows.
            values = new EventsValues(filteredActivities.toArray(new ContentValues[filteredActivities.size()]));
        }
        catch (IOException e)
        {
            AlertMeLog.e(TAG, e.getMessage());
            values = null;
        }

        return values;
    }

    /**
     * Inserts a single starting activity marked minimal, without the app-user suffix.
     */
    public static void createBootstrapEventsData(Context context)
    {
        insertEvent(context, "Alarm set to OFF automatically", true, false);
    }

    /**
     * Writes one activity row stamped with the current time and returns the Uri the content
     * resolver gives for it. createAlarmTestDriveData keeps that Uri so clearAlarm can find the
     * row. The method is synchronized, so concurrent inserts run one at a time.
     */
    public static synchronized Uri insertEvent(Context context, String description, boolean isMininal, boolean isAppendMethod)
    {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues event = new ContentValues();
        long timestamp = new Date().getTime();
        // Every inserted row is dated "Today" with an upper-cased short time. The full millisecond
        // timestamp is stored as well.
        event.put("date", "Today");
        event.put("time", AlertMeDateUtils.formatShortTime(timestamp).toUpperCase());
        event.put("timestamp", timestamp);
        // is_minimal is written only for minimal events, and is absent otherwise.
        if (isMininal)
            event.put("is_minimal", 1);
        // loaded_in_care 0 is what createDashboardData filters on when it picks recent log rows.
        event.put("loaded_in_care", 0);
        // With isAppendMethod the description gets a fixed suffix naming the app user.
        event.put("description", description + (isAppendMethod ? " on the Android app by Jack" : ""));
        // The row goes to the URI built by noNotifyUri for the activities table.
        return contentResolver.insert(AlertMeSchema.noNotifyUri(context, "activities"), event);
    }

    /**
     * Reports each lock and the locked and unlocked totals. A buzz-in older than LOCKS_TIMEOUT
     * seconds is turned back to LOCKED here, at read time.
     */
    public static Bundle createLocksData()
    {
        Bundle data = new Bundle();

        int locked = 0;
        int unlocked = 0;

        // Locks on lockIds, the same object setLockState locks on, so a read never sees a
        // half-applied state change.
        synchronized (lockIds)
        {
            for (int i = 0; i < LOCKS_COUNT; i++) {
                // Only the id is keyed by position ("locks.0.id"). Every other field is keyed by
                // the lock id itself ("locks.<id>.name"), so readers must first fetch the id for
                // index i.
                String idKey = "locks." + i + ".";
                String key = "locks." + lockIds[i] + ".";

                data.putString(idKey + "id", lockIds[i]);
                data.putString(key + "name", lockNames[i]);
                data.putString(key + "type", lockTypes[i]);
                data.putBoolean(key + "presence", lockPresences[i]);

                // A buzz-in relocks after the timeout
                if (LocksResource.LockState.BUZZ_IN.equals(lockStates[i])) {
                    // Elapsed seconds are rounded, so a read 9.6 s after a buzz-in gives 10, which
                    // already counts as timed out.
                    long lockBuzzInTime = Math.round((System.currentTimeMillis() - lockTimestamps[i]) / 1000d);
                    if (lockBuzzInTime >= LOCKS_TIMEOUT )
                        lockStates[i] = LocksResource.LockState.LOCKED;
                }

                data.putString(key + "lockState", lockStates[i]);

                // Deadbolts cannot be locked from here, only buzzed in. The LEVER locks present
                // can do both.
                if (LocksResource.LockType.DEADBOLT.equals(lockTypes[i]))
                {
                    data.putBoolean(key + "canLock", false);
                    data.putBoolean(key + "canBuzzIn", true);
                }
                else
                {
                    data.putBoolean(key + "canLock", true);
                    data.putBoolean(key + "canBuzzIn", true);
                }

                // Anything other than LOCKED, including a buzz-in still within its timeout, counts
                // as unlocked.
                if (LocksResource.LockState.LOCKED.equals(lockStates[i])) {
                    data.putBoolean(key + "locked", true);
                    locked++;
                } else  {
                    data.putBoolean(key + "locked", false);
                    unlocked++;
                }
            }
        }

        data.putInt("locks.count", LOCKS_COUNT);
        data.putInt("locked", locked);
        data.putInt("unlocked", unlocked);

        return data;
    }

    /**
     * Sets one lock's state from the request and logs it. The new state is read under the key
     * device id + "lockState", with no dot in between. An id that matches no lock changes nothing,
     * and the reply always carries the timeout.
     */
    public static Bundle setLockState(Context context, Bundle args)
    {
        Bundle result = new Bundle();
        result.putInt("timeout", LOCKS_TIMEOUT);
        String deviceId = args.getString("device_id");
        String state = args.getString(deviceId + "lockState");
        boolean isBuzzin = LocksResource.LockState.BUZZ_IN.equals(state);

        // The same lock as createLocksData, so the state and buzz-in time are written together.
        synchronized (lockIds) {
            for (int i = 0; i < LOCKS_COUNT; i++) {
                if (lockIds[i].equals(deviceId)) {
                    lockStates[i] = state;
                    if (isBuzzin) lockTimestamps[i] = System.currentTimeMillis();
                    // Buzz-ins are logged as "buzz-in" without the app-user suffix. Other states
                    // are logged in lower case with the suffix.
                    insertEvent(context, lockNames[i] + "(" +
                            new DeviceTypeUtils(context).replaceName("YALETOUCHLEVERLOCK") + ") " +
                            (isBuzzin ? "buzz-in" : state.toLowerCase()), false, !isBuzzin);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Always reports a premium account.
     */
    public static Bundle getPremiumStatus()
    {
        Bundle result = new Bundle();
        result.putBoolean("is_premium", true);
        return result;
    }

    /**
     * Lists every demo hub except the one whose id matches the current user id, numbering the
     * remaining entries from 0. Each hub name is used as both user and hub name.
     */
    public static Bundle getPrimaryUsers(Context context)
    {
        UserManager userManager = ((AlertMeApplication)context.getApplicationContext()).getUserManager();
        Bundle result = new Bundle();
        int count = 0;

        for (int i = 0; i < HUB_NAMES.length; i++)
        {
            String userId = HUB_IDS[i];
            String userName = HUB_NAMES[i];

            // String comparison against the user id, e.g. user 1111 leaves only "2222" at
            // primary_users.0 with a count of 1.
            if (!userId.equals(String.valueOf(userManager.getUserId())))
            {
                String key = "primary_users." + count + ".";

                result.putString(key + "user_id", userId);
                result.putString(key + "user_name", userName);
                result.putString(key + "hub_name", userName);

                count++;
            }
        }

        result.putInt("primary_users.count", count);

        return result;
    }

    /**
     * Builds the dashboard summary from the same static state the widget methods use. The alarm,
     * control counts, locks, care flag and thermostat values reflect earlier set* calls, and the
     * log section reads back the latest inserted activities.
     */
    public static Bundle createDashboardData(Context context)
    {
        Bundle result = new Bundle();

        Bundle alarmBundle = new Bundle();
        alarmBundle.putString("status", "OK");
        alarmBundle.putString("behavior", alarmBehavior);

        // Any behavior other than HOME is ARMED, or TRIGGERED once createAlarmTestDriveData has
        // set the flag. So right after arming, the dashboard shows ARMED until the alarm widget is
        // read.
        boolean disarmed = "HOME".equals(alarmBehavior);
        String state = disarmed ? "DISARMED"
                        : isAlarmTriggered ? "TRIGGERED" : "ARMED";

        if (isAlarmTriggered)
        {
            Bundle details = new Bundle();
            details.putString("alarm", "Intruder");
            alarmBundle.putBundle("details", details);
        }

        alarmBundle.putString("state", state);
        result.putBundle("ALARM", alarmBundle);

        Bundle cameraBundle = new Bundle();
        cameraBundle.putString("status", "OK");
        cameraBundle.putInt("activeCameras", cameras.size());
        result.putBundle("CAMERA", cameraBundle);

        Bundle careBundle = new Bundle();
        careBundle.putString("state", "PASSIVE");
        careBundle.putString("status", "OK");
        careBundle.putBoolean("alertsEnabled", careAlertEnabled);
        careBundle.putBoolean("alarmed", false);
        result.putBundle("CARE", careBundle);

        Bundle controlBundle = new Bundle();
        controlBundle.putString("status", "OK");
        // Uses the same any-value-but-"off" rule, so with the initial states this gives 10 on and
        // 1 off.
        controlBundle.putInt("on", getApplianceCount(true));
        controlBundle.putInt("off", getApplianceCount(false));
        result.putBundle("CONTROL", controlBundle);

        Bundle costBundle = new Bundle();
        costBundle.putString("status", "OK");
        costBundle.putString("el.todaySoFar", "1.20");
        costBundle.putString("el.currency", "USD");
        result.putBundle("COST", costBundle);

        Bundle usageBundle = new Bundle();
        usageBundle.putString("status", "OK");
        Bundle rightNow = new Bundle();
        // Shares the 5-second cached reading with createUsageTestDriveData. Within that window
        // both screens show the same value.
        int usage = calculateElectricityUsage();
        String usageValue = HandyUtils.getEnergyUsageValue(usage);
        String usageSymbol = HandyUtils.getEnergyUsageSymbol(context, usage);
        rightNow.putString("value", usageValue);
        rightNow.putString("units", usageSymbol);
        usageBundle.putBundle("rightNow", rightNow);
        result.putBundle("USAGE", usageBundle);

        Bundle eventsBundle = new Bundle();
        eventsBundle.putString("status", "OK");
        Bundle activityLog = new Bundle();

        ContentResolver contentResolver = context.getContentResolver();
        // Asks for the activities URI built by limitUri with 3, keeping only rows with
        // loaded_in_care = 0. Rows are sorted by _id descending, so the newest matching rows come
        // first.
        Cursor cursor = contentResolver.query(AlertMeSchema.limitUri(context, "activities", 3), null,
                "loaded_in_care = 0", null, "_id DESC");

        while (cursor.moveToNext())
        {
            Bundle event = new Bundle();
            event.putString("description",
                    cursor.getString(cursor.getColumnIndex("description")));
            event.putString("date",
                    cursor.getString(cursor.getColumnIndex("date")));
            event.putString("time",
                    cursor.getString(cursor.getColumnIndex("time")));
            // Each row is stored under its cursor position as text: "0", "1" and so on, newest
            // first.
            activityLog.putBundle(String.valueOf(cursor.getPosition()), event);
        }
        cursor.close();
        eventsBundle.putBundle("activityLog", activityLog);
        result.putBundle("LOG", eventsBundle);

        Bundle homeStatusBundle = new Bundle();
        homeStatusBundle.putString("status", "OK");
        result.putBundle("HOME_STATUS", homeStatusBundle);

        // The intruder message is attached only while the trigger flag is set; clearAlarm removes
        // the condition.
        if (isAlarmTriggered)
        {
            Bundle messages = new Bundle();
            Bundle message = new Bundle();
            message.putInt("severity", 1);
            message.putString("message", "Alarm - Intruder alarm is ringing");
            messages.putBundle("1", message);

            homeStatusBundle.putBundle("messages", messages);
        }

        Bundle locksBundle = new Bundle();
        locksBundle.putString("status", "OK");

        int count = 0;

        // This count reads lockStates without the lockIds lock and without the buzz-in timeout. A
        // buzzed-in lock stays counted as unlocked until createLocksData relocks it.
        for (int i = 0; i < LOCKS_COUNT; i++)
        {
            if (LocksResource.LockState.LOCKED.equals(lockStates[i]))
                count++;
        }

        locksBundle.putInt("total", LOCKS_COUNT);
        locksBundle.putInt("unlocked", LOCKS_COUNT - count);
        locksBundle.putInt("locked", count);
        locksBundle.putString("name", "Lock");
        result.putBundle("LOCKS", locksBundle);

        Bundle profileBundle = new Bundle();
        profileBundle.putString("status", "OK");
        profileBundle.putString("enabled", "true");
        profileBundle.putString("currentMode", homeMode);
        result.putBundle("HOME_MODE", profileBundle);

        Bundle temperatureBundle = new Bundle();
        temperatureBundle.putString("status", "OK");

        // Unlike createTemperatureTestDriveData, this section takes its unit from
        // BrandingConstants: Celsius gives 20 and 15, anything else 72 and 59.
        String testDriveTemp = BrandingConstants.getTestDriveTemp(context);
        temperatureBundle.putString("temperatureUnit", testDriveTemp);

        if ("C".equals(testDriveTemp))
        {
            temperatureBundle.putInt("inside", 20);
            temperatureBundle.putInt("outside", 15);
            temperatureBundle.putString("weatherIcon", isDay() ? WEATHER_DAY : WEATHER_NIGHT);
        }
        else
        {
            temperatureBundle.putInt("inside", 72);
            temperatureBundle.putInt("outside", 59);
            temperatureBundle.putString("weatherIcon", isDay() ? WEATHER_DAY : WEATHER_NIGHT);
        }
        result.putBundle("TEMPERATURE", temperatureBundle);

        Bundle thermostatBundle = new Bundle();
        thermostatBundle.putString("status", "OK");
        // The temperatures are truncated to int. They read -1 until createClimateData has filled
        // in its defaults.
        thermostatBundle.putInt("currentTemperature", (int)currentTemperature);
        thermostatBundle.putInt("heatTargetTemperature", (int)targetHeatTemperature);
        thermostatBundle.putInt("coolTargetTemperature", (int)targetCoolTemperature);
        thermostatBundle.putString("mode", thermostatMode);
        result.putBundle("THERMOSTAT", thermostatBundle);

        Bundle whoAtHomeBundle = new Bundle();
        whoAtHomeBundle.putString("status", "OK");
        // A literal 3, in line with atHomeCount in createPresenceTestDriveData.
        whoAtHomeBundle.putInt("keyfobsAtHome", 3);
        result.putBundle("PRESENCE", whoAtHomeBundle);

        return result;
    }
}
