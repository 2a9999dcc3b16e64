/*
 * Checks that the electricity usage widget reports "Electricity Meter Reader", the same name as
 * the cost widget.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardElectricityUsageWidgetTest extends AndroidTestCase {
	private DashboardElectricityUsageWidget electricityWUsageidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough for constructing the widget and reading its name.
		electricityWUsageidget = new DashboardElectricityUsageWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = electricityWUsageidget.getDeviceName();
		String expectedName = "Electricity Meter Reader";
		assertEquals(expectedName, assertedName);
	}

}
