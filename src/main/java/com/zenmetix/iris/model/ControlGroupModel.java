/*
 * Holds a device group's on/off counts and dimmer flags, restored from a Bundle by index. It also
 * tracks changes the user has requested, so later server snapshots can confirm or expire them.
 * setUpdatingProperty records a pending property with its start time, and merge is then called
 * with each freshly fetched model. merge reports whether a pending all-on or all-off change took
 * effect, timed out after 40 seconds, or is still unresolved, and copies the fetched counts in
 * when they differ.
 */
package com.zenmetix.iris.model;

import android.os.Bundle;

import com.zenmetix.iris.widgets.dal.resources.GroupsResource;

import java.util.HashMap;

public class ControlGroupModel {
    private long                          id;
    private String                        name;
    private int                           devicesOn;
    private int                           devicesOff;
    private boolean                       hasAnyDimmers;
    private boolean                       hasAvailableDimmers;
    /**
     * Holds only properties with a change in flight, since clearing a property removes its entry
     * rather than storing false.
     */
    private HashMap<String, UpdatingProperty> updatingProperties = new HashMap<String, UpdatingProperty>();

    /**
     * Reads fields under keys prefixed "groups.<index>.", so index 2 reads "groups.2.id",
     * "groups.2.name" and so on; the pending-update map starts empty.
     */
    public static ControlGroupModel buildFromBundle(Bundle cachedState, int index) {
        ControlGroupModel groupModel = new ControlGroupModel();
        String key = "groups."+index+".";
        
        groupModel.id = cachedState.getLong(key + "id");
        groupModel.name = cachedState.getString(key + "name");
        groupModel.devicesOn = cachedState.getInt(key + "devicesOn");
        groupModel.devicesOff = cachedState.getInt(key + "devicesOff");
        groupModel.hasAnyDimmers = cachedState.getBoolean(key + "hasAnyDimmers");
        groupModel.hasAvailableDimmers = cachedState.getBoolean(key + "hasAvailableDimmers");
        return groupModel;
    }

    public long getId() {
        return id;
    }

    public void setId( long id ) {
        this.id = id;
    }

    public boolean isUpdating( String property ) {
        return updatingProperties.get( property ) != null && updatingProperties.get( property ).isUpdating;
    }

    public void setUpdatingProperty( String property, boolean value ) {
        if ( value ) {
            // An existing entry keeps its original start time, so repeating a request does not
            // extend the 40 second window that merge allows.
            UpdatingProperty updatingProperty = updatingProperties.get( property );
            if ( updatingProperty == null ) {
                updatingProperty = new UpdatingProperty();
                updatingProperty.started = System.currentTimeMillis();
                updatingProperties.put( property, updatingProperty );
            }
            updatingProperty.isUpdating = value;
        } else {
            // Clearing drops the entry, so the next request starts a fresh timer.
            updatingProperties.remove( property );
        }
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getDevicesOn() {
        return devicesOn;
    }

    public void setDevicesOn( int devicesOn ) {
        this.devicesOn = devicesOn;
    }

    public int getDevicesOff() {
        return devicesOff;
    }

    public void setDevicesOff( int devicesOff ) {
        this.devicesOff = devicesOff;
    }

    public boolean isHasAnyDimmers() {
        return hasAnyDimmers;
    }

    public void setHasAnyDimmers( boolean hasAnyDimmers ) {
        this.hasAnyDimmers = hasAnyDimmers;
    }

    public boolean isHasAvailableDimmers() {
        return hasAvailableDimmers;
    }

    public void setHasAvailableDimmers( boolean hasAvailableDimmers ) {
        this.hasAvailableDimmers = hasAvailableDimmers;
    }

    public Boolean merge( ControlGroupModel controlGroupModel ) {
        // null: no pending all-on/all-off update resolved; true: confirmed; false: timed out
        Boolean mergeResult = null;
        // Takes over the incoming model's entries for each property listed by
        // GroupsResource.UpdateProperties.listDimmerProperties(), storing null for any the
        // incoming model lacks.
        for ( String property : GroupsResource.UpdateProperties.listDimmerProperties()) {
            updatingProperties.put( property, controlGroupModel.updatingProperties.get( property ) );
        }
        // Unchanged counts mean a pending all-on or all-off has not shown up yet; it is given up
        // only once 40 seconds have passed since it started.
        if ( devicesOn == controlGroupModel.devicesOn && devicesOff == controlGroupModel.devicesOff ) {
            UpdatingProperty allOnUpdating = updatingProperties.get( "upd_state_all_on" );
            if ( allOnUpdating != null ) {
                // Example: a request started at 1,000,000 ms stays pending at 1,039,999 and
                // expires at 1,040,000, returning false; an expiring all-on also clears all-off.
                if ( (System.currentTimeMillis() - allOnUpdating.started) >= 40 * 1000 ) {
                    mergeResult = false;
                    updatingProperties.remove( "upd_state_all_on" );
                    updatingProperties.remove( "upd_state_all_off" );
                }
            }
            UpdatingProperty allOffUpdating = updatingProperties.get( "upd_state_all_off" );
            if ( allOffUpdating != null ) {
                if ( (System.currentTimeMillis() - allOffUpdating.started) >= 40 * 1000 ) {
                    mergeResult = false;
                    updatingProperties.remove( "upd_state_all_off" );
                }
            }
        } else {
            // Any change in counts is taken as the pending all-on or all-off having landed, so
            // both are cleared and true is returned.
            if ( updatingProperties.containsKey( "upd_state_all_on" ) || updatingProperties.containsKey( "upd_state_all_off" ) ) {
                updatingProperties.remove( "upd_state_all_on" );
                updatingProperties.remove( "upd_state_all_off" );
                mergeResult = true;
            }
            // Only counts and dimmer flags are adopted; id and name keep their local values.
            devicesOff = controlGroupModel.devicesOff;
            devicesOn = controlGroupModel.devicesOn;
            hasAnyDimmers = controlGroupModel.hasAnyDimmers;
            hasAvailableDimmers = controlGroupModel.hasAvailableDimmers;
        }
        return mergeResult;
    }
}
