/*
 * Checks that a thermostat widget built from the test context with a null DashboardWidget reports
 * "Thermostat" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardThermostatWidgetTest extends AndroidTestCase {
	private DashboardThermostatWidget thermostatWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		thermostatWidget = new DashboardThermostatWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String deviceName = thermostatWidget.getDeviceName();
		assertEquals("Thermostat", deviceName);
	}

}
