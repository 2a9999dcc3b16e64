/*
 * Base for dashboard tiles: the constructor inflates a layout and looks up the shared icon, label,
 * status text and optional more button, and deflateBundleData then drives each refresh. A refresh
 * first classifies the bundle's status string in setWidgetStatus, which sets statusOk and
 * deviceMissing and restyles the shared views. It then hands the bundle to one of the hooks
 * setWidgetData, setDeviceMissingWidgetData or setNotOkWidgetData. The status methods also decide
 * what a tap on the more button does: switch the dashboard to another widget through the parent's
 * listener, or show an information dialog. Static flags on other classes are read and written
 * along the way, so the outcome also depends on global state such as hub switching and hub
 * upgrading.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.IrisWidgetHostActivity;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.ClimateWidget;
import com.zenmetix.iris.widgets.DashboardWidget;
import com.zenmetix.iris.widgets.WaterHeaterWidget;

import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeUpgrading;
import uk.co.galdanor.alertme.ui.widgets.CostWidget;
import uk.co.galdanor.alertme.ui.widgets.camera.CameraWidget;
import uk.co.galdanor.alertme.utils.IrisCache;
import uk.co.galdanor.alertme.utils.MyTimeUtils;

/**
 * Subclasses supply the bundle key, widget name and data binding, and can override getLabels and
 * getDeviceName to widen the styling and the device-specific branches below.
 */
public abstract class AbstractDashboardWidget {
     protected DashboardWidget parentWidget;
    protected View widgetContainer;
    protected TextView usageStatusLabel;
    protected TextView widgetLabel;

    protected ImageView widgetIcon;
    protected View usageMoreButton;
    protected Context context;
    private View widgetView;
    /**
     * True for the OK and NO_DATA statuses, including a bundle with no status key;
     * deflateBundleData reads it to pick the data hook.
     */
    protected boolean statusOk;
    /**
     * True only for DEVICE_MISSING; NOT_AVAILABLE and NOT_IMPLEMENTED reuse the missing visuals
     * but leave this false.
     */
    protected boolean deviceMissing;
    protected LayoutInflater inflater;
    /**
     * Shared listener that switches the dashboard to this widget by name; the status methods
     * attach it when a tap should navigate rather than open a dialog.
     */
    protected final View.OnClickListener widgetMoreButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String widgetName = getWidgetName();
            
            // Tapping the camera or log tile stores the current time in a static field on
            // IrisWidgetHostActivity before the switch happens.
            if ("CAMERA".equals(widgetName)) {
                  IrisWidgetHostActivity.cameraOldTime=MyTimeUtils.getCurrentime();		
                  }
            if ("LOG".equals(widgetName)  ) {
                  IrisWidgetHostActivity.eventsOldTime=MyTimeUtils.getCurrentime();		
                  }
            
            // A system tile with a water-heater fault opens the WATER widget instead of SYSTEM and
            // sets the static showWHfault flag on WaterHeaterWidget.
            if ("SYSTEM".equals(widgetName) && DashboardWaterHeaterWidget.isWaterHeaterFault == true) {
			getParent().getWidgetSwitchListener().onWidgetSwitch("WATER");
			WaterHeaterWidget.showWHfault = true;
		}
          else  if (widgetName != null && getParent().getWidgetSwitchListener() != null) {                    getParent().getWidgetSwitchListener().onWidgetSwitch(widgetName);
            }
        
        }
    };



    /**
     * Inflating with a null root gives a detached view, which callers get through getView and
     * attach themselves.
     */
    public AbstractDashboardWidget(Context context, DashboardWidget parent, int layout_id) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        widgetView = inflater.inflate(layout_id, null);
        parentWidget = parent;

        // The more-button container is optional in a layout; without it usageStatusLabel and
        // usageMoreButton stay null, which is why every status method checks them before use.
        View moreButtonContainer = getView().findViewById(R.id.dashboard_more_button_container);
        if (moreButtonContainer != null) {
            usageStatusLabel = (TextView)moreButtonContainer.findViewById(R.id.dashboard_status_label);
            usageMoreButton = moreButtonContainer.findViewById(R.id.dashboard_more_button);
        }

        widgetIcon = (ImageView)getView().findViewById(R.id.dashboard_icon);
        widgetContainer = getView().findViewById(R.id.dashboard_container);
        widgetLabel = (TextView)getView().findViewById(R.id.dashboard_label);
    }

    /**
     * Order matters: setWidgetStatus must run first, because the branch below reads the flags it
     * has just set.
     */
    public void deflateBundleData(Bundle bundle) {
        setWidgetStatus(bundle);

        // While WidgetsHostActivity.isSwitchingHub is set, even an OK bundle skips setWidgetData;
        // since deviceMissing is false for OK, it falls through to setNotOkWidgetData.
        if (isStatusOK() && !WidgetsHostActivity.isSwitchingHub) {
            setWidgetData(bundle);
            // The widgets-icon flag in IrisCache is written only the first time any widget shows
            // good data.
            if(!IrisCache.isShownWidgetsIcon(context)){
                IrisCache.setWidgetsIcon(context, true);
            }
            
        } else if (isDeviceMissing()) {
            setDeviceMissingWidgetData(bundle);
        } else {
            setNotOkWidgetData(bundle);
        }
        
        
     		// Runs after the status methods, so during a hub upgrade its listener replaces
     		// whatever they attached and any tap on the more button opens the upgrade screen.
     		if(usageMoreButton != null && WidgetsHostActivity.hubUpgradingStatus )  (usageMoreButton).setOnClickListener(new View.OnClickListener(){
  			   public void onClick(View v) {
 		           Intent upgrade = new Intent(context, HubUpgradeUpgrading.class);
 		           context.startActivity(upgrade);
 		    	}
  		  });
    }

    public View getView() {
        return widgetView;
    }

    /**
     * Called only when the status is OK or NO_DATA and no hub switch is under way.
     */
    protected abstract void setWidgetData(Bundle widgetData);
    /**
     * Default no-op hook for NO_DEVICE, NOT_AVAILABLE, NOT_IMPLEMENTED, unknown statuses, a null
     * bundle, and OK during a hub switch.
     */
    protected void setNotOkWidgetData(Bundle widgetData) {
        //do nothing here
    }
    protected void setDeviceMissingWidgetData(Bundle widgetData) {
        //do nothing here
    }
    
    /**
     * Hook for the thermostat widget, called from setWidgetStatus when ClimateWidget.isOn is false
     * and from setDeviceMissingStatus.
     */
    protected void setThermostatMissing() {
    	//do nothing here	
    }
    
    /**
     * Example: a bundle with no status key is treated as NO_DATA, giving statusOk true and the OK
     * styling, whereas a null bundle gives statusOk false and the no-data styling.
     */
    public void setWidgetStatus(Bundle widgetData) {
		// With no bundle both statusOk and deviceMissing are reset.
		if (widgetData == null) {
            statusOk = false;
            deviceMissing = false;
            setNoDataStatus();
            return;
        }

        String status = widgetData.getString("status");
        if (status == null) status = "NO_DATA";

        // Both flags are cleared before classification so values from the previous refresh never
        // carry over.
        statusOk = false;
        deviceMissing = false;

        if ("OK".equals(status)) {
            statusOk = true;
            setStatusOK();
            setIris2StatusOK();
        } else if ("NO_DATA".equals(status)) {
            statusOk = true;
            setStatusOK();
        } else if ("DEVICE_MISSING".equals(status)) {
            deviceMissing = true;
            setDeviceMissingStatus();
        } else if ("NO_DEVICE".equals(status)) {
        	
            // NO_DEVICE, NOT_AVAILABLE and NOT_IMPLEMENTED only restyle and leave both flags
            // false; a status matching no branch also leaves both false and keeps the views'
            // previous styling.
            setNoDeviceStatus();
            
        } 
        else if ("NOT_AVAILABLE".equals(status) ) {
            setNotAvaiableStatus();
        } else if ("NOT_IMPLEMENTED".equals(status) ) {
            setNotImplementedStatus();
        }
        
       
     
       // The shared CameraWidget.camerasMissing flag follows the latest camera refresh: true for
       // DEVICE_MISSING, false for any other status; a null bundle returns earlier and leaves it
       // untouched.
       if ("DEVICE_MISSING".equals(status) && getDeviceName().equals("Camera")) {
             CameraWidget.camerasMissing = true;
         }

      if (getDeviceName().equals("Camera") && !"DEVICE_MISSING".equals(status) ) {
             CameraWidget.camerasMissing = false;
         }
      
      
      	    // The thermostat hook also runs here for any non-null bundle whenever
      	    // ClimateWidget.isOn is false.
      	    if (getWidgetName()!=null && getWidgetName().equals("THERMOSTAT")) {
      	    	
    	    	if(ClimateWidget.isOn == false) {
    	    	setThermostatMissing();
    	    	}
  
      }
}
	
	 public boolean isStatusOK() {
	        return statusOk;
	    }
	 
	    public boolean isDeviceMissing() {
	    	
	        return deviceMissing;
	    }
	
			
    /**
     * Level 0 here versus level 1 in setStatusOK lets a level-aware icon drawable show the missing
     * state.
     */
    protected void setDeviceMissingStatus() {
        if (widgetIcon != null) {
        	widgetIcon.setImageLevel(0);
        }
        if (usageStatusLabel != null) {
            usageStatusLabel.setVisibility(View.VISIBLE);
            usageStatusLabel.setText(R.string.dashboard_status_device_missing);
        }
        setLabelsColor(getLabels(), getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
        if (widgetLabel != null) widgetLabel.setTextColor(getContext().getResources().getColor(R.color.dashboard_disabled_label_color));

        // The more button still navigates to the widget here, unlike NO_DEVICE, where a tap opens
        // a dialog.
        if (getWidgetName() != null && usageMoreButton != null) {
            usageMoreButton.setTag(false);
            usageMoreButton.setOnClickListener(widgetMoreButtonClickListener);
        }
        
        if ("THERMOSTAT".equals(getWidgetName())) {
          setThermostatMissing();
        
        }
        
        // Sets the static CostWidget.costMissing flag when getDeviceName() returns exactly
        // "Electricity Meter Reader".
        if (getDeviceName().equals("Electricity Meter Reader")) {
            CostWidget.costMissing = true;
        }
        
      
    }
    
    
    /**
     * Shows the more-info text, greys the labels and gives the more button a dialog explaining
     * that no such device is fitted.
     */
    protected void setNoDeviceStatus() {
        if (widgetIcon != null) widgetIcon.setImageLevel(0);
        if (usageStatusLabel != null) {
            usageStatusLabel.setVisibility(View.VISIBLE);
            usageStatusLabel.setText(R.string.dashboard_status_more_info);
        }

        
       
        if (usageMoreButton != null && getDeviceName().equals("Camera")){
        	 
      	  	usageMoreButton.setOnClickListener(widgetMoreButtonClickListener);
        }
        
        
        if (usageMoreButton != null  ) {
            usageMoreButton.setTag(false);
            usageMoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					  // The title is the no-device template formatted with getDeviceName(); OK
					  // opens the address in R.string.alertme_website through an ACTION_VIEW
					  // intent, and Cancel only dismisses the dialog.
					  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			            String titleTemplate = getString(R.string.dashboard_widget_no_device_title);
			            String title = String.format(titleTemplate, getDeviceName());
			            builder.setTitle(title);
			            builder.setMessage(getString(R.string.dashboard_widget_no_device_body));

			            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
			                Intent i = new Intent("android.intent.action.VIEW");
			                i.setData(Uri.parse(getString(R.string.alertme_website)));
			                getContext().startActivity(i);
							}
			            });

			    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                     dialog.cancel();
			                }
			            });
			    		
			    		// Cancelable, so the back key also dismisses the dialog without opening
			    		// the site.
			    		builder.setCancelable(true);
			    		builder.show();
					
				}
			});
        	
        }
        
        setLabelsColor(getLabels(), getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
        if (widgetLabel != null) widgetLabel.setTextColor(getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
    }

    /**
     * Used for a null bundle. A view keeps only its latest click listener, so among the blocks
     * below, the last one whose condition holds decides what a tap shows.
     */
    protected void setNoDataStatus() {
        if (usageMoreButton != null) usageMoreButton.setTag(false);
        
        if (widgetIcon != null) widgetIcon.setImageLevel(0);
        if (usageStatusLabel != null) {
            usageStatusLabel.setVisibility(View.VISIBLE);
            usageStatusLabel.setText(R.string.dashboard_status_more_info);
        }
        setLabelsColor(getLabels(), getContext().getResources().getColor(R.color.dashboard_disabled_label_color));

        if (widgetLabel != null) widgetLabel.setTextColor(getContext().getResources().getColor(R.color.dashboard_disabled_label_color));
        
        if (usageMoreButton != null && getDeviceName().equals("Camera")){
        usageMoreButton.setTag(false);
        usageMoreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			          // Unlike the other dialogs, this title is a fixed literal rather than a
			          // resource string.
			          String title = "You are not allowed to access cameras";
			            builder.setTitle(title);
			            builder.setMessage(getString(R.string.dashboard_widget_no_device_body));

			            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
			                Intent i = new Intent("android.intent.action.VIEW");
			                i.setData(Uri.parse(getString(R.string.alertme_website)));
			                getContext().startActivity(i);
							}
			            });

			    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                     dialog.cancel();
			                }
			            });
			    		
			    		builder.setCancelable(true);
			    		builder.show();
					
				}
			});
      
      }
        
        if (usageMoreButton != null) {
            usageMoreButton.setTag(false);
            usageMoreButton.setOnClickListener(new View.OnClickListener() {
            	
            	
				
				@Override
				public void onClick(View arg0) {
					
					  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			          String title = "You are not currently subscribed to Care Service";
			            builder.setTitle(title);
			            builder.setMessage(getString(R.string.dashboard_widget_no_device_body));

			            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
			                Intent i = new Intent("android.intent.action.VIEW");
			                i.setData(Uri.parse(getString(R.string.alertme_website)));
			                getContext().startActivity(i);
							}
			            });

			    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                     dialog.cancel();
			                }
			            });
			    		
			    		builder.setCancelable(true);
			    		builder.show();
					
				}
           });
        }
        
        // For any device name other than "Care Pendant" this block runs last, so a tap shows the
        // no-device dialog titled with that name.
        if(usageMoreButton != null && !getDeviceName().equals("Care Pendant")) {
        usageMoreButton.setTag(false);
        usageMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		            String titleTemplate = getString(R.string.dashboard_widget_no_device_title);
		            String title = String.format(titleTemplate, getDeviceName());
		            builder.setTitle(title);
		            builder.setMessage(getString(R.string.dashboard_widget_no_device_body));

		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		                Intent i = new Intent("android.intent.action.VIEW");
		                i.setData(Uri.parse(getString(R.string.alertme_website)));
		                getContext().startActivity(i);
						}
		            });

		    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                     dialog.cancel();
		                }
		            });
		    		
		    		builder.setCancelable(true);
		    		builder.show();
				
			}
		});
        }
    }

    /**
     * Reuses the device-missing look without setting deviceMissing, so deflateBundleData still
     * routes the bundle to setNotOkWidgetData.
     */
    protected void setNotImplementedStatus() {
        setDeviceMissingStatus();
    }

    /**
     * Starts from the device-missing look and then swaps the status text for the more-info string;
     * on a Care Pendant or Camera tile the more button opens a dialog instead of navigating.
     */
    protected void setNotAvaiableStatus() {
    	setDeviceMissingStatus();
        if (usageStatusLabel != null) {
            usageStatusLabel.setVisibility(View.VISIBLE);
            usageStatusLabel.setText(R.string.dashboard_status_more_info);
        }
        
        if(usageMoreButton != null && getDeviceName().equals("Care Pendant")) {
        usageMoreButton.setTag(false);
        usageMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		            String title = "You are not currently subscribed to Care Service";
		            builder.setTitle(title);
		            builder.setMessage(getString(R.string.dashboard_widget_no_device_body));

		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		                Intent i = new Intent("android.intent.action.VIEW");
		                i.setData(Uri.parse(getString(R.string.alertme_website)));
		                getContext().startActivity(i);
						}
		            });

		    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                     dialog.cancel();
		                }
		            });
		    		
		    		builder.setCancelable(true);
		    		builder.show();
				
			}
		});
        }
        
        if(usageMoreButton != null && getDeviceName().equals("Camera")) {
            usageMoreButton.setTag(false);
            usageMoreButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				
    				  // This dialog has a title and a single OK button that only dismisses it,
    				  // with no message and no link.
    				  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    		            String title = "You do not have access to this feature";
    		            builder.setTitle(title);

    		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    		            	dialog.cancel();
    						}
    		            });
    		    		
    		    		builder.setCancelable(true);
    		    		builder.show();
    				
    			}
    		});
            }
    }
    
    
    /**
     * Hook reached only for the OK status, not for NO_DATA.
     */
    protected void setIris2StatusOK() {
        //do nothing here
    }    
    
    /**
     * Undoes the missing look: the icon goes to level 1, the status text becomes GONE so it takes
     * no space, the labels get their active colours, and the more button switches to this widget.
     */
    protected void setStatusOK() {
        if (getWidgetName() != null && usageMoreButton != null) {
            usageMoreButton.setOnClickListener(widgetMoreButtonClickListener);
        }

        if (widgetIcon != null) widgetIcon.setImageLevel(1);
        if (usageStatusLabel != null) {
            usageStatusLabel.setVisibility(View.GONE);
            usageStatusLabel.setText("");
        }
        setLabelsColor(getLabels(), getContext().getResources().getColor(R.color.text_color_p1));

        if (widgetLabel != null) widgetLabel.setTextColor(getContext().getResources().getColor(R.color.dashboard_label_color));
    }

    public abstract String getOwnBundleKey();
    public abstract String getWidgetName();

    /**
     * data must be non-null; the method returns null when the key is absent, and setWidgetStatus
     * handles such a null as the no-data case if it reaches deflateBundleData.
     */
    public Bundle getOwnBundle(Bundle data) {
        return (data.containsKey(getOwnBundleKey())) ? data.getBundle(getOwnBundleKey()) : null;
    }

    /**
     * Flattens a bundle into "key : value;" pairs and recurses into nested bundles inside
     * brackets. Example: status "OK" and nested a=1 give "status : OK;inner : [a : 1;];". Null
     * values give "key : ;", an empty bundle gives "", and pair order follows keySet iteration.
     */
    public static String serializeBundle(Bundle bundle) {
        String result = "";
        for (String key : bundle.keySet()) {
            String value = "";
            Object o = bundle.get(key);
            if (o != null) {
                if (o instanceof Bundle) {
                    value = "[" + serializeBundle((Bundle)o) + "]";
                } else {
                    value = String.valueOf(o);
                }
            }

            result += key + " : " + value + ";";
        }
        return result;
    }

    public DashboardWidget getParent() {
        return parentWidget;
    }
    public Context getContext() {
        return context;
    }

    public String getString(int id) {
        return getContext().getResources().getString(id);
    }

    /**
     * The "Camera", "Care Pendant" and "Electricity Meter Reader" checks in this class compare
     * against whatever this returns, so a subclass that returns one of those exact strings gets
     * the matching device-specific behaviour.
     */
    protected String getDeviceName() {
        return getString(R.string.dashboard_widget_no_device_device_name_default);
    }

    /**
     * color is passed straight to setTextColor, so it must be a resolved color value, not a
     * resource id. A null or empty array changes nothing.
     */
    protected void setLabelsColor(TextView[] labels, int color) {
        if (labels == null || labels.length <= 0)
            return;

        for (TextView label : labels) {
        	
            if (label != null) label.setTextColor(color);
        }
    }

    /**
     * Empty by default, so setLabelsColor changes nothing unless a subclass returns its own
     * labels.
     */
    protected TextView[] getLabels() {
        return new TextView[0];
    }
}
