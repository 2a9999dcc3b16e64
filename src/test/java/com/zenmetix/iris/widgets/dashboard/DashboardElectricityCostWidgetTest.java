/*
 * Checks that the electricity cost widget reports "Electricity Meter Reader" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardElectricityCostWidgetTest extends AndroidTestCase  {
	private DashboardElectricityCostWidget electricityCostWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough for constructing the widget and reading its name.
		electricityCostWidget = new DashboardElectricityCostWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = electricityCostWidget.getDeviceName();
		String expectedName = "Electricity Meter Reader";
		assertEquals(expectedName, assertedName);
	}

}
