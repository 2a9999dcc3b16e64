/*
 * Checks that the control widget reports "Plug" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardControlWidgetTest extends AndroidTestCase {
	private DashboardControlWidget controlWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough for constructing the widget and reading its name.
		controlWidget = new DashboardControlWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = controlWidget.getDeviceName();
		String expectedName = "Plug";
		assertEquals(expectedName, assertedName);
	}

}
