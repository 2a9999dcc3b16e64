package com.zenmetix.iris;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.ui.TabFactory;
import uk.co.galdanor.alertme.ui.WidgetFactory;

/**
 * The app's Application: supplies the app's widget and tab factories.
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
}
