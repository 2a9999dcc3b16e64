/*
 * Cost widget variant whose no-argument updateMode always calls the parent's two-flag updateMode
 * with true and false.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;

public class CostWidget extends uk.co.galdanor.alertme.ui.widgets.CostWidget
{


  public CostWidget(Context c, String clazz, String name)
  {
    super(c, clazz, name);
  }

  @Override
  protected void updateMode()
  {
    updateMode(true, false);
  }

}
