package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.WidgetFactory;
import uk.co.galdanor.alertme.ui.dialog.AlertMeInfoDialog;

/**
 * The title object of the screen menu bar.
 * <p>
 * Alongside the title there is also a little bulb which visually represents
 * the status of the connection. Tapping the bulb opens an info dialog.
 */
public class ConnectivityIndicatorTitle extends LinearLayout {

	protected WidgetFactory widgetFactory;

	protected TextView mConnectivityBarTitleLabel;
	/** The <code>ImageView</code> for the connectivity bulb. */
	private ImageView mConnectivityIndicator;
	/** 2 Seconds. */
	private static final int FLASH_PERIOD = 2000;
	/** The flashing wait handler. */
	private FlasherHandler mFlasherHandler;
	/**
	 * Shared by every instance. It names the widget in the analytics event, and while it is null
	 * no event is sent.
	 */
	public static String currentWidgetNameConnectivityBar;

	/**
	 * Constructor used when inflating from XML.
	 */
	public ConnectivityIndicatorTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	public ConnectivityIndicatorTitle(Context context) {
		super(context);
		createView();
	}

	/**
	 * Set the status of the bulb.
	 */
	public void setState(int value) {
		// The flasher toggles the enabled state, so each call starts from enabled. Values other
		// than 0, 1 and 2 keep the current image.
		mConnectivityIndicator.setEnabled(true);
		switch (value) {
			case 0:
				// WARNING
				mConnectivityIndicator.setImageDrawable(getResources().getDrawable(R.drawable.amber_indicator_selector));
				startFlasher();
				break;
			case 1:
				// FAULT
				mConnectivityIndicator.setImageDrawable(getResources().getDrawable(R.drawable.light_red));
				stopFlasher();
				break;
			case 2:
				// OK
				mConnectivityIndicator.setImageDrawable(getResources().getDrawable(R.drawable.light_green));
				stopFlasher();
				break;
		}
	}

	/**
	 * Starts the flasher handlers time.
	 */
	private void startFlasher() {
		// When no toggle is queued, the first toggle comes one FLASH_PERIOD (2000 ms) after the
		// call, and the handler then reposts itself.
		if (!mFlasherHandler.hasMessages(0)) {
			mFlasherHandler.sendEmptyMessageDelayed(0, FLASH_PERIOD);
		}

	}

	/**
	 * Stops the flasher handlers time.
	 */
	private void stopFlasher() {
		// Only removing the queued message 0 ends the flashing, because the handler reposts every
		// time it runs.
		mFlasherHandler.removeMessages(0);
	}

	protected void createView() {

		// Inflate the layout for this group into this class.
		View inflatedView = LayoutInflater.from(this.getContext()).inflate(
			R.layout.view_connectivity_bar, null);
		// set the layout
		this.addView(inflatedView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		// In the layout editor the indicator and the label stay null, so setState and setTitle
		// must not be called there.
		if (!isInEditMode()) {
			// and grab it's parts
			mConnectivityIndicator = (ImageView) inflatedView.findViewById(R.id.connectivity_view);
			mConnectivityIndicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showConnectivityInfoDialog();
				}
			});

			mConnectivityBarTitleLabel = (TextView) inflatedView.findViewById(R.id.connectivity_bar_title_label);

			// The label is hidden, so setTitle changes its text without showing it.
			mConnectivityBarTitleLabel.setVisibility(View.GONE);

		}

		widgetFactory = AlertMeApplication.getApplication(this.getContext()).getWidgetFactory();

		// The handler binds to the Looper of the constructing thread, normally the UI thread.
		mFlasherHandler = new FlasherHandler(this);
	}

	private View getInfoDialogContentLayout() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// fill it with a layout
		return inflater.inflate(R.layout.dialog_content_connectionstatus, null);
	}

	private void showConnectivityInfoDialog() {
		AlertMeInfoDialog dialog = new AlertMeInfoDialog(getContext(), false);
		dialog.setTitle(getContext().getResources().getString(R.string.widget_common_connectivity_info_title));
		dialog.setContentLayout(getInfoDialogContentLayout());
		dialog.show();

		if(currentWidgetNameConnectivityBar!=null){
			EasyTracker.getTracker().sendEvent("widget", "connectivity",
				currentWidgetNameConnectivityBar.toLowerCase(), 1L);
		}
	}

	/**
	 * Sets the title text for this title.
	 */
	protected void setTitle(String newTitle) {
		mConnectivityBarTitleLabel.setText(newTitle);
	}

	protected void setWidgetId(String id) {

    }

	public void selectWidget(AlertMeWidget alertMeWidget) {
		// set the title on the connectivity bar.
		this.setTitle(alertMeWidget.getName());
		setWidgetId(alertMeWidget.getId());
	}

	/**
	 * A handler for the flashing light.
	 */
	private static class FlasherHandler extends Handler {
		// the title
		private WeakReference<ConnectivityIndicatorTitle> titleRef;

		public FlasherHandler(ConnectivityIndicatorTitle titleInstance) {
			// Weak, so the queued flash messages do not keep this view and its context reachable.
			titleRef = new WeakReference<ConnectivityIndicatorTitle>(titleInstance);
		}

		@Override
		public void handleMessage(Message msg) {
			ConnectivityIndicatorTitle connectivityIndicatorTitle = titleRef.get();
			if (connectivityIndicatorTitle != null) {
				// Flipping the enabled state switches the bulb's drawable state once per period.
				connectivityIndicatorTitle.mConnectivityIndicator.setEnabled(!connectivityIndicatorTitle.mConnectivityIndicator.isEnabled());
			}
			sendEmptyMessageDelayed(0, FLASH_PERIOD);
		}
	}

}
