/*
 * Shows the people whose keyfobs the cached data lists, as views split across two columns, with a
 * bottom label counting how many are at home. deflateBundleData creates keyfob views only when the
 * list grows, reuses them by index on later updates and hides any surplus. A NO_DATA status
 * instead shows the hub-not-found text and discards every view. The same command is registered for
 * bootstrap and for periodic refresh.
 */
package uk.co.galdanor.alertme.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.PresenceWidgetCommand;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.KeyfobView;

public class PresenceWidget extends AlertMeWidget {

	/**
	 * Cap on entries shown; a larger count in the data is cut to this many.
	 */
	private static final int MAX_KEYFOBS = 20;

	private static final int UPDATE_PERIOD = 10000;
	private static final int UPDATE_REQUEST_ID = 0x0140;
	
	private LinearLayout mColumnLeft;
	private LinearLayout mColumnRight;
	
	private TextView mBottomTextLabel;
	private TextView mTopTextLabel;
	
	/**
	 * Entry i is the view for keyfob i. The list only grows, except when setNoDataState clears it.
	 */
	private ArrayList<KeyfobView> mKeyfobs = new ArrayList<KeyfobView>();
	
	public PresenceWidget(Context context, String widgetName, String widgetId) {
		super(context, R.layout.widget_presence, widgetName, widgetId);
	}
	
	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "presence_widget_cache");
	}
	
	@Override
	public String getGoogleAnalyticsMarker() {
		return "presence";
	}
	
	@Override
	protected void onViewCreated(View widgetContentView) {
		mColumnLeft = (LinearLayout) widgetContentView.findViewById(R.id.presence_column_left);
		mColumnRight = (LinearLayout) widgetContentView.findViewById(R.id.presence_column_right);
		mBottomTextLabel = (TextView) widgetContentView.findViewById(R.id.presence_bottom_label);
		mTopTextLabel = (TextView) widgetContentView.findViewById(R.id.presence_top_label);
	}
	
	@Override
	protected void registerCommands() {
		registerBootstrapCommand(PresenceWidgetCommand.class, UPDATE_REQUEST_ID, new Bundle());
		registerCommand(PresenceWidgetCommand.class, UPDATE_PERIOD, false, new Bundle(), UPDATE_REQUEST_ID);
	}
	
	private void setNoDataState() {
		mTopTextLabel.setText(R.string.hub_not_found);
		mBottomTextLabel.setText(R.string.hub_not_found);
		
		mColumnLeft.removeAllViews();
		mColumnRight.removeAllViews();
		// The removed views must be recreated and re-added when data returns
		mKeyfobs.clear();
	}
	
	@Override
	protected void deflateBundleData(Bundle cachedData, int requestID) {
		String widgetStatus = cachedData.getString("widgetStatus");
		// Any status other than NO_DATA, including a missing one, is treated as data.
		if (!"NO_DATA".equals(widgetStatus)) {
			mTopTextLabel.setText(R.string.widget_presence_people_label);
			
			// A count of 25 becomes 20. A missing key reads as 0, so no views are filled and every
			// existing one is hidden below.
			int keyfobsCount = Math.min(cachedData.getInt("keyfobs.count"), MAX_KEYFOBS);
			for (int i = 0; i < keyfobsCount; i++) {
				String keyPrefix = "keyfobs." + i + ".";
				String name = cachedData.getString(keyPrefix + "name");
				String type = cachedData.getString(keyPrefix + "type");
				String location = cachedData.getString(keyPrefix + "location");
				Long lastChanged = cachedData.getLong(keyPrefix + "lastChanged");
				KeyfobView keyfobView;
				if (mKeyfobs.size() > i) {
					keyfobView = mKeyfobs.get(i);
				} else {
					keyfobView = null;
				}
				if (keyfobView == null) {
					keyfobView = new KeyfobView(getContext());
					mKeyfobs.add(keyfobView);
					final LinearLayout column;
					// Even indices go to the left column and odd ones to the right, so keyfob 3
					// lands on the right.
					if (i % 2 == 0) {
						column = mColumnLeft;
					} else {
						column = mColumnRight;
					}
					LinearLayout.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					column.addView(keyfobView, layoutParams);
				}
				keyfobView.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyfobView.getLayoutParams();
				// Every view except the last two gets the inner padding below it, because those
				// two are the bottom entries of the two columns. For example, with 5 keyfobs,
				// indices 0 to 2 get the margin and 3 and 4 get none.
				layoutParams.bottomMargin = i < keyfobsCount - 2 ? 
						getContext().getResources().getDimensionPixelSize(R.dimen.widget_inner_paddings) : 0;
				keyfobView.setType(type);
				keyfobView.setLabel(name);
				keyfobView.setLocation(location);
				keyfobView.setLastChanged(lastChanged);
			}
			// Views past the current count are hidden rather than removed, so a later, larger
			// count reuses them.
			for (int i = keyfobsCount; i < mKeyfobs.size(); i++) {
				mKeyfobs.get(i).setVisibility(View.GONE);
			}
	
			int atHomeCount = cachedData.getInt("atHomeCount");
			// Chooses the plural form: 2 or more uses the multiple string, exactly 1 the single
			// string, and 0 or a negative count the zero string. Each string gets the count as its
			// format argument.
			if (atHomeCount > 1) {
				mBottomTextLabel.setText(String.format(
						getContext().getString(R.string.widget_presence_status_multiple), atHomeCount));
			} else if (atHomeCount == 1) {
				mBottomTextLabel.setText(String.format(
						getContext().getString(R.string.widget_presence_status_single), atHomeCount));
			} else {
				mBottomTextLabel.setText(String.format(
						getContext().getString(R.string.widget_presence_status_zero), atHomeCount));
			}
		} else {
			setNoDataState();
		}
	}

	@Override
	protected void updateUiProperty(String property, Bundle cachedData, int requestID) {
		// Do nothing
	}

	@Override
	protected View getInfoDialogContentLayout() {
		return getInfoDialogDefault(getContext().getResources().getString(R.string.widget_presence_info));
	}
}
