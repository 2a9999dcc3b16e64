/*
 * Tests that the sign-up link asks before leaving and opens the sign-up page in a browser only
 * when confirmed, and that login reaches the host with no tariff dialog. Dialogs are read from
 * Robolectric's latest alert dialog, and started intents from the login activity's shadow.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign up from the login screen, and the tariff dialog this build leaves out
 * (R.bool.supports_sns_tariff is false).
 */
public class SignUpTest extends AppTest {

	@Test
	public void signUpOpensTheSignUpPage() {
		IrisLoginActivity login = launch();
		login.findViewById(R.id.login_signup).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_signup_alert_message), String.valueOf(shadowOf(dialog).getMessage()));

		// The negative button only dismisses; no activity is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dismissal is posted to the main looper, so it must run before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());

		login.findViewById(R.id.login_signup).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(login).getNextStartedActivity();
		// The positive button starts a VIEW intent whose data is the sign-up URL resource.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(login.getString(R.string.signup_url), browser.getDataString());
	}

	@Test
	public void loginGoesStraightToTheHostWithoutTheTariffDialog() {
		// Checks the premise first: the tariff dialog is only expected to be absent while this
		// flag is false.
		assertFalse(app().getResources().getBoolean(R.bool.supports_sns_tariff));
		IrisWidgetHostActivity host = logInToHost("alice");
		// The user is flagged for the tariff even though no dialog is shown for it.
		assertTrue(alertMe().getUserManager().isSnSTariff());
		AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Passes when no alert dialog was shown, or when the latest one has another title than the
		// tariff dialog.
		assertTrue(latest == null || !host.getString(R.string.tariff_dialog_title).equals(String.valueOf(shadowOf(latest).getTitle())));
	}
}
