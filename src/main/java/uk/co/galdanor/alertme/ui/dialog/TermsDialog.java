/*
 * Presents terms in a full-screen dialog that cannot be cancelled; the user must tick a checkbox
 * before Continue sends an accept command and closes it. An email button sends a second command.
 * Both commands go through the polling manager and carry the latest terms version from the user
 * manager. On show, the dialog darkens itself with an overlay and raises a TermsAlertDialog above
 * it. Dismissing the alert hides the overlay, and dismissing this dialog hides the overlay and
 * also dismisses the alert.
 */
package uk.co.galdanor.alertme.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.put.TermsAcceptCommand;
import uk.co.galdanor.alertme.dal.command.put.TermsSendEmailCommand;
import uk.co.galdanor.alertme.polling.PollingManager;

public class TermsDialog extends Dialog {

	private WebView tocText;
	private CheckBox acceptCheck;
	private Button emailButton;
	private Button continueButton;
	private TextView headerText;

	PollingManager pollingManager;
	UserManager userManager;
	private Context mContext;
	private View mOverlay;
	private boolean mOverlayDisplayed;
	private TermsAlertDialog dlg;

	public TermsDialog(Context context) {
		super(context, android.R.style.Theme_Light);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_terms);
		mContext = context;
		setCancelable(false);

		// Both managers are fetched once from the application object and reused by every command
		// sent here.
		pollingManager = AlertMeApplication.getApplication(context).getPollingManager();
		userManager = AlertMeApplication.getApplication(context).getUserManager();

		tocText = (WebView) findViewById(R.id.termsContent);
		acceptCheck = (CheckBox) findViewById(R.id.checkBoxTerms);

		headerText = (TextView)findViewById(R.id.connectivity_bar_title_label);
		headerText.setText("Terms");

		View.OnClickListener checkBoxClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue is enabled only while the checkbox is ticked. continueButton is assigned
				// further down, before any click can arrive.
				continueButton.setEnabled(((CheckBox) v).isChecked());
			}
		};
		acceptCheck.setOnClickListener(checkBoxClicked);

		continueButton = (Button) findViewById(R.id.termsContinue);
		View.OnClickListener continueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command is sent before dismiss, so it is issued before the dismiss listener
				// hides the overlay and the alert.
				if (acceptCheck.isChecked()) {
					executeAcceptCommand();
					dismiss();
				}
			}
		};
		continueButton.setOnClickListener(continueClickListener);


		emailButton = (Button) findViewById(R.id.buttonTermsEmail);
		View.OnClickListener emailClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeSendEmail();
			}
		};
		emailButton.setOnClickListener(emailClicked);

		mOverlay = findViewById(R.id.terms_overlay_dark);

		// Must run after continueButton is assigned, since it disables that button.
		resetCheckbox();


		// One alert is built here and reused, so it is shown again each time this dialog is shown.
		dlg = new TermsAlertDialog(mContext);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				hideOverlay();
			}
		});

		OnShowListener onShowListener = new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The overlay is made visible before the alert appears, so the terms behind the
				// alert stay darkened until the alert is closed.
				showOverlay();
				dlg.setCancelable(false);
				dlg.show();
			}
		};
		setOnShowListener(onShowListener);

		OnDismissListener onDismissListener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				hideOverlay();
				// Dismissing the alert also runs the alert's own listener, which calls hideOverlay
				// a second time; the view is simply set to GONE again.
				dlg.dismiss();
			}
		};
		setOnDismissListener(onDismissListener);
	}

	public void showOverlay() {
		mOverlay.setVisibility(View.VISIBLE);
	}

	public void hideOverlay() {
		mOverlay.setVisibility(View.GONE);
	}

	public void setTocText(String text) {
		// Replaces the WebView content with the given string rendered as HTML.
		tocText.loadData(text,"text/html",null);
	}

	public void resetCheckbox() {
		acceptCheck.setChecked(false);
		continueButton.setEnabled(false);
	}

	private void executeAcceptCommand() {
		Bundle data = new Bundle();
		// Both commands send the same payload, a float under the key "version"; only the command
		// class and the number passed to executeCommand differ.
		data.putFloat("version", userManager.getTOCLatestVersion());
		pollingManager.executeCommand("widgets_host", TermsAcceptCommand.class, 806, data);
	}

	private void executeSendEmail() {
		Bundle data = new Bundle();
		data.putFloat("version", userManager.getTOCLatestVersion());
		pollingManager.executeCommand("widgets_host", TermsSendEmailCommand.class, 807, data);
	}

	/**
	 * Left empty so the back key does nothing, on top of setCancelable(false); ticking the box and
	 * pressing Continue is the only way shown here to close the dialog.
	 */
	@Override
	public void onBackPressed() {
	}
}
