/*
 * Camera widget variant that supplies this app's own recordings and camera list adapters. It also
 * swaps in a localized info dialog text.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.view.View;

import com.zenmetix.iris.R;

import java.util.ArrayList;

import uk.co.galdanor.alertme.ui.widgets.camera.CameraRecordingsListAdapter;
import uk.co.galdanor.alertme.ui.widgets.camera.CamerasListAdapter;

public class CameraWidget extends uk.co.galdanor.alertme.ui.widgets.camera.CameraWidget
{
  public CameraWidget(Context c, String clazz, String name)
  {
    super(c, clazz, name);
  }

  @Override
  protected CameraRecordingsListAdapter getCameraRecordingsListAdapter()
  {
    // Each call builds a new adapter over an empty list, so callers must fill it with data
    // themselves.
    return new com.zenmetix.iris.widgets.camera.CameraRecordingsListAdapter(getContext(), new ArrayList<>());
  }

  @Override
  protected CamerasListAdapter getCamerasListAdapter()
  {
    return new com.zenmetix.iris.widgets.camera.CamerasListAdapter(getContext(), new ArrayList<>());
  }

  @Override
  protected View getInfoDialogContentLayout()
  {
    return getInfoDialogDefault(getContext().getResources().getString(R.string.widget_camera_info));
  }
}
