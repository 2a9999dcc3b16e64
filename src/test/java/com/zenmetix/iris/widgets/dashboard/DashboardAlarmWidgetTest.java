/*
 * Checks that the alarm widget reports "Alarm" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardAlarmWidgetTest extends AndroidTestCase {
	private DashboardAlarmWidget alarmWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough here because this test never sends a command.
		alarmWidget = new DashboardAlarmWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = alarmWidget.getDeviceName();
		String expectedName = "Alarm";
		assertEquals(expectedName, assertedName);
	}

}
