/*
 * Gives each widget its own private preferences file, named by one of the constants, to hold the
 * last data that widget showed. storeWidgetCache flattens a Bundle into that file, and
 * loadWidgetCache builds a new Bundle from it. Doubles, which preferences cannot hold, become
 * longs scaled by 10,000 under the key plus ".d", and are turned back on load. A static pool keeps
 * one SharedPreferences per name for the life of the process, and clearCaches empties every named
 * file through it.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages and stores the widget cached data to be loaded first for snappiness!
 * Any new widget data needs to be added here. Basically flat storage into preferences from 	
 * a Bundle, keeping booleans, ints, longs, strings and doubles and ignoring other types.
 */
public class WidgetCacheManager {
	
		
	/**
	 * Each value is both a preferences file name on disk and a key of the pool; changing one
	 * leaves the data already stored under the old name unread.
	 */
	public static final String WIDGET_APPLIANCES = "appliances_widget_cache";
	public static final String WIDGET_HEATING = "heating_widget_cache";
	public static final String WIDGET_TEMPERATURE = "temperature_widget_cache";
	public static final String WIDGET_PRESENCE = "presence_widget_cache";
	public static final String WIDGET_CAMERA = "camera_widget_cache";
	public static final String WIDGET_CARE = "care_widget_cache";
	public static final String WIDGET_LOCKS = "locks_widget_cache";
	public static final String WIDGET_USAGE="usage_now_widget_cache";
	public static final String WIDGET_COST = "cosst_widget_cache";
	public static final String WIDGET_CLIMATE = "climate_widget_cache";
	public static final String WIDGET_SWINGOMETER  = "swingometer_widget_cache";
	public static final String WIDGET_CONTROLS="camera_widget_controls";
	public static final String WIDGET_DASHBOARD="dashboard_widget_cache";
	public static final String WIDGET_ALARM = "camera_widget_alarm";
	public static final String WIDGET_HOME_MODE = "home_mode_widget_cache";
	public static final String WIDGET_HOME_STATUS = "home_status_widget_cache";
	public static final String WIDGET_PETDOORS = "widget_pet_doors";
	public static final String WIDGET_WATERHEATER = "widget_waterheater";
	public static final String WIDGET_IRRIGATION = "widget_irrigation";
	public static final String WIDGET_NEWWIDGET = "widget_newwidget";
	

// 	Pools cached preferences for speedy access, using a hash map	
	private static HashMap<String, SharedPreferences> mPreferencesCache = new HashMap<String, SharedPreferences>();	
	
	/**
	 * Marks a long entry that holds a scaled double rather than a real long.
	 */
	private static final String D_SUFFIX=".d";

    /**
     * Clears all twenty files, one commit each, and each commit writes to disk before the next
     * starts. Reads through the same pooled references then see empty files.
     */
    public static void clearCaches(Context application) {
        
        getCachedPreferenceRef(application, WIDGET_APPLIANCES)
            .edit().clear().commit();

        getCachedPreferenceRef(application, WIDGET_HEATING)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_TEMPERATURE)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_PRESENCE)
        .edit().clear()
                .commit();
        
        getCachedPreferenceRef(application, WIDGET_CAMERA)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_CARE)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_LOCKS)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_USAGE)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_COST)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_CLIMATE)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_SWINGOMETER)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_CONTROLS)
        .edit().clear()
                .commit();
        
        getCachedPreferenceRef(application, WIDGET_DASHBOARD)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_HOME_MODE)
        .edit().clear()
                .commit();
        
        getCachedPreferenceRef(application, WIDGET_ALARM)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_WATERHEATER)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_NEWWIDGET)
        .edit().clear()
                .commit();

        getCachedPreferenceRef(application, WIDGET_HOME_STATUS)
        .edit().clear()
                .commit();
        
        getCachedPreferenceRef(application, WIDGET_PETDOORS)
        .edit().clear()
                .commit();	

        getCachedPreferenceRef(application, WIDGET_IRRIGATION)
        .edit().clear()
                .commit();	
        
    }

    /**
     * Adds to what the file holds; it does not clear it first. A key that is null in the bundle,
     * or absent, keeps whatever value an earlier call stored. Every change goes in with the single
     * commit at the end.
     */
    public static void storeWidgetCache(Context context, String name, Bundle bundle)
    {
    	
    	// Get the preferences and the editor for it 
    	final SharedPreferences preference = getCachedPreferenceRef(context, name);
        final SharedPreferences.Editor editor = preference.edit();
        
        // Get the bundle values (which are String -> Objects)
        final Set<String> keys = bundle.keySet();
        for(String key: keys)
        {
            final Object object = bundle.get(key);
            if(object != null)
            {
	            // The checks are separate ifs, but the types exclude one another, so each value is
	            // written at most once.
	            final boolean isBooleanObj = object instanceof Boolean;
	            if (isBooleanObj)
	            {
	                final Boolean tbool = (Boolean) object;
	                editor.putBoolean(key, tbool);
	            }
	
	            // The following put in the data, that being longs, ints and strings.
            
	            if (object instanceof Long)
	            {
	                final Long data = (Long) object;
	                editor.putLong(key, data.longValue());
	            }
	
	            if (object instanceof Integer)
	            {
	                final Integer data = (Integer) object;
	                editor.putInt(key, data);
	            }
	
	            if (object instanceof String)
	            {
	                final String data = (String) object;
	                editor.putString(key, data);
	            }
	            
	            // Example: key "temp" with 2.5 is stored as "temp.d" = 25000.
	            if(object instanceof Double){
	            	Double data = (Double)object;
	            	// doubles are stored as scaled longs under a suffixed key; loadWidgetCache reverses this
	            	editor.putLong(key+D_SUFFIX, toLong(data));
	            }
            }
        }
        editor.commit();
    }
	
    /**
     * The pool is keyed by name only; the first Context passed for a name supplies the instance
     * that every later call gets.
     */
    private static SharedPreferences getCachedPreferenceRef(Context context, String name)
	{
		// Look to pull out the shared preference from our cached pool
    	SharedPreferences sharedPreference = mPreferencesCache.get(name);
		if (sharedPreference == null)
		{
			// Nothing in the pool, get one from the appropriate context
			sharedPreference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			// And save
			mPreferencesCache.put(name, sharedPreference);
		}
		
		return sharedPreference;
	}
	
    /**
     * An empty or missing file gives an empty Bundle. Entries of any other stored type, such as
     * floats or string sets, match no branch and are left out.
     */
    public static Bundle loadWidgetCache(Context context, String name)
    {
        final SharedPreferences preference = getCachedPreferenceRef(context, name);
        
        final Bundle results = new Bundle();
        
        // Get all the key value pairs
        final Map<String,?> keyValues = preference.getAll();
        
        // Iterate over the collection
        final Set<? extends Map.Entry<String,?>> ents = keyValues.entrySet();
        for(Map.Entry<String,?> ent: ents)
        {
            final String key = ent.getKey();
            final Object value = ent.getValue();
            
            if(value != null)
            {
	            // Check the data type and act accordingly
	        	final boolean isBooleanPref = value instanceof Boolean;
	            if (isBooleanPref)
	            {
	                final Boolean bool = (Boolean) value;
	                results.putBoolean(key, bool.booleanValue());
	            }
	            
	            if(value instanceof Integer)
	            {
	                final Integer integer = (Integer) value;
	                results.putInt(key, integer);
	            }
	
	            if (value instanceof Long)
	            {
	                final Long biginteger = (Long) value;
	                
	                // Any long under a key ending in ".d" is taken as a scaled double; the others
	                // come back as plain longs.
	                if(key.endsWith(D_SUFFIX))
	                {
	                	// The suffix ends the key, so lastIndexOf removes just it: "temp.d" gives
	                	// "temp", and "a.b.d" gives "a.b".
	                	final String ignoresuffix = key.substring(0, key.lastIndexOf("."));
	                	results.putDouble(ignoresuffix, toDouble(biginteger));
	                }
	                else
	                {
	                	results.putLong(key, biginteger.longValue());
	                }
	            }
	            
	            if (value instanceof String)
	            {
	                final String string = (String) value;
	                results.putString(key, string);
	            }
            }
        }
        return results;
    }
    
    
	private static long toLong(double num) {
		// 10e3 is 10,000, so four decimals are kept and the rest is rounded to nearest: 1.23456
		// becomes 12346. Magnitudes above about 9.2e14 saturate at Long.MAX_VALUE, and NaN becomes
		// 0.
		return Math.round(num*10e3);
	}
	
	private static double toDouble(long num) {
		// Reverses toLong: 12346 becomes 1.2346, so only four decimal places survive a round trip.
		return num / 10e3;
	}
       
}
