/*
 * Controls whether this dashboard entry appears by resizing its view rather than by changing its
 * visibility. The view is collapsed to zero size at construction, on setNoDataStatus, and on data
 * updates while IrisWidgetFactory.isShutDown is set. setIris2StatusOK expands it to wrap its
 * content. The constructor also applies a font from the app assets to both labels and dims the
 * status label.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetix.iris.IrisWidgetFactory;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.DashboardWidget;

public class DashboardIris2Widget extends AbstractDashboardWidget {

    private TextView dashboardLabel;
    private TextView statusLabel;

    public DashboardIris2Widget(final Context context, final DashboardWidget parent) {
        super(context, parent, R.layout.dashboard_widget_info_iris2);

        final View view = getView();
        // Starts collapsed, so nothing shows until setIris2StatusOK expands the view.
        getView().setLayoutParams(new ViewGroup.LayoutParams(0, 0));
//      Get all TextView
        dashboardLabel = (TextView) view.findViewById(R.id.dashboard_newlabel);
        statusLabel = (TextView) view.findViewById(R.id.dashboard_state_label);

        // Loaded from the app's assets on every construction.
        Typeface avenirnextFont = Typeface.createFromAsset(getContext().getAssets(), "font/avenir_next.ttc");

        dashboardLabel.setTypeface(avenirnextFont);
        dashboardLabel.setTypeface(avenirnextFont, Typeface.NORMAL);
        // View.setAlpha exists only from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT > 10)
            statusLabel.setAlpha(255);
        statusLabel.setTypeface(avenirnextFont);
        statusLabel.setTypeface(avenirnextFont, Typeface.NORMAL);
        // This second call sets the final opacity of the status label to 153/255, about 60
        // percent.
        if (Build.VERSION.SDK_INT > 10)
            statusLabel.setAlpha(153f / 255f);
    }

    @Override
    protected void setWidgetData(final Bundle data) {
        // Data updates can only collapse the view; they never expand it.
        if (IrisWidgetFactory.isShutDown) {
            getView().setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        }
    }

    @Override
    protected String getDeviceName() {
        return "IRIS2";
    }

    @Override
    public String getOwnBundleKey() {
        return "IRIS2";
    }

    @Override
    public String getWidgetName() {
        return "IRIS2";
    }

    @Override
    public void setNoDataStatus() {
        getView().setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    @Override
    public void setIris2StatusOK() {
        getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
