/*
 * Keeps the last dashboard widget values (counts, labels, readings, three history entries,
 * drawable ids and view visibility flags) in app-private SharedPreferences. Each value has its own
 * preferences file, named by a string literal inside the method, and a key from one of the
 * constants below. A getter finds the value only if it opens the same file and key as its setter.
 * When nothing is stored, getters return a fallback: "--" for most counts and readings, an empty
 * string for labels and history, fixed English text for three labels, and View.GONE, 0 or a
 * drawable id for ints. The class holds no state; every call reopens the file through the Context.
 */
package uk.co.galdanor.alertme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import uk.co.galdanor.alertme.R;

/**
 * Static helpers only. The only fields are key constants, and all data goes through
 * SharedPreferences, so two calls see the same value only because they name the same file and key.
 */
public class IrisCache {

	/**
	 * Key strings for each stored value. Changing a string here means values already on the
	 * device, saved under the old key, are no longer read, and the getter falls back to its
	 * default.
	 */
	private static final String PetDoorsStatus_Label = "PetDoorsStatusLabel";
	private static final String PetDoors_WidgetIcon = "PetDoorsWidgetIcon";
	
	private static final String WhoAtHomeNow_Count = "WhoAtHomeNowCount";
	/**
	 * Unlike most keys, this one keeps an underscore ("WhoAtHomeNow_CountLabel"), while its file
	 * is named "WhoAtHomeNowCountLabel". File name and key are separate strings and need not
	 * match.
	 */
	private static final String WhoAtHomeNow_CountLabel = "WhoAtHomeNow_CountLabel";

	private static final String ElectricityUsage_Count = "ElectricityUsageCount";
	private static final String ElectricityUsage_CountSymbol = "ElectricityUsageCountSymbol";
	private static final String ElectricityCost_Count = "ElectricityCostCount";

	private static final String Temperature_Inside = "TemperatureInside";
	private static final String Temperature_Outside = "TemperatureOutside";
	/**
	 * Despite the name, the int stored under this key is read and written by the weather icon
	 * visibility methods, not as a drawable id.
	 */
	private static final String Temperature_WeatherIcon = "TemperatureWeatherIcon";
	
	private static final String LocksActive_Count = "LocksActiveCount";
	private static final String LocksInactive_Count = "LocksInactiveCount";
	private static final String LocksMessage_Label = "LocksMessage_Label";
	private static final String LocksMessage_Label_Visibility = "LocksMessageLabelVisibility";

	private static final String Camera_ActiveCount = "CameraActiveCount";
	private static final String Camera_ActiveCountLabel = "CameraActiveCountLabel";
	
	private static final String Care_TriggerMessage = "CareTriggerMessage";
	private static final String CareState_Label = "CareStateLabel";

	/**
	 * Holds an int drawable id for the alarm widget. The thermostat and alarm state keys that
	 * follow hold strings.
	 */
	private static final String AlarmWidget_AlarmIcon = "AlarmWidgetAlarmIcon";
	private static final String Thermostat_Now = "thermostatNow";
	private static final String Thermostat_Target = "thermostatTarget";

	private static final String Alarm_State_Label = "alarmStateLabel";

	private static final String Control_OnCount = "controlOnCount";
	private static final String Control_OffCount = "controlOffCount";

	private static final String History_Date1 = "historydate1";
	private static final String History_Date2 = "historydate2";
	private static final String History_Date3 = "historydate3";
	
	private static final String History_Time1 = "historytime1";
	private static final String History_Time2 = "historytime2";
	private static final String History_Time3 = "historytime3";

	private static final String History_Title1 = "historytitle1";
	private static final String History_Title2 = "historytitle2";
	private static final String History_Title3 = "historytitle3";
	
	/**
	 * Key for the single boolean in the "WidgetsIcon" file. It is the only key here whose name
	 * differs from the file it lives in.
	 */
	private static final String IS_CACHED = "iscached";
	
	public static void setWidgetsIcon(Context context, boolean status) {
		
		// commit() writes to disk on the calling thread before returning. Its boolean success
		// result is ignored here, as in every setter below.
		SharedPreferences sp =  context.getSharedPreferences("WidgetsIcon", Context.MODE_PRIVATE);
		sp.edit().putBoolean(IS_CACHED, status).commit();
	}
	
	public static boolean isShownWidgetsIcon(Context context){
		
		SharedPreferences sp = context.getSharedPreferences("WidgetsIcon", Context.MODE_PRIVATE);
		// Returns false until setWidgetsIcon has stored a value.
		return sp.getBoolean(IS_CACHED, false);
	}
	
	public static void setDashboardControlWidgetOnCount(Context context, String value) {
		
		SharedPreferences sp =  context.getSharedPreferences("DashboardControlWidgetOnCount", Context.MODE_PRIVATE);
		// Counts are stored as strings, so any text the caller passes is kept unchanged. Under
		// SharedPreferences rules, putString with a null value removes the key, so the next read
		// returns "--" again.
		sp.edit().putString(Control_OnCount, value).commit();
	}
		
	public static String getDashboardControlWidgetOnCount(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardControlWidgetOnCount", Context.MODE_PRIVATE);
		// "--" is the placeholder shown before any count has been saved. It is a string, not a
		// number, so callers must not parse the result as an integer without checking.
		return sp.getString(Control_OnCount, "--");
	}
	
	public static void setDashboardControlWidgetOffCount(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardControlWidgetOffCount", Context.MODE_PRIVATE);
		// Same pattern as the on count, but with its own file. Clearing one count leaves the other
		// untouched.
		sp.edit().putString(Control_OffCount, value).commit();
	}
	
	public static String getDashboardControlWidgetOffCount(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardControlWidgetOffCount", Context.MODE_PRIVATE);
		return sp.getString(Control_OffCount, "--");
	}
	
	public static void setDashboardAlarmWidgetAlarmStateLabel(Context context, String value) {
		
		SharedPreferences sp =  context.getSharedPreferences("AlarmWidgetAlarmStateLabel", Context.MODE_PRIVATE);
		// The alarm state label is text, separate from the alarm icon int kept in
		// "AlarmWidgetAlarmIcon".
		sp.edit().putString(Alarm_State_Label, value).commit();
	}
	
	public static String getDashboardAlarmWidgetAlarmStateLabel(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("AlarmWidgetAlarmStateLabel", Context.MODE_PRIVATE);
		// The default is an empty string here, not "--", so a label that was never set shows as
		// blank.
		return sp.getString(Alarm_State_Label, "");
	}

	public static void setDashboardThermostatNow(Context context, String value) {

		SharedPreferences sp =  context.getSharedPreferences("DashboardThermostatNow", Context.MODE_PRIVATE);
		// Current and target thermostat readings sit in two separate files. Writing one never
		// changes the other, so callers must update both to keep them consistent.
		sp.edit().putString(Thermostat_Now, value).commit();
	}
	
	public static String getDashboardThermostatNow(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardThermostatNow", Context.MODE_PRIVATE);
		return sp.getString(Thermostat_Now, "--");
	}
	
	public static void setDashboardThermostatTarget(Context context, String value) {

		SharedPreferences sp =  context.getSharedPreferences("DashboardThermostatTarget", Context.MODE_PRIVATE);
		// Any string is stored unchanged. No unit or number format is applied here.
		sp.edit().putString(Thermostat_Target, value).commit();
	}
	
	public static String getDashboardThermostatTarget(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardThermostatTarget", Context.MODE_PRIVATE);
		return sp.getString(Thermostat_Target, "--");
	}

	// Date
	
	public static String getDashboardHistoryDate1(Context context) {
		
		// History has three fixed slots (1, 2, 3), each split into date, time and title, with
		// every piece in its own file. The code does not shift older entries down, so callers
		// decide which slot gets which entry.
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate1", Context.MODE_PRIVATE);
		return sp.getString(History_Date1 , "");
	}
	
	public static void setDashboardHistoryDate1(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate1", Context.MODE_PRIVATE);
		// Writing slot 1's date leaves its time and title unchanged. Updating one history entry
		// therefore needs three setter calls.
		sp.edit().putString(History_Date1 , value).commit();
	}
	
	public static String getDashboardHistoryDate2(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate2", Context.MODE_PRIVATE);
		return sp.getString(History_Date2 , "");
	}
	
	public static void setDashboardHistoryDate2(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate2", Context.MODE_PRIVATE);
		sp.edit().putString(History_Date2 , value).commit();
	}
	
	public static String getDashboardHistoryDate3(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate3", Context.MODE_PRIVATE);
		// Slot 3 reads as "" until written, like slots 1 and 2.
		return sp.getString(History_Date3 , "");
	}
	
	public static void setDashboardHistoryDate3(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryDate3", Context.MODE_PRIVATE);
		sp.edit().putString(History_Date3 , value).commit();
	}
	
	// Time
	
	public static String getDashboardHistoryTime1(Context context) {
		
		// Time values use separate files from dates. A slot can have a date saved but still return
		// "" for its time.
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime1", Context.MODE_PRIVATE);
		return sp.getString(History_Time1 , "");
	}
	
	public static void setDashboardHistoryTime1(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime1", Context.MODE_PRIVATE);
		sp.edit().putString(History_Time1 , value).commit();
	}
	
	public static String getDashboardHistoryTime2(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime2", Context.MODE_PRIVATE);
		return sp.getString(History_Time2 , "");
	}
	
	public static void setDashboardHistoryTime2(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime2", Context.MODE_PRIVATE);
		sp.edit().putString(History_Time2 , value).commit();
	}
	
	public static String getDashboardHistoryTime3(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime3", Context.MODE_PRIVATE);
		// Returns "" if no time has been stored for the third slot.
		return sp.getString(History_Time3 , "");
	}
	
	public static void setDashboardHistoryTime3(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTime3", Context.MODE_PRIVATE);
		sp.edit().putString(History_Time3 , value).commit();
	}
	
	// Title
	
	public static String getDashboardHistoryTitle1(Context context) {
		
		// Titles follow the same one-file-per-slot layout. A blank title means either nothing was
		// saved or an empty string was saved; the two cannot be told apart.
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle1", Context.MODE_PRIVATE);
		return sp.getString(History_Title1 , "");
	}
	
	public static void setDashboardHistoryTitle1(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle1", Context.MODE_PRIVATE);
		sp.edit().putString(History_Title1 , value).commit();
	}
	
	public static String getDashboardHistoryTitle2(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle2", Context.MODE_PRIVATE);
		return sp.getString(History_Title2 , "");
	}
	
	public static void setDashboardHistoryTitle2(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle2", Context.MODE_PRIVATE);
		sp.edit().putString(History_Title2 , value).commit();
	}
	
	public static String getDashboardHistoryTitle3(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle3", Context.MODE_PRIVATE);
		return sp.getString(History_Title3 , "");
	}
	
	public static void setDashboardHistoryTitle3(Context context, String value) {
		
		SharedPreferences sp = context.getSharedPreferences("DashboardHistoryTitle3", Context.MODE_PRIVATE);
		// This completes the third slot. Nothing checks that date, time and title were written
		// together.
		sp.edit().putString(History_Title3, value).commit();
	}
	
	// Alarm icon
	
	public static int getDashboardAlarmWidgetAlarmIcon(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("AlarmWidgetAlarmIcon", Context.MODE_PRIVATE);
		// Returns 0 when no icon has been stored. Callers should treat 0 as "no icon" rather than
		// pass it on as a drawable id.
		return sp.getInt(AlarmWidget_AlarmIcon, 0);
	}
	
	public static void setDashboardAlarmWidgetAlarmIcon(Context context, int drawable) {
		
		SharedPreferences sp = context.getSharedPreferences("AlarmWidgetAlarmIcon", Context.MODE_PRIVATE);
		// Each file here holds one type under its key. Under SharedPreferences rules, storing a
		// string under this key would make getInt throw ClassCastException.
		sp.edit().putInt(AlarmWidget_AlarmIcon, drawable).commit();
	}
	
	// Camera
	
	public static String getDashboardCameraActiveCount(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("CameraActiveCount", Context.MODE_PRIVATE);
		// Active camera count is a string with the "--" placeholder, like the other counts.
		return sp.getString(Camera_ActiveCount, "--");
	}
	
	public static void setDashboardCameraActiveCount(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("CameraActiveCount", Context.MODE_PRIVATE);
		sp.edit().putString(Camera_ActiveCount, count).commit();
	}
	
	public static String getDashboardCameraActiveCountLabel(Context context) {

		SharedPreferences sp = context.getSharedPreferences("CameraActiveCountLabel", Context.MODE_PRIVATE);
		// The fallback label is fixed English text in code, not a string resource. It shows until
		// setDashboardCameraActiveCountLabel stores a value.
		return sp.getString(Camera_ActiveCountLabel, "Active cameras");
	}
	
	public static void setDashboardCameraActiveCountLabel(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("CameraActiveCountLabel", Context.MODE_PRIVATE);
		// The parameter named count holds the label text that the getter above returns.
		sp.edit().putString(Camera_ActiveCountLabel, count).commit();
	}
	
	// Care
	
	public static String getDashboardCareStateLabel(Context context) {

		SharedPreferences sp = context.getSharedPreferences("CareStateLabel", Context.MODE_PRIVATE);
		// Returns "No data" until a state label is stored. The trigger message below falls back to
		// "" instead.
		return sp.getString(CareState_Label, "No data");
	}
	
	public static void setDashboardCareStateLabel(Context context, String state) {
		
		SharedPreferences sp = context.getSharedPreferences("CareStateLabel", Context.MODE_PRIVATE);
		sp.edit().putString(CareState_Label, state).commit();
	}
	
	public static String getDashboardCareTriggerMessage(Context context) {

		SharedPreferences sp = context.getSharedPreferences("CareTriggerMessage", Context.MODE_PRIVATE);
		// Empty until set, so a blank message cannot be told apart from one never written.
		return sp.getString(Care_TriggerMessage, "");
	}
	
	public static void setDashboardCareTriggerMessage(Context context, String message) {
		
		SharedPreferences sp = context.getSharedPreferences("CareTriggerMessage", Context.MODE_PRIVATE);
		sp.edit().putString(Care_TriggerMessage, message).commit();
	}
	
	// Locks
	
	public static String getDashboardLocksActiveCount(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksActiveCount", Context.MODE_PRIVATE);
		// The active and inactive lock counts are independent files. Each returns "--" on its own
		// until written.
		return sp.getString(LocksActive_Count, "--");
	}
	
	public static void setDashboardLocksActiveCount(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksActiveCount", Context.MODE_PRIVATE);
		sp.edit().putString(LocksActive_Count, count).commit();
	}
	
	public static String getDashboardLocksInactiveCount(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksInactiveCount", Context.MODE_PRIVATE);
		// Returns "--" if no inactive lock count has been stored.
		return sp.getString(LocksInactive_Count, "--");
	}
	
	public static void setDashboardLocksInactiveCount(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksInactiveCount", Context.MODE_PRIVATE);
		sp.edit().putString(LocksInactive_Count, count).commit();
	}
	
	public static String getDashboardLocksMessageLabel(Context context) {

		SharedPreferences sp = context.getSharedPreferences("LocksMessageLabel", Context.MODE_PRIVATE);
		// The lock message text is stored apart from its visibility, so hiding the label does not
		// clear the text and showing it does not set any.
		return sp.getString(LocksMessage_Label, "");
	}
	
	public static void setDashboardLocksMessageLabel(Context context, String message) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksMessageLabel", Context.MODE_PRIVATE);
		sp.edit().putString(LocksMessage_Label, message).commit();
	}
	
	public static int getDashboardLocksMessageLabelVisibility(Context context) {

		SharedPreferences sp = context.getSharedPreferences("LocksMessageLabelVisibility", Context.MODE_PRIVATE);
		// Defaults to View.GONE. Any int written is returned unchanged, with no check that it is a
		// View visibility constant.
		return sp.getInt(LocksMessage_Label_Visibility, View.GONE);
	}
	
	public static void setDashboardLocksMessageLabelVisibility(Context context, int visibility) {
		
		SharedPreferences sp = context.getSharedPreferences("LocksMessageLabelVisibility", Context.MODE_PRIVATE);
		// Store View.VISIBLE, View.INVISIBLE or View.GONE so the getter returns a value that can
		// be used as a visibility.
		sp.edit().putInt(LocksMessage_Label_Visibility, visibility).commit();
	}
	
	// Temperature
	
	public static String getDashboardTemperatureInside(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureInside", Context.MODE_PRIVATE);
		// Inside and outside temperatures each default to "--" and are kept as preformatted
		// strings.
		return sp.getString(Temperature_Inside, "--");
	}
	
	public static void setDashboardTemperatureInside(Context context, String temperature) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureInside", Context.MODE_PRIVATE);
		sp.edit().putString(Temperature_Inside, temperature).commit();
	}
	
	public static String getDashboardTemperatureOutside(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureOutside", Context.MODE_PRIVATE);
		return sp.getString(Temperature_Outside, "--");
	}
	
	public static void setDashboardTemperatureOutside(Context context, String temperature) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureOutside", Context.MODE_PRIVATE);
		sp.edit().putString(Temperature_Outside, temperature).commit();
	}
	
	public static int getDashboardTemperatureWeatherIconVisibility(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureWeatherIcon", Context.MODE_PRIVATE);
		// Reads the visibility int under the Temperature_WeatherIcon key. It falls back to
		// View.GONE, so the icon is hidden until a value is saved.
		return sp.getInt(Temperature_WeatherIcon, View.GONE);
	}
	
	public static void setDashboardTemperatureWeatherIconVisibility(Context context, int visibility) {
		
		SharedPreferences sp = context.getSharedPreferences("TemperatureWeatherIcon", Context.MODE_PRIVATE);
		// Saves only a visibility value; which weather icon is drawn is not stored in this class.
		sp.edit().putInt(Temperature_WeatherIcon, visibility).commit();
	}
		
	// Electricity
	
	public static String getDashboardElectricityUsageCount(Context context) {

		SharedPreferences sp = context.getSharedPreferences("ElectricityUsageCount", Context.MODE_PRIVATE);
		// Usage, its symbol and cost are three files. Usage and cost show "--" when unset, and the
		// symbol shows "".
		return sp.getString(ElectricityUsage_Count, "--");
	}
	
	public static void setDashboardElectricityUsageCount(Context context, String usage) {
		
		SharedPreferences sp = context.getSharedPreferences("ElectricityUsageCount", Context.MODE_PRIVATE);
		sp.edit().putString(ElectricityUsage_Count, usage).commit();
	}
	
	public static String getDashboardElectricityUsageCountSymbol(Context context) {

		SharedPreferences sp = context.getSharedPreferences("ElectricityUsageCountSymbol", Context.MODE_PRIVATE);
		// The symbol defaults to "" so an unset unit adds nothing next to the number.
		return sp.getString(ElectricityUsage_CountSymbol, "");
	}

	public static void setDashboardElectricityUsageCountSymbol(Context context, String usage) {
		
		SharedPreferences sp = context.getSharedPreferences("ElectricityUsageCountSymbol", Context.MODE_PRIVATE);
		sp.edit().putString(ElectricityUsage_CountSymbol, usage).commit();
	}
	
	public static String getDashboardElectricityCostCount(Context context) {

		SharedPreferences sp = context.getSharedPreferences("ElectricityCostCount", Context.MODE_PRIVATE);
		// Cost is a string; no currency formatting or arithmetic happens here.
		return sp.getString(ElectricityCost_Count, "--");
	}
	
	public static void setDashboardElectricityCostCount(Context context, String cost) {
		
		SharedPreferences sp = context.getSharedPreferences("ElectricityCostCount", Context.MODE_PRIVATE);
		sp.edit().putString(ElectricityCost_Count, cost).commit();
	}
	
	// WhoAtHome
	
	public static String getDashboardWhoAtHomeNowCount(Context context) {

		SharedPreferences sp = context.getSharedPreferences("WhoAtHomeNowCount", Context.MODE_PRIVATE);
		// Returns "--" until a count of people at home has been stored.
		return sp.getString(WhoAtHomeNow_Count, "--");
	}
	
	public static void setDashboardWhoAtHomeNowCount(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("WhoAtHomeNowCount", Context.MODE_PRIVATE);
		sp.edit().putString(WhoAtHomeNow_Count, count).commit();
	}
	
	public static String getDashboardWhoAtHomeNowCountLabel(Context context) {

		SharedPreferences sp = context.getSharedPreferences("WhoAtHomeNowCountLabel", Context.MODE_PRIVATE);
		// Fixed English fallback text, returned until a label is saved.
		return sp.getString(WhoAtHomeNow_CountLabel, "People are at home");
	}
	
	public static void setDashboardWhoAtHomeNowCountLabel(Context context, String count) {
		
		SharedPreferences sp = context.getSharedPreferences("WhoAtHomeNowCountLabel", Context.MODE_PRIVATE);
		// The value is saved under the underscored key noted at WhoAtHomeNow_CountLabel.
		sp.edit().putString(WhoAtHomeNow_CountLabel, count).commit();
	}
	
	// Pet doors
	
	public static String getDashboardPetDoorsStatusLabel(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("PetDoorsStatusLabel", Context.MODE_PRIVATE);
		// Returns "" if no pet door status label has been stored.
		return sp.getString(PetDoorsStatus_Label, "");
	}
	
	public static void setDashboardPetDoorsStatusLabel(Context context, String status) {

		SharedPreferences sp = context.getSharedPreferences("PetDoorsStatusLabel", Context.MODE_PRIVATE);
		sp.edit().putString(PetDoorsStatus_Label, status).commit();
	}
	
	public static int getDashboardPetDoorsWidgetIcon(Context context) {
		
		SharedPreferences sp = context.getSharedPreferences("PetDoorsWidgetIcon", Context.MODE_PRIVATE);
		// Unlike the alarm icon's 0, this fallback is a real drawable (the grey pet door icon), so
		// the result can be used directly.
		return sp.getInt(PetDoors_WidgetIcon, R.drawable.dashboard_petdoors_icon_grey);
	}
	
	public static void setDashboardPetDoorsWidgetIcon(Context context, int drawable) {

		SharedPreferences sp = context.getSharedPreferences("PetDoorsWidgetIcon", Context.MODE_PRIVATE);
		// Stores the raw resource id the caller passes in; no check is made that it names a
		// drawable.
		sp.edit().putInt(PetDoors_WidgetIcon, drawable).commit();
	}
}
