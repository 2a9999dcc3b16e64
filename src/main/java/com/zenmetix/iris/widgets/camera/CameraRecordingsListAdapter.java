/*
 * Builds each row of the camera recordings list: a fresh row layout is inflated on every call
 * because the recycled view argument is ignored, and the row is filled with the camera name, the
 * formatted timestamp and the duration. In test-drive mode the first three rows get bundled
 * thumbnail drawables. Otherwise, unless isScrolling is set, a DownloadImageTask fetches the
 * thumbnail in the background and puts it on the row's ImageView once it finishes.
 */
package com.zenmetix.iris.widgets.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetix.iris.R;

import java.util.ArrayList;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.images.ThumbnailManager;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

public class CameraRecordingsListAdapter extends uk.co.galdanor.alertme.ui.widgets.camera.CameraRecordingsListAdapter{

	public CameraRecordingsListAdapter( Context context, ArrayList<RecordingItem> recordings){
		super(context, recordings);
	}

	@Override
	public View getView( int i, View view, ViewGroup viewGroup){
		ViewHolder holder = new ViewHolder();
		View v;

		// inflate layout
		v = LayoutInflater.from(mContext).inflate(R.layout.camera_recordings_list_item,null);

		// get UI elements
		holder.mTitle = (TextView) v.findViewById(R.id.camera_list_item_camera_label);
		holder.mTimestamp = (TextView) v.findViewById(R.id.camera_list_item_time_label);
		holder.mDuration = (TextView) v.findViewById(R.id.camera_list_item_duration_label);
		holder.thumbnail = (ImageView) v.findViewById(R.id.camera_list_item_icon);
		
		// get dpi
		int mDensityDpi = this.mContext.getResources().getDisplayMetrics().densityDpi;
		// adjust image size dependent on  dpi
		switch ( mDensityDpi ){

			case DisplayMetrics.DENSITY_XXHIGH:
				holder.thumbnail.getLayoutParams().width = mContext.getResources().getDimensionPixelSize( R.dimen.camera_thumbnail_width_xxhigh );
				holder.thumbnail.getLayoutParams().height = mContext.getResources().getDimensionPixelSize( R.dimen.camera_thumbnail_height_xxhigh );						
				break;

			default:
				break;
		}

		// update UI elements with content
		RecordingItem item = mRecordings.get( i );
		holder.mTitle.setText(item.cameraName);
		holder.mTimestamp.setText( AlertMeDateUtils.formatGeneralDateTime( item.timestamp ) );
		// findViewById returns null when the inflated layout has no view with this id, so the
		// duration is only set when the label exists.
		if (holder.mDuration != null) {
			holder.mDuration.setText(
					String.format(
						   mContext.getString(R.string.camera_list_item_duration_format),
						   AlertMeDateUtils.secondsToTimeString((int) item.duration)
					)
			);
		}

		// Test-drive rows use bundled images: position 0 gets camera_testdrive2, positions 1 and 2
		// get camera_testdrive1, and later positions keep whatever image the layout supplies.
		if( AlertMeApplication.getApplication( mContext ).getUserManager().isTestDrive() ){
			switch ( i ){
				case 0:
					holder.thumbnail.setImageResource( R.drawable.camera_testdrive2 );	
					break;
				case 1:
					holder.thumbnail.setImageResource( R.drawable.camera_testdrive1 );	
					break;
				case 2:
					holder.thumbnail.setImageResource( R.drawable.camera_testdrive1 );	
					break;
				default:

					break;
			}			
		}else if(!this.isScrolling){
			// String.replace drops every "/v5" occurrence from the server URL, and the item's
			// thumbnailUrl is then appended to that base.
			String imgUrlStr = AlertMeApplication.getApplication( mContext ).getUserManager().getServerUrl().replace( "/v5", "" )+ item.thumbnailUrl;

			// Each task holds the ImageView of the row that started it, so its result is applied
			// to that row's thumbnail.
			new DownloadImageTask( holder.thumbnail ).execute( imgUrlStr );
		}
		return v;
	}

	/**
	 * Loads a thumbnail off the UI thread, and AsyncTask then hands the drawable to onPostExecute
	 * on the UI thread.
	 */
	class DownloadImageTask extends AsyncTask<String, Void, Drawable>{

		ImageView thumbnailImage;

		public DownloadImageTask( ImageView thumbnailImage ) {
			this.thumbnailImage = thumbnailImage;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			// Below Honeycomb no fetch is attempted and defaultDrawable is used as is; from
			// Honeycomb on, ThumbnailManager is given defaultDrawable along with the URL.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
				return defaultDrawable;
			}else{
				return ThumbnailManager.getThumbnailDrawable(defaultDrawable, params[0], CameraRecordingsListAdapter.this.mContext );
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			thumbnailImage.setImageDrawable( result );
			// Tags the ImageView with true once a drawable has been applied to it.
			thumbnailImage.setTag( true );
		}
	}
}
