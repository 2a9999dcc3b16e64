/*
 * Summarises an irrigation controller's status as one line of text, with an optional title and
 * zone icon. setWidgetData works through a chain of checks in order: missing device, off states,
 * manual control, faulty zones, then the schedule state. For the schedule state it shows the next
 * zone when idle, the current zone when watering, or the hours of rain delay. processZoneList
 * supplies the active zones used for the fault check. IrrigationWidget provides zone parsing and
 * icons.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;
import com.zenmetix.iris.widgets.IrrigationWidget;
import com.zenmetix.iris.widgets.dal.resources.IrrigationResource;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.dal.dao.IAbstractEntity;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;

public class DashboardIrrigationWidget extends AbstractDashboardWidget {

    private TextView irrigationStatusValue;
    private TextView irrigationStatusTitle;

    public DashboardIrrigationWidget(final Context context, final DashboardWidget parent) {
        super(context, parent, R.layout.dashboard_widget_info_irrigation);

        final View view = getView();

        irrigationStatusValue = (TextView) view.findViewById(R.id.dashboard_irrigation_status_value);
        irrigationStatusTitle = (TextView) view.findViewById(R.id.dashboard_irrigation_status_title);
    }

    @Override
    protected void setWidgetData(final Bundle widgetData) {

        // Clears the icon and hides the title on every call, so neither lingers from an earlier
        // state; each branch below overwrites the value text except the unmatched-state case.
        irrigationStatusValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        irrigationStatusTitle.setVisibility(View.GONE);

        final Bundle irrigation = widgetData.getBundle("irrigation");

        // An empty bundle is reported the same way as an absent device.
        if (irrigation.isEmpty()) {
            irrigationStatusValue.setText(R.string.irrigation_status_missing);
        } else {


            // getBoolean defaults to false, so a bundle without presence is also treated as
            // missing.
            final boolean isPresent = irrigation.getBoolean("presence");
            if (!isPresent) {

                irrigationStatusValue.setText(R.string.irrigation_status_missing);

            } else {
                // The status is marked OK only once the device is present.
                setStatusOK();
                final String onOffState = irrigation.getString("onOffState");
                // Matching ignores case, and a null state falls through to the control check.
                if ("off".equalsIgnoreCase(onOffState)) {
                    irrigationStatusValue.setText(R.string.irrigation_status_off);
                } else if ("off_on_wheel".equalsIgnoreCase(onOffState)) {
                    irrigationStatusValue.setText(R.string.irrigation_status_off_on_wheel);
                } else {
                    final String control = irrigation.getString("control");
                    // Any control other than MANUAL, including a missing one, takes the automatic
                    // path.
                    if (!IrrigationWidget.IrrigationControl.MANUAL.name().equals(control)) {
                        List<String> faultyZones = new ArrayList<String>();
                        // Only active zones are checked for faults.
                        for (IAbstractEntity entity : processZoneList(irrigation)) {
                            IrrigationResource.IrrigationZone zone = (IrrigationResource.IrrigationZone) entity;
                            if (IrrigationResource.IrrigationZone.IrrigationZoneStatus.FAULT.equals(zone.getStatus())) {
                                faultyZones.add(zone.getName());
                            }
                        }

                        // Faults take priority: with zones A and B faulty, the text uses "zones "
                        // followed by the names joined by AlertMeTextUtils. The method then
                        // returns before the schedule state is shown.
                        if (faultyZones.size() > 0) {
                            StringBuffer message = new StringBuffer();
                            message.append(faultyZones.size() > 1 ? "zones " : "zone ");
                            message.append(AlertMeTextUtils.stringListToCommaSeparatedString(faultyZones));
                            irrigationStatusValue.setText(getContext().getString(R.string.irrigation_fault, message.toString()));
                            return;
                        }


                        final String state = irrigation.getString("state");
                        irrigationStatusValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                        // state must name an IrrigationStatus constant, because valueOf throws for
                        // a null or unknown name. Statuses without a case leave the value text
                        // from the previous update.
                        switch (IrrigationWidget.IrrigationStatus.valueOf(state)) {

                            case IDLE: {
                                // With no next zone, the value is blanked and the title stays
                                // hidden.
                                final Bundle next = irrigation.getBundle("next");

                                if (next != null) {
                                    final IrrigationResource.IrrigationZone zone = IrrigationWidget.parseZone(next, true);

                                    irrigationStatusTitle.setVisibility(View.VISIBLE);
                                    final Drawable box = IrrigationWidget.getZoneDrawable(getContext(), zone);
                                    irrigationStatusTitle.setText(R.string.irrigation_next_title);
                                    // A leading space is added only when the zone has an icon, so
                                    // the text does not touch the icon.
                                    irrigationStatusValue.setText(
                                            new StringBuilder(box == null ? "" : " ")
                                                    .append(getContext().getString(R.string.irrigation_next_value,
                                                                    zone.getName(),
                                                                    zone.getTime())
                                                    )
                                                    .toString()
                                    );

                                    irrigationStatusValue.setCompoundDrawablesWithIntrinsicBounds(box, null, null, null);

                                } else {
                                    irrigationStatusValue.setText("");
                                }
                                break;
                            }
                            case WATERING: {
                                // The current zone bundle supplies the name and icon of the zone
                                // being watered.
                                final Bundle current = irrigation.getBundle("current");
                                final IrrigationResource.IrrigationZone zone = IrrigationWidget.parseZone(current, true);

                                irrigationStatusTitle.setVisibility(View.VISIBLE);
                                irrigationStatusTitle.setText(R.string.irrigation_now_watering_title);
                                final Drawable box = IrrigationWidget.getZoneDrawable(getContext(), zone);
                                irrigationStatusValue.setText(
                                        new StringBuilder(box == null ? "" : " ")
                                                .append(getContext().getString(R.string.irrigation_now_watering_value, zone.getName()))
                                                .toString()
                                );
                                irrigationStatusValue.setCompoundDrawablesWithIntrinsicBounds(box, null, null, null);
                                break;
                            }
                            case DELAY: {
                                final Bundle current = irrigation.getBundle("current");
                                // delay is in seconds and is rounded to the nearest hour: 5400
                                // gives 1.5 and shows 2, and 1800 gives 0.5 and shows 1.
                                final int hours = Math.round(current.getInt("delay") / 3600f);
                                irrigationStatusValue.setText(getContext().getString(R.string.irrigation_rain_delay_active, hours));
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        irrigationStatusValue.setText(R.string.irrigation_status_manual);
                    }
                }
            }
        }
    }

    /**
     * Parses every entry under zones, passing false as the second argument, and keeps the active
     * ones in key-set order. A missing zones bundle yields an empty list.
     */
    public List<IrrigationResource.IrrigationZone> processZoneList(final Bundle activeCache) {
        final List<IrrigationResource.IrrigationZone> zoneList = new ArrayList<IrrigationResource.IrrigationZone>();
        final Bundle zones = activeCache.getBundle("zones");

        if (zones != null) {
            IrrigationResource.IrrigationZone irrigationZone;

            for (final String key : zones.keySet()) {
                irrigationZone = IrrigationWidget.parseZone(zones.getBundle(key), false);
                if (irrigationZone.isActive()) {
                    zoneList.add(irrigationZone);
                }
            }
        }
        return zoneList;
    }

    @Override
    public String getOwnBundleKey() {
        return "IRRIGATION";
    }

    @Override
    public String getWidgetName() {
        return "IRRIGATION";
    }

}
