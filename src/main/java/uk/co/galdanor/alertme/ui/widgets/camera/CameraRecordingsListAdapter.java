/*
 * Binds a list of RecordingItem objects to list rows. Each row shows the camera name in upper
 * case, the time and date from AlertMeDateUtils.formatTimeDate, the duration rounded to whole
 * units, and a thumbnail from ThumbnailManager. A row layout is inflated only when no recycled
 * view is passed in. Child views are looked up once and cached in a ViewHolder stored as the
 * view's tag.
 */
package uk.co.galdanor.alertme.ui.widgets.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.images.ThumbnailManager;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

/**
 * Default adapter for Cameras recordings list
 * 
 *
 */
public class CameraRecordingsListAdapter extends BaseAdapter {

    protected Context mContext;

    protected ArrayList<RecordingItem> mRecordings;

    /**
     * Loaded once at construction and passed to ThumbnailManager.getThumbnailDrawable for every
     * row.
     */
    protected Drawable defaultDrawable;

    protected boolean isScrolling;

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    /**
     * Returns the same list the adapter reads, so changes made through it affect getCount and
     * getView directly.
     */
    public ArrayList<RecordingItem> getRecordings() {
        return mRecordings;
    }

    public CameraRecordingsListAdapter(Context ctx, ArrayList<RecordingItem> recordings) {
        mContext = ctx;
        mRecordings = recordings;
        defaultDrawable = ctx.getResources().getDrawable(R.drawable.camera_list_item);
    }

    @Override
    public int getCount() {
        return mRecordings.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.camera_recordings_list_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mTitle = (TextView) v.findViewById(R.id.camera_list_item_camera_label);
            viewHolder.mTimestamp = (TextView) v.findViewById(R.id.camera_list_item_time_label);
            viewHolder.mDuration = (TextView) v.findViewById(R.id.camera_list_item_duration_label);
            viewHolder.thumbnail = (ImageView) v.findViewById(R.id.camera_list_item_icon);
            // The tag is what lets a recycled view skip the findViewById lookups, and every later
            // getView expects it.
            v.setTag(viewHolder);
        }

        // Works only for views this adapter created, because only those carry a ViewHolder tag.
        final ViewHolder holder = (ViewHolder) v.getTag();
        final RecordingItem item = mRecordings.get(position);

        // cameraName must be non-null, or this throws; it is upper-cased with the default locale.
        holder.mTitle.setText(item.cameraName.toUpperCase());
        holder.mTimestamp.setText(AlertMeDateUtils.formatTimeDate(item.timestamp));
        // The duration label may be absent from the layout, in which case findViewById gave null
        // and the duration is not shown.
        if (holder.mDuration != null) {
            // Math.round on a double yields a long, so the format receives a whole number, for
            // example 12.5 becomes 13.
            holder.mDuration.setText(String.format(mContext
                    .getString(R.string.camera_list_item_duration_format), Math.round(item.duration)));
        }

        holder.thumbnail.setImageDrawable(ThumbnailManager.getThumbnailDrawable(defaultDrawable,
                item.recordingId, mContext));
        return v;
    }

    /**
     * Only cameraName is set by the constructor, and callers fill the other public fields; a
     * timestamp or duration left unset stays 0.
     */
    public static class RecordingItem {
        public String recordingId;
        public String cameraId;
        public String thumbnailUrl;
        public String cameraName;
        public long timestamp;
        public double duration;

        public RecordingItem(String cameraName) {
            this.cameraName = cameraName;
        }
    }

    public static class ViewHolder {
        public TextView mTitle;
        public TextView mTimestamp;
        public TextView mDuration;
        public ImageView thumbnail;
    }

}
