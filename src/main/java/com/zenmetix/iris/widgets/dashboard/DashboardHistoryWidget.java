/*
 * Shows up to three recent activity-log events in fixed rows and mirrors them into IrisCache, so
 * the rows can be refilled when the widget is built again. The constructor fills each row from the
 * cache through setCacheEventData. setWidgetData reads event bundles stored under the keys "0",
 * "1" and so on, and parseEvent turns each into an EventDAO. setEventData then writes each event
 * to its row and to the matching cache slot. A missing status, or the NO_DATA status, is shown as
 * OK.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import java.util.ArrayList;

import uk.co.galdanor.alertme.utils.IrisCache;

public class DashboardHistoryWidget extends AbstractDashboardWidget {

    /**
     * Holds the event rows, which are addressed by child index 0 to 2, so the layout needs at
     * least three children.
     */
    private ViewGroup eventsItemsContainer;

    public DashboardHistoryWidget(final Context context, final DashboardWidget parent) {
        super(context, parent, R.layout.dashboard_widget_info_events);
        eventsItemsContainer = (ViewGroup) getView().findViewById(R.id.dashboard_events_items_container);
        // Switches the inherited icon to image level 1 when the cache says widget icons are shown.
        if (IrisCache.isShownWidgetsIcon(context)) {
            widgetIcon.setImageLevel(1);
        }

        // update the UI with values from cache
        for (int i = 0; i < 3; i++) {
            // Rows are filled from the cache at construction, so the last stored events appear
            // before any fresh data is applied.
            View eventContainer = eventsItemsContainer.getChildAt(i);
            setCacheEventData(eventContainer, i);
        }
    }

    /**
     * Writes one event to its row, then stores it in the cache slot for the same index, which is
     * the slot setCacheEventData reads back; an index outside 0 to 2 updates the row but no cache
     * slot.
     */
    private void setEventData(View container, EventDAO data, int i) {
        if (data != null) {
            final TextView date = (TextView) container.findViewById(R.id.dashboard_event_item_date);
            date.setText(data.date);
            final TextView timestamp = (TextView) container.findViewById(R.id.dashboard_event_item_time);
            timestamp.setText(data.time);
            final TextView title = (TextView) container.findViewById(R.id.dashboard_event_item_description);
            title.setText(data.title);
        }
        if (i == 0) {
            IrisCache.setDashboardHistoryDate1(context, data.date);
            IrisCache.setDashboardHistoryTime1(context, data.time);
            IrisCache.setDashboardHistoryTitle1(context, data.title);
        } else if (i == 1) {
            IrisCache.setDashboardHistoryDate2(context, data.date);
            IrisCache.setDashboardHistoryTime2(context, data.time);
            IrisCache.setDashboardHistoryTitle2(context, data.title);
        } else if (i == 2) {
            IrisCache.setDashboardHistoryDate3(context, data.date);
            IrisCache.setDashboardHistoryTime3(context, data.time);
            IrisCache.setDashboardHistoryTitle3(context, data.title);
        }
    }

    // fill the event row at the given index with the cached values
    private void setCacheEventData(View container, int i) {

        // The index selects the cache slot, and any other index leaves these three views
        // unchanged.
        final TextView date = (TextView) container.findViewById(R.id.dashboard_event_item_date);
        final TextView timestamp = (TextView) container.findViewById(R.id.dashboard_event_item_time);
        final TextView title = (TextView) container.findViewById(R.id.dashboard_event_item_description);
        if (i == 0) {
            date.setText(IrisCache.getDashboardHistoryDate1(context));
            timestamp.setText(IrisCache.getDashboardHistoryTime1(context));
            title.setText(IrisCache.getDashboardHistoryTitle1(context));
        } else if (i == 1) {
            date.setText(IrisCache.getDashboardHistoryDate2(context));
            timestamp.setText(IrisCache.getDashboardHistoryTime2(context));
            title.setText(IrisCache.getDashboardHistoryTitle2(context));
        } else if (i == 2) {
            date.setText(IrisCache.getDashboardHistoryDate3(context));
            timestamp.setText(IrisCache.getDashboardHistoryTime3(context));
            title.setText(IrisCache.getDashboardHistoryTitle3(context));
        }
    }

    /**
     * The bundle key "description" feeds the title, and type is not filled; a new object is
     * returned on each call.
     */
    private EventDAO parseEvent(Bundle eventBundle) {
        EventDAO event = new EventDAO();
        event.title = eventBundle.getString("description");
        event.date = eventBundle.getString("date");
        event.time = eventBundle.getString("time");
        return event;
    }

    /**
     * A missing bundle, a missing status and NO_DATA are all shown as OK; only other statuses
     * reach the base handling.
     */
    @Override
    public void setWidgetStatus(Bundle widgetData) {
        if (widgetData == null) {
            statusOk = true;
            setStatusOK();
        } else {
            final String widgetStatus = widgetData.getString("status");
            if (widgetStatus == null || "NO_DATA".equals(widgetStatus)) {
                statusOk = true;
                setStatusOK();
            } else {
                super.setWidgetStatus(widgetData);
            }
        }
    }

    @Override
    protected void setWidgetData(final Bundle bundle) {
        // A null bundle or a missing activityLog leaves every row as it was.
        if (bundle != null) {
            final Bundle data = bundle.getBundle("activityLog");
            if (data != null) {
                // Caps the count at three, so five keys give 3 and two keys give 2; in the second
                // case row 2 keeps its earlier text. Entries are looked up by index strings, not
                // by walking the key set.
                int size = Math.min(data.keySet().size(), 3);
                EventDAO parseEvent;
                final ArrayList<EventDAO> daos = new ArrayList<EventDAO>(size);

                for (int i = 0; i < size; ++i) {
                    final Bundle event = data.getBundle(String.valueOf(i));
                    parseEvent = parseEvent(event);
                    // parseEvent returns a new object for every bundle, so daos gets one entry per
                    // index read.
                    if (parseEvent != null) {
                        daos.add(parseEvent);
                    }
                }
                size = daos.size();
                // The list position equals both the row index and the cache slot, so event 0 fills
                // the top row.
                for (int i = 0; i < size; ++i) {
                    View eventContainer = eventsItemsContainer.getChildAt(i);
                    setEventData(eventContainer, daos.get(i), i);
                }
            }
        }
    }

    @Override
    public String getOwnBundleKey() {
        return "LOG";
    }

    @Override
    public String getWidgetName() {
        return "LOG";
    }

    /**
     * Plain holder for one event; type is not set anywhere in this class.
     */
    public class EventDAO {
        public String type;
        public String title;
        public String date;
        public String time;
    }
}
