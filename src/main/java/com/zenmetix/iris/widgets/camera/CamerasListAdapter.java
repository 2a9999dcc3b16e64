/*
 * Renders the camera list, where each row shows only the camera name, and reuses recycled row
 * views together with the ViewHolder stored in each view's tag.
 */
package com.zenmetix.iris.widgets.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetix.iris.R;

import java.util.ArrayList;

public class CamerasListAdapter extends uk.co.galdanor.alertme.ui.widgets.camera.CamerasListAdapter{

	public CamerasListAdapter( Context ctx, ArrayList<CameraItem> recordings){
		super(ctx, recordings);
	}

	@Override
	public View getView( int i, View view, ViewGroup viewGroup){
		View v = view;
		// Inflation and view lookup happen only for a new row; the holder is kept in the view's
		// tag, so a recycled row skips findViewById and only has its text updated.
		if (v == null) {
			// inflate layout
			v = LayoutInflater.from(mContext).inflate(R.layout.camera_cameras_list_item,null);
			ViewHolder holder = new ViewHolder();
			// get UI elements
			holder.mTitle = (TextView) v.findViewById(R.id.camera_list_item_camera_label);
			v.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)v.getTag();

		// update UI elements with content
		CameraItem item = mCameras.get(i);
		holder.mTitle.setText(item.cameraName);

		return v;
	}
}
