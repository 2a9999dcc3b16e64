/*
 * Builds a user-reorderable dashboard that stacks child dashboard widgets in a drag-and-drop list.
 * The constructor fills a key-to-class table and two fixed key orders, then getSortedWidgetsList
 * picks an order from UserManager and creates one child per key through reflection. A drop in the
 * list moves an item in the adapter's list, saves the new key order back to UserManager and sends
 * an analytics event. Dashboard data arrives through the polled and bootstrap GetDashboardCommand
 * under one request tag, and deflateBundleData passes each child its own part of that bundle.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.GetDashboardCommand;
import com.zenmetix.iris.widgets.dashboard.AbstractDashboardWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardAlarmWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardCameraWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardCareWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardControlWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardElectricityCostWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardElectricityUsageWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardHistoryWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardHomeStatusWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardIris2Widget;
import com.zenmetix.iris.widgets.dashboard.DashboardIrrigationWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardLocksWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardNewWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardPetdoorsWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardProfileWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardTemperatureWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardThermostatWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardWaterHeaterWidget;
import com.zenmetix.iris.widgets.dashboard.DashboardWhoAtHomeWidget;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.WidgetFactory;
import uk.co.galdanor.alertme.utils.AlertMeLog;

public class DashboardWidget extends AlertMeWidget
{
	/**
	 * Request tag shared by both registrations in registerCommands; deflateBundleData only acts on
	 * data carrying this tag.
	 */
	private static final int DASHBOARD_REQUEST = 1;
	private static final int DASHBOARD_UPDATE_INTERVAL = 10000;
	private DragSortListView widgetListView;
	private WidgetsAdapter adapter;
	/**
	 * Static, but replaced on every construction, so all instances share the tables built by the
	 * most recent constructor. Each class must have a (Context, DashboardWidget) constructor,
	 * since getSortedWidgetsList creates children reflectively with that signature.
	 */
	private static Map<String,Class<? extends AbstractDashboardWidget>> widgetsMap;
	/**
	 * Used whenever the saved order belongs to a user id other than the current one.
	 */
	private static ArrayList<String> defaultWidgetsOrder;
	/**
	 * Same keys as the default order except that IRIS2 is left out and WATER comes right after
	 * ALARM.
	 */
	private static ArrayList<String> standaloneWidgetsOrder;
	
	public final AlertMeApplication application;
	public final WidgetFactory widgetFactory;
	public final LayoutInflater layoutInflater;
	public UserManager userManager;
	protected View moreStatusButton;
	protected View moreStatusLabel;       
    
	public DashboardWidget(final Context context, String argumentWidgetKey, String parameters)
    {
    	super(context, R.layout.dashboard_layout, argumentWidgetKey, parameters );
        
        // The tables must be filled before getSortedWidgetsList runs below, because it reads them.
        widgetsMap = new HashMap<String, Class<? extends AbstractDashboardWidget>>();
        widgetsMap.put("HOME_MODE", DashboardProfileWidget.class);
        widgetsMap.put("LOG", DashboardHistoryWidget.class);
        widgetsMap.put("ALARM", DashboardAlarmWidget.class);
        widgetsMap.put("HOME_STATUS", DashboardHomeStatusWidget.class);
        widgetsMap.put("IRIS_SHUTDOWN_BANNER", DashboardNewWidget.class);
        widgetsMap.put("IRIS2", DashboardIris2Widget.class);
        
        widgetsMap.put("CARE", DashboardCareWidget.class);
        widgetsMap.put("IRRIGATION", DashboardIrrigationWidget.class);
        widgetsMap.put("WATER", DashboardWaterHeaterWidget.class);
        
        widgetsMap.put("CONTROL", DashboardControlWidget.class);
        widgetsMap.put("THERMOSTAT", DashboardThermostatWidget.class);
        widgetsMap.put("CAMERA", DashboardCameraWidget.class);
        widgetsMap.put("LOCKS", DashboardLocksWidget.class);
        widgetsMap.put("TEMPERATURE", DashboardTemperatureWidget.class);
        widgetsMap.put("USAGE", DashboardElectricityUsageWidget.class);
        widgetsMap.put("COST", DashboardElectricityCostWidget.class);
        widgetsMap.put("PRESENCE", DashboardWhoAtHomeWidget.class);
        widgetsMap.put("PET_DOORS", DashboardPetdoorsWidget.class);
       
        defaultWidgetsOrder = new ArrayList<String>();
        
        defaultWidgetsOrder.add("HOME_MODE");
        defaultWidgetsOrder.add("IRIS_SHUTDOWN_BANNER");
        defaultWidgetsOrder.add("IRIS2");
        defaultWidgetsOrder.add("LOG");
        defaultWidgetsOrder.add("ALARM");
        defaultWidgetsOrder.add("CONTROL");
        defaultWidgetsOrder.add("THERMOSTAT");
        defaultWidgetsOrder.add("CAMERA");
        defaultWidgetsOrder.add("CARE");
        defaultWidgetsOrder.add("LOCKS");
        defaultWidgetsOrder.add("PET_DOORS");
        defaultWidgetsOrder.add("IRRIGATION");
        defaultWidgetsOrder.add("WATER");
        defaultWidgetsOrder.add("TEMPERATURE");
        defaultWidgetsOrder.add("USAGE");
        defaultWidgetsOrder.add("COST");
        defaultWidgetsOrder.add("PRESENCE");
        defaultWidgetsOrder.add("HOME_STATUS");
        
        standaloneWidgetsOrder = new ArrayList<String>();
        
        standaloneWidgetsOrder.add("HOME_MODE");
        standaloneWidgetsOrder.add("IRIS_SHUTDOWN_BANNER");
        standaloneWidgetsOrder.add("LOG");
        standaloneWidgetsOrder.add("ALARM");
        standaloneWidgetsOrder.add("WATER");
        standaloneWidgetsOrder.add("CONTROL");
        standaloneWidgetsOrder.add("THERMOSTAT");
        standaloneWidgetsOrder.add("CAMERA");
        standaloneWidgetsOrder.add("CARE");
        standaloneWidgetsOrder.add("LOCKS");
        standaloneWidgetsOrder.add("PET_DOORS");
        standaloneWidgetsOrder.add("IRRIGATION");
        standaloneWidgetsOrder.add("TEMPERATURE");
        standaloneWidgetsOrder.add("USAGE");
        standaloneWidgetsOrder.add("COST");
        standaloneWidgetsOrder.add("PRESENCE");
        standaloneWidgetsOrder.add("HOME_STATUS");
       
    	// userManager has to be assigned before the adapter is built, since getSortedWidgetsList
    	// reads and writes it.
    	application = AlertMeApplication.getApplication(context);
    	widgetFactory = application.getWidgetFactory();
    	layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userManager = application.getUserManager();
   
        widgetListView = (DragSortListView)getView().findViewById(R.id.dashboard_widget_list);
        adapter = new WidgetsAdapter(context, getSortedWidgetsList(context, this));
        widgetListView.setAdapter(adapter);
        
        // DragSortListView reports each drop as a pair of positions; the listener turns it into a
        // move that is saved at once.
        widgetListView.setDropListener(new DragSortListView.DropListener() {         
        	@Override
        	public void drop(int from, int to){
		        // getAdapter returns the wrapper DragSortListView places around the adapter set
		        // above, so the wrapper is unwrapped to reach WidgetsAdapter.
		        DragSortListView.AdapterWrapper wrapper = (DragSortListView.AdapterWrapper)widgetListView.getAdapter();
		        WidgetsAdapter adapter = (WidgetsAdapter)wrapper.getAdapter();
		        adapter.swapItems(from, to);
        	}        
		});
    }
     
    /**
     * Serves the child widgets as list rows, with the order held in mWidgets, the list that
     * getSortedWidgetsList built.
     */
    private class WidgetsAdapter extends ArrayAdapter<AbstractDashboardWidget>
    {
    	private List<AbstractDashboardWidget> mWidgets;
    	
		public WidgetsAdapter(Context context, List<AbstractDashboardWidget> widgets) 
		{
			// ArrayAdapter gets an empty array; getItem and getCount are overridden to read
			// mWidgets, so row contents and count come only from that list.
			super(context, 0, new AbstractDashboardWidget[]{});
			mWidgets = widgets;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			AbstractDashboardWidget widget = getItem(position);    
			return widget.getView();
		}
		
		@Override
		public AbstractDashboardWidget getItem(int position) {
			return mWidgets.get(position);
		}
		
		@Override
		public int getCount() {
			return mWidgets.size();
		}

		/**
		 * A move, not an exchange: with [A,B,C,D], from 0 and to 2 remove A to give [B,C,D], then
		 * insert it at index 2 to give [B,C,A,D].
		 */
		public void swapItems(int from, int to) {
			AbstractDashboardWidget widgetFrom = getItem(from);
			mWidgets.remove(from);
			mWidgets.add(to, widgetFrom);
			
			// The whole order is rebuilt from each child's bundle key, and getSortedWidgetsList
			// later looks these keys up in widgetsMap.
			ArrayList<String> order = new ArrayList<String>();
			for(int i = 0; i<mWidgets.size(); i++) {
				order.add(mWidgets.get(i).getOwnBundleKey());
			}

			persistWidgetsOrder(order);
			
	        EasyTracker.getTracker().sendEvent("dashboard", "reorder", "", 1L);
			
			// Called last, so the list redraws only after the new order is in place.
			notifyDataSetChanged();
		}
    }
    
    /**
     * Chooses the key order for the current user and creates one child per key, in that order,
     * with parent as each child's owner.
     */
    private List<AbstractDashboardWidget> getSortedWidgetsList(Context context, DashboardWidget parent)
    {
    	
    	List<String> order = userManager.getDashboardOrder();
		 // A saved order is kept only for the user id recorded with it; for another user the
		 // default order is saved and used instead, and that id is recorded.
		 if (userManager.getUserId() != userManager.getUserId2())
		 {
			 userManager.setDashboardOrder(defaultWidgetsOrder);
			 userManager.setUserId2(userManager.getUserId());
			 order = defaultWidgetsOrder;
		 }
		// This check runs after the user check and overrides it, so in standalone mode the
		// standalone order is written and used on every build.
		if (userManager.isStandalone()) 
	        {
			 userManager.setDashboardOrder(standaloneWidgetsOrder);
			 userManager.setUserId2(userManager.getUserId());
			 order = standaloneWidgetsOrder;
	        }
    	
       	List<AbstractDashboardWidget> widgets = new ArrayList<AbstractDashboardWidget>();
		for(int i=0; i<order.size(); i++) {
			String widgetKey = order.get(i);
			try {
				// A key missing from widgetsMap gives a null class and a NullPointerException.
				// That case, and any failing constructor, is caught and logged, and the key is
				// skipped, so the list can be shorter than the order.
				widgets.add(widgetsMap.get(widgetKey).getDeclaredConstructor(Context.class, DashboardWidget.class).newInstance(context, parent));
			}
			catch(Exception e) {
				AlertMeLog.e( getClass().getSimpleName(), "Unable to create widget for key " + widgetKey+" because of "+e.getClass().getSimpleName());
			}
		}
		return widgets;
    }
    
    /**
     * The current user id is stored with the order, so the user check in getSortedWidgetsList
     * keeps this order on the next build for the same user.
     */
    private void persistWidgetsOrder(ArrayList<String> order) {
    	userManager.setDashboardOrder(order);
    	userManager.setUserId2(userManager.getUserId());
    }

    protected void onViewCreated(View view)
    {	
    }
    
    
    @Override
    protected void deflateBundleData(Bundle cachedState, int requestId)
    {
        // Skips results from other request tags and empty cached state.
        if(DASHBOARD_REQUEST != requestId || null == cachedState)
        {
            return;
        }
        
        for (int i=0; i<adapter.getCount();i++) {
        	// Each child gets only the part of the dashboard bundle that its getOwnBundle selects,
        	// in list order.
        	adapter.getItem(i).deflateBundleData(adapter.getItem(i).getOwnBundle(cachedState));
        }
        
    }
    
    @Override
    public void updateWidget()
    {      
    }
    
    @Override
    protected void registerCommands()
    {
        // Polls the dashboard every DASHBOARD_UPDATE_INTERVAL, and the bootstrap registration also
        // fetches it once under the same tag.
        registerCommand(GetDashboardCommand.class, DASHBOARD_UPDATE_INTERVAL, false, new Bundle(), DASHBOARD_REQUEST);
        registerBootstrapCommand(GetDashboardCommand.class, DASHBOARD_REQUEST, new Bundle());
    }
    
    @Override
    public String executeInteractiveCommand(Class<? extends WidgetCommand> asClass, int requestKey, Bundle arguments, int... prunes)
    {
        // Overload that keeps requests unqueued by passing false for queueRequests.
        return executeInteractiveCommand(asClass, requestKey, false, arguments, prunes);
    }
    
    @Override
    public String executeInteractiveCommand(Class<? extends WidgetCommand> asClass, int requestKey, boolean queueRequests, Bundle arguments, int... prunes)
    {
        return super.executeInteractiveCommand(asClass, requestKey, queueRequests, arguments, prunes);
    }
    
    public WidgetSwitchListener getWidgetSwitchListener()
    {
    	return widgetSwitchListener;
    }
    

}
