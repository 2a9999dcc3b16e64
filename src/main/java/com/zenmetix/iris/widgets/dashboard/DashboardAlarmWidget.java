/*
 * Shows the alarm mode as an icon level and state label and caches both so the constructor can
 * restore them before fresh data arrives. Each update passes through setWidgetData, which maps the
 * behaviour to the icon and label, then uses the state to show a triggered banner or to open
 * showConfirmDialog. In the dialog, continuing only sets isArmingConfirmed, which suppresses the
 * dialog on later updates while the sensor stays open. Cancelling calls executeAlarmPutCommand
 * with now set, which sends the request through the parent widget. isAlarmTriggered is a static
 * flag, so its value is shared by every instance.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.dal.command.put.AlarmWidgetPutCommand;
import uk.co.galdanor.alertme.utils.IrisCache;

@SuppressLint("DefaultLocale")
public class DashboardAlarmWidget extends AbstractDashboardWidget {

	/**
	 * Set true when an update reports TRIGGERED and false for states other than TRIGGERED and the
	 * unconfirmed open-sensor case. Because it is public and static, code outside an instance can
	 * read it.
	 */
	public static boolean isAlarmTriggered = false;

	private TextView alarmStatusLabel;
	private TextView alarmStateLabel;
	private TextView alarmTriggerMessage;

	private View alarmTriggerContainer;

	private ImageView alarmIcon;

	// Set once the user chooses to continue arming while a contact sensor is
	// open
	private boolean isArmingConfirmed;

	/**
	 * Restores the last cached state label and icon level, so the widget shows the previous mode
	 * until setWidgetData runs.
	 */
	public DashboardAlarmWidget(Context context, DashboardWidget parent) {
		super(context, parent, R.layout.dashboard_widget_info_alarm);
		final View view = getView();
		alarmIcon = (ImageView) view.findViewById(R.id.dashboard_icon);
		alarmTriggerContainer = view
				.findViewById(R.id.dashboard_alarm_triggered_container);
		alarmTriggerMessage = (TextView) view
				.findViewById(R.id.dashboard_alarm_triggered_message);
		alarmStateLabel = (TextView) view
				.findViewById(R.id.dashboard_alarm_status_label);

		alarmStateLabel
				.setText(IrisCache
						.getDashboardAlarmWidgetAlarmStateLabel(context));
		alarmIcon
				.setImageLevel(IrisCache
						.getDashboardAlarmWidgetAlarmIcon(context));
	}

	@Override
	protected String getDeviceName() {
		return "Alarm";
	}

	@Override
	protected void setWidgetData(final Bundle from) {
		// The key is spelled "behavior", while the local variable uses "behaviour".
		final String behaviour = from.getString("behavior");
		int iconLevel = 0;

		// Maps each mode to an icon level and label: HOME gives 1 and off, NIGHT gives 2 and
		// partial, AWAY gives 3 and on. Any other value, including null, gives 0 and an empty
		// label.
		if ("HOME".equals(behaviour)) {
			alarmIcon.setImageLevel(1);
			iconLevel = 1;
			alarmStateLabel.setText(getString(R.string.dashboard_alarm_state_off));
		} else if ("NIGHT".equals(behaviour)) {
			alarmIcon.setImageLevel(2);
			iconLevel = 2;
			alarmStateLabel.setText(getString(R.string.dashboard_alarm_state_partial));
			// A confirmation lasts only while updates keep reporting CONTACT_SENSOR_OPEN. Any
			// other state in NIGHT or AWAY clears it, so the next open sensor asks again. The HOME
			// branch and the fallback branch leave the flag unchanged.
			isArmingConfirmed = isArmingConfirmed
					&& "CONTACT_SENSOR_OPEN".equals(from.getString("state"));
		} else if ("AWAY".equals(behaviour)) {
			alarmIcon.setImageLevel(3);
			iconLevel = 3;
			alarmStateLabel.setText(getString(R.string.dashboard_alarm_state_on));
			isArmingConfirmed = isArmingConfirmed
					&& "CONTACT_SENSOR_OPEN".equals(from.getString("state"));
		} else {
			alarmStateLabel.setText("");
			alarmIcon.setImageLevel(0);
			iconLevel = 0;
		}

		// The cache gets exactly what is displayed, including the empty label from the fallback
		// branch.
		IrisCache.setDashboardAlarmWidgetAlarmStateLabel(context,
				alarmStateLabel.getText().toString());
		IrisCache.setDashboardAlarmWidgetAlarmIcon(context, iconLevel);

		final String state = from.getString("state");
		if ("TRIGGERED".equals(state)) {
			alarmTriggerContainer.setVisibility(View.VISIBLE);
			isAlarmTriggered = true;
			// Expects a details bundle whenever the state is TRIGGERED.
			Bundle details = from.getBundle("details");
			String alarm = details.getString("alarm");

			boolean isMultipleTrigger = false;

			// TextUtils.isEmpty covers both null and "", so toUpperCase below is reached only with
			// a non-empty name. For example, "Intruder" gives the single-alarm message with
			// "INTRUDER", while "multiple" in any case, null or "" gives the plural message.
			if ("Multiple".equalsIgnoreCase(alarm)
					|| TextUtils.isEmpty(alarm)) {
				isMultipleTrigger = true;
			}

			String alarmMessage = !isMultipleTrigger ? getContext().getString(
					R.string.dashboard_alarm_triggered_message,
					alarm.toUpperCase())
					: getContext().getString(
							R.string.dashboard_alarms_triggered_message);

			alarmTriggerMessage.setText(alarmMessage);
		} else if ("CONTACT_SENSOR_OPEN".equals(state) && !isArmingConfirmed) {
			showConfirmDialog(behaviour);
		} else {
			isAlarmTriggered = false;
			alarmTriggerContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-cancelable, so the user must pick a button. The positive choice sends no command. The
	 * negative choice re-sends the same behaviour that was received in the update.
	 */
	private void showConfirmDialog(final String behaviour) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.widget_alarm_alert_title));
		builder.setMessage(getString(R.string.widget_alarm_alert_message));
		builder.setPositiveButton(
				getString(R.string.widget_alarm_alert_continue),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continue set alarm
						isArmingConfirmed = true;
					}
				});

		builder.setNegativeButton(
				getString(R.string.widget_alarm_alert_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel, arming immediately
						executeAlarmPutCommand(behaviour, true);
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The mode, the command id and the now flag go into the params bundle, and the id and now flag
	 * are also passed directly. This requires a non-null parent widget.
	 */
	private void executeAlarmPutCommand(String behavior, boolean isArmNow) {
		// DAL call, 241 is the alarm mode put command id
		Bundle params = new Bundle();
		params.putString("mode", behavior);
		params.putInt("AlarmResource.MODE", 241);
		params.putBoolean("now", isArmNow);
		getParent().executeInteractiveCommand(AlarmWidgetPutCommand.class,
				241, isArmNow, params, new int[0]);
	}

	/**
	 * Resets the widget to the off label and icon level 0 and caches that state. It then greys the
	 * widget and state labels and wires the more-info button to a dialog that can open the
	 * website.
	 */
	@Override
	protected void setNoDeviceStatus() {
		alarmStateLabel.setText(getString(R.string.dashboard_alarm_state_off));
		alarmIcon.setImageLevel(0);
		int iconLevel = 0;

		IrisCache.setDashboardAlarmWidgetAlarmStateLabel(context,
				alarmStateLabel.getText().toString());
		IrisCache.setDashboardAlarmWidgetAlarmIcon(context, iconLevel);

		widgetLabel.setTextColor(getContext().getResources().getColor(
				R.color.dashboard_disabled_label_color));
		alarmStateLabel.setTextColor(getContext().getResources().getColor(
				R.color.dashboard_disabled_label_color));

		// The base-class views may be absent from a layout, so each one is checked for null before
		// use.
		if (null != widgetIcon) {
			widgetIcon.setImageLevel(0);
		}

		if (null != usageStatusLabel) {
			usageStatusLabel.setVisibility(View.VISIBLE);
			usageStatusLabel.setText(R.string.dashboard_status_more_info);
		}

		if (null != usageMoreButton) {
			usageMoreButton.setTag(Boolean.valueOf(false));
			usageMoreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							DashboardAlarmWidget.this.getContext());

					String msgTitle = DashboardAlarmWidget.this
							.getString(R.string.dashboard_widget_no_alarm_title);

					builder.setTitle(msgTitle);
					builder.setMessage(
							DashboardAlarmWidget.this
									.getString(R.string.dashboard_widget_no_device_body));
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK opens the website URL from resources with a VIEW intent.
									// Cancel only dismisses the dialog.
									Intent browserIntent = new Intent(
											"android.intent.action.VIEW");
									browserIntent.setData(Uri
											.parse(DashboardAlarmWidget.this
													.getString(R.string.alertme_website)));
									DashboardAlarmWidget.this.getContext()
											.startActivity(browserIntent);
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.setCancelable(true);
					builder.show();
				}
			});
		}
	}

	@Override
	public String getOwnBundleKey() {
		return "ALARM";
	}

	@Override
	public String getWidgetName() {
		return "ALARM";
	}

	@Override
	protected TextView[] getLabels() {
		// alarmStatusLabel is never looked up in the constructor.
		return new TextView[] { this.alarmTriggerMessage,
				this.alarmStateLabel, this.alarmStatusLabel };
	}

}
