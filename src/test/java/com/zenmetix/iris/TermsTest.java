/*
 * Tests the terms dialog shown after login: its alert header, sending the terms by email, a
 * Continue button enabled only by the checkbox, and acceptance sent to the server. shownTerms
 * counts terms dialogs Robolectric recorded as shown, and dialog picks the last of a type that is
 * still showing. After logging out and in again the count is still 1, so accepted terms are not
 * shown a second time.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.dialog.TermsAlertDialog;
import uk.co.galdanor.alertme.ui.dialog.TermsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TermsTest extends AppTest {

	@Test
	public void termsAreShownUntilAcceptedAndCanBeSentByEmail() {
		IrisWidgetHostActivity host = logInToHost("alice");
		assertEquals(1, shownTerms());
		Dialog terms = dialog(TermsDialog.class);
		// The alert is shown over the terms dialog, so it is found and closed first.
		TermsAlertDialog alert = (TermsAlertDialog) dialog(TermsAlertDialog.class);
		alert.setHeader("Please read");
		assertEquals("Please read", ((TextView) alert.findViewById(R.id.tc_text_header)).getText().toString());
		// Closing the alert leaves the terms dialog in front.
		alert.findViewById(R.id.button_terms_alert_dialog).performClick();

		terms.findViewById(R.id.buttonTermsEmail).performClick();
		settle();
		// settle lets the email request reach the server before its log is checked.
		assertTrue(server.requests().contains("POST /v5/users/alice/sendterms"));

		Button continueButton = (Button) terms.findViewById(R.id.termsContinue);
		// Continue stays disabled until the checkbox is ticked.
		assertFalse(continueButton.isEnabled());
		terms.findViewById(R.id.checkBoxTerms).performClick();
		continueButton.performClick();
		settle();
		assertFalse(terms.isShowing());
		// Acceptance is sent as a PUT; the dialog closes once the request has gone.
		assertTrue(server.requests().contains("PUT /v5/users/alice/confirmTandc"));

		logOutFromMenu(host);
		logInToHost("alice");
		assertEquals(1, shownTerms());
	}

	private static int shownTerms() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every terms dialog recorded as shown counts, including ones already closed.
			count += dialog instanceof TermsDialog ? 1 : 0;
		}
		return count;
	}

	/**
	 * Keeps the last match in shown order, so the most recently shown dialog of that type wins.
	 */
	private static Dialog dialog(Class<? extends Dialog> type) {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(dialog) && dialog.isShowing()) {
				found = dialog;
			}
		}
		assertTrue("no " + type.getSimpleName() + " shown", found != null);
		return found;
	}
}
