/*
 * Models one controllable device whose capabilities (power, speed, intensity, lock) are flagged by
 * its fields, restored from a Bundle by index. It tracks changes the user has requested so they
 * can be confirmed or expired. setUpdatingProperty marks a property such as "upd_on_off",
 * "upd_dimmer", "upd_fan" or "upd_lock" as pending with a start time, and merge is then called
 * with each freshly fetched model. merge copies the fetched values in, but while a dimmer, fan or
 * lock change is pending it keeps the local value until the fetched one matches or 40 seconds
 * pass. Its outcome, null, true or false, is both returned and kept for isLastMergeSucceed.
 */
package com.zenmetix.iris.model;

import android.os.Bundle;

import java.util.HashMap;

import uk.co.galdanor.alertme.utils.HandyUtils;

public class ControlModel {

	private String      id;
    private String      smartPlugTitleName;
    private String      type;
    private String      deviceType;
    private String      powerUnit;
    private String      onOffState;
    private String      currency;
    private String      state;
    private boolean     isLocked;
    private boolean     presence;
    private boolean     isBulb;
    private boolean     isBlind;
    private boolean     isLock;
    /**
     * Holds only properties with a change in flight; clearing a property removes its entry rather
     * than storing false.
     */
    private HashMap<String, UpdatingProperty> updatingProperties = new HashMap<String, UpdatingProperty>();
    private int         smartPlugConsuming;
    private int         powerNow;
    private double      costToday;
    private boolean     supportsPower;
    private boolean     scheduleEnabled;
    private String      nextEventAction;
    private long        nextEventTimestamp;
    private boolean     supportsSpeed;
    private Speed       speed;
    private boolean     supportsIntensity;
    private int         intensity;
    private LockState   lockState;
    /**
     * Result of the most recent merge: null when no pending change resolved, true when one was
     * confirmed, false when one timed out; it is also null before any merge.
     */
    private Boolean     isLastMergeSucceed;

    public boolean isBulb() {
        return isBulb;
    }

    public LockState getLockState() {
        return lockState;
    }

    public void setLockState(LockState lockState) {
        this.lockState = lockState;
    }

    public Boolean isLastMergeSucceed() {
        return this.isLastMergeSucceed;
    }

    public enum Speed {
        OFF, LOW, MEDIUM, HIGH
    }

    public enum LockState {
        UNLOCKED, LOCKED, UNLOCK, LOCK, ERROR;

        /**
         * Maps a name to its constant, or to ERROR when it names none of them; valueOf matches
         * exact names, so buildFromBundle upper-cases the stored state first.
         */
        public static LockState getState(String state) {
            return HandyUtils.isEnumContains(LockState.class, state) ? LockState.valueOf(state) : LockState.ERROR;
        }

    }

    public static ControlModel buildFromBundle(Bundle cachedState, int index) {
        ControlModel controlModel = new ControlModel();

        // Keys are prefixed "smartplugs.<index>.", e.g. index 0 reads "smartplugs.0.id"; several
        // fields are stored under other names, such as type from "applianceType", deviceType from
        // "type", smartPlugConsuming from "howAmIDoing" and costToday from "costSoFarToday".
        String key = "smartplugs." + index + ".";
        controlModel.id = cachedState.getString(key + "id");
        controlModel.smartPlugTitleName = cachedState.getString(key + "name");
        controlModel.type = cachedState.getString(key + "applianceType");
        controlModel.deviceType = cachedState.getString(key + "type");
        controlModel.onOffState = cachedState.getString(key + "onOffState");
        controlModel.isLocked = cachedState.getBoolean(key + "isLocked");
        controlModel.presence = cachedState.getBoolean(key + "presence");
        controlModel.isBulb = cachedState.getBoolean(key + "isBulb");
        // The single "controlType" value sets at most one of isBlind and isLock; any other value,
        // or none, leaves both false.
        controlModel.isBlind = "BLIND".equals(cachedState.getString(key + "controlType"));
        controlModel.isLock = "LOCK".equals(cachedState.getString(key + "controlType"));

        // State and lockState are read only for locks; for other devices both stay null.
        if(controlModel.isLock) {
            controlModel.state = cachedState.getString(key + "state");
            controlModel.lockState = LockState.getState(controlModel.state.toUpperCase());
        }


        controlModel.smartPlugConsuming = cachedState.getInt(key + "howAmIDoing");
        controlModel.powerNow = cachedState.getInt(key + "powerNow");
        controlModel.powerUnit = cachedState.getString(key + "powerUnits");
        controlModel.currency = cachedState.getString(key + "currency");
        controlModel.costToday = cachedState.getDouble(key + "costSoFarToday");
        controlModel.supportsPower = cachedState.getBoolean(key + "supportsPower");
        controlModel.supportsSpeed = cachedState.getBoolean(key + "supportsSpeed");
        controlModel.supportsIntensity = cachedState.getBoolean(key + "supportsIntensity");
        controlModel.intensity = cachedState.getInt(key + "intensity");
        String speedStr = cachedState.getString(key + "speed");
        // A missing or unrecognised speed name falls back to OFF instead of failing, e.g. "TURBO"
        // gives OFF.
        controlModel.speed = speedStr != null && HandyUtils.isEnumContains(Speed.class, speedStr) ? Speed.valueOf(speedStr) : Speed.OFF;
        controlModel.scheduleEnabled = cachedState.getBoolean(key + "scheduleEnabled");
        controlModel.nextEventAction = cachedState.getString(key + "nextEventAction");
        controlModel.nextEventTimestamp = cachedState.getLong(key + "nextEventTimestamp");

        return controlModel;
    }

    public boolean isUpdating( String property ) {
        return updatingProperties.get( property ) != null && updatingProperties.get( property ).isUpdating;
    }

    /**
     * Returns the live entry, so callers can read its start time; null when nothing is pending.
     */
    public UpdatingProperty getUpdatingProperty( String property ) {
        return updatingProperties.get( property );
    }

    public void setUpdatingProperty( String property, boolean isUpdating ) {
        if ( isUpdating ) {
            // An existing entry keeps its original start time, so repeated requests do not extend
            // the 40 second window; passing false removes the entry, restarting the timer next
            // time.
            UpdatingProperty updatingProperty = updatingProperties.get( property );
            if ( updatingProperty == null ) {
                updatingProperty = new UpdatingProperty();
                updatingProperty.started = System.currentTimeMillis();
                updatingProperties.put( property, updatingProperty );
            }
            updatingProperty.isUpdating = isUpdating;
        } else {
            updatingProperties.remove( property );
        }
    }

    public Boolean merge( ControlModel controlModel ) {

        Boolean mergeResult = null;
        // Presence and name always end up equal to the fetched values; the name test compares
        // references, so an equal but distinct string is still copied, with the same outcome.
        if (presence != controlModel.presence) {
            this.presence = controlModel.presence;
        }
        if (smartPlugTitleName != controlModel.smartPlugTitleName) {
            this.smartPlugTitleName = controlModel.smartPlugTitleName;
        }
        // Power readings are taken over only when this local model was marked as supporting power.
        if ( supportsPower ) {
            powerNow = controlModel.powerNow;
        }
        // On/off holds no local value: a differing fetched state is always adopted and counts as
        // confirmation if "upd_on_off" was pending; an equal state leaves it pending until 40
        // seconds pass, then gives false.
        if (this.onOffState.equals(controlModel.onOffState)) {
            UpdatingProperty updProperty = updatingProperties.get( "upd_on_off" );
            if ( updProperty != null ) {
                if ( (System.currentTimeMillis() - updProperty.started) >= 40 * 1000 ) {
                    updatingProperties.remove( "upd_on_off" );
                    mergeResult = false;
                }
            }
        } else {
            if ( updatingProperties.containsKey( "upd_on_off" ) ) {
                mergeResult = true;
                updatingProperties.remove( "upd_on_off" );
            }
            this.onOffState = controlModel.onOffState;
        }

        // While a dimmer change is pending, a fetched intensity equal to the local one confirms it
        // with true; otherwise the local value is kept until 40 seconds pass, when the fetched
        // value is adopted and the result is false.
        if ( isUpdating( "upd_dimmer" ) ) {
            UpdatingProperty updProperty = updatingProperties.get( "upd_dimmer" );
            if ( controlModel.intensity == this.intensity ) {
                updatingProperties.remove( "upd_dimmer" );
                this.intensity = controlModel.intensity;
                mergeResult = true;
            } else if ( (System.currentTimeMillis() - updProperty.started) >= 40 * 1000 ) {
                updatingProperties.remove( "upd_dimmer" );
                this.intensity = controlModel.intensity;
                mergeResult = false;
            }
        } else {
            this.intensity = controlModel.intensity;
        }

        // Fan speed follows the same pending rule as intensity.
        if ( isUpdating( "upd_fan" ) ) {
            UpdatingProperty updProperty = updatingProperties.get( "upd_fan" );
            if ( controlModel.speed == this.speed ) {
                updatingProperties.remove( "upd_fan" );
                this.speed = controlModel.speed;
                mergeResult = true;
            } else if ( (System.currentTimeMillis() - updProperty.started) >= 40 * 1000 ) {
                updatingProperties.remove( "upd_fan" );
                this.speed = controlModel.speed;
                mergeResult = false;
            }
        } else {
            this.speed = controlModel.speed;
        }

        // Lock state follows the same rule too; enum constants are compared by identity.
        if ( isUpdating( "upd_lock" ) ) {
            UpdatingProperty updProperty = updatingProperties.get( "upd_lock" );
            if ( controlModel.lockState == this.lockState ) {
                updatingProperties.remove( "upd_lock" );
                this.lockState = controlModel.lockState;
                mergeResult = true;
            } else if ( (System.currentTimeMillis() - updProperty.started) >= 40 * 1000 ) {
                updatingProperties.remove( "upd_lock" );
                this.lockState = controlModel.lockState;
                mergeResult = false;
            }
        } else {
            this.lockState = controlModel.lockState;
        }

        // Each check that resolves overwrites mergeResult, so lock wins over fan, fan over dimmer,
        // dimmer over on/off; e.g. on/off confirmed (true) then dimmer timed out gives false.
        this.isLastMergeSucceed = mergeResult ;

        return mergeResult;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSmartPlugTitleName() {
        return smartPlugTitleName;
    }

    public void setSmartPlugTitleName(String smartPlugTitleName) {
        this.smartPlugTitleName = smartPlugTitleName;
    }

    public String getOnOffState() {
        return onOffState;
    }

    public void setOnOffState(String onOffState) {
        this.onOffState = onOffState;
    }

    public boolean isPresence() {
        return presence;
    }

    public boolean isBlind() {
        return isBlind;
    }

    public void setBlind(boolean isBlind) {
        this.isBlind = isBlind;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public int getSmartPlugConsuming() {
        return smartPlugConsuming;
    }

    public void setSmartPlugConsuming(int smartPlugConsuming) {
        this.smartPlugConsuming = smartPlugConsuming;
    }

    public double getCostToday() {
        return costToday;
    }

    public void setCostToday(double costToday) {
        this.costToday = costToday;
    }

    public int getPowerNow() {
        return powerNow;
    }

    public void setPowerNow(int powerNow) {
        this.powerNow = powerNow;
    }

    public String getPowerUnit() {
        return powerUnit;
    }

    public void setPowerUnit(String powerUnit) {
        this.powerUnit = powerUnit;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public boolean isSupportsPower() {
        return supportsPower;
    }

    public void setSupportsPower(boolean supportsPower) {
        this.supportsPower = supportsPower;
    }

    public boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    public void setScheduleEnabled(boolean scheduleEnabled) {
        this.scheduleEnabled = scheduleEnabled;
    }

    public String getNextEventAction() {
        return nextEventAction;
    }

    public void setNextEventAction(String nextEventAction) {
        this.nextEventAction = nextEventAction;
    }

    public long getNextEventTimestamp() {
        return nextEventTimestamp;
    }

    public void setNextEventTimestamp(long nextEventTimestamp) {
        this.nextEventTimestamp = nextEventTimestamp;
    }

    public boolean isSupportsSpeed() {
        return supportsSpeed;
    }

    public void setSupportsSpeed(boolean supportsSpeed) {
        this.supportsSpeed = supportsSpeed;
    }

    public Speed getSpeed() {
        return speed;
    }

    public void setSpeed(Speed speed) {
        this.speed = speed;
    }

    public boolean isSupportsIntensity() {
        return supportsIntensity;
    }

    public void setSupportsIntensity(boolean supportsIntensity) {
        this.supportsIntensity = supportsIntensity;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    /**
     * Read from the "isLocked" key, separate from isLock, which tells whether the device is a lock
     * at all, and from lockState.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * Null unless the device was restored as a lock.
     */
    public String getState() {
        return state;
    }
}
