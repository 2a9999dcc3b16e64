/*
 * Maps device type keys to display names taken from two parallel string-array resources, paired by
 * index. Keys are lower-cased, so lookups ignore case. replaceName returns the display name, or
 * the input unchanged when no mapping exists, or "Unknown" for null or empty input.
 */
package uk.co.galdanor.alertme.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import uk.co.galdanor.alertme.R;

/**
 * Maps device type keys to display names defined in resources.
 * 
 * 
 */
@SuppressLint("DefaultLocale")
public class DeviceTypeUtils {

    private HashMap<String, String> map = new HashMap<String, String>();

    public DeviceTypeUtils(Context ctx) {
        final String[] keys = ctx.getResources().getStringArray(R.array.device_type_keys);
        final String[] values = ctx.getResources().getStringArray(R.array.device_type_values);
        // Extra entries in the longer array are ignored; for example, 5 keys and 4 values give 4
        // pairs.
        final int length = Math.min(keys.length, values.length);
        for (int i = 0; i < length; i++) {
            // If two keys match after lower-casing, the later value wins.
            map.put(keys[i].toLowerCase(), values[i]);
        }
    }

    public String replaceName(String deviceType) {
        if (TextUtils.isEmpty(deviceType)) {
            return "Unknown";
        }
        String type = map.get(deviceType.toLowerCase());
        return type == null ? deviceType : type;
    }
}
