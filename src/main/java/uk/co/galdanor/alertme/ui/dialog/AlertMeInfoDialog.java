/*
 * Shows an info dialog with a title, a caller-supplied content view and an optional button that
 * opens a web page named by a string resource. The constructor inflates the layout, hides the
 * close button and caches the title and content views, which setTitle, setTitleDrawable and
 * setContentLayout then fill. Any touch that reaches the dialog itself cancels it.
 */
package uk.co.galdanor.alertme.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.galdanor.alertme.R;

public class AlertMeInfoDialog extends Dialog {

    /**
     * Context the dialog was created with.
     */
    private final Context mContext;
    
    private TextView titleText;
    private ViewGroup contentContainer;
    
    public AlertMeInfoDialog(Context context) {
        // Delegates with showLink set to true, so the website button is shown.
        this(context, true);
        
    }
    
    public AlertMeInfoDialog(Context context, boolean showLink) {
        super(context, R.style.AlertMeDialogTheme);
        // Android requires window features to be requested before setContentView; the order of
        // these two calls must not change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_widget_about);
        mContext = context;
        // With the close button gone, a touch on the dialog or the back key is what closes it.
        findViewById(R.id.dialog_close_button).setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.dialog_about_text_title);
        contentContainer = (ViewGroup) findViewById(R.id.dialog_about_content);
        
        if (showLink) {
            Button webSiteButton = (Button) findViewById(R.id.dialog_about_button_website);
            webSiteButton.setText(context.getResources().getString(R.string.widget_common_dialog_view_website_android));
            webSiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is read from a string resource when the button is pressed, and
                    // the intent is started from the context given to the constructor.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getContext().getString(R.string.alertme_website)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    mContext.startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.dialog_about_button_website).setVisibility(View.GONE);
        }
    }
    
    public void setTitle(String title) {
        titleText.setText(title);
    }
    
    public void setTitleDrawable(Drawable d) {
        titleText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }
    
    public void setContentLayout(View v) {
        // Appends to the container, so calling this twice stacks both views.
        contentContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Processes touch in order to dismiss dialog.
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog calls this only for touches no child view consumed; the cancel runs first, then
        // the base result is returned unchanged.
        cancel();
        return super.onTouchEvent(event);
    }
}
