package uk.co.galdanor.alertme.utils;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;

public class HandyUtils {

    /**
     * Locale.US keeps '.' as the decimal separator and ',' for grouping. Exactly two decimals, so
     * 3.5 gives "3.50".
     */
    private static NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.US);
    static {
        mNumberFormat.setMinimumFractionDigits(2);
        mNumberFormat.setMaximumFractionDigits(2);
    };

    /**
     * Exactly one decimal, so 21 gives "21.0".
     */
    private static NumberFormat mNumberFormatSingle = NumberFormat.getInstance(Locale.US);
    static {
        mNumberFormatSingle.setMinimumFractionDigits(1);
        mNumberFormatSingle.setMaximumFractionDigits(1);
    };

    public static void tryApplyProperties(Editor editor) {
        // apply() exists from API 9 and writes asynchronously. Reflection keeps this working on
        // older SDKs, and any failure falls back to the synchronous commit().
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                Method applyMethod = Editor.class.getMethod("apply");
                if (applyMethod != null) {
                    applyMethod.setAccessible(true);
                    applyMethod.invoke(editor);
                } else {
                    editor.commit();
                }
            } catch (Throwable e) {
                editor.commit();
            }
        } else {
            editor.commit();
        }
    }

    /**
     * Returns a string representation of the specified value with two digits after decimal point
     *
     * @param value
     * @return
     */
    public static String format2DigitDouble(double value) {
        return mNumberFormat.format(value);
    }

    /**
     * Returns a string representation of the specified value with single digit after decimal point
     *
     * @param value
     * @return
     */
    public static String format1DigitDouble(double value) {
        return mNumberFormatSingle.format(value);
    }

    /**
     * Returns two digits after decimal point if the specified value less than 100 and zero after
     * decimal point otherwise
     *
     * @param value
     * @return
     */
    public static String formatCostValue(double value) {

        // Two decimals below 100 and whole numbers from 100: 99.5 gives "99.50", 100.4 gives
        // "100".
        if (value < 100) {
            return format2DigitDouble(value);
        } else {
            return String.valueOf(Math.round(value));
        }
    }

    /**
     * Converts the temperature in celsius to appropriate scale
     *
     * @param unit A scale the temperature should be converted to
     * @param value The temperature value on celsius scale
     * @return The temperature value on requires scale
     */
    public static double getTemperatureConverted(String unit, double value) {
        // 20 °C gives 68 °F; any unit other than "F" returns the value unchanged.
        return BrandingConstants.FARENHEIT.equals(unit) ? (1.8 * value) + 32 : value;
    }

    /**
     * Converts the temperature value to celsius
     *
     * @param unit A scale of the temperature to convert from
     * @param value The temperature value on required scale
     * @return The temperature value on celsius scale
     */
    public static double getTemperatureInCelsius(String unit, double value) {
        // Inverse of the conversion above, using 5/9: 68 °F gives about 20.0 °C.
        return BrandingConstants.FARENHEIT.equals(unit) ? (0.5555555555555556 * value) - 17.778 : value;
    }

    /**
     * Returns a formatted value of energy usage considering the power unit (watt or kilo watt)
     *
     * @param value The value in watts
     * @return The formatted value
     */
    public static String getEnergyUsageValue(double value) {
        // Input is in watts. Below 1000 it shows whole watts, otherwise kilowatts with two
        // decimals: 1500 gives "1.50". getEnergyUsageSymbol uses the same 1000 threshold, so
        // number and symbol stay matched.
        return (value < 1000) ? String.valueOf(Math.round(value)) : format2DigitDouble(value
                / 1000);
    }

    /**
     * Returns a power unit symbol (watt or kilo watt depending on the value)
     *
     * @param context Activity context
     * @param value An energy usage value
     * @return The power unit symbol
     */
    public static String getEnergyUsageSymbol(Context context, double value) {
        return value < 1000 ? context.getString(R.string.usage_watt_symbol) : context
                .getString(R.string.usage_kilowatt_symbol);
    }

    /**
     * "devices" gives "devices.count", and getArrayItemByIndex("devices", 2) gives "devices.2".
     */
    public static String getCount(String parameter) {
        return parameter + ".count";
    }

    public static String getArrayItemByIndex(String arrayName, int index) {
        return arrayName + "." + index;
    }

    public static String[] concatStringArrays(String[] origin, String[] parameters) {
        // The result holds origin's entries first, then parameters'.
        String[] newParams = new String[origin.length + parameters.length];
        System.arraycopy(origin, 0, newParams, 0, origin.length);
        System.arraycopy(parameters, 0, newParams, origin.length, parameters.length);

        return newParams;
    }

    /**
     * Returns app version name
     *
     * @return
     */
    public static String getAppVersionName(Context mContext) {
        PackageInfo pi = null;

        try {
            pi = mContext.getPackageManager().getPackageInfo(AlertMeApplication.PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return pi.versionName;
    }

    public static String printBundle(Bundle b, int nestingLevel) {
        char[] nesting = new char[nestingLevel];
        Arrays.fill(nesting, '-');

        String prefixString = new String(nesting);
        StringBuilder sb = new StringBuilder();
        Set<String> keys = b.keySet();
        for (String key : keys) {
            Object val = b.get(key);
            if (val instanceof Bundle) {
                sb.append(printBundle((Bundle) val, nestingLevel + 1));
            }
            sb.append(prefixString + "key: " + key + " value: " + String.valueOf(val)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Matches name() exactly, so the check is case-sensitive.
     */
    public static boolean isEnumContains(Class<? extends Enum> enumType, String name) {
        boolean result = false;
        for (Object e : enumType.getEnumConstants()) {
            if (((Enum) e).name().equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Generates a string for SQL statements <code>IN</code> clause.
     * <p/>
     *
     * <pre>
     * Example input [ 'first', 'second', 'third' ]
     * Example output ('first','second','third')
     * </pre>
     *
     * @param values A list of string to be used in the IN clause
     * @return A string to be used as an IN clause
     */
    public static String stringArrayToSQLINClause(String[] values) {
        StringBuilder result = new StringBuilder();
        result.append("(");

        int currentItem = 0;
        // Empty input gives "()", and a null entry becomes 'null'. ["O'Neil","x"] gives
        // ('O''Neil','x').
        for (String value : values) {
            // escape single quotes so values cannot break out of the literal
            result.append("'" + String.valueOf(value).replace("'", "''") + "'");
            currentItem++;
            if (values.length > currentItem) {
                result.append(",");
            }
        }

        result.append(")");

        return result.toString();
    }

    // also treats the literal string "null" as empty
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value);
    }

    /**
     * True for null or for any value whose string form is "null" in any case.
     */
    public static boolean isEmpty(Object value) {
        return value == null || "null".equalsIgnoreCase(String.valueOf(value));
    }

    public static int getRandomInt(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min) + min;
    }

    public static int scaleAndRound(int value, int scale) {
        // Rounds value/scale half up: 25 with scale 10 gives 3, and 24 gives 2. scale must be
        // non-zero.
        int est = value / scale;
        int mod = value % scale;
        return mod >= (scale / 2) ? est + 1 : est;
    }

}
