/*
 * Shows control models and control group models in one list by wrapping each in a ControlWrapper,
 * whose type chooses one of five row view classes and whose ordinal serves as the view-type id.
 * Items are appended through addOrReplaceWithAttemptCount. It looks up wrappersMap by id so that a
 * repeated id reuses the first wrapper registered for it and merges the new data into that
 * wrapper, and it returns the merge result to the caller. The four listeners and the readOnly flag
 * are passed to a row view only when that view is constructed.
 */
package com.zenmetix.iris.widgets.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmetix.iris.model.ControlGroupModel;
import com.zenmetix.iris.model.ControlModel;
import com.zenmetix.iris.widgets.view.ControlBlindView;
import com.zenmetix.iris.widgets.view.ControlGroupView;
import com.zenmetix.iris.widgets.view.ControlOnOffLockView;
import com.zenmetix.iris.widgets.view.ControlToggleLockView;
import com.zenmetix.iris.widgets.view.ControlView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This list adapter can show both control models and control group models
 */
class ControlsListAdapter extends BaseAdapter {
    ControlView.StateChangeListener controlListener;
    ControlGroupView.StateChangeListener groupChangeListener;
    ControlBlindView.BlindStateChangeListener blindChangeListener;
    ControlToggleLockView.LockStateChangeListener lockStateChangeListener;
    Context context;
    /**
     * Rows in display order; the same wrapper can appear more than once if its id is added twice
     * before the list is cleared.
     */
    ArrayList<ControlWrapper> items = new ArrayList<ControlWrapper>();
    /**
     * Only read when a row view is constructed, so rows already built keep the value they were
     * created with.
     */
    boolean readOnly;
    /**
     * Maps an id to the wrapper first registered for it; nothing in this class removes entries, so
     * the map outlives clears of items.
     */
    HashMap<Long, ControlWrapper> wrappersMap = new HashMap<Long, ControlWrapper>();

    // CONSTRUCTOR
    public ControlsListAdapter( ControlView.StateChangeListener controlListener,
                                ControlGroupView.StateChangeListener groupChangeListener,
                                ControlBlindView.BlindStateChangeListener blindChangeListener,
                                ControlToggleLockView.LockStateChangeListener lockStateChangeListener,
                                Context context) {

        this.controlListener = controlListener;
        this.groupChangeListener = groupChangeListener;
        this.blindChangeListener = blindChangeListener;
        this.lockStateChangeListener = lockStateChangeListener;
        this.context = context;
    }
    
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /**
     * Returns null when the item is appended as a new wrapper, and otherwise returns the result of
     * merging it into the existing wrapper. An on/off-lock item is always appended as given and
     * replaces any map entry with its id.
     */
    public Boolean addOrReplaceWithAttemptCount(ControlWrapper item) {
        // if a control with the same id was already added (and this item is not an on/off lock control),
        // re-add the existing wrapper and merge the new instance into it
    	ControlWrapper existingWrapper = wrappersMap.get(item.getId());
        Boolean success = null;
        if( existingWrapper != null && !item.type.equals(ControlWrapper.ControlWrapperType.CONTROL_ON_OFF_LOCK_MODEL) ) {
        	items.add(existingWrapper);
        	success = existingWrapper.merge(item);
		}else{
            items.add(item);
            wrappersMap.put(item.getId(), item);
        }
        return success;
    }

    // SUPER-CLASS OVERRIDES

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ControlWrapperType constants, because getItemViewType returns
        // their ordinals 0 to 4.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Dispatches on the wrapper type; CONTROL_GROUP_MODEL, the only type not tested, falls
        // through to the group view.
        return (getItemViewType(position) == ControlWrapper.ControlWrapperType.CONTROL_MODEL.ordinal()) ? getViewControl(position, convertView, container) :
               (getItemViewType(position) == ControlWrapper.ControlWrapperType.CONTROL_BLIND_MODEL.ordinal()) ? getViewBlind(position, convertView, container) :
               (getItemViewType(position) == ControlWrapper.ControlWrapperType.CONTROL_TOGGLE_LOCK_MODEL.ordinal()) ? getViewLock(position, convertView, container) :
               (getItemViewType(position) == ControlWrapper.ControlWrapperType.CONTROL_ON_OFF_LOCK_MODEL.ordinal()) ? getViewOnOffLock(position, convertView, container) :
               getViewGroup(position, convertView, container);
    }

    private View getViewControl(int position, View convertView, ViewGroup container) {
        // ListView only hands back a convertView that was created for the same item view type, so
        // this cast matches the row being built.
        ControlView v = (ControlView) convertView;
        if ( v == null ) {
            v = new ControlView( context, controlListener, readOnly );
        }
        // The model is applied to both new and recycled views, so a reused row shows the current
        // item.
        v.updateModel( items.get( position ).controlModel);
        return v;
    }
    
    private View getViewLock (int position, View convertView, ViewGroup container) {
    	ControlToggleLockView v = (ControlToggleLockView) convertView;
        if ( v == null ) {
            v = new ControlToggleLockView( context, lockStateChangeListener, readOnly );
        }
        v.updateModel( items.get( position ).controlModel);
        return v;
    }
    
    private View getViewOnOffLock (int position, View convertView, ViewGroup container) {
    	ControlOnOffLockView v = (ControlOnOffLockView) convertView;
        if ( v == null ) {
            // On/off-lock rows report through the general controlListener rather than the lock
            // listener.
            v = new ControlOnOffLockView( context, controlListener, readOnly );
        }
        v.updateModel( items.get( position ).controlModel);
        return v;
    }

    private View getViewBlind(int position, View convertView, ViewGroup container) {
        ControlBlindView v = (ControlBlindView) convertView;
        if ( v == null ) {
            v = new ControlBlindView( context, blindChangeListener, readOnly );
        }
        v.updateModel( items.get( position ).controlModel);
        return v;
    }

    private View getViewGroup(int position, View convertView, ViewGroup container) {
        ControlGroupView v = (ControlGroupView) convertView;
        if ( v == null ) {
            v = new ControlGroupView( context, groupChangeListener, readOnly );
        }
        v.updateModel( items.get( position ).controlGroupModel);
        return v;
    }

    /**
     * This class wraps either a control or group model so can be used in a common list
     */
    static class ControlWrapper {
        ControlModel controlModel;
        ControlGroupModel controlGroupModel;
        ControlWrapperType type = ControlWrapperType.CONTROL_MODEL;
        
        /**
         * A control's string id is reduced to its int hashCode and widened to long, while a group
         * uses its numeric id directly.
         */
        long getId () {
            return (type != ControlWrapperType.CONTROL_GROUP_MODEL)?
                    controlModel.getId().hashCode() : controlGroupModel.getId();
        }

        /**
         * Chooses the model to merge from this wrapper's type, so the passed wrapper must hold the
         * same kind of model.
         */
        public Boolean merge(ControlWrapper wrapper) {
            if( type == ControlWrapperType.CONTROL_GROUP_MODEL ) {
                return controlGroupModel.merge(wrapper.controlGroupModel);
            }else {
                return controlModel.merge(wrapper.controlModel);
            }
        }
        
        /**
         * The checks run in order: blind first, then lock, then a type of "WATERSHUTOFFVALVE", and
         * a model matching none keeps the default CONTROL_MODEL. A model that is both a blind and
         * a lock therefore becomes CONTROL_BLIND_MODEL.
         */
        public static ControlWrapper wrapControlModel(ControlModel controlModel) {

            ControlWrapper wrapperInstance = new ControlWrapper();
            wrapperInstance.controlModel = controlModel;
            if( controlModel.isBlind() ) {
            	wrapperInstance.type = ControlWrapperType.CONTROL_BLIND_MODEL;
            }else if( controlModel.isLock() ) {
            	wrapperInstance.type = ControlWrapperType.CONTROL_TOGGLE_LOCK_MODEL;
            }else if( controlModel.getType().equals("WATERSHUTOFFVALVE")  ) {
            		wrapperInstance.type = ControlWrapperType.CONTROL_ON_OFF_LOCK_MODEL;
            }
            return wrapperInstance;
        }
        
        public static ControlWrapper wrapGroupModel(ControlGroupModel controlGroupModel) {
            ControlWrapper wrapperInstance = new ControlWrapper();
            wrapperInstance.type = ControlWrapperType.CONTROL_GROUP_MODEL;
            wrapperInstance.controlGroupModel = controlGroupModel;
            return wrapperInstance;
        }
        
        /**
         * The declaration order sets the ordinals used as view-type ids, so reordering or adding
         * constants changes getItemViewType and must stay in step with getViewTypeCount.
         */
        enum ControlWrapperType {
            CONTROL_MODEL,
            CONTROL_GROUP_MODEL,
            CONTROL_BLIND_MODEL,
            CONTROL_TOGGLE_LOCK_MODEL,
            CONTROL_ON_OFF_LOCK_MODEL
            
        }
    }
}
