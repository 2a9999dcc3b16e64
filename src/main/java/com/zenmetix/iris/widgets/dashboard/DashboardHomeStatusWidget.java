/*
 * Shows the home's most urgent system message and records the hub upgrade state in static fields
 * of WidgetsHostActivity. setWidgetData first reads the hub bundle to update those flags. It then
 * picks the message with the lowest severity and styles the message box by that severity. An
 * upgrade in progress takes precedence over any message. When the chosen message names a widget,
 * the more button switches to that widget through the parent's switch listener.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.WidgetsHostActivity;

public class DashboardHomeStatusWidget extends AbstractDashboardWidget {

    private TextView homeStatusMessage;
    private TextView homeStatusMessageLabel;
    private View homeStatusMessageContainer;
    private Button moreButton;
    private TextView homeStatusStatusLabel;
    private String message;


    public DashboardHomeStatusWidget(final Context context, final DashboardWidget parent) {
        super(context, parent, R.layout.dashboard_widget_info_home_status);

        final View view = getView();
        homeStatusMessage = (TextView) view.findViewById(R.id.dashboard_home_status_message);
        homeStatusMessageLabel = (TextView) view.findViewById(R.id.dashboard_home_status_message_label);
        homeStatusMessageContainer = view.findViewById(R.id.dashboard_home_status_message_container);
        moreButton = (Button) view.findViewById(R.id.dashboard_more_button);
    }

    @Override
    protected void setWidgetData(final Bundle widgetData) {

        // Resets the default listener on every call, so a switch listener set for an earlier
        // message does not outlive that message.
        moreButton.setOnClickListener(widgetMoreButtonClickListener);

        final Bundle systemStatus = widgetData.getBundle("systemStatus");
        Bundle hub = new Bundle();

        // If systemStatus is null, the call throws, the exception is swallowed and hub stays the
        // empty bundle, so the flags below read as no upgrade. If systemStatus has no hub entry,
        // hub becomes null and the flags keep their earlier values.
        try {
            hub = systemStatus.getBundle("hub");
        } catch (Exception e) {
        }

        if (hub != null) {
            final Boolean upgradeAvailable = hub.getBoolean("upgradeAvailable");
            WidgetsHostActivity.hubUpgradeAvailable = upgradeAvailable;
            String upgradeStatus = hub.getString("upgradeStatus");
            // Test-drive users never get the upgrading flags raised. DOWNLOADING or PROGRAMMING
            // raises both flags; hubUpgrading is only ever raised here, while hubUpgradingStatus
            // is also cleared for any other status.
            if (!AlertMeApplication.getApplication(getContext()).getUserManager().isTestDrive() && upgradeStatus != null && (upgradeStatus.equals
                    ("DOWNLOADING") || upgradeStatus.equals("PROGRAMMING"))) {
                WidgetsHostActivity.hubUpgrading = true;
                WidgetsHostActivity.hubUpgradingStatus = true;
            } else {
                WidgetsHostActivity.hubUpgradingStatus = false;
            }
        }

        final Bundle messages = widgetData.getBundle("messages");
        Bundle msg = new Bundle();
        // Starting at 10 means only messages with a severity below 10 can be chosen; if none
        // qualifies, msg stays empty and message is null.
        int severity = 10;
        if (messages != null) {
            int curSeverity;
            Bundle currentMsg;
            for (final String key : messages.keySet()) {
                currentMsg = messages.getBundle(key);
                curSeverity = currentMsg.getInt("severity");
                // The strict comparison keeps the first message met at a given severity, so
                // severities 3, 1, 1 pick the first 1. A message without a severity reads as 0 and
                // wins.
                if (severity > curSeverity) {
                    severity = curSeverity;
                    msg = currentMsg;
                }
            }
        }

        final String message = msg.getString("message");
        final String widgetName = msg.getString("widgetName");

        // Upgrade notices get the medium style whatever severity they carried.
        if (message != null && message.contains("Upgrade Available")) {
            severity = 2;
        }

        // An upgrade in progress overrides any message, including an empty one.
        if (WidgetsHostActivity.hubUpgradingStatus) {
            homeStatusMessageContainer.setBackgroundResource(R.drawable.dashboard_home_status_med_background);
            homeStatusMessageContainer.setVisibility(View.VISIBLE);
            homeStatusMessageLabel.setText("");
            homeStatusMessage.setTextColor(getContext().getResources().getColor(R.color.text_dark_gray));
            homeStatusMessage.setText("Upgrade in progress");
        } else {
            if (TextUtils.isEmpty(message)) {
                homeStatusMessageContainer.setVisibility(View.GONE);
                homeStatusMessageLabel.setText(getContext().getString(R.string.dashboard_home_status_message_ok));
                homeStatusMessageLabel.setVisibility(View.VISIBLE);
            } else {
                // Severity 1 gives the high style with white text and 2 the medium style with dark
                // grey text; any other value hides the box and shows the text in the plain label.
                switch (severity) {
                    case 1:
                        homeStatusMessageContainer.setBackgroundResource(R.drawable.dashboard_home_status_high_background);
                        homeStatusMessageContainer.setVisibility(View.VISIBLE);
                        homeStatusMessageLabel.setText("");
                        homeStatusMessage.setTextColor(getContext().getResources().getColor(R.color.text_white));
                        homeStatusMessage.setText(message);
                        break;
                    case 2:
                        homeStatusMessageContainer.setBackgroundResource(R.drawable.dashboard_home_status_med_background);
                        homeStatusMessageContainer.setVisibility(View.VISIBLE);
                        homeStatusMessageLabel.setText("");
                        homeStatusMessage.setTextColor(getContext().getResources().getColor(R.color.text_dark_gray));
                        homeStatusMessage.setText(message);
                        break;
                    default:
                        homeStatusMessageContainer.setVisibility(View.GONE);
                        homeStatusMessageLabel.setText(message);
                        homeStatusMessageLabel.setVisibility(View.VISIBLE);
                        break;
                }

                // Set only when a message is shown; otherwise the default listener attached at the
                // top of the method stays.
                if (!TextUtils.isEmpty(widgetName)) {
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getParent().getWidgetSwitchListener() != null) {
                                getParent().getWidgetSwitchListener().onWidgetSwitch(widgetName);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public String getOwnBundleKey() {
        return "HOME_STATUS";
    }

    @Override
    public String getWidgetName() {
        return "SYSTEM";
    }


    @Override
    protected TextView[] getLabels() {
        return new TextView[]{
                homeStatusMessage,
                homeStatusMessageLabel,
                homeStatusStatusLabel
        };
    }


}
