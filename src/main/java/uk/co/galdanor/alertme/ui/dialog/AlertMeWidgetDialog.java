package uk.co.galdanor.alertme.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

public class AlertMeWidgetDialog extends Dialog {

    /**
     * Widget that should be opened in a dialog.
     */
    private AlertMeWidget mWidget;
    
    /**
     * Widget shown beneath the dialog.
     */
    private AlertMeWidget mWidgetBeneath;
    
    /**
     * Constructor.
     * @param context context.
     * @param widget {@link uk.co.galdanor.alertme.ui.AlertMeWidget} instance that will be shown in a dialog.
     * @param widgetBeneath widget shown beneath the dialog.
     */
    public AlertMeWidgetDialog(Context context, AlertMeWidget widget, AlertMeWidget widgetBeneath) {
        super(context, R.style.AlertMeDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWidget = widget;
        mWidgetBeneath = widgetBeneath;
        // A view can have only one parent. It must be detached from its current parent before
        // setContentView, or adding it fails.
        tryRemoveParent();
        setContentView(widget.getView());
        setCancelable(true);
        View cancel = findViewById(R.id.dialog_close_button);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        // Clicking anywhere on the widget's view closes the dialog. The listener is cleared again
        // when the view is detached.
        widget.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
    
    public AlertMeWidget getWidgetBeneath() {
        return mWidgetBeneath;
    }
    
    private void tryRemoveParent() {
        // if the widget's view is already attached to a parent,
        // detach it from that parent
        if (((ViewGroup) mWidget.getView().getParent()) != null) {
            ((ViewGroup) mWidget.getView().getParent()).removeView(mWidget.getView());
            // Clears the cancel-on-click listener so the view does not close this dialog once it
            // is shown elsewhere.
            mWidget.getView().setOnClickListener(null);
        }
    }
    
    @Override
    protected void onStop() {
        // Detaches the widget's view when the dialog stops, so the same view can be attached to
        // another parent again.
        tryRemoveParent();
        super.onStop();
    }
    
}
