/*
 * Shows a panel with header and footer text that can be closed only by its OK button. The text
 * views are cached in the constructor, so setHeader and setFooter can be called at any time after
 * construction.
 */
package uk.co.galdanor.alertme.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.galdanor.alertme.R;

public class TermsAlertDialog extends Dialog {

	private TextView textHeader, textFooter;
	private Button buttonOK;

	public TermsAlertDialog(Context context) {
		super(context, android.R.style.Theme_Light_Panel);
		setContentView(R.layout.terms_alert_dialog);
		// With this off, the back key and outside touches leave the dialog open.
		setCancelable(false);
		buttonOK = (Button) findViewById(R.id.button_terms_alert_dialog);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		textHeader = (TextView) findViewById(R.id.tc_text_header);
		textFooter = (TextView) findViewById(R.id.tc_text_footer);

	}

	public void setHeader(String text) {
		textHeader.setText(text);
	}

	public void setFooter(String text) {
		textFooter.setText(text);
	}


}
