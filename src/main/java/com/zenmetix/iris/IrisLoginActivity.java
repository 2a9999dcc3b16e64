package com.zenmetix.iris;

import android.content.Intent;

import uk.co.galdanor.alertme.LoginActivity;

/**
 * The app's login screen; every login path leads to IrisWidgetHostActivity.
 */
public class IrisLoginActivity extends LoginActivity {

	@Override
	public void startHostActivity(boolean checkWidgets, String message) {
		Intent intent = new Intent(this, IrisWidgetHostActivity.class);
		intent.putExtra(MANUAL_LOGIN_EXTRA, checkWidgets);

		startActivity(intent);
		finish();
	}
}
