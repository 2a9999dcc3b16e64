package com.zenmetix.iris;

import android.content.Intent;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.ui.TabFactory;
import uk.co.galdanor.alertme.ui.WidgetFactory;

/**
 * The app's Application: supplies the app's widget and tab factories, and its login screen as
 * the home page.
 */
public class IrisApplication extends AlertMeApplication {

	@Override
	protected WidgetFactory createWidgetFactory() {
		return new IrisWidgetFactory(getApplicationContext());
	}

	@Override
	protected TabFactory createTabFactory() {
		return new IrisTabFactory(getApplicationContext());
	}

	@Override
	public Intent getHomePageIntent() {
		return new Intent(this, IrisLoginActivity.class);
	}
}
