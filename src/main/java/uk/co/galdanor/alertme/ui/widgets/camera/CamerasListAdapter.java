/*
 * Binds a list of CameraItem objects to rows that each show only the camera name in upper case. A
 * row layout is inflated only when no recycled view is given, and its title view is cached in a
 * ViewHolder tag. The list is kept by reference, so changes made through getCameras reach the
 * adapter directly.
 */
package uk.co.galdanor.alertme.ui.widgets.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.galdanor.alertme.R;

/**
 * Default adapter for Cameras list
 *
 */
public class CamerasListAdapter extends BaseAdapter {

	protected Context mContext;

	protected ArrayList<CameraItem> mCameras;

	public ArrayList<CameraItem> getCameras() {
		return mCameras;
	}

	public CamerasListAdapter(Context ctx, ArrayList<CameraItem> cameras) {
		mContext = ctx;
		mCameras = cameras;
	}

	@Override
	public int getCount() {
		return mCameras.size();
	}

	@Override
	public Object getItem(int position) {
		return mCameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.camera_cameras_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mTitle = (TextView) v
					.findViewById(R.id.camera_list_item_camera_label);
			v.setTag(viewHolder);
		}

		// Relies on the tag set when this adapter inflated the view.
		final ViewHolder holder = (ViewHolder) v.getTag();
		final CameraItem item = mCameras.get(position);

		// A null cameraName throws here.
		holder.mTitle.setText(item.cameraName.toUpperCase());
		return v;
	}

	/**
	 * cameraId is carried for callers but not shown in the row.
	 */
	public static class CameraItem {
		public String cameraName;
		public String cameraId;

		public CameraItem(String cameraName, String cameraId) {
			this.cameraName = cameraName;
			this.cameraId = cameraId;
		}
	}

	public static class ViewHolder {
		public TextView mTitle;
	}

}
