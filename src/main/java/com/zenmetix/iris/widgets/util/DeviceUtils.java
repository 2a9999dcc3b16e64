/*
 * Maps device type strings to drawable resource ids in two ways. getControlDrawableId picks an
 * appliance icon from a fixed list of type names, while getDeviceDrawableId builds a resource name
 * from the type at run time and looks it up by name. Both fall back to a default icon instead of
 * failing on an unknown type, and they share no state.
 */
package com.zenmetix.iris.widgets.util;

import android.content.Context;

import java.util.Locale;

import com.zenmetix.iris.R;

import uk.co.galdanor.alertme.utils.AlertMeLog;

public class DeviceUtils
{
    /**
     * Log tag; getName gives the fully qualified class name.
     */
    private static final String TAG = DeviceUtils.class.getName();

    /**
     * Matching is exact and case-sensitive, so "tv" or a null type matches no branch and returns
     * the smart plug icon that resourceImage starts with.
     */
    public static int getControlDrawableId(String deviceType)
    {
        int resourceImage = R.drawable.appliances_icon_smartplug;
        if ("AUDIOVISUAL".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_audiovisual;
        }
        else if ("COMPUTER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_computer;
        }
        else if ("DRYER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_dryer;
        }
        else if ("FAN".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_fan;
        }
        else if ("FRIDGE".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_fridge;
        }
        else if ("HEATER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_heater;
        }
        else if ("GAMES".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_games;
        }
        else if ("IRON".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_iron;
        }
        else if ("LIGHTS".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_lights;
        }
        else if ("MICROWAVE".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_microwave;
        }
        else if ("MIXER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_mixer;
        }
        else if ("PRINTER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_printer;
        }
        else if ("ROUTER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_router;
        }
        else if ("SATELITE".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_sattellite;
        }
        else if ("SMARTPLUG".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_smartplug;
        }
        else if ("TOASTER".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_toaster;
        }
        else if ("TV".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_tv;
        }
        else if ("WASHINGMACHINE".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_washingmachine;
        }
        else if ("LAMP".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_lamp;
        } else if ("FIREPLACE".equals(deviceType))
        {
            resourceImage = R.drawable.appliances_icon_fireplace;
        }

        return resourceImage;
    }

    /**
     * deviceType must be non-null because it is lowercased before the lookup; a type "Camera"
     * becomes the resource name device_camera in this app's package.
     */
    public static int getDeviceDrawableId(String deviceType, Context ctx)
    {
        int resourceId = ctx.getResources().getIdentifier(
                "device_" + deviceType.toLowerCase(Locale.ROOT), "drawable", ctx
                .getPackageName());

        if (resourceId == 0)
        {
            AlertMeLog.w(TAG, "no drawable for deviceType " + deviceType);
        }

        // A missing drawable is logged above and replaced with device_unknown, so callers always
        // get a usable id.
        return (resourceId != 0) ? resourceId : R.drawable.device_unknown;

    }
}
