/*
 * Drives the Care widget view. Cached or polled care bundles arrive in deflateBundleData, and
 * updateWidget then picks one of three modes, sets the toggle and rebuilds the slider timeline.
 * Outside alarm mode it also starts an async query whose cursor fills the history list. User input
 * flows the other way: the toggle sends CarePutCommand and the cancel button sends an alarm clear
 * command. onViewCreated must run before any bundle is applied, because setMode and updateWidget
 * use the views it looks up.
 */
package com.zenmetix.iris.widgets;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.util.OnSeekBarChangeDefaultListener;
import com.zenmetix.iris.widgets.view.CareSlider;
import com.zenmetix.iris.widgets.view.CareTimeStripe;

import java.lang.ref.WeakReference;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.CareWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.AlarmWidgetClearCommand;
import uk.co.galdanor.alertme.dal.command.put.CarePutCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CareResource;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 * Main view of the Care widget.
 * Consists of care slider, history and toggle with three states: "Care On", "Care Off" and "Care Alarm!"
 */
public class CareWidget extends AlertMeWidget {
  /**
   * Caps the history list at three activity rows through the query's URI limit.
   */
  private static final int EVENTS_COUNT = 3;
  private static final int LOAD_EVENTS_TOKEN = 0;

	private CareSlider careSlider;
	private CareTimeStripe careStripe;
	private SeekBar careToggle;
	private TextView movementLabel;
	private ImageView careStateIcon;
	private LinearLayout historyContainer;
	private LinearLayout historyList;
	private Button careAlarmButton;

	private TextView textTriggered;
	private ViewGroup careToggleContainer;
  /**
   * Created in the constructor, so it exists before loadActivities can start a query.
   */
  private CareEventsLoader loader;

	private static final int CARE_GENERIC_REQUEST = 1;
	private static final int CARE_WIDGET_UPDATE_PERIOD = 10 * 1000; // 10 sec

	private static final int MODE_ON = 0;
	private static final int MODE_OFF = 1;
	private static final int MODE_ALARM = 2;

	public CareWidget(Context context, String clazz, String name) {
		super(context, R.layout.widget_care, clazz, name);
    loader = new CareEventsLoader(context.getContentResolver(), this);
	}

  @Override
  protected View getInfoDialogContentLayout()
  {
    String htmlString = getContext().getResources().getString(R.string.care_help);
    TextView widgetInfoText = new TextView(getContext());
    widgetInfoText.setText(Html.fromHtml(htmlString), TextView.BufferType.SPANNABLE);
    return widgetInfoText;
  }

  public void updateEventsList(Cursor c)
  {
    // Old rows are dropped first, so each query result fully replaces the list rather than
    // appending to it.
    historyList.removeAllViews();
    while (c.moveToNext()) {
      LinearLayout historyItem = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dashboard_events_item, null);
      TextView itemDate = ((TextView) historyItem.findViewById(R.id.dashboard_event_item_date));
      TextView itemTime = (TextView) historyItem.findViewById(R.id.dashboard_event_item_time);
      TextView itemDescription = (TextView) historyItem.findViewById(R.id.dashboard_event_item_description);
      itemDate.setText(c.getString(c.getColumnIndex("date")));
      itemTime.setText(c.getString(c.getColumnIndex("time")));
      itemDescription.setText(c.getString(c.getColumnIndex("description")));
      historyList.addView(historyItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    // The list takes ownership of the cursor and closes it after reading every row.
    c.close();
  }

	@Override
	protected Bundle getCachedFieldsData()
	{
    // Restores state saved under the "care_widget_cache" key.
    return WidgetCacheManager.loadWidgetCache(getContext(), "care_widget_cache");
	}

	private void setMode(int mode)
	{
		switch (mode)
		{
			case MODE_ON:
				careStateIcon.setImageResource(R.drawable.care_on);
				textTriggered.setVisibility(View.GONE);
				historyContainer.setVisibility(View.VISIBLE);
				careToggleContainer.setVisibility(View.VISIBLE);
				careAlarmButton.setVisibility(View.GONE);
				break;
			// Off mode currently looks the same as on mode; only the toggle position, set
			// elsewhere, tells them apart.
			case MODE_OFF:
				careStateIcon.setImageResource(R.drawable.care_on);
				textTriggered.setVisibility(View.GONE);
				historyContainer.setVisibility(View.VISIBLE);
				careToggleContainer.setVisibility(View.VISIBLE);
				careAlarmButton.setVisibility(View.GONE);
				break;
			// Alarm mode hides the history and toggle and shows the triggered text and the cancel
			// button instead.
			case MODE_ALARM:
				careStateIcon.setImageResource(R.drawable.care_icon_ringing);
				textTriggered.setVisibility(View.VISIBLE);
				historyContainer.setVisibility(View.GONE);
				careToggleContainer.setVisibility(View.GONE);
				careAlarmButton.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	protected void onViewCreated(View view)
	{
		movementLabel = (TextView) view.findViewById(R.id.care_movement_label);
		careStateIcon = (ImageView) view.findViewById(R.id.care_state_icon);
		careSlider = (CareSlider) view.findViewById(R.id.care_slider);
		textTriggered = (TextView) view.findViewById(R.id.care_text_triggered);
		historyContainer = (LinearLayout) view.findViewById(R.id.care_history_container);
		historyList = (LinearLayout) view.findViewById(R.id.care_history_list);
		careToggleContainer = (ViewGroup) view.findViewById(R.id.care_toggle_container);
		careAlarmButton = (Button) view.findViewById(R.id.care_cancel_alarm);
		// The cancel button sends the alarm clear request; the mode only changes when a later
		// bundle reports the alarm as no longer active.
		careAlarmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearState();
			}
		});
		careStripe = (CareTimeStripe) view.findViewById(R.id.time_strip);
		careToggle = (SeekBar) view.findViewById(R.id.care_toggle);

		// The slider must be linked to the stripe before updateDate, so the stripe gets the
		// initial time.
		careSlider.setCareStripe(careStripe);
		// set default time
		careSlider.updateDate();

		// Starts in on mode until the first cached or polled bundle sets the real mode.
		setMode(MODE_ON);

		if (readOnly())
		{
			// Consuming every touch (returning true) stops the seek bar from moving and shows a
			// toast instead.
			careToggle.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					showReadOnlyToast();
					return true;
				}
			});
		} else
		{
			careToggle.setOnSeekBarChangeListener(new OnSeekBarChangeDefaultListener()
			{
				@Override
				public void onUserChangedProgress(int progress)
				{
					// Progress 0 means care enabled; any other position the user leaves it at
					// disables it.
					enableCareWidget(progress == 0);
				}
			});
		}
	}

	@Override
	protected void registerCommands()
	{
		// Both the periodic poll every 10 seconds and the bootstrap call use CARE_GENERIC_REQUEST,
		// the only id deflateBundleData handles.
		registerCommand(CareWidgetCommand.class, CARE_WIDGET_UPDATE_PERIOD, false, new Bundle(), CARE_GENERIC_REQUEST);
		this.registerBootstrapCommand(CareWidgetCommand.class, CARE_GENERIC_REQUEST, new Bundle());
	}

	@Override
	protected void deflateBundleData(Bundle cachedState, int requestId)
	{
		switch (requestId)
		{
			case CARE_GENERIC_REQUEST:
				// Null or empty bundles are ignored, so the widget keeps whatever it last showed.
				if (cachedState != null && !cachedState.isEmpty())
				{
					updateWidget(cachedState);
				}
				break;
		}

	}

	private void updateWidget(Bundle cachedState)
	{
		boolean alarmed = cachedState.getBoolean(CareResource.Properties.ALARMED);
		boolean alertsEnabled = cachedState.getBoolean(CareResource.Properties.ALERTS_ENABLED);

    int mode;
		// Alarmed takes precedence: a bundle with both flags set still shows alarm mode.
		if (alarmed)
    {
      mode = MODE_ALARM;
    } else if (alertsEnabled)
    {
      mode = MODE_ON;
    } else
    {
      mode = MODE_OFF;
    }

		if (mode == MODE_ALARM)
		{
			textTriggered.setText(cachedState.getString("lastTriggered"));
		}

		setMode(mode);

		// update toggle state
		careToggle.setProgress(alertsEnabled ? 0 : careToggle.getMax());

		//update time stripe
		long time = cachedState.getLong(CareResource.Properties.TIMELINE + "." + CareResource.Properties.END);
		// The timeline end arrives in seconds and is scaled to milliseconds, e.g. 60 becomes
		// 60000.
		careSlider.updateDate(time * 1000l);

		// The active count and indexed keys come from HandyUtils, and the timeline is emptied
		// first so entries are not duplicated across updates.
		int activeTimelineCount = cachedState.getInt(HandyUtils.getCount("active"));
		careSlider.cleanTimeline();
		for (int i = 0; i < activeTimelineCount; i++)
		{
			String timeline = cachedState.getString(HandyUtils.getArrayItemByIndex("active", i));
			// Each active entry must hold two comma-separated longs; for example, "100,250" adds
			// an entry from 100 to 250.
			String[] props = timeline.split(",");
			careSlider.addEntry(Long.valueOf(props[0]), Long.valueOf(props[1]));
		}
		careSlider.invalidate();

    // History is only reloaded when it is visible, since alarm mode hides it.
    if (mode != MODE_ALARM)
    {
      loadActivities();
    }
	}

	private void clearState()
	{
		Bundle requestData = new Bundle();
		// The same value 242 is stored under the mode key and also passed as the request id.
		requestData.putInt("AlarmResource.MODE", 242);
		requestData.putString("alarmType", "Care");
		executeCommand(AlarmWidgetClearCommand.class, 242, requestData);
	}

	protected void enableCareWidget(boolean enable)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("enabled", enable);
		// The mode is set locally right after sending, so the UI does not wait for the next poll
		// to reflect the change.
		executeInteractiveCommand(CarePutCommand.class, 0, bundle);
		// Update UI immediately
		setMode(enable ? MODE_ON : MODE_OFF);

		EasyTracker.getTracker().sendEvent("care", "change_mode", (enable ? "Enabled" : "Disabled"), 1L);
	}

  protected void loadActivities()
  {
    // Asks for at most EVENTS_COUNT activities flagged as loaded in care; the cursor comes back
    // through CareEventsLoader.onQueryComplete.
    loader.startQuery(LOAD_EVENTS_TOKEN,
      null,
      AlertMeSchema.limitUri(getContext(), "activities/activities_with_sub_count", EVENTS_COUNT),
      null,
      "activities.loaded_in_care = 1",
      null,
      null);
  }

  /**
   * Holds the widget only weakly, so a pending query does not keep a discarded widget alive.
   */
  private static class CareEventsLoader extends AsyncQueryHandler {
    private WeakReference<CareWidget> contextRef;

    public CareEventsLoader(ContentResolver cr, CareWidget context) {
      super(cr);
      contextRef = new WeakReference<CareWidget>(context);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
      CareWidget widget = contextRef.get();
      if (widget != null) {
        widget.updateEventsList(c);
      } else if (c != null) {
        c.close();
      }
    }
  }
}
