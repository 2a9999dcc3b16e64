/*
 * Checks that the camera widget reports "Camera" as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardCameraWidgetTest extends AndroidTestCase {
	private DashboardCameraWidget cameraWidget;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// A null parent is enough for constructing the widget and reading its name.
		cameraWidget = new DashboardCameraWidget(getContext(), null);
	}

	public void testGetDeviceName() {
		String assertedName = cameraWidget.getDeviceName();
		String expectedName = "Camera";
		assertEquals(expectedName, assertedName);
	}

}
