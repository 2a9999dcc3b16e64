/*
 * Builds the home-status summary for the system widget. It fetches hub and device status for the
 * current user, copies the hub state, name and upgrade info, and sorts each device into an OK list
 * or an error list. Both lists go into a flat result bundle as a count plus indexed entries, e.g.
 * "deviceOks" = 2 with "deviceOks.0" and "deviceOks.1". An error key on either section stops
 * processing and sets the error flag in the result. Test drive skips the request and lists every
 * canned device as OK.
 */
package uk.co.galdanor.alertme.dal.command;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.resources.users.HubsResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.HomeStatusResource;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;

public class SystemWidgetCommand extends BaseCommand{

    /**
     * These are the connection states stored under DEVICE_CONNECTION_STATE; only
     * DEVICE_STATE_NORMAL lets a device reach the OK list.
     */
    public final static int DEVICE_STATE_NORMAL = 0;
    public final static int DEVICE_STATE_NOT_CONNECTED = 1;

    /**
     * Any value other than STANDALONE_STATE_NO_ISSUES sends an otherwise connected device to the
     * error list.
     */
    public final static int STANDALONE_STATE_NO_ISSUES = 0;
    public final static int STANDALONE_STATE_LOW_BATTERY = 1;
    public final static int STANDALONE_STATE_LOW_SIGNAL = 2;

	/**
	 * The first two keys hold the list counts and also prefix the indexed entries. The PROPERTY_
	 * keys name fields in the hub part of the result or in each device bundle.
	 */
	public static final String DEVICE_OKS = "deviceOks";
	public static final String DEVICE_ERRORS = "deviceErrors";
	public static final String PROPERTY_HUB_STATE = "HUB_STATE";
	public static final String PROPERTY_HUB_NAME = "HUB_NAME";
	public static final String PROPERTY_DEVICE_ID = "DEVICE_ID";
	public static final String PROPERTY_DEVICE_CONNECTION_STATE = "DEVICE_CONNECTION_STATE";
    public static final String PROPERTY_DEVICE_STANDALONE_STATE = "DEVICE_STANDALONE_STATE";
    public static final String PROPERTY_DEVICE_STATE = "DEVICE_STATE";
	public static final String PROPERTY_DEVICE_NAME = "DEVICE_NAME";
	public static final String PROPERTY_DEVICE_TYPE = "DEVICE_TYPE";
	public static final String PROPERTY_DEVICE_UPGRADE = "DEVICE_UPGRADE";
	public static final String PROPERTY_DEVICE_HEALTHSTATE = "DEVICE_HEALTHSTATE";
	public static final String PROPERTY_DEVICE_PARENTID = "DEVICE_PARENTID";
	public static final String PROPERTY_HUB_UPGRADE = "PROPERTY_HUB_UPGRADE";

    /**
     * Device keys are compared in upper case against this id, and a matching entry is left out of
     * both lists.
     */
    private static final String DEVICE_ID_TO_IGNORE = "AD-01-01-01-01-01-01-01";

    // device types that count as present regardless of their reported presence
    private static final String[] alwaysOnDevices =
        new String[] {
        };

    @Override
    public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {

        Bundle result = new Bundle();
        final String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();

        final Bundle params = new Bundle();
        params.putString("username", username);
        final Bundle homeStatus = new HomeStatusResource(context).get(params);

        final Bundle hub = homeStatus.getBundle(HomeStatusResource.HUB);

        // Only the presence of the error key is tested, not its value, and the result then holds
        // the error flag alone.
        if (hub.containsKey(DALConstants.PARAM_ERROR)) {
        	
        	result.putBoolean(DALConstants.PARAM_ERROR, true);
            return result;
            
        }

        result.putInt(PROPERTY_HUB_STATE, HubsResource.getHubState(hub));
        result.putString(PROPERTY_HUB_NAME, hub.getString(HomeStatusResource.NAME));
        result.putString(PROPERTY_HUB_UPGRADE, hub.getString(HomeStatusResource.UPGRADE));

        final Bundle deviceList = homeStatus.getBundle(HomeStatusResource.DEVICES);
        // Here the hub fields already added stay in the result alongside the error flag, and no
        // device lists are written.
        if (deviceList.containsKey(DALConstants.PARAM_ERROR)) {
        	
        	result.putBoolean(DALConstants.PARAM_ERROR, true);
            return result;
        	
        }
        
        final ArrayList<Bundle> errorState = new ArrayList<Bundle>();
        final ArrayList<Bundle> normalState = new ArrayList<Bundle>();

        int deviceConnectionState;
        int deviceStandaloneState;
        Bundle deviceBundle = null;
        Bundle deviceInfo = null; 
        String deviceType;
        String deviceId;
        
        final Set<String> keys = deviceList.keySet();
        // The device section is keyed by device id, and devices are listed in the order keySet
        // yields them, not sorted.
        for (final String key : keys) {
        	
        	deviceId = key;
        	
            if (DEVICE_ID_TO_IGNORE.equals(deviceId.toUpperCase())) {
            	
                continue;
                
            }

            deviceBundle = deviceList.getBundle(deviceId);

            deviceType = deviceBundle.getString(HomeStatusResource.TYPE);
            
            // Low battery and low signal set the standalone state, both together giving 3. Battery
            // level is copied through separately below.
            deviceStandaloneState = STANDALONE_STATE_NO_ISSUES;

            if (deviceBundle.getBoolean(HomeStatusResource.BATTERY_LOW)) {

                deviceStandaloneState = STANDALONE_STATE_LOW_BATTERY;

            }

            if (deviceBundle.getBoolean(HomeStatusResource.SIGNAL_LOW)) {
            	
                deviceStandaloneState += STANDALONE_STATE_LOW_SIGNAL;
                
            }

            // always-on devices are always present
            if (Arrays.asList(alwaysOnDevices).contains(deviceType.toUpperCase())) {
            	
                deviceConnectionState = DEVICE_STATE_NORMAL;
                
            } else {
            	
                deviceConnectionState = DEVICE_STATE_NOT_CONNECTED;
                if (deviceBundle.getBoolean(HomeStatusResource.PRESENCE, false)) {
                	
                    deviceConnectionState = DEVICE_STATE_NORMAL;
                    
                }
                
            }

            // prepare
            deviceInfo = new Bundle();
            // add to result
            deviceInfo.putInt(PROPERTY_DEVICE_CONNECTION_STATE, deviceConnectionState);
            deviceInfo.putInt(PROPERTY_DEVICE_STANDALONE_STATE, deviceStandaloneState);
            deviceInfo.putString(PROPERTY_DEVICE_STATE, deviceBundle.getString(HomeStatusResource.STATE));
            deviceInfo.putString(PROPERTY_DEVICE_NAME, deviceBundle.getString(HomeStatusResource.NAME));
            deviceInfo.putString(PROPERTY_DEVICE_TYPE, deviceType);
            deviceInfo.putString(PROPERTY_DEVICE_UPGRADE, deviceBundle.getString(HomeStatusResource.UPGRADE));
            deviceInfo.putString(PROPERTY_DEVICE_HEALTHSTATE, deviceBundle.getString(HomeStatusResource.HEALTHSTATE));
            deviceInfo.putString(PROPERTY_DEVICE_PARENTID, deviceBundle.getString(HomeStatusResource.PARENTID));
            deviceInfo.putString(PROPERTY_DEVICE_ID, deviceBundle.getString(HomeStatusResource.ID));
            deviceInfo.putInt(HomeStatusResource.BATTERY_LEVEL, deviceBundle.getInt(HomeStatusResource.BATTERY_LEVEL));
            deviceInfo.putBoolean(HomeStatusResource.MAINS, deviceBundle.getBoolean(HomeStatusResource.MAINS));

            // A disconnected device goes to the error list whatever its standalone state; a
            // connected one goes there only when battery or signal is low. For example, a present
            // device with low signal (state 2) is an error, and a present device with no flags is
            // OK.
            if (deviceConnectionState != DEVICE_STATE_NORMAL) {
            	
            	errorState.add(deviceInfo);
            	continue;
            	
            }
            if (deviceStandaloneState != STANDALONE_STATE_NO_ISSUES) {
            	
            	errorState.add(deviceInfo);
            	continue;
            	
            }

            normalState.add(deviceInfo);
            
        }

        int n;

        // An empty list writes no count key at all, so a missing DEVICE_OKS or DEVICE_ERRORS count
        // means that list has no devices.
        if(!normalState.isEmpty()){
            
	        n = 0;
	        result.putInt(DEVICE_OKS, normalState.size());
	        for(Bundle item : normalState) {
	        	
	        	result.putBundle(DEVICE_OKS + "." + n, item);
	        	n++;
	        	
	        }

        }

        if(!errorState.isEmpty()){
            
	        n = 0;
	        result.putInt(DEVICE_ERRORS, errorState.size());
	        for(Bundle item : errorState) {
	        	
	        	result.putBundle(DEVICE_ERRORS + "." + n, item);
	        	n++;
	        	
	        }
	        
        }
        
        return result;

    }

    /**
     * Test drive reports the hub as OK and puts every canned device in the OK list unchanged. It
     * writes no hub name, no upgrade info and no error list.
     */
    @Override
    public Bundle executeTestDrive(Context context, Bundle extras) {
        
        final Bundle res = new Bundle();
        
        res.putInt(PROPERTY_HUB_STATE, HubsResource.HUB_STATE_OK);

        List<Bundle> devices = TestDriveUtil.createDevicesTestDriveData();
        
        res.putInt(DEVICE_OKS, devices.size());
        
        int count = 0;
        
        for(Bundle device : devices){
            
            res.putBundle(DEVICE_OKS + "." + count++, device);
            
        }
        
        return res;
        
    }

}
