/*
 * Caches the device list and a "me3" string in static fields shared by the whole process. They are
 * backed by the provider's "devices" table and a private SharedPreferences file. storeDevicesData
 * updates memory and both stores. The lookups that take a Context first call
 * initDevicesLocalCache, which reloads the list from the provider when it is null or empty, and
 * rereads me3 from preferences on every call. Most public methods are synchronized on the class,
 * which guards those fields.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import uk.co.galdanor.alertme.dal.dao.resources.DevicesResource.Device;
import uk.co.galdanor.alertme.dal.provider.AlertMeProvider;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;

public class DevicesInfoCache {

	public static final String ME3 = "me3";
	private static final String DEVICE_LIST = "device_list";

	private static final String WIDGET_CACHE = "devices_data";
	public static final String DEVICES_KEY = "devices";

	private static ArrayList<Device> devices;
	private static String me3Data;

	public static synchronized void storeDevicesData(Context context, Bundle state) {
		SharedPreferences pref = context.getSharedPreferences(WIDGET_CACHE, Context.MODE_PRIVATE);
		// me3 is taken out of the caller's bundle once saved, so the bundle no longer carries it
		// afterwards.
		if (state.containsKey(ME3)) {
			me3Data = state.getString(ME3);
			state.remove(ME3);
			pref.edit().putString(ME3, me3Data).commit();
		}

		Bundle devicesBundle = state.getBundle("me3DataDevices");
		if (devicesBundle.containsKey(DEVICES_KEY)) {
			devices = devicesBundle.getParcelableArrayList(DEVICES_KEY);

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The batch deletes every row before inserting the new ones, so the table is replaced
			// rather than merged.
			ops.add(ContentProviderOperation.newDelete(AlertMeSchema.contentUri(context, "devices")).build());


			for (Device device: devices) {
				ContentValues values = new ContentValues();
				values.put("device_id", device.getDeviceId());
				values.put("type", device.getType());
				values.put("name", device.getName());
				// Presence is stored as 1 or 0 and read back by the "> 0" test when reloading.
				values.put("presence", device.isPresent() ? 1 : 0);
				ops.add(ContentProviderOperation.newInsert(AlertMeSchema.contentUri(context, "devices")).withValues(values).build());

			}

			// A failed batch is ignored. The in-memory list has already been replaced, so lookups
			// still see the new devices.
			try {
				context.getContentResolver().applyBatch(AlertMeProvider.getAuthority(context), ops);
			} catch (Exception e) {
			}
		}
	}

	public static synchronized boolean isDevicePresent(Context context, String type) {
		boolean result = false;
		initDevicesLocalCache(context);
		if (devices != null) {
			for (Device device: devices) {
				// The type match ignores case here. getDeviceIdByType compares exactly.
				if (device.getType().equalsIgnoreCase(type)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static synchronized String getMe3Data(Context context) {
		initDevicesLocalCache(context);
		return me3Data;
	}

	public static boolean checkWidgetDevicePresent(Context context, String mWidgetDevice) {
		return true;
	}

	/**
	 * This does not load the cache. It returns null until another call has filled the list.
	 */
	public static synchronized String getDeviceName(String deviceId) {
		if (devices != null) {
			for (Device device: devices) {
				if (device.getDeviceId().equals(deviceId)) {
					return device.getName();
				}
			}
		}
		return null;
	}

	private static void initDevicesLocalCache(Context context) {
		// An empty list also triggers a reload, so an empty table is queried again on each lookup.
		if (devices == null || devices.isEmpty()) {
			devices = new ArrayList<Device>();
			Cursor c = context.getContentResolver().query(AlertMeSchema.contentUri(context, "devices"), null, null, null, null);
			while(c.moveToNext()) {
				Device d = new Device(c.getString(c.getColumnIndex("device_id")), c.getString(c.getColumnIndex("type")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("presence")) > 0);
				devices.add(d);
			}
			c.close();
		}

		SharedPreferences pref = context.getSharedPreferences(WIDGET_CACHE, Context.MODE_PRIVATE);
		// me3 is overwritten from preferences each time. It is null if never stored or after a
		// clear.
		me3Data = pref.getString(ME3, null);

	}

	public static synchronized Device getDeviceIdByType(Context context, String type) {
		initDevicesLocalCache(context);

		if (devices != null) {
			for (Device device: devices) {
				if (device.getType().equals(type)) {
					return device;
				}
			}
		}
		return null;
	}

	public static synchronized boolean hasCache(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WIDGET_CACHE, Context.MODE_PRIVATE);
		// True only when preferences hold a string under the DEVICE_LIST key.
		return pref.getString(DEVICE_LIST, null) != null;
	}

	/**
	 * Clears only the preferences. The in-memory list and the table stay. clearDevicesCache
	 * empties all three.
	 */
	public static void clearCache(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WIDGET_CACHE, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	public static synchronized void clearDevicesCache(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WIDGET_CACHE, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
		devices = null;
		me3Data = null;
		context.getContentResolver().delete(AlertMeSchema.contentUri(context, "devices"), null, null);
	}
}
