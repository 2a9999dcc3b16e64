/*
 * Alarm widget variant that locks its seek bar in read-only mode and shows lower-cased meridiem
 * times in its message. When the bar sits at progress 50, it also clears a static triggered flag
 * shared with DashboardAlarmWidget. Whether alarm control is allowed comes from the user manager.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmetix.iris.widgets.dashboard.DashboardAlarmWidget;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

public class AlarmWidget extends uk.co.galdanor.alertme.ui.widgets.AlarmWidget
{


	public AlarmWidget(Context c, String clazz, String name)
  {
    super(c, clazz, name);
  }


  @Override
  protected void onViewCreated(View view)
  {
    super.onViewCreated(view);
    if (readOnly())
    {
      // Read-only users get a locked seek bar, and the layout's touch listener is removed so
      // touches do nothing.
      makeSeekBarReadOnly(mSeekBar);
      mSeekBarLayout.setOnTouchListener(null);
    }
  }

	@Override
	protected void setMessageText(TextView messageText, String message)
	{
    // The static flag is reset before the text changes, so the dashboard widget sees the cleared
    // state.
    if (mSeekBar.getProgress() == 50)
    {
      DashboardAlarmWidget.isAlarmTriggered = false;
    }
		if (!TextUtils.isEmpty(message))
		{
      messageText.setText(AlertMeDateUtils.timeMeridiemToLowerCase(message));
		} else
		{
			// A null or empty message clears the label rather than leaving old text.
			messageText.setText("");
		}
	}

	@Override
	protected boolean widgetSpecificPermissions()
	{
		return AlertMeApplication.getApplication(getContext()).getUserManager().isAllowAlarmControl();
	}
}
