/*
 * Checks that the care widget reports "Care Pendant" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardCareWidgetTest extends AndroidTestCase {
	private DashboardCareWidget careWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough for constructing the widget and reading its name.
		careWidget = new DashboardCareWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = careWidget.getDeviceName();
		String expectedName = "Care Pendant";
		assertEquals(expectedName, assertedName);
	}

}
