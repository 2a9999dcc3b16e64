/*
 * Lists appliance controls and control groups, and sends the user's changes to the server as
 * interactive commands. onViewCreated builds the adapter with four listeners. Most of them flag
 * the affected property as updating, run a command keyed by an int request id and then redraw the
 * list. Data comes from the bootstrap command registered in registerCommands, and
 * deflateBundleData rebuilds the list from the resulting bundle with groups first, then
 * smartplugs. onViewCreated must have run before deflateBundleData, which uses the adapter it
 * creates.
 */
package com.zenmetix.iris.widgets.controls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zenmetix.iris.R;
import com.zenmetix.iris.model.ControlGroupModel;
import com.zenmetix.iris.model.ControlModel;
import com.zenmetix.iris.widgets.dal.commands.GetControlsWithGroupsCommand;
import com.zenmetix.iris.widgets.dal.commands.GroupChangeCommand;
import com.zenmetix.iris.widgets.dal.resources.GroupsResource;
import com.zenmetix.iris.widgets.view.ControlBlindView;
import com.zenmetix.iris.widgets.view.ControlGroupView;
import com.zenmetix.iris.widgets.view.ControlToggleLockView;
import com.zenmetix.iris.widgets.view.ControlView;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.put.SmartplugIntensityChangeCommand;
import uk.co.galdanor.alertme.dal.command.put.SmartplugSpeedChangeCommand;
import uk.co.galdanor.alertme.dal.command.put.SmartplugStateChangeCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.AppliancesResource;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

/**
 * Controls widget shows lists and editing controls for smartplugs and other appliances
 */
public class ControlsWidget extends AlertMeWidget {

    /*
     * Request id used to identify getBootstrap/update responses
     */
    private static final int UPDATE_REQUEST_ID = 800;
    private static final int UPDATE_PERIOD = 10000;

    private ListView listView;
    private ControlsListAdapter adapter;

    public ControlsWidget(Context context, String name, String id) {
        super(context, R.layout.widget_controls, name, id);
    }

    @Override
    protected Bundle getCachedFieldsData() {
        // Cached fields are read under the "appliances_widget_cache" key.
        return WidgetCacheManager.loadWidgetCache(getContext(), "appliances_widget_cache");
    }

    @Override
    public String getGoogleAnalyticsMarker() {
        return "controls";
    }

    private void showSavingChangesMessage() {
        Toast.makeText(getContext(), "Saving changes!", Toast.LENGTH_LONG).show();
    }

	@Override
	protected void onViewCreated(View view) {
        listView = (ListView) view.findViewById(R.id.appliances_list);

        ControlView.StateChangeListener controlChangeListener = new ControlView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on, String id, ControlModel controlModel) {
                // The flag is set before the command is sent, and notifyDataSetChanged then
                // redraws the row with the flag in place.
                controlModel.setUpdatingProperty("upd_on_off", true);
                // The string id's hashCode becomes the int request id for this command.
                executeInteractiveCommand(SmartplugStateChangeCommand.class, id.hashCode(),
                        AppliancesResource.newChangeStateBundle(on, id));
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onIntensityChanged(int value, String id, ControlModel controlModel) {
                // Intensity and speed changes show a saving toast instead of setting an updating
                // property.
                showSavingChangesMessage();
                executeInteractiveCommand(	SmartplugIntensityChangeCommand.class, id.hashCode(),
                						AppliancesResource.newIntensityChangeBundle(String.valueOf(value), id));
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onSpeedChanged(ControlModel.Speed speed, String id, ControlModel controlModel) {
                showSavingChangesMessage();
                executeInteractiveCommand(	SmartplugSpeedChangeCommand.class, id.hashCode(),
                        					AppliancesResource.newSpeedChangeBundle(speed.name(), id));
                adapter.notifyDataSetChanged();
            }
        };

        ControlGroupView.StateChangeListener groupChangeListener = new ControlGroupView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on, long id, ControlGroupModel model) {
                // Turning a group on flags "upd_state_all_on" and turning it off flags
                // "upd_state_all_off".
                model.setUpdatingProperty(on? "upd_state_all_on": "upd_state_all_off", true);
                // The long group id is cast to int for the request id, which truncates values
                // outside the int range.
                executeInteractiveCommand(GroupChangeCommand.class, (int)id,
                        GroupsResource.getStateChangeBundle(on, id));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onIntensityChanged(boolean up, int id, ControlGroupModel model) {
                model.setUpdatingProperty(up? "upd_state_up": "upd_state_down", true);
                // The int id is used as the request id, while the bundle is built from the model's
                // own id.
                executeInteractiveCommand(GroupChangeCommand.class, id, GroupsResource.getDimmerChangeBundle(up, model.getId()));
                adapter.notifyDataSetChanged();
            }
        };
        
        ControlBlindView.BlindStateChangeListener  blindListener = new ControlBlindView.BlindStateChangeListener() {

			@Override
			public void onStateChanged(String state, String id, ControlModel controlModel) {
				// A blind change sets no updating flag and does not redraw the list.
				executeInteractiveCommand( SmartplugStateChangeCommand.class, id.hashCode(),AppliancesResource.newBlindStateBundle( state, id) );
			}
        };

        ControlToggleLockView.LockStateChangeListener lockStateChangeListener = new ControlToggleLockView.LockStateChangeListener() {
			@Override
			public void onLockStateChanged(boolean isLocked, String id, ControlModel controlModel) {
				controlModel.setUpdatingProperty("upd_lock", true);
				executeInteractiveCommand( SmartplugStateChangeCommand.class, id.hashCode(),AppliancesResource.newLockStateBundle( isLocked, id) );
				adapter.notifyDataSetChanged();
			}
        };
        adapter = new ControlsListAdapter( controlChangeListener, groupChangeListener, blindListener, lockStateChangeListener, getContext() );
        // Read-only is set before the adapter is attached, so every row view it builds gets the
        // flag.
        adapter.setReadOnly(readOnly());
        listView.setAdapter(adapter);
	}
 
    @Override
    protected void registerCommands() {
        // The bootstrap request carries an empty bundle, and its responses come back under
        // UPDATE_REQUEST_ID.
        registerBootstrapCommand(GetControlsWithGroupsCommand.class, UPDATE_REQUEST_ID, new Bundle());
    }
    
    @Override
    protected View getInfoDialogContentLayout() {
        return getInfoDialogDefault(getContext().getResources().getString(R.string.widget_appliances_info_android));
    }
    

    @Override
    protected void deflateBundleData(Bundle cachedState, int requestId) {

        // Bundle.getInt returns 0 for a missing key, so no groups are added when the count is
        // absent.
        int groupsCount = cachedState.getInt( "groups.count" );
        // Show device groups at the top
        adapter.items.clear();

        for ( int n = 0; n < groupsCount; n++ ) {
            ControlGroupModel group = ControlGroupModel.buildFromBundle( cachedState, n );
            ControlsListAdapter.ControlWrapper wrapper = ControlsListAdapter.ControlWrapper.wrapGroupModel(group);
            // Only group wrappers get updating flags here, because setUpdatingProperties reads
            // controlGroupModel.
            setUpdatingProperties(wrapper, GroupsResource.UpdateProperties.listDimmerProperties());
            // The merge outcome is passed on, and a null result for a newly added item shows no
            // toast.
            showMessage(adapter.addOrReplaceWithAttemptCount( wrapper ));
        }

        // Show device models after that
        int smartplugCount = cachedState.getInt( "smartplugs.count" );
        for ( int n = 0; n < smartplugCount; n++ ) {
        	ControlModel control = ControlModel.buildFromBundle( cachedState, n );
            ControlsListAdapter.ControlWrapper wrapper = ControlsListAdapter.ControlWrapper.wrapControlModel(control);
            showMessage(adapter.addOrReplaceWithAttemptCount( wrapper ));
        }
        // The list is redrawn once, after both loops have rebuilt it.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * A null result shows nothing, false shows the failure toast and true shows the success toast.
     */
    protected void showMessage(Boolean success) {
    	if( Boolean.FALSE.equals(success) ) {
    		Toast.makeText( getContext(), "Problem sending changes. Please try again", Toast.LENGTH_LONG).show();
    	}
    	
    	if( Boolean.TRUE.equals(success) ) {
    		Toast.makeText( getContext(), "Changes saved", Toast.LENGTH_LONG).show();
    	}
    }

    @Override
    public void onInteractionStateChange(Intent intent, int state) {
        onInteractionStateChange(intent, state, false);
    }
    
    /**
     * Sets each property's updating flag from whether a change is pending for a tag built from the
     * property name and the wrapper id. It works only on group wrappers, since it writes to
     * controlGroupModel.
     */
    protected ControlsListAdapter.ControlWrapper setUpdatingProperties( ControlsListAdapter.ControlWrapper wrappedModel, String...properties ) {
        for (String property: properties) {
            wrappedModel.controlGroupModel.setUpdatingProperty(property,
            		isPropertyPendingChange(GroupsResource.getStateUpdatingTag(property, wrappedModel.getId())));
        }
        return wrappedModel;
    }
}
