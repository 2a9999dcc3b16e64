/*
 * Checks that a temperature widget built with the test context and a null parent reports
 * "Thermostat" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardTemperatureWidgetTest extends AndroidTestCase {

	private DashboardTemperatureWidget temperatureWidget;

	protected void setUp() throws Exception {
		super.setUp();

		this.temperatureWidget = new DashboardTemperatureWidget(this.getContext(), null);

	}

	public void testGetDeviceName() {
		final String deviceName = this.temperatureWidget.getDeviceName();
		assertEquals("Thermostat", deviceName);
	}
}
