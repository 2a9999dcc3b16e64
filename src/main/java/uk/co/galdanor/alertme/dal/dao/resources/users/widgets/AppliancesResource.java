/*
 * Talks to the smart-plug endpoint and keeps the local control_device table in step with it. The
 * static new*Bundle factories build parameter bundles, and preparePutRequest picks the PUT path
 * from whichever state key the bundle holds. parseResponse turns a PARSE_DEFAULT response into a
 * flat bundle keyed "smartplugs.<index>.<property>" and, in one content-provider batch, replaces
 * every cached device row. A PARSE_INFO response only yields the "on" and "off" counts.
 * getStateUpdatingTag builds the per-device "updating" flag keys that the factories set.
 */
package uk.co.galdanor.alertme.dal.dao.resources.users.widgets;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.dal.provider.AlertMeProvider;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;

public class AppliancesResource extends BaseWidgetsResource {

	public static class Appliances {
		public static final String AUDIOVISUAL = "AUDIOVISUAL";
		public static final String FAN = "FAN";
		public static final String HEATER = "HEATER";
		public static final String TV = "TV";
		public static final String LAMP = "LAMP";
		public static final String FIREPLACE = "FIREPLACE";
		public static final String LIGHTS = "LIGHTS";
		public static final String WATERSHUTOFFVALVE = "WATERSHUTOFFVALVE";
		public static final String SATELITE = "SATELITE";
		public static final String SMARTPLUG = "SMARTPLUG";
		public static final String COMPUTER = "COMPUTER";
		public static final String IRON = "IRON";
		public static final String MIXER = "MIXER";
		public static final String ROUTER = "ROUTER";
		public static final String WASHING_MACHINE = "WASHINGMACHINE";
		public static final String FRIDGE = "FRIDGE";
		public static final String TOASTER = "TOASTER";
		public static final String KETTLE = "KETTLE";
		public static final String PRINTER = "PRINTER";
		public static final String MICROWAVE = "MICROWAVE";
		public static final String DRYER = "DRYER";
		public static final String GAMES = "GAMES";
	}

	public static final String STATE_UNAVAILABLE = "UNAVAILABLE";
	/**
	 * STATE_ON and STATE_OFF are the two values newChangeStateBundle writes under onOffState.
	 */
	public static final String STATE_ON = "on";
	public static final String STATE_OFF = "off";
	public static final String STATE_ERROR = "error";
	public static final String STATE_FAULT = "fault";
	public static final String BLIND_STATE_UP = "up";
	public static final String BLIND_STATE_DOWN = "down";
	public static final String BLIND_STATE_FAVORITE = "favorite";

	public static class UpdateProperties {
		public static final String UPD_ON_OFF_STATE = "upd_on_off";
		public static final String UPD_INTENSITY = "upd_dimmer";
		public static final String UPD_LOCK_STATE = "upd_lock";
		public static final String UPD_SPEED = "upd_fan";

		/**
		 * Returns a new array each call, ordered on/off, intensity, speed, lock, which differs
		 * from the order the constants are declared in.
		 */
		public static String[] list() {
			return new String[] { UPD_ON_OFF_STATE, UPD_INTENSITY, UPD_SPEED, UPD_LOCK_STATE };
		}
	}

	/**
	 * Case labels in parseResponse must be distinct compile-time constants, so the inherited
	 * PARSE_DEFAULT must not also be 1.
	 */
	public static final int PARSE_INFO = 1;

	/** JSON properties. */
	public static final String SMARTPLUGS = "smartplugs";
	/**
	 * Holds the number of devices parsed, so a reader can loop indexes 0 to count-1 over the
	 * "smartplugs.<index>.*" keys.
	 */
	public static final String SMARTPLUGS_COUNT = "smartplugs.count";

	public static final String PROPERTY_ID = "id";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_APPLIANCE_TYPE = "applianceType";
	public static final String PROPERTY_DEVICE_TYPE = "type";
	public static final String PROPERTY_CONTROL_TYPE = "controlType";
	public static final String PROPERTY_ON_OFF_STATE = "onOffState";
	public static final String PROPERTY_LOCK_STATE = "isLocked";
	public static final String PROPERTY_BULB = "isBulb";
	public static final String PROPERTY_SPEED = "speed";
	public static final String PROPERTY_BLIND_STATE = "blindState";
	public static final String PROPERTY_INTENSITY = "intensity";
	public static final String PROPERTY_DEVICE_ID = "deviceId";
	public static final String PROPERTY_PRESENCE = "presence";
	public static final String PROPERTY_SUPPORTS_INTENSITY = "supportsIntensity";
	public static final String PROPERTY_SUPPORTS_POWER = "supportsPower";
	public static final String PROPERTY_SUPPORTS_SPEED = "supportsSpeed";

	public static final String PROPERTY_HOW_AM_I_DOING = "howAmIDoing";
	public static final String PROPERTY_COST_SO_FAR_TODAY = "costSoFarToday";
	public static final String PROPERTY_POWER_NOW = "powerNow";
	public static final String PROPERTY_POWER_UNITS = "powerUnits";
	public static final String PROPERTY_CURRENCY = "currency";
	public static final String PROPERTY_SCHEDULE_ENABLED = "scheduleEnabled";

	public static final String PROPERTY_STATE = "state"; //on/off/error/fault/unavailable
	public static final String PROPERTY_NEXT_EVENT_ACTION = "nextEventAction";
	public static final String PROPERTY_NEXT_EVENT_TIMESTAMP = "nextEventTimestamp";


	/** URL data. */
	private static final String DATA_URI = "/smartplugs";
	/**
	 * ":deviceId" is a placeholder that the builder fills through addPathParameter under the
	 * matching key PROPERTY_DEVICE_ID ("deviceId").
	 */
	private static final String DATA_URI_STATE = "/:deviceId/onOffState";
	private static final String DATA_URI_LOCK_STATE = "/:deviceId/lockState";
	private static final String DATA_URI_BLIND = "/:deviceId/blindState";
	private static final String DATA_INTENSITY = "/:deviceId/intensity";
	private static final String DATA_SPEED = "/:deviceId/speed";

	@Override
	protected String getResourceBase() {
		return DATA_URI;
	}

	public AppliancesResource(Context context) {
		super(context);
	}

	@Override
	protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle params, RequestBuilder builder) {
		// A GET needs nothing beyond the inherited builder, so it is built unchanged.
		return builder.build();
	}

	@Override
	protected HttpRequestBase preparePutRequest(HttpClient client, Bundle params, RequestBuilder builder) {
		// The keys are tested in a fixed order (on/off, lock, blind, speed), and the first match
		// wins if a bundle holds several. Any bundle with none of them falls into the intensity
		// branch, which newIntensityChangeBundle relies on.
		if (params.containsKey(PROPERTY_ON_OFF_STATE)) {
			// change state
			return builder
				.addPathElement(DATA_URI_STATE)
				.addPathParameter(PROPERTY_DEVICE_ID, params.getString(PROPERTY_DEVICE_ID))
				.addRequestParameter(PROPERTY_ON_OFF_STATE, params.getString(PROPERTY_ON_OFF_STATE))
				.build();
		} else if (params.containsKey(PROPERTY_LOCK_STATE)) {
				return builder
					.addPathElement(DATA_URI_LOCK_STATE)
					.addPathParameter(PROPERTY_DEVICE_ID, params.getString(PROPERTY_DEVICE_ID))
					.addRequestParameter(PROPERTY_LOCK_STATE, String.valueOf(params.getBoolean(PROPERTY_LOCK_STATE)))
					.build();
		} else if (params.containsKey(PROPERTY_BLIND_STATE)) {
			return builder
				.addPathElement(DATA_URI_BLIND)
				.addPathParameter(PROPERTY_DEVICE_ID, params.getString(PROPERTY_DEVICE_ID))
				.addRequestParameter(PROPERTY_BLIND_STATE, params.getString(PROPERTY_BLIND_STATE))
				.build();
		} else if (params.containsKey(PROPERTY_SPEED)) {
			return builder
					.addPathElement(DATA_SPEED)
					.addPathParameter(PROPERTY_DEVICE_ID, params.getString(PROPERTY_DEVICE_ID))
					.addRequestParameter(PROPERTY_SPEED, params.getString(PROPERTY_SPEED))
					.build();
		} else {
			// change intensity
			return builder
				.addPathElement(DATA_INTENSITY)
				.addPathParameter(PROPERTY_DEVICE_ID, params.getString(PROPERTY_DEVICE_ID))
				.addRequestParameter(PROPERTY_INTENSITY, params.getString(PROPERTY_INTENSITY))
				.build();
		}
	}

	@Override
	public Bundle parseResponse(JSONObject json, int tag) throws JSONException {
		// Bundle filled according to the tag; any tag other than the two handled ones returns it
		// empty.
		Bundle data = new Bundle();

		switch (tag) {
			case PARSE_INFO:
				// Each count is copied only when present, so callers must check containsKey rather
				// than assume a value.
				if (json.has("on")) {
					data.putInt("on", json.optInt("on"));
				}

				if (json.has("off")) {
					data.putInt("off", json.optInt("off"));
				}
				break;
			case PARSE_DEFAULT:
				JSONArray devices = json.optJSONArray(SMARTPLUGS);
				// A missing "smartplugs" array gives a count of 0. The batch then holds only the
				// delete, so the cached table is emptied.
				int devicesCount = devices == null ? 0 : devices.length();

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				Uri devicesUri = AlertMeSchema.contentUri(context, "control_device");

				// The delete-all comes first in the same batch as the inserts, so the table ends
				// up holding exactly the devices in this response rather than accumulating stale
				// rows.
				operations.add(ContentProviderOperation.newDelete(devicesUri).build());

				for (int d = 0; d < devicesCount; d++) {
					// Prefix for this device's keys, e.g. index 2 gives "smartplugs.2", so its
					// name lands under "smartplugs.2.name".
					String base = SMARTPLUGS + "." + d;
					// Throws JSONException if an element is not an object, which aborts parsing
					// before the batch is applied.
					JSONObject appliance = devices.getJSONObject(d);

					// The null defaults store absent string fields as null in both the bundle and
					// the row.
					String id = appliance.optString(PROPERTY_ID, null);
					String name = appliance.optString(PROPERTY_NAME, null);
					String applianceType = appliance.optString(PROPERTY_APPLIANCE_TYPE, null);
					String deviceType = appliance.optString(PROPERTY_DEVICE_TYPE, null);
					String controlType = appliance.optString(PROPERTY_CONTROL_TYPE, null);
					String onOffState = appliance.optString(PROPERTY_ON_OFF_STATE, null);
					// Without a default, an absent state becomes the empty string rather than
					// null.
					String state = appliance.optString(PROPERTY_STATE);
					boolean isLocked = appliance.optBoolean(PROPERTY_LOCK_STATE, false);
					// This value is read from "bulb" but stored under the "isBulb" key and the
					// is_bulb column.
					boolean isBulb = appliance.optBoolean("bulb", false);
					int howAmIDoing = appliance.optInt(PROPERTY_HOW_AM_I_DOING);
					// tryGetDouble receives the raw value, whatever its JSON type.
					double costSoFarToday = tryGetDouble(appliance.opt(PROPERTY_COST_SO_FAR_TODAY));
					int powerNow = appliance.optInt(PROPERTY_POWER_NOW);
					int intensity = appliance.optInt(PROPERTY_INTENSITY);
					String speed = appliance.optString(PROPERTY_SPEED, null);
					boolean presence = appliance.optBoolean(PROPERTY_PRESENCE);
					boolean supportsIntensity = appliance.optBoolean(PROPERTY_SUPPORTS_INTENSITY);
					boolean supportsPower = appliance.optBoolean(PROPERTY_SUPPORTS_POWER);
					boolean supportsSpeed = appliance.optBoolean(PROPERTY_SUPPORTS_SPEED);

					String powerUnits = appliance.optString(PROPERTY_POWER_UNITS, null);
					String currency = appliance.optString(PROPERTY_CURRENCY, null);
					boolean scheduleEnabled = appliance.optBoolean(PROPERTY_SCHEDULE_ENABLED);
					JSONObject nextEvent = appliance.optJSONObject("nextEvent");

					data.putString(base + "." + PROPERTY_ID, id);
					data.putString(base + "." + PROPERTY_NAME, name);
					data.putString(base + "." + PROPERTY_APPLIANCE_TYPE, applianceType);
					data.putString(base + "." + PROPERTY_DEVICE_TYPE, deviceType);
					data.putString(base + "." + PROPERTY_CONTROL_TYPE, controlType);

					data.putBoolean(base + "." + PROPERTY_PRESENCE, presence);
					data.putBoolean(base + "." + PROPERTY_SUPPORTS_INTENSITY, supportsIntensity);
					data.putBoolean(base + "." + PROPERTY_SUPPORTS_POWER, supportsPower);
					data.putBoolean(base + "." + PROPERTY_SUPPORTS_SPEED, supportsSpeed);
					data.putString(base + "." + PROPERTY_ON_OFF_STATE, onOffState);
					data.putString(base + "." + PROPERTY_STATE, state);
					data.putBoolean(base + "." + PROPERTY_LOCK_STATE, isLocked);
					data.putBoolean(base + "." + PROPERTY_BULB, isBulb);
					data.putString(base + "." + PROPERTY_SPEED, speed);
					data.putInt(base + "." + PROPERTY_HOW_AM_I_DOING, howAmIDoing);
					data.putDouble(base + "." + PROPERTY_COST_SO_FAR_TODAY, costSoFarToday);
					data.putInt(base + "." + PROPERTY_POWER_NOW, powerNow);
					data.putInt(base + "." + PROPERTY_INTENSITY, intensity);
					data.putString(base + "." + PROPERTY_POWER_UNITS, powerUnits);
					data.putString(base + "." + PROPERTY_CURRENCY, currency);
					data.putBoolean(base + "." + PROPERTY_SCHEDULE_ENABLED, scheduleEnabled);

					// getString and getLong throw JSONException when "action" or "timestamp" is
					// missing. That exception leaves the method before applyBatch, so the cache is
					// not touched at all.
					if (nextEvent != null) {
						data.putString(base + "." + PROPERTY_NEXT_EVENT_ACTION, nextEvent.getString("action"));
						data.putLong(base + "." + PROPERTY_NEXT_EVENT_TIMESTAMP, nextEvent.getLong("timestamp"));
					}

					// Column names here are table columns, separate from the JSON keys used for
					// the bundle.
					ContentValues values = new ContentValues();
					values.put("device_id", id);
					values.put("name", name);
					values.put("appliance_type", applianceType);
					values.put("control_type", controlType);
					values.put("presence", presence);
					values.put("supports_intensity", supportsIntensity);
					values.put("supports_speed", supportsSpeed);
					values.put("supports_power", supportsPower);
					values.put("on_off_state", onOffState);
					values.put("state", state);
					values.put("is_locked", isLocked);
					values.put("is_bulb", isBulb);
					values.put("how_am_i_doing", howAmIDoing);
					values.put("cost_so_far_today", costSoFarToday);
					values.put("intensity", intensity);
					values.put("speed", speed);
					values.put("power_units", powerUnits);
					values.put("currency", currency);
					values.put("schedule_enabled", scheduleEnabled);

					// Without nextEvent, the next_action columns are simply not set on the insert.
					if (nextEvent != null) {
						values.put("next_action", nextEvent.getString("action"));
						values.put("next_action_timestamp", nextEvent.getLong("timestamp"));
					}

					operations.add(ContentProviderOperation.newInsert(devicesUri).withValues(values).build());
				}

				// The count is written even when zero, so readers always find it after a default
				// parse.
				data.putInt(SMARTPLUGS_COUNT, devicesCount);

				try {
					// All deletes and inserts go through a single applyBatch call under the
					// provider's authority.
					context.getContentResolver().applyBatch(AlertMeProvider.getAuthority(context), operations);
				} catch (Exception e) {
					// cache update failures are ignored; the parsed bundle is still returned
				}
				break;
			default:
				break;
		}

		return data;
	}

	/**
	 * Sets onOffState, so preparePutRequest routes this bundle to the onOffState path.
	 */
	public static Bundle newChangeStateBundle(boolean on, String deviceId) {
		Bundle params = new Bundle();
		params.putString(PROPERTY_ON_OFF_STATE, on ? STATE_ON : STATE_OFF);
		params.putString(PROPERTY_DEVICE_ID, deviceId);
		// Besides the plain deviceId, the id is also stored under a key suffixed with itself, e.g.
		// "deviceId.42" holding "42".
		params.putString(PROPERTY_DEVICE_ID + "." + deviceId, deviceId);
		// Marks the on/off update as pending for this device under "upd_on_off:<deviceId>".
		params.putBoolean(getStateUpdatingTag(UpdateProperties.UPD_ON_OFF_STATE, deviceId), true);

		return params;
	}

	public static Bundle newLockStateBundle(boolean locked, String deviceId) {
		Bundle params = new Bundle();
		// Stored as a boolean to match the getBoolean read in preparePutRequest.
		params.putBoolean(PROPERTY_LOCK_STATE, locked);
		params.putString(PROPERTY_DEVICE_ID, deviceId);
		params.putString(PROPERTY_DEVICE_ID + "." + deviceId, deviceId);
		params.putBoolean(getStateUpdatingTag(UpdateProperties.UPD_LOCK_STATE, deviceId), true);

		return params;
	}

	/**
	 * Unlike the other factories, this one sets no state-updating tag.
	 */
	public static Bundle newBlindStateBundle(String blindState, String deviceId) {
		Bundle params = new Bundle();
		params.putString(PROPERTY_BLIND_STATE, blindState);
		params.putString(PROPERTY_DEVICE_ID, deviceId);
		params.putString(PROPERTY_DEVICE_ID + "." + deviceId, deviceId);

		return params;
	}

	/**
	 * Holds none of the keys tested earlier, so preparePutRequest sends it through its final,
	 * intensity branch.
	 */
	public static Bundle newIntensityChangeBundle(String intensity, String deviceId) {
		Bundle params = new Bundle();
		params.putString(PROPERTY_INTENSITY, intensity);
		params.putString(PROPERTY_DEVICE_ID, deviceId);
		params.putString(PROPERTY_DEVICE_ID + "." + deviceId, deviceId);
		params.putBoolean(getStateUpdatingTag(UpdateProperties.UPD_INTENSITY, deviceId), true);
		return params;
	}

	/**
	 * Speed stays a String, matching the getString read when the request is built.
	 */
	public static Bundle newSpeedChangeBundle(String speed, String deviceId) {
		Bundle params = new Bundle();
		params.putString(PROPERTY_SPEED, speed);
		params.putString(PROPERTY_DEVICE_ID, deviceId);
		params.putString(PROPERTY_DEVICE_ID + "." + deviceId, deviceId);
		params.putBoolean(getStateUpdatingTag(UpdateProperties.UPD_SPEED, deviceId), true);

		return params;
	}

	public static String getStateUpdatingTag(String prefix, String deviceId) {
		// Joins prefix and id with a colon, e.g. ("upd_dimmer", "42") gives "upd_dimmer:42". A
		// null prefix or id is rendered as "null".
		return new StringBuilder(String.valueOf(prefix)).append(":").append(deviceId).toString();
	}

}
