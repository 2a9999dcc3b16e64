/*
 * Checks that a locks widget built with the test context and a null parent reports "Lock" as its
 * device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardLocksWidgetTest extends AndroidTestCase {

	private DashboardLocksWidget locksWidget;

	protected void setUp() throws Exception {
		super.setUp();

		this.locksWidget = new DashboardLocksWidget(this.getContext(), null);

	}

	public void testGetDeviceName() {
		final String deviceName = this.locksWidget.getDeviceName();
		assertEquals("Lock", deviceName);
	}
}
