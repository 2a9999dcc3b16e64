/*
 * Shows a home's event log as an expandable list: each group row is an activity, and its children
 * are sub-activities fetched only when that group is opened. Top-level rows come from an
 * AsyncQueryHandler query whose row limit and filter depend on premium status and on the
 * full/minimal segmented switch. onQueryComplete hands each result cursor to the adapter and to
 * the Activity's managed-cursor lifecycle. Child cursors are cached per group position in soft
 * references, and they leave Activity management before the adapter closes them. Scrolling near
 * the end runs a GetEventsCommand with an offset, and deflateBundleData clears the loading state
 * when that command answers.
 */
package com.zenmetix.iris.widgets.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.GetEventsCommand;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.utils.HandyUtils;
import uk.co.galdanor.alertme.utils.SystemVersionUtils;

public class EventsWidget extends AlertMeWidget {

    private static final int EVENTS_UPDATE_INTERVAL = 1000 * 6;
    /**
     * Row limit applied to the activities query for premium users.
     */
    private static final int MAX_EVENTS = 500000;
    /**
     * Row limit for non-premium users, who therefore see at most three activities together with
     * the upgrade message.
     */
    private static final int MAX_BASIC_USER_EVENTS = 3;
    /**
     * Command id for load-more requests; deflateBundleData matches on it to end the loading state.
     */
    private static final int REQUEST_LOAD_MORE_EVENTS = 1;

    /**
     * Query tokens for EventsLoader; onQueryComplete tells the replies apart by them.
     */
    private static final int LOAD_ACTIVITIES = 0;
    private static final int LOAD_SUBACTIVITIES = 1;

    private ExpandableListView eventsList;
    private TextView eventsUpgradeMessage;
    private TextView loadMoreMessage;
    private TextView emptyList;

    /**
     * Read on attach, on switch changes and in onScroll for premium and test-drive status.
     */
    private UserManager userManager;
    private EventsLoader eventsLoader;
    private EventsTreeAdapter eventsAdapter;
    private EndlessScrollListener endlessScrollListener;

    private Activity activity;
    /**
     * Observers registered on child cursors before Gingerbread, kept so each can be unregistered
     * when its cursor is replaced.
     */
    private HashMap<Cursor, DataSetObserver> cursorObserversMap = new HashMap<Cursor, DataSetObserver>();
    /**
     * Row count of the last load-more reply, -1 until one arrives; onScroll reads it for
     * test-drive users.
     */
    private int lastLoadMoreCount = -1;
    private SegmentedRadioGroup fullView;

    public EventsWidget(Context context, String name, String id) {
        super(context, R.layout.widget_events, name, id);

        // The widget's context must be an Activity, because result cursors are handed to its
        // managed-cursor lifecycle.
        activity = (Activity) getContext();
        userManager = AlertMeApplication.getApplication(getContext())
                .getUserManager();

        eventsLoader = new EventsLoader(context.getContentResolver());
        // Starts with no group cursor; the first LOAD_ACTIVITIES reply supplies one through
        // changeCursor.
        eventsAdapter = new EventsTreeAdapter(null, context);
        // Clicks on a row's expand button arrive here and toggle that group open or closed.
        eventsAdapter.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public void onGroupClick(int groupPosition) {
                if (eventsList.isGroupExpanded(groupPosition)) {
                    eventsList.collapseGroup(groupPosition);
                } else {
                    eventsList.expandGroup(groupPosition);
                }
            }
        });

        // Asks for more events once the last visible row is within five rows of the end of the
        // list.
        endlessScrollListener = new EndlessScrollListener(5, new Runnable() {
            @Override
            public void run() {
                loadMoreEvents();
            }
        });

        // eventsList and emptyList are assigned in onViewCreated, so that method has to have run
        // before these lines or they are null.
        eventsList.setOnScrollListener(endlessScrollListener);
        eventsList.setAdapter(eventsAdapter);
        eventsList.setEmptyView(emptyList);
        emptyList.setText("No recent log entries");
        // Transparent drawables hide the dividers and the default group indicator, since each row
        // carries its own expand button.
        eventsList.setDivider(new ColorDrawable(0));
        eventsList.setChildDivider(new ColorDrawable(0));
        eventsList.setGroupIndicator(new ColorDrawable(0));

        // Initial fetch with IS_WIPE set, issued under the LOAD_ACTIVITIES id.
        Bundle parameters = new Bundle();
        parameters.putBoolean("IS_WIPE", true);
        executeCommand(GetEventsCommand.class, LOAD_ACTIVITIES, parameters);
    }

    @Override
    protected void deflateBundleData(Bundle data, int commandId) {
        super.deflateBundleData(data, commandId);
        // Only a load-more reply ends the loading state; ROWS_COUNT feeds the short-page check in
        // onScroll.
        if (commandId == REQUEST_LOAD_MORE_EVENTS) {
            endlessScrollListener.isLoading = false;
            loadMoreMessage.setVisibility(View.GONE);
            lastLoadMoreCount = data.getInt("ROWS_COUNT");
        }
    }

    @Override
    protected View getInfoDialogContentLayout() {
        return getInfoDialogDefault(getContext().getResources().getString(R.string.widget_events_info));
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // Queries again on every attach so the list matches the current premium status and switch
        // position.
        loadActivities(getContext(), userManager.isPremium(), fullView.getCheckedRadioButtonId() == R.id.segment_button_full);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPremiumStatusUpdate(boolean isPremium) {
        // A premium change alters both the row limit and the upgrade message, so the list is
        // queried again.
        loadActivities(getContext(), isPremium, fullView.getCheckedRadioButtonId() == R.id.segment_button_full);
    }

    protected void loadActivities(Context context, boolean isPremium, boolean full) {
        // Premium users get up to 500000 rows, others 3. In the minimal view the selection is
        // activities.is_minimal = 1 AND activities.loaded_in_care = 0; in the full view it is only
        // activities.loaded_in_care = 0. The Boolean cookie tells onQueryComplete whether to show
        // the upgrade message.
        Uri uri = AlertMeSchema.limitUri(context,
                "activities/activities_with_sub_count", isPremium ? MAX_EVENTS : MAX_BASIC_USER_EVENTS);
        eventsLoader.startQuery(LOAD_ACTIVITIES, isPremium, uri, null,
                (full ? "" : "activities.is_minimal = 1 AND ") + "activities" + "." + "loaded_in_care" + " = 0", null, null);
    }

    protected void loadSubActivities(Context context, int position, long id,
                                     String[] subActivities) {
        // A null type list leaves the selection null, so every sub-activity of the group is
        // returned; otherwise the types are restricted through an IN clause.
        String selection = subActivities == null ? null : "type" + " IN " + HandyUtils.stringArrayToSQLINClause(subActivities);
        Uri uri = AlertMeSchema.contentUriWithId(getContext(),
                "activities/subactivities", id);
        // The group position travels as the cookie so the reply can be attached to the right
        // group.
        eventsLoader.startQuery(LOAD_SUBACTIVITIES, position, uri, null,
                selection, null, null);
    }

    @Override
    protected void onViewCreated(View view) {
        emptyList = (TextView) view.findViewById(R.id.emptyList);
        loadMoreMessage = (TextView) view
                .findViewById(R.id.widget_events_loading_message);
        eventsList = (ExpandableListView) view
                .findViewById(R.id.widget_events_list);

        eventsUpgradeMessage = (TextView) view.findViewById(R.id.widget_events_upgrade_message);
        fullView = (SegmentedRadioGroup) view.findViewById(R.id.events_full_segmented);
        // Switching between the full and minimal views reloads the top-level rows with the new
        // filter.
        fullView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadActivities(getContext(), userManager.isPremium(), checkedId == R.id.segment_button_full);
            }
        });
    }

    @Override
    protected void registerCommands() {
        // Registers GetEventsCommand under id 0, the same value as LOAD_ACTIVITIES used by the
        // constructor's initial fetch.
        registerBootstrapCommand(GetEventsCommand.class, 0, new Bundle());
    }

    protected void loadMoreEvents() {
        Bundle parameters = new Bundle();
        // The offset flag and load_more_action mark this as a continuation request, answered
        // through deflateBundleData under REQUEST_LOAD_MORE_EVENTS.
        parameters.putBoolean(GetEventsCommand.EXTRA_WITH_OFFSET, true);
        parameters.putBoolean("load_more_action", true);
        executeCommand(GetEventsCommand.class, REQUEST_LOAD_MORE_EVENTS,
                parameters);
    }

    @Override
    public void onFocus() {
        // Reschedule the periodic update to fire shortly
        mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
        // Later runs use a 120000 ms, two-minute interval, while the next run is posted only 500
        // ms out.
        mUpdateInterval = 120000;
        mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 500L);
    }

    /**
     * View references for one group row, stored as the row's tag by newGroupView so bindGroupView
     * can skip repeated lookups.
     */
    private class Holder {
        TextView date;
        TextView time;
        TextView type;
        TextView description;
        ImageView expandButton;
    }

    private class EventsTreeAdapter extends CursorTreeAdapter {

        private OnGroupClickListener onGroupClickListener;

        /**
         * Child cursors by group position. Soft references let memory pressure drop an entry,
         * after which the children are queried again on the next expand.
         */
        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, SoftReference<Cursor>> cursorCache = new HashMap<Integer, SoftReference<Cursor>>();

        public EventsTreeAdapter(Cursor cursor, Context context) {
            super(cursor, context);
        }

        public void setOnGroupClickListener(OnGroupClickListener listener) {
            onGroupClickListener = listener;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor,
                                     boolean isLastChild) {
            TextView description = (TextView) view;
            String type = cursor
                    .getString(cursor
                            .getColumnIndex("type"));
            String desc = cursor
                    .getString(cursor
                            .getColumnIndex("description"));
            description.setText(desc);
            // Only the last child of a group gets bottom padding, which separates the group from
            // the next one. Other children are reset to zero because views are recycled.
            if (isLastChild) {
                description
                        .setPadding(
                                0,
                                0,
                                0,
                                getContext()
                                        .getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.event_subitem_padding));
            } else {
                description.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor,
                                     boolean isExpanded) {
            Holder holder = (Holder) view.getTag();
            holder.date.setText(cursor.getString(cursor
                    .getColumnIndex("date")));
            holder.time.setText(cursor.getString(cursor
                    .getColumnIndex("time")));
            String type = cursor.getString(cursor
                    .getColumnIndex("type"));
            String description = cursor.getString(cursor
                    .getColumnIndex("description"));
            // An empty or null description hides its view rather than leaving a blank line.
            if (TextUtils.isEmpty(description)) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(description);
            }
            // The last column holds the sub-activity count
            boolean canExpand = cursor.getColumnCount() > 0 ? cursor
                    .getInt(cursor.getColumnCount() - 1) > 0 : false;
            // A count above zero, for example 2, shows the expand button; a zero count or a cursor
            // with no columns hides it.
            holder.expandButton.setVisibility(canExpand ? View.VISIBLE
                    : View.GONE);
            // The group's position is stored on the button so its click handler knows which group
            // to toggle.
            holder.expandButton.setTag(Integer.valueOf(cursor.getPosition()));
            if (isExpanded) {
                holder.expandButton
                        .setImageResource(R.drawable.button_minus_selector);
            } else {
                holder.expandButton
                        .setImageResource(R.drawable.button_plus_selector);
            }

            // The shared static flag turns true once any expanded group is bound; no branch here
            // sets it back to false.
            if (!isExpanded && !WidgetsHostActivity.isEventslistExpand) {
                WidgetsHostActivity.isEventslistExpand = false;
            } else if (isExpanded && !WidgetsHostActivity.isEventslistExpand) {
                WidgetsHostActivity.isEventslistExpand = true;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Returns the cached child cursor for a group, or null if none was set or it was
         * reclaimed. Unlike the other overload, it does not check whether the cursor is closed and
         * never starts a query.
         */
        public Cursor getChildrenCursor(int groupPosition) {
            SoftReference<Cursor> cursorClone = cursorCache.get(groupPosition);
            if (cursorClone != null) {
                Cursor cursor = cursorClone.get();
                if (cursor != null) {
                    return cursor;
                }
            }
            return null;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // A cached cursor that is still open is reused; otherwise sub-activities are queried,
            // taking the group cursor's first column as the activity id.
            int position = groupCursor.getPosition();
            SoftReference<Cursor> cursorClone = cursorCache.get(position);
            if (cursorClone != null) {
                Cursor cursor = cursorClone.get();
                if (cursor != null && !cursor.isClosed()) {
                    return cursor;
                }
            }

            String type = groupCursor.getString(groupCursor
                    .getColumnIndex("type"));
            String[] subActivities = null;

            // Children are delivered asynchronously via setChildrenCursor
            loadSubActivities(getContext(), position,
                    groupCursor.getLong(0), subActivities);
            return null;
        }

        @Override
        public void setChildrenCursor(int groupPosition, Cursor childrenCursor) {
            // Caching before the super call lets getChildrenCursor(int) find this cursor when the
            // group later collapses.
            cursorCache.put(groupPosition,
                    new SoftReference<Cursor>(childrenCursor));
            super.setChildrenCursor(groupPosition, childrenCursor);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            // The adapter closes the child cursor, so the Activity stops managing it first.
            Cursor child = getChildrenCursor(groupPosition);
            if (child != null) {
                activity.stopManagingCursor(child);
            }
            // Dropping the entry forces a fresh query the next time the group expands.
            cursorCache.remove(groupPosition);
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void notifyDataSetChanged(boolean releaseCursors) {
            // Releasing closes the children's cursors, for a refreshed group cursor as well.
            if (releaseCursors) {
                stopManagingChildren();
            }
            super.notifyDataSetChanged(releaseCursors);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Replacing the group cursor invalidates every group position, so all children are
            // released and the cache is emptied.
            stopManagingChildren();
            super.changeCursor(cursor);
        }

        /** The adapter closes the children's cursors, so the Activity stops managing them first. */
        private void stopManagingChildren() {
            for (SoftReference<Cursor> ref : cursorCache.values()) {
                Cursor child = ref.get();
                if (child != null) {
                    activity.stopManagingCursor(child);
                }
            }
            cursorCache.clear();
        }

        @Override
        protected View newChildView(Context context, Cursor cursor,
                                    boolean isLastChild, ViewGroup parent) {
            return View.inflate(context, R.layout.events_subitem, null);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor,
                                    boolean isExpanded, ViewGroup parent) {
            View v = View.inflate(context, R.layout.events_item, null);
            Holder holder = new Holder();
            holder.date = (TextView) v.findViewById(R.id.event_date);
            holder.time = (TextView) v.findViewById(R.id.event_time);
            holder.type = (TextView) v.findViewById(R.id.event_type);
            holder.description = (TextView) v
                    .findViewById(R.id.event_description);
            holder.expandButton = (ImageView) v
                    .findViewById(R.id.expand_button);
            holder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is set by bindGroupView; a click before the first bind finds null
                    // and is ignored.
                    Integer groupPosition = (Integer) view.getTag();
                    if (groupPosition != null) {
                        if (onGroupClickListener != null) {
                            onGroupClickListener.onGroupClick(groupPosition
                                    .intValue());
                        }
                    }
                }
            });
            v.setTag(holder);
            return v;
        }

    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * Rows left before the end that trigger loading; the two-argument constructor overrides
         * it.
         */
        private int visibleThreshold = 5;
        public boolean isLoading = false;
        public long lastAttempt;
        /**
         * After 10000 ms a request still marked as loading counts as lost, and the next scroll may
         * retry it.
         */
        private static final int TIMEOUT = 10000;
        /**
         * Does nothing, so the no-argument constructor yields a listener that never loads.
         */
        private Runnable loadMore = new Runnable() {
            @Override
            public void run() {
            }
        };

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold, Runnable loadMore) {
            this.visibleThreshold = visibleThreshold;
            this.loadMore = loadMore;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // Test-drive users stop paging once a reply brought between 1 and 24 rows, less than a
            // page of 25. A value of -1 (no reply yet) or 0 does not stop it.
            if (userManager.isTestDrive()) {
                if (lastLoadMoreCount < 25 && lastLoadMoreCount > 0) //got less than full page
                    return;
            }
            if (isLoading && System.currentTimeMillis() - lastAttempt <= TIMEOUT)
                return;

            // With 100 rows, 10 visible and a threshold of 5, loading starts when the first
            // visible row reaches 85, because 90 <= 85 + 5.
            if (totalItemCount - visibleItemCount <= firstVisibleItem
                    + visibleThreshold) {
                loadMore.run();
                // Marks the request as pending; deflateBundleData clears it, or the timeout lets a
                // later scroll retry.
                isLoading = true;
                lastAttempt = System.currentTimeMillis();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private class EventsLoader extends AsyncQueryHandler {

        public EventsLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // LOAD_ACTIVITIES carries a Boolean cookie and LOAD_SUBACTIVITIES an Integer cookie,
            // matching the startQuery calls.
            if (token == LOAD_ACTIVITIES) {
                boolean isPremium = (Boolean) cookie;
                // Only the new group cursor stays under Activity management. The adapter's
                // changeCursor then releases the children and closes the old group cursor.
                Cursor prevCursor = eventsAdapter.getCursor();
                if (prevCursor != null) {
                    activity.stopManagingCursor(prevCursor);
                }
                activity.startManagingCursor(cursor);
                eventsAdapter.changeCursor(cursor);

                // Non-premium users see the upgrade message under their shortened list.
                eventsUpgradeMessage.setVisibility(isPremium ? View.GONE
                        : View.VISIBLE);

            } else if (token == LOAD_SUBACTIVITIES) {
                int pos = (Integer) cookie;
                // A group collapsed while its sub-events loaded has no place left for them.
                if (!eventsList.isGroupExpanded(pos)) {
                    cursor.close();
                    return;
                }
                // A replaced child cursor leaves Activity management and, before Gingerbread, also
                // loses its requery observer.
                Cursor prevCursor = eventsAdapter.getChildrenCursor(pos);
                if (prevCursor != null) {
                    activity.stopManagingCursor(prevCursor);
                    if (SystemVersionUtils.isVersionOlder(Build.VERSION_CODES.GINGERBREAD)) {
                        DataSetObserver dataSetObserver = cursorObserversMap
                                .get(prevCursor);
                        cursorObserversMap.remove(prevCursor);
                        if (dataSetObserver != null) {
                            prevCursor.unregisterDataSetObserver(dataSetObserver);
                        }
                    }
                }
                activity.startManagingCursor(cursor);
                // Before Gingerbread, an invalidated child cursor is requeried through this
                // observer; the map keeps the observer so it can be unregistered later.
                if (SystemVersionUtils.isVersionOlder(Build.VERSION_CODES.GINGERBREAD)) {
                    DataSetObserver dataSetObserver = new DataSetObserver() {
                        @Override
                        public void onInvalidated() {
                            super.onInvalidated();
                            cursor.requery();
                        }
                    };
                    cursorObserversMap.put(cursor, dataSetObserver);
                    cursor.registerDataSetObserver(dataSetObserver);
                }
                // Caching happens inside setChildrenCursor, so a later collapse can stop managing
                // this cursor.
                eventsAdapter.setChildrenCursor(pos, cursor);
            } else {
                // A reply with an unknown token is closed so its cursor does not leak.
                cursor.close();
            }
        }
    }

    /**
     * Lets the adapter hand expand-button clicks back to the widget, which owns the list.
     */
    public interface OnGroupClickListener {
        void onGroupClick(int groupPosition);
    }

}
