package uk.co.galdanor.alertme.ui.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.TimeZone;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.command.get.AlarmWidgetCommand;
import uk.co.galdanor.alertme.dal.command.put.AlarmWidgetClearCommand;
import uk.co.galdanor.alertme.dal.command.put.AlarmWidgetPutCommand;
import uk.co.galdanor.alertme.dal.service.WidgetQueue;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;
import uk.co.galdanor.alertme.utils.DeviceTypeUtils;

/**
 * <p>
 * Class to provide a view for manipulating alarm hubs.
 * </p>
 */
public class AlarmWidget extends AlertMeWidget {

    /**
     * Grace period to wait before setting alarm mode
     */
    private static final int DEFAULT_GRACE = 20;

    /**
     * Alarm hub update interval. In ms.
     */
    private static final int ALARM_UPDATE_INTERVAL = 10000;

    /**
     * Used as the interval of the periodic refresh, which onFocus doubles.
     */
    protected RelativeLayout mSeekBarLayout;

    public SeekBar mSeekBar;

    private View mArmingProgressBarContainer;

    private View mArmingProgressBarContainer2;

    private Button mSetNowButton;

    private TextView mArmingMessage;

    private ImageView mStatusImage;

    private ImageView mStatusImageText;

    private TextView mTriggeredText;

    private LinearLayout mButtonLayout;

    private Button mCancelButton;

    private TextView mStatusTextView;

    public static final String TAG = "AlarmWidget";

    private String state;

    /**
     * Dialog asking the user to confirm a mode change while a contact sensor is
     * open.
     */
    private Dialog mConfirmDialog;

    /**
     * If confirmation dialog is currently showing.
     */
    private boolean mConfirmShowing = false;

    /**
     * Updated from alarm state details.
     */
    private boolean isHomeModeEnabled = true;

    /**
     * Updated from alarm state details.
     */
    private boolean isAwayModeEnabled;

    /**
     * Updated from alarm state details.
     */
    private boolean isNightModeEnabled;

    /**
     * Alarm triggered listener. Informs interested parties when the alarm has
     * been triggered.
     */
    private OnAlarmTriggered mOnAlarmTriggered;

    /**
     * Set once the user has released the seekbar.
     */
    private boolean isSeekbarClicked;

    /**
     * Set when the SET NOW button has been clicked.
     */
    private boolean setNowButtonClicked;

    private String mAlarmType;

    protected boolean cancelClicked;

    private boolean clickToCancel;

    private boolean mManualBehaviourChanging;

    /**
     * Stays -1 until the first manual change or command result.
     */
    private int newAlarmState = -1;

    protected AlertMeDateUtils alertMeDateUtils;

    /**
     * Taken from the latest status. Null means a single alarm for clearState.
     */
    private String[] mMultipleAlarms;

    /**
     * Static, so it is shared by every instance. It is set when a triggered alarm is shown in test
     * drive and cleared by the cancel button.
     */
    public static boolean isTestDriveAlarmTriggered = false;

    protected DeviceTypeUtils deviceTypeUtils;

    private static final int MILISECS_IN_SEC = 1000;

    /**
     * Creates the alarm widget.
     * 
     * @param context
     *            the widget's context.
     * @param name
     *            the widget name.
     * @param id
     *            the widget id.
     */
    public AlarmWidget(Context context, String name, String id) {

        super(context, R.layout.widget_alarm, name, id);

        deviceTypeUtils = new DeviceTypeUtils(context);
    }

    protected void onViewCreated(View view) {

        mStatusImage = (ImageView) view.findViewById(R.id.widget_alarm_image_status);

        mStatusImageText = (ImageView) view.findViewById(R.id.widget_alarm_image_text);

        mTriggeredText = (TextView) view.findViewById(R.id.widget_alarm_text_triggered);

        mSeekBar = (SeekBar) view.findViewById(R.id.widget_alarm_control_statebar);

        mSeekBarLayout = (RelativeLayout) view.findViewById(R.id.widget_alarm_layout_seekbar);

        mButtonLayout = (LinearLayout) view.findViewById(R.id.widget_alarm_layout_cancelbutton);

        mCancelButton = (Button) view.findViewById(R.id.alarm_button_cancel);

        mStatusTextView = (TextView) view.findViewById(R.id.widget_alarm_layout_statustext);

        mArmingProgressBarContainer = view.findViewById(R.id.widget_alarm_progress_arming_container);

        mArmingProgressBarContainer2 = view.findViewById(R.id.widget_alarm_progress_arming_container2);

        mArmingMessage = (TextView) view.findViewById(R.id.widget_alarm_msg_arming);

        mSetNowButton = (Button) view.findViewById(R.id.widget_alarm_button_set_now);

        /*
         * Prevent slider from responding to seekbar drag events.
         */
        mSeekBar.setEnabled(false);

        mArmingProgressBarContainer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                mArmingProgressBarContainer.setVisibility(View.GONE);
                mArmingProgressBarContainer2.setVisibility(View.GONE);
                EasyTracker.getTracker().sendEvent("alarm", "cancel", "", 1L);
                // clickToCancel is true only inside this handler. That stops setWidgetStateArming
                // from showing the container just hidden.
                clickToCancel = true;

                // A null or false tag means no immediate command has been sent since the last
                // manual change. Setting the tag to true blocks a second send from these handlers
                // or SET NOW until changeAlarmState clears it.
                boolean bypassSetNow = mSetNowButton.getTag() == null ? true : !((Boolean) mSetNowButton.getTag()).booleanValue();
                if (bypassSetNow) {
                    // Cancelling arming sends home with "now" set, so the server applies it
                    // without waiting.
                    executeAlarmPutCommand(getBehaviour(1), true);
                    mSetNowButton.setTag(Boolean.valueOf(true));
                    setWidgetStateArming(true);
                    cancelClicked = true;
                }
                clickToCancel = false;
            }
        });

        mArmingProgressBarContainer2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                mArmingProgressBarContainer.setVisibility(View.GONE);
                mArmingProgressBarContainer2.setVisibility(View.GONE);
                EasyTracker.getTracker().sendEvent("alarm", "cancel", "", 1L);
                clickToCancel = true;

                boolean bypassSetNow = mSetNowButton.getTag() == null ? true : !((Boolean) mSetNowButton.getTag()).booleanValue();
                if (bypassSetNow) {
                    executeAlarmPutCommand(getBehaviour(1), true);
                    mSetNowButton.setTag(Boolean.valueOf(true));

                    setWidgetStateArming(true);
                    cancelClicked = true;
                }
                clickToCancel = false;
            }
        });

        if (mSetNowButton != null) {
            mSetNowButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    mArmingProgressBarContainer.setVisibility(View.GONE);
                    mArmingProgressBarContainer2.setVisibility(View.VISIBLE);

                    // Stays set until a later confirm-dialog path sends the target immediately and
                    // clears it.
                    setNowButtonClicked = true;
                    boolean bypassSetNow = v.getTag() == null ? true : !((Boolean) v.getTag()).booleanValue();

                    // Only 'bypass' if not already set.

                    if (bypassSetNow) {
                        EasyTracker.getTracker().sendEvent("alarm", " force_set", "bypass_grace_period", 1L);
                        // getBehaviour throws for anything but 0–2, so newAlarmState must hold a
                        // slider level when this runs.
                        executeAlarmPutCommand(getBehaviour(newAlarmState), true);
                        mSetNowButton.setTag(Boolean.valueOf(true));
                    }

                }
            });
        }

        /*
         * We've basically got 3 items on the slider, so it's easy to snap back
         * between discrete positions as the user manipulates the
         * mAlarmStateSeekbar.
         */
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int oldLevel = 1;

            private int newLevel = -1;

            private boolean isOldLevelSet;

            private int startLevel;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The seekbar's own progress is mapped to one of three levels, so any position
                // inside a band counts as that level.
                int newStorable = progressToLevel(progress, seekBar.getMax());

                int oldStorable = oldLevel;

                // oldLevel moves only when the level actually changes. Repeated callbacks within
                // one band keep the previous distinct level in oldLevel, so a snap-back or revert
                // has a level to return to.
                if (newLevel != newStorable) {
                    isOldLevelSet = false;
                }

                if (!isOldLevelSet) {
                    // don't store -1. This happens when the seekbar
                    // progress is set to the initial position by the
                    // cancel
                    if (newLevel != -1) {
                        oldLevel = newLevel;
                    }

                    isOldLevelSet = true;
                }

                newLevel = newStorable;

                /*
                 * Prevent seekbar dragging. Snap back to old level if user tries
                 * drag (more than a 1 level drag)
                 */
                if (fromUser && Math.abs(newStorable - startLevel) > 1) {
                    newLevel = oldLevel;
                    oldLevel = oldStorable;
                }

                // Forcing the progress to the centre of the level keeps the thumb on one of three
                // fixed positions. If this re-enters the listener, the progress maps back to the
                // same level, so the second pass changes nothing. The drawable level gets the
                // position of the committed level, while the thumb shows the pending one.
                seekBar.setProgress(levelToProgress(newLevel, seekBar.getMax()));
                seekBar.getProgressDrawable().setLevel(levelToProgress(oldLevel, seekBar.getMax()));

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

                mSeekBar.setSelected(true);
                startLevel = progressToLevel(seekBar.getProgress(), seekBar.getMax());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                mSeekBar.setSelected(false);
                isSeekbarClicked = true;
                // A move is sent only when the level differs from the committed one and that mode
                // is enabled. A disabled mode is explained in a toast, and the thumb goes back to
                // the committed level.
                if (newLevel != oldLevel && isModeEnabled(newLevel)) {
                    changeAlarmState(newLevel);
                    oldLevel = newLevel;
                    seekBar.getProgressDrawable().setLevel(levelToProgress(oldLevel, seekBar.getMax()));
                } else if (newLevel != oldLevel) {

                    Toast.makeText(getContext(), getString(R.string.widget_alarm_no_device_message, getModeName(newLevel)), Toast.LENGTH_SHORT)
                            .show();
                    newLevel = oldLevel;
                    seekBar.setProgress(levelToProgress(oldLevel, seekBar.getMax()));
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (readOnly()) {
                    showReadOnlyToast();
                } else {
                    EasyTracker.getTracker().sendEvent("alarm", "cancel", "", 1L);

                    // execute command to clear the alarm
                    Toast toast = android.widget.Toast.makeText(AlarmWidget.this.getContext(), "Sending Changes!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 200);
                    toast.show();
                    clearState();
                }

                // This runs whether or not the widget is read-only.
                if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
                    isTestDriveAlarmTriggered = false;
                }
            }
        });

        // Touches anywhere on the slider's layout are passed to the seekbar and consumed. The
        // seekbar decides whether to react, based on its enabled state.
        mSeekBarLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mSeekBar.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Map a seekbar progress value to an alarm level (0 away, 1 home, 2
     * night).
     * 
     * @param progress
     *            the 'progress' value of the progress item.
     * 
     * @param max
     *            the 'max' value property of the seekbar.
     * 
     * @return the alarm level.
     */
    public static int progressToLevel(int progress, int max) {

        if (progress < max / 3) {
            return 0;
        } else if (progress > max * 2 / 3) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Map a given alarm level to a seekbar position
     * 
     * @param level
     *            the progress level
     * 
     * @param max
     *            the 'max' value property of the seekbar.
     * 
     * @return the seekbar progress, or -1 for an unknown level
     */
    public static int levelToProgress(int level, int max) {

        int progress = -1;

        switch (level) {
        case 0:
            progress = (int) (((double) (max)) * 1.4 / 10);
            break;

        case 1:
            progress = max / 2;
            break;

        case 2:
            progress = (int) (((double) max) * 8.6 / 10);
            break;

        }

        return progress;
    }

    /**
     * Is given state enabled
     * 
     * @param state
     *            the state. Either Home Away or Night
     * 
     * @return boolean.
     */
    private boolean isModeEnabled(int state) {

        switch (state) {
        case 1:
            return (isHomeModeEnabled);

        case 0:
            return isAwayModeEnabled;

        case 2:
            return isNightModeEnabled;
        }

        return false;
    }

    /**
     * Get the the textual value of the specified state
     * 
     * @param state
     *            the state to get the textual value for.
     * @return the textual value of 'state'
     */
    private String getModeName(int state) {

        switch (state) {
        case 1:

            return getString(R.string.widget_alarm_home_label);

        case 0:

            return getString(R.string.widget_alarm_away_label);

        case 2:

            return getString(R.string.widget_alarm_night_label);
        }

        return "";
    }

    /**
     * Send a new put command to clear an alarm.
     */
    private void clearState() {

        Bundle data = new Bundle();
        data.putInt("AlarmResource.MODE", 242);

        // With several alarms, all of them are cleared by name. Otherwise only the last alarm type
        // recorded by the alarm or grace view is cleared.
        if (mMultipleAlarms == null) {
            data.putString("alarmType", mAlarmType);
        } else {
            data.putStringArray("alarms", mMultipleAlarms);
        }

        // The same 242 is both the bundle's mode and the command's action id.
        executeCommand(AlarmWidgetClearCommand.class, 242, data);
    }

    /**
     * Get the text value of the specified state value.
     * 
     * @param alarmState
     *            the state value embedded in possible alarm return codes.
     * 
     * @return the textual version of alarmState
     */
    private String getBehaviour(int alarmState) {

        switch (alarmState) {
        case 0:
            return "AWAY";

        case 1:
            return "HOME";

        case 2:
            return "NIGHT";

        default:
            throw new IllegalArgumentException("AlarmWidget.getBehaviour(): illegal alarm state " + alarmState);
        }
    }

    /**
     * Send a section set mode command
     * 
     * @param alarmState
     *            the state value embedded in possible alarm return codes.
     */
    private void changeAlarmState(int alarmState) {

        // Marks a user-started change. setSetNowButton then offers SET NOW, and setWidgetState may
        // ask for confirmation. The flag is cleared when a settled state arrives.
        mManualBehaviourChanging = true;

        newAlarmState = alarmState;

        if (mSetNowButton != null) {
            // Re-arms SET NOW and the cancel handlers for this new change.
            mSetNowButton.setTag(Boolean.valueOf(false));
        }

        String behaviour = getBehaviour(alarmState);
        executeAlarmPutCommand(behaviour, false);

        // Going to home is shown as disarming, and any other mode as arming.
        setWidgetStateArming(behaviour.equals("HOME"));
    }

    /**
     * Send a put command to the alarm hub
     * 
     * @param behaviour
     *            the textual version of the hub mode to set
     * 
     * @param doNotConflate
     *            specifies that the server should not wait before setting the
     *            state.
     */
    private void executeAlarmPutCommand(String behaviour, boolean doNotConflate) {

        Bundle data = new Bundle();
        data.putString("mode", behaviour);
        data.putInt("AlarmResource.MODE", 241);
        data.putBoolean("now", doNotConflate);

        // A request sent now takes the place of a mode request still queued or waiting.
        executeInteractiveCommand(AlarmWidgetPutCommand.class, 241, doNotConflate, data, doNotConflate ? new int[] {241} : new int[0]);
        // Cleared after every send so a later CONTACT_SENSOR_OPEN can prompt again.
        mConfirmShowing = false;
    }

    @Override
    protected void registerCommands() {

        // periodic refresh of the alarm state
        registerCommand(AlarmWidgetCommand.class, ALARM_UPDATE_INTERVAL, false, new Bundle(), 0);

        // initial fetch of the alarm state
        registerBootstrapCommand(AlarmWidgetCommand.class, 0, new Bundle());

    }

    /**
     * Update the UI to reflect the alarm state. Also encapsulates nearly all the
     * logic for detecting the context in which existing widget state should be
     * maintained.
     * 
     * @param mode
     *            the new alarm mode
     * 
     * @param details
     *            the alarm details.
     * 
     * @param otherDevice
     *            additional device data for multiple alarms.
     * 
     * @return true if hub is in one of two states where a SET NOW button should
     *         be shown.
     */
    private boolean processState(String mode, Bundle details, Bundle otherDevice) {

        if (TextUtils.isEmpty(mode)) {
            mode = "";
        }

        String status = null;

        long time = System.currentTimeMillis();
        if (details != null && details.containsKey("time")) {
            // The server time is in seconds, so 60 becomes 60,000 ms. Without a time, now is used.
            time = details.getLong("time") * MILISECS_IN_SEC;
        }

        String timeStamp = AlertMeDateUtils.formatDate(time) + " " + AlertMeDateUtils.formatTime(time);

        if (mode.equals("ARMED") || mode.equals("NIGHT")) {

            if (diff(time, Calendar.DAY_OF_YEAR) == 0) {
                status = getString(R.string.widget_alarm_state_message_armed, (("since "
                        + AlertMeDateUtils.formatTime(time) + " today ")));
            } else if (diff(time, Calendar.DAY_OF_YEAR) == -1) {
                status = getString(R.string.widget_alarm_state_message_armed, (("since "
                        + AlertMeDateUtils.formatTime(time) + " yesterday ")));
            } else {
                status = getString(R.string.widget_alarm_state_message_armed, (("since "
                        + AlertMeDateUtils.formatTime(time) + " on " + AlertMeDateUtils.formatDate(time))));
            }

        } else if (mode.equals("ARMING") || mode.equals("NIGHTARMING")) {
            status = getString(R.string.widget_alarm_state_message_arming);

        } else if (mode.equals("DISARMED")) {

            if (diff(time, Calendar.DAY_OF_YEAR) == 0) {
                status = getString(R.string.widget_alarm_state_message_disarmed,
                        (("at " + AlertMeDateUtils.formatTime(time) + " today ")));
            } else if (diff(time, Calendar.DAY_OF_YEAR) == -1) {
                status = getString(R.string.widget_alarm_state_message_disarmed,
                        (("at " + AlertMeDateUtils.formatTime(time) + " yesterday ")));
            } else {
                status = getString(R.string.widget_alarm_state_message_disarmed, ("at "
                        + AlertMeDateUtils.formatTime(time) + " on " + AlertMeDateUtils.formatShortDatesWithYear(time)));
            }

        } else if (mode.equals("HUB_CONFIGURING")) {
            status = getString(R.string.widget_alarm_state_message_hub_configuring);

        } else if (mode.equals("HUB_UNAVAILABLE")) {
            status = getString(R.string.widget_alarm_state_message_hub_unavailable);

        } else if (mode.equals("MULTIPLE_ALARMS_TRIGGERED")) {
            status = getString(R.string.widget_alarm_status_multiple);

        } else if (mode.equals("NEVER")) {
            status = getString(R.string.widget_alarm_state_message_never_used);

        } else if (mode.equals("NO_ALARMS")) {
            status = getString(R.string.widget_alarm_state_message_no_alarms);

        } else if (mode.equals("OPERATIONAL")) {
            status = getString(R.string.widget_alarm_state_message_no_alarms_detected);

        } else if (mode.equals("PROBLEM")) {
            status = getString(R.string.widget_alarm_state_message_problem);

        } else if (mode.equals("TRIGGER_GRACE") && details != null) {
            status = getString(R.string.widget_alarm_state_message_trigger_grace_new, details.getString("alarm"));

        } else if (mode.equals("TRIGGERED") && details != null) {
            String deviceName = null;
            String deviceType = null;

            String alarms = details.getString("alarm");
            long triggeredTime = System.currentTimeMillis();
            if (details.containsKey("time")) {
                triggeredTime = details.getLong("time") * MILISECS_IN_SEC;
            }

            // The joined text is used only when two or more alarms are listed. Otherwise the
            // single-alarm text is built from the device fields in details.
            if (mMultipleAlarms != null && mMultipleAlarms.length >= 2) {

                EasyTracker.getTracker().sendEvent("alarm", "multiple_alarms_triggered", "", 1L);
                StringBuilder sb = new StringBuilder();

                int count = 0;

                // join the alarm names, the last two with the "last" delimiter
                for (String alarmItem : mMultipleAlarms) {
                    sb.append(translateAlarmCode(alarmItem));
                    if (count == mMultipleAlarms.length - 2) {
                        sb.append(" ");
                        sb.append(getString(R.string.widget_alarm_multiple_dialog_delimiter_last));
                        sb.append(" ");
                    } else {
                        sb.append(getString(R.string.widget_alarm_multiple_dialog_delimiter));
                        sb.append(" ");
                    }
                    count++;
                }
                sb.setLength(sb.length() - 2);
                if (otherDevice != null) {
                    deviceType = deviceTypeUtils.replaceName(otherDevice.getString("type"));
                    deviceName = otherDevice.getString("name");
                }

                if (TextUtils.isEmpty(deviceType)) {
                    deviceType = "";
                }

                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = "";
                }

                status = getContext().getString(R.string.widget_alarm_multiple_text, sb.toString().replace("\"", ""), deviceType, deviceName,
                        AlertMeDateUtils.timeMeridiemToLowerCase(AlertMeDateUtils.formatTime(triggeredTime)), AlertMeDateUtils.formatDate(triggeredTime));

            } else {
                deviceName = details.getString("deviceName");
                deviceType = deviceTypeUtils.replaceName(details.getString("deviceType"));

                String deviceName2 = details.getString("deviceName2");
                String deviceType2 = deviceTypeUtils.replaceName(details.getString("deviceType2"));

                // The second device is named only when it is non-null, not the literal string
                // "null", not empty, and different from the first. Its type must also not be
                // "false".
                if (deviceName2 != null && !deviceName2.equals("null") && !deviceType2.equals("false")
                        && !TextUtils.isEmpty(deviceName2) && !deviceName.equals(deviceName2)) {

                    String formatString = getString(R.string.widget_alarm_state_message_triggered_two_devices);

                    status = String.format(formatString, translateAlarmCode(alarms), deviceType + " \"" + deviceName + "\"", deviceType2 + " \""
                            + deviceName2 + "\"", AlertMeDateUtils.formatTime(triggeredTime), AlertMeDateUtils.formatDate(triggeredTime));

                } else {
                    String formatString = getString(R.string.widget_alarm_state_message_triggered_android);

                    status = String.format(formatString, translateAlarmCode(alarms), deviceType, deviceName,
                            AlertMeDateUtils.formatTime(triggeredTime), AlertMeDateUtils.formatDate(triggeredTime));

                }
            }

        } else if (mode.equals("WAITING_FOR_DEVICES")) {
            status = getString(R.string.widget_alarm_state_message_waiting_for_devices);

        } else if (mode.equals("CONTACT_SENSOR_OPEN")) {
            status = getString(R.string.widget_alarm_state_message_arming);
        }

        setMessageText(mTriggeredText, status);

        // True only for ARM_GRACE and CONTACT_SENSOR_OPEN. ARM_GRACE matches none of the branches
        // above, so its status text is empty.
        return (mode.equals("ARM_GRACE") || mode.equals("CONTACT_SENSOR_OPEN"));
    }

    protected void setMessageText(TextView messageTextView, String message) {

        // Null and empty both clear the text, and other messages are shown in upper case.
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message.toUpperCase());
        } else {
            messageTextView.setText("");
        }
    }

    private String translateAlarmCode(String alarm) {

        if (alarm.equalsIgnoreCase("Emergency")) {
            return getContext().getString(R.string.widget_alarm_emergency);
        } else if (alarm.equalsIgnoreCase("Panic")) {
            return getContext().getString(R.string.widget_alarm_panic);
        } else if (alarm.equalsIgnoreCase("Intruder")) {
            return getContext().getString(R.string.widget_alarm_intruder);
        } else {
            return alarm;
        }

    }

    /*
     * Handles the result of an interactive alarm command.
     */
    public void onInteractionStateChange(Intent intent, int state, boolean showToast) {

        super.onInteractionStateChange(intent, state, false);

        // The "result" extra must be present for SUCCESS. Its bundle is read without a null check.
        if (state == WidgetQueue.STATE_SUCCESS && intent.getExtras().containsKey("result")) {

            Bundle data = intent.getBundleExtra("result");

            int grace = data.getInt("grace");
            String responseState = data.getString("state");
            boolean doNotConflate = data.getBoolean("now");

            // The analytics event uses the level requested before newAlarmState is overwritten by
            // the response below.
            switch (newAlarmState) {
            case 0:
                EasyTracker.getTracker().sendEvent("alarm", "mode", "ON", 1L);
                break;
            case 1:
                EasyTracker.getTracker().sendEvent("alarm", "mode", "OFF", 1L);
                break;
            case 2:
                EasyTracker.getTracker().sendEvent("alarm", "mode", "PARTIAL", 1L);
                break;
            default:
                break;
            }

            newAlarmState = getState(responseState);

            // An immediate command shows the settled state for the level. getState(int) throws
            // unless the response state is one of the six known to getState(String). For example,
            // "ARMING" becomes level 0 and then "ARMED".
            if (doNotConflate) {
                setWidgetState(getState(newAlarmState));
            } else {

                setWidgetState(responseState);

                // The countdown message is shown only while the hub has not yet reached an armed
                // state.
                if (grace > 0 && !isStateArmed(responseState)) {
                    showArmingMessage(true, grace);
                }
            }
        }

    }

    /**
     * Get the position of the seek bar slider item position for a given
     * textually represented alarm state.
     * 
     * @param state
     *            the textually represented alarm state value.
     * 
     * @return the slider level (0 away, 1 home, 2 night), or -1
     */
    private int getState(String state) {

        // Transitional states map to the level they are heading for. Anything else, including
        // HOME, gives -1. state must be non-null.
        if (state.equals("ARMED") || state.equals("ARMING")) {
            return 0;

        } else if (state.equals("NIGHT") || state.equals("NIGHTARMING")) {
            return 2;

        } else if (state.equals("DISARMED") || state.equals("DISARMING")) {
            return 1;
        }

        return -1;
    }

    /**
     * Get the state value from the xml slider item position.
     * 
     * @param state
     *            the xml based slider position value.
     * 
     * @return the textual version of the position.
     */
    private String getState(int state) {

        switch (state) {
        case 0:
            return "ARMED";

        case 1:
            return "DISARMED";

        case 2:
            return "NIGHT";

        default:
            throw new IllegalArgumentException("AlarmWidget.getState(): illegal alarm state " + state);
        }
    }

    /**
     * Get the alarm mode
     * 
     * @param state
     *            the state.
     * 
     * @return the textually represented state.
     */
    private String getBehaviourFromStateIfArmed(String state) {

        if (state.equals("ARMED")) {
            return "AWAY";

        } else if (state.equals("DISARMED")) {

            return "HOME";

        } else if (state.equals("NIGHT")) {

            return "NIGHT";
        }

        // Null for every other state, which makes the one-argument setWidgetState a no-op for
        // transitional states.
        return null;
    }

    /**
     * Is the hub armed. Can be fully or partially armed.
     * 
     * @param state
     *            the textually represented state.
     * 
     * @return boolean
     */
    private boolean isStateArmed(String state) {

        return (state.equals("ARMED") || state.equals("NIGHT"));
    }

    /**
     * Apply specified state to the UI.
     * 
     * @param state
     *            the current state.
     */
    private void setWidgetState(String state) {

        setWidgetState(null, null, state, true, false, false, false, null, null, null, null, null);
    }

    /**
     * Apply specified parameters to the UI.
     * 
     * @param targetBehaviour
     *            the target/new alarm mode/behaviour.
     * @param behaviour
     *            the current alarm mode/behaviour
     * @param state
     *            the current state
     * @param showSlider
     *            whether the alarm hub behaviour slider should be shown
     * @param showCancel
     *            whether the cancel button should be shown
     * @param triggerGrace
     * @param hubUnavailable
     * @param multipleAlarms
     * @param alarmMessage
     * @param alarm
     *            the type of alarm triggered.
     * @param status
     *            the new state 'status' as sent by the server.
     * @param otherDevice
     */
    private void setWidgetState(String targetBehaviour, String behaviour, String state, boolean showSlider, boolean showCancel, boolean triggerGrace,
            boolean hubUnavailable, String[] multipleAlarms, String alarmMessage, String alarm, Bundle status, Bundle otherDevice) {

        boolean onlyIfArmed = false;

        // No behaviour supplied: derive it from the state.
        if (behaviour == null) {
            behaviour = getBehaviourFromStateIfArmed(state);
            targetBehaviour = behaviour;
            onlyIfArmed = true;
        }

        if (behaviour != null) {

            // Must be assigned before processState, which reads mMultipleAlarms to build the
            // triggered text.
            mMultipleAlarms = multipleAlarms;
            boolean setNowDynamic = processState(state, status, otherDevice);

            if (!setNowDynamic) {

                mManualBehaviourChanging = false;
                showArmingMessage(false);

                // The order sets priority when several flags are true: trigger grace first, then
                // the slider, then the alarm cancel view, then hub unavailable, then the passive
                // view.
                if (triggerGrace) {
                    setWidgetStateGrace(alarm);
                } else if (showSlider) {
                    setWidgetStateSetMode(targetBehaviour);
                } else if (showCancel) {
                    setWidgetStateAlarm(alarm, alarmMessage);
                } else if (hubUnavailable) {
                    setWidgetUnavailable();
                } else {
                    setWidgetStatePassive();
                }
            } else if (!onlyIfArmed) {
                // hub is arming or disarming
                setWidgetStateArming("HOME".equals(targetBehaviour));

                // The confirm dialog appears for a change the user started or set now, and only once
                // at a time; it stays up while the sensor is still open. mConfirmShowing is cleared
                // again by every put command.
                if ("CONTACT_SENSOR_OPEN".equals(state) && !mConfirmShowing && mManualBehaviourChanging) {
                    showConfirmDialog(targetBehaviour, behaviour);
                } else if (setNowButtonClicked && "CONTACT_SENSOR_OPEN".equals(state)) {
                    if ("CONTACT_SENSOR_OPEN".equals(state)) {
                        showConfirmDialog(targetBehaviour, behaviour);
                    }
                } else if (mConfirmShowing && !"CONTACT_SENSOR_OPEN".equals(state)) {
                    hideConfirmDialog();

                    if (setNowButtonClicked) {
                        executeAlarmPutCommand(targetBehaviour, true);
                        setNowButtonClicked = false;
                    }
                }

            }
        }
    }

    /**
     * Display Yes/No confirm dialog.
     * 
     * @param targetBehaviour
     *            the proposed new behaviour
     * @param behaviour
     *            the old behaviour.
     */
    private void showConfirmDialog(String targetBehaviour, String behaviour) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Not cancelable, so the user must pick continue or cancel.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.widget_alarm_alert_title));
        builder.setMessage(getString(R.string.widget_alarm_alert_message));

        builder.setPositiveButton(getString(R.string.widget_alarm_alert_continue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                EasyTracker.getTracker().sendEvent("alarm", " force_set", "contact_sensor", 1L);
                // Continue sends the target mode without "now". Cancel sends the previous mode
                // back immediately.
                executeAlarmPutCommand(targetBehaviour, false);
            }
        });

        builder.setNegativeButton(getString(R.string.widget_alarm_alert_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                EasyTracker.getTracker().sendEvent("alarm", "cancel", "", 1L);
                cancelClicked = true;

                setWidgetStateArming(true);
                executeAlarmPutCommand(behaviour, true);

                mArmingProgressBarContainer.setVisibility(View.GONE);
                mArmingProgressBarContainer2.setVisibility(View.GONE);
            }
        });

        // A new dialog is built on each call, but it is shown only if none is already showing.
        if (!mConfirmShowing) {

            mConfirmShowing = true;
            mConfirmDialog = builder.create();
            mConfirmDialog.show();
        }
    }

    /**
     * Hide the confirm dialog.
     */
    private void hideConfirmDialog() {

        mConfirmShowing = false;
        mConfirmDialog.dismiss();
    }

    protected void deflateBundleData(Bundle bundle, int actionId) {

        // The slider stays disabled from view creation until the first result reaches this method,
        // so it can't be moved before the hub state is known.
        mSeekBar.setEnabled(true);

        switch (actionId) {
        case 0:

            // A missing tag counts as false here, while the click handlers treat a missing tag as
            // ready to bypass.
            boolean isSetNowButtonTagged = mSetNowButton.getTag() == null ? false : ((Boolean) mSetNowButton.getTag()).booleanValue();

            // A pending "mode" interaction would be overwritten by the periodic refresh, so the
            // refresh is dropped. The exception is after SET NOW or a cancel, which set the tag to
            // true.
            if (bundle == null || (isPropertyPendingChange("mode") && !isSetNowButtonTagged)) {
                // don't refresh if pending interaction with the hub

                // unless we're awaiting 'SetNow' response
                return;
            }

            // Only away and night come from the hub. Home is never updated and stays enabled.
            isAwayModeEnabled = bundle.getBoolean("AWAY");
            isNightModeEnabled = bundle.getBoolean("NIGHT");

            String targetBehaviour = bundle.getString("targetBehavior");

            String behaviour = bundle.getString("behavior");

            // state must be present, as the next lines call equals on it.
            String state = bundle.getString("state");
            boolean showSlider = bundle.getBoolean("showSlider", false);
            boolean showCancel = bundle.getBoolean("showCancel", false);
            boolean triggerGrace = state.equals("TRIGGER_GRACE") ? true : false;
            boolean hubUnavailable = state.equals("HUB_UNAVAILABLE") ? true : false;

            Bundle status = bundle.getBundle("status");

            String[] multipleAlarms = null;
            String alarmMessage = null;
            String alarm = null;

            if (status != null) {
                multipleAlarms = status.getStringArray("alarms");
                alarmMessage = status.getString("message");
                alarm = status.getString("alarm");
            }

            Bundle otherDevice = bundle.getBundle("additionalData");

            setWidgetState(targetBehaviour, behaviour, state, showSlider, showCancel, triggerGrace, hubUnavailable, multipleAlarms, alarmMessage, alarm,
                    status, otherDevice);
            break;
        }

    }

    @Override
    protected void updateUiProperty(String property, Bundle deviceData, int actionId) {

    }

    /**
     * Get the info dialog layout of this widget
     * 
     * @return the info dialog layout of this widget
     */
    protected View getInfoDialogContentLayout() {

        return getInfoDialogDefault(getString(R.string.widget_alarm_info));
    }

    /**
     * Show the arming message
     * 
     * @param visibility
     *            boolean
     */
    private void showArmingMessage(boolean visibility) {

        showArmingMessage(visibility, DEFAULT_GRACE);
    }

    /**
     * Show the arming message
     * 
     * @param visibility
     *            boolean
     * @param grace
     *            the grace period
     */
    private void showArmingMessage(boolean visibility, int grace) {

        String messageFormat = null;

        if (mArmingMessage != null) {

            if (!visibility) {

                mArmingMessage.setVisibility(View.GONE);
            } else {
                // Requires newAlarmState to be 0–2, otherwise this throws.
                switch (newAlarmState) {
                case 0:
                    messageFormat = getString(R.string.widget_alarm_arming_message_on);
                    break;
                case 1:
                    messageFormat = getString(R.string.widget_alarm_arming_message_off);
                    break;
                case 2:
                    messageFormat = getString(R.string.widget_alarm_arming_message_partial);
                    break;
                default:
                    throw new IllegalArgumentException("AlarmWidget.showArmingMessage(): illegal alarm state " + newAlarmState);
                }

                // The message resource takes the grace period in seconds as its format argument.
                // Without one, DEFAULT_GRACE of 20 is used.
                mArmingMessage.setText(String.format(messageFormat, grace));
                mArmingMessage.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Tapping the countdown switches to home as a new manual change.
                        changeAlarmState(getState("DISARMED"));

                        mArmingProgressBarContainer.setVisibility(View.GONE);
                        mArmingProgressBarContainer2.setVisibility(View.GONE);
                        mArmingMessage.setVisibility(View.GONE);
                    }
                });
                mArmingMessage.setVisibility(View.VISIBLE);

                // No countdown is shown when moving to home.
                if (newAlarmState == 1) {
                    mArmingMessage.setVisibility(View.GONE);
                }

                // isShown needs the message and all its ancestors to be visible. The tap-to-cancel
                // containers are hidden whenever the message is on screen.
                if (mArmingMessage.isShown()) {

                    //disarm button, click button can be hidden
                    mArmingProgressBarContainer.setVisibility(View.GONE);
                    mArmingProgressBarContainer2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set the UI to the "hub is unavailable" state.
     */
    private void setWidgetUnavailable() {

        mStatusImage.setImageResource(R.drawable.alarm_hub_unavailable);
        mStatusImage.setVisibility(View.VISIBLE);

        setSetNowButton(R.string.widget_alarm_text_hub_unavailable);

        mSeekBarLayout.setVisibility(View.GONE);

        mArmingProgressBarContainer.setVisibility(View.GONE);
        mArmingProgressBarContainer2.setVisibility(View.GONE);

        mButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Set the UI to the user triggerd alarm
     * 
     * @param type
     *            String
     */
    private void setWidgetStateAlarm(String type, String alarmMessage) {

        mStatusImage.setVisibility(View.VISIBLE);
        mStatusImage.setImageResource(R.drawable.alarm_trigger);

        mSeekBarLayout.setVisibility(View.GONE);

        mArmingProgressBarContainer.setVisibility(View.GONE);
        mArmingProgressBarContainer2.setVisibility(View.GONE);

        mButtonLayout.setVisibility(View.VISIBLE);
        mStatusImageText.setVisibility(View.VISIBLE);
        mStatusTextView.setVisibility(View.GONE);

        if (mSetNowButton != null) {
            mSetNowButton.setVisibility(View.GONE);
        }

        mAlarmType = type;

        // The multiple-alarms image needs an empty type and this exact message. The single types
        // are matched case-sensitively here, unlike translateAlarmCode.
        if (TextUtils.isEmpty(type) && "MULTIPLE_ALARMS_TRIGGERED".equals(alarmMessage)) {
            mStatusImageText.setImageResource(R.drawable.alarm_text_multiple);
        } else if ("Panic".equals(type)) {
            mStatusImageText.setImageResource(R.drawable.alarm_text_panic);
        } else if ("Intruder".equals(type)) {
            mStatusImageText.setImageResource(R.drawable.alarm_text_intruder);
        } else if ("Emergency".equals(type)) {
            mStatusImageText.setImageResource(R.drawable.alarm_text_emergency);
        } else {
            mStatusImageText.setImageResource(R.drawable.alarm_text);
        }

        // Notify the listener that the alarm went off.
        if (mOnAlarmTriggered != null) {
            mOnAlarmTriggered.alarmTriggered();
            if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
                isTestDriveAlarmTriggered = true;
            }

        }
    }

    /**
     * Set the UI to the passive state.
     */
    private void setWidgetStatePassive() {

        mStatusImage.setImageResource(R.drawable.alarm_offline);
        mStatusImage.setVisibility(View.VISIBLE);

        setSetNowButton(R.string.widget_alarm_text_hub_configuring);

        mSeekBarLayout.setVisibility(View.GONE);

        mArmingProgressBarContainer.setVisibility(View.GONE);
        mArmingProgressBarContainer2.setVisibility(View.GONE);

        mButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Set the alarm mode arming
     * 
     * @param disarming
     *            if hub is in arming or disarming state
     */
    private void setWidgetStateArming(boolean disarming) {

        mStatusImage.setImageResource(R.drawable.alarm_arming);
        mStatusImage.setVisibility(View.VISIBLE);

        mSeekBarLayout.setVisibility(View.GONE);
        mButtonLayout.setVisibility(View.GONE);

        setSetNowButton(disarming ? R.string.widget_alarm_text_disarming : R.string.widget_alarm_text_arming);

        // The first container appears only when moving away from home, outside a cancel click, and
        // while the SET NOW container is not already up.
        if (newAlarmState != 1 && !clickToCancel && mArmingProgressBarContainer2.getVisibility() != View.VISIBLE) {
            mArmingProgressBarContainer.setVisibility(View.VISIBLE);

            if (mArmingMessage.isShown()) {
                //disarm button, click button can be hidden
                mArmingProgressBarContainer.setVisibility(View.GONE);
            }
        }

        setMessageText(mTriggeredText, getString(disarming ? R.string.widget_alarm_state_message_disarming : R.string.widget_alarm_state_message_arming));
    }

    /**
     * When the trigger happens warning message is shown.
     * @param alarm
     */
    private void setWidgetStateGrace(String alarm) {

        mAlarmType = alarm;
        mStatusImage.setVisibility(View.VISIBLE);

        mSeekBarLayout.setVisibility(View.GONE);

        mArmingProgressBarContainer.setVisibility(View.GONE);
        mArmingProgressBarContainer2.setVisibility(View.GONE);

        mButtonLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the text image's space in the layout, whereas the alarm view shows it.
        mStatusImageText.setVisibility(View.INVISIBLE);
        mStatusTextView.setVisibility(View.GONE);

        if (mSetNowButton != null) {
            mSetNowButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set the alarm mode wait for user input.
     * 
     * @param behavior
     *            the alarm mode to present to the user.
     */
    private void setWidgetStateSetMode(String behavior) {

        mStatusImageText.setVisibility(View.GONE);
        mStatusImage.setVisibility(View.VISIBLE);

        mSeekBarLayout.setVisibility(View.VISIBLE);

        if (!"HOME".equals(behavior)) {
            mArmingProgressBarContainer.setVisibility(View.GONE);
            mArmingProgressBarContainer2.setVisibility(View.GONE);
        }

        // A cancel click hides the progress containers once, and the flag is consumed here.
        if (cancelClicked) {
            cancelClicked = false;
            mArmingProgressBarContainer.setVisibility(View.GONE);
            mArmingProgressBarContainer2.setVisibility(View.GONE);
        }

        if (AlertMeApplication.getApplication(this.getContext()).getUserManager().isTestDrive()) {

            mArmingProgressBarContainer.setVisibility(View.GONE);
            mArmingProgressBarContainer2.setVisibility(View.GONE);
        }

        if (AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive()) {
            mArmingProgressBarContainer.setVisibility(View.GONE);
            mArmingProgressBarContainer2.setVisibility(View.GONE);
        }

        mButtonLayout.setVisibility(View.GONE);

        if (mSetNowButton != null) {
            mSetNowButton.setVisibility(View.GONE);
        }

        if ("AWAY".equals(behavior)) {

            mSeekBar.setProgress(levelToProgress(0, mSeekBar.getMax()));
            // The drawable level is derived from the snapped position, so it matches what
            // onProgressChanged would set.
            int level = progressToLevel(mSeekBar.getProgress(), mSeekBar.getMax());
            mSeekBar.getProgressDrawable().setLevel(levelToProgress(level, mSeekBar.getMax()));
            mStatusImage.setImageResource(R.drawable.alarm_away);

        } else if ("HOME".equals(behavior)) {

            mSeekBar.setProgress(levelToProgress(1, mSeekBar.getMax()));
            int level = progressToLevel(mSeekBar.getProgress(), mSeekBar.getMax());
            mSeekBar.getProgressDrawable().setLevel(levelToProgress(level, mSeekBar.getMax()));
            mStatusImage.setImageResource(R.drawable.alarm_home);

        } else if ("NIGHT".equals(behavior)) {

            mSeekBar.setProgress(levelToProgress(2, mSeekBar.getMax()));
            int level = progressToLevel(mSeekBar.getProgress(), mSeekBar.getMax());
            mSeekBar.getProgressDrawable().setLevel(levelToProgress(level, mSeekBar.getMax()));
            mStatusImage.setImageResource(R.drawable.alarm_night);
        }
    }

    /**
     * Show or hide the SET NOW button.
     * 
     * @param statusMessage
     *            the status message
     */
    private void setSetNowButton(int statusMessage) {

        // The SET NOW button replaces the status text only during a manual change to a mode other
        // than home. getState(int) runs only when that flag is set, and it throws for a level
        // outside 0–2.
        if (mSetNowButton != null && mManualBehaviourChanging && !"DISARMED".equals(getState(newAlarmState))) {
            mStatusTextView.setVisibility(View.GONE);
            mSetNowButton.setVisibility(View.VISIBLE);
        } else {
            if (mSetNowButton != null) {
                mSetNowButton.setVisibility(View.GONE);
            }
            mStatusTextView.setVisibility(View.VISIBLE);
            mStatusTextView.setText(getString(statusMessage).toUpperCase());
        }
    }

    @Override
    public boolean isDetachable() {

        return false;
    }

    /**
     * Set the OnAlarmTriggered listener
     * 
     * @param onAlarmTriggered
     *            the listener to notify.
     */
    public void setOnAlarmTriggered(OnAlarmTriggered onAlarmTriggered) {

        mOnAlarmTriggered = onAlarmTriggered;
    }

    /**
     * Listener to notify when the alarm state changes to an alarm triggered
     * state.
     */
    public interface OnAlarmTriggered {

        public void alarmTriggered();
    }

    /**
     * Returns the whole-period difference between the given instant and now. For days, 0 means
     * today and -1 means yesterday. Both values are shifted by the local time zone offset before
     * division, so day boundaries fall at local midnight. For example, in UTC with a 86,400,000 ms
     * day, 80,000,000 against now at 90,000,000 gives 0 - 1 = -1.
     */
    public static long diff(long milisecs, int field) {

        long timePeriodInMilisecs = getFieldInMillis(field);

        Calendar todaysDate = Calendar.getInstance();
        long todaysDateLong = todaysDate.getTimeInMillis();
        TimeZone tz = todaysDate.getTimeZone();

        return (milisecs + tz.getOffset(milisecs)) / timePeriodInMilisecs
                - (todaysDateLong + tz.getOffset(todaysDateLong)) / timePeriodInMilisecs;
    }

    /**
     * Length of one step of the field, measured from now in a UTC calendar. A day is always
     * 86,400,000 ms, as no daylight-saving change applies.
     */
    private static final long getFieldInMillis(int field) {

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = cal.getTimeInMillis();
        cal.add(field, 1);
        long after = cal.getTimeInMillis();
        return after - now;
    }

    public void onFocus() {

        // Removing pending callbacks first keeps only one update queued. Focus doubles the refresh
        // interval to 20,000 ms and runs the next update after 500 ms.
        mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
        mUpdateInterval = ALARM_UPDATE_INTERVAL * 2;
        mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, 500);
    }
}
