/*
 * Checks that a pet door widget built with the test context and a null parent reports "a Smart Pet
 * Door" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardPetdoorsWidgetTest extends AndroidTestCase {

	private DashboardPetdoorsWidget petdoorsWidget;

	protected void setUp() throws Exception {
		super.setUp();

		this.petdoorsWidget = new DashboardPetdoorsWidget(this.getContext(), null);

	}

	public void testGetDeviceName() {
		final String deviceName = this.petdoorsWidget.getDeviceName();
		assertEquals("a Smart Pet Door", deviceName);
	}
}
