/*
 * Checks that a DashboardWhoAtHomeWidget built with the test context and a null second argument
 * reports Keyfob as its device name.
 */
package com.zenmetix.iris.widgets.dashboard;

import android.test.AndroidTestCase;

public class DashboardWhoAtHomeWidgetTest extends AndroidTestCase {

  private DashboardWhoAtHomeWidget whoAtHomeWidget;

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    whoAtHomeWidget = new DashboardWhoAtHomeWidget(getContext(), null);
  }

  public void testGetDeviceName() {
    String deviceName = whoAtHomeWidget.getDeviceName();

    assertEquals("Keyfob", deviceName);
  }
 
}
