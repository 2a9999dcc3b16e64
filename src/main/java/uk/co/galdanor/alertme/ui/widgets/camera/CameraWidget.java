/*
 * Shows the user's cameras and their recordings in a widget, and starts VideoPlayerActivity for a
 * live stream or a saved recording. registerCommands sends the first CameraWidgetCommand and
 * schedules polling. Each successful response arrives in deflateBundleData as a flat Bundle, which
 * rebuilds the camera list, appends recordings, and sets the labels, the storage chart and button
 * visibility. The static fields mCameraId, mRecordingId and order are set just before each command
 * is executed, selecting either the newest page or the page older than the last anchor. The
 * isloadUpdating flag lets only one scroll-paging or polling request be outstanding at a time.
 */
package uk.co.galdanor.alertme.ui.widgets.camera;

import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_CAMERA_ID_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_CAMERA_NAME_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_RECORDING_DURATION_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_RECORDING_ID_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_RECORDING_MODE_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_RUN_IMPLICITLY_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.VIDEO_STREAMING_MODE_EXTRA;
import static uk.co.galdanor.alertme.VideoPlayerActivity.videoOldTime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.VideoPlayerActivity;
import uk.co.galdanor.alertme.connectivity.AlertMeConnectivityManager;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.CameraWidgetCommand;
import uk.co.galdanor.alertme.dal.images.StorageUtilities;
import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.PieChartView;
import uk.co.galdanor.alertme.ui.widgets.camera.CameraRecordingsListAdapter.RecordingItem;
import uk.co.galdanor.alertme.ui.widgets.camera.CamerasListAdapter.CameraItem;
import uk.co.galdanor.alertme.utils.MyTimeUtils;

/**
 * Has two display modes: normal mode shows the camera container, and list mode shows a chooser of
 * present cameras. Both are switched by toggling the visibility of those two views.
 */
public class CameraWidget extends AlertMeWidget {
	/**
	 * When true, deflateBundleData hides the "no access" message even if no camera is usable.
	 */
	public static boolean camerasMissing = false;
	public static String mCameraId;
	public static String lastCameraId;
	public static String order;
	/**
	 * Request parameters set before each command: empty ids with empty order fetch the newest
	 * page, while "older" with the last ids fetches the next older page.
	 */
	public static String mRecordingId ;
	/**
	 * Paging anchor taken from index 0 of any response that did not come from the newer-recordings
	 * poll; loadMoreRecordings copies it into mCameraId and mRecordingId.
	 */
	public static String lastRecordingId;
	public static String firstCameraId;
	/**
	 * Taken from the last index of such a response.
	 */
	public static String firstrecordingId;

	/**
	 * Compared against requestId in onErrorResponse to tell which request failed.
	 */
	private static final int CAMERAS_REQUEST_ID = 1537;	
	private static final int TOGGLE_CAMERA_STATE_REQUEST_ID = 1540;

	public static boolean isListMode = false;
	/**
	 * Set by whichever of play or record was tapped, and later read when building the stream
	 * intent, including after a pick from the camera list.
	 */
	public static boolean isRecordingMode;
	private static final int MILISECS_IN_SECOND = 1000;
	/**
	 * Delay before the newer-recordings polling loop first runs.
	 */
	private static final int CAMERAS_REFRESH = 60000;
	private ListView mCameraRecordingsList;
	private ListView mCamerasList;
	private ViewGroup mCameraContainer;
	private ImageView mCameraPlayIcon;
	private View mCameraPlayButton;
	private View mCameraRecordButton;
	private View mCameraRecordingsSeparator;
	private TextView mCameraMissingText;
	private TextView mCameraNameLabel;
	private TextView mCameraBottomLabel;
	private String mCurrentCameraId;
	private String mCurrentCameraName;
	/**
	 * Auto-record duration of the current camera, in seconds; 0 or less means recording on alarm.
	 */
	private int mCurrentCameraRecordDuration;
	private PieChartView storageChart;
	private View storageContainer;
	private TextView storageLabel;
	private TextView storageValue;
	private TextView loadMoreMessage;
	/**
	 * isloadUpdating is true while a recordings request is pending and blocks both scroll paging
	 * and polling; isloadNewerRecordings marks poll responses so they leave the paging anchors
	 * alone.
	 */
	private boolean isPremium, isloadNewerRecordings,isloadUpdating;
	/**
	 * Period between polls for newer recordings once polling has started.
	 */
	private int m_interval = 60000; // one minute
	private Handler m_handler;
	/**
	 * Present cameras in the last response; more than one makes play and record open the chooser
	 * list instead of streaming directly.
	 */
	private int activeCamerasCount = 0;
	private TextView cameraNotice;
	/**
	 * Storage use percentage from the last response, clamped to 0 when negative; shown in the
	 * chart, the labels and the info dialog.
	 */
	private double mPercentage = 0.0;
	/**
	 * Thumbnail URLs already added to the recordings list, used outside test drive to drop
	 * duplicates across pages and polls.
	 */
	private Set<String> titles = new HashSet<String>();
	private final UserManager userManager;

	/**
	 * Requests an older page when the user scrolls near the end of the recordings list. Example
	 * with a threshold of 5: 20 items, 6 visible, first visible 10 gives 20 - 6 = 14 <= 10 + 5, so
	 * a page is requested.
	 */
	public class EndlessScrollListener implements OnScrollListener {

		/**
		 * How many items from the end the list may be before another page is requested.
		 */
		private int visibleThreshold = 5;
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A pending page counts as arrived only once the item count grows; if a request adds
			// no new rows, loading stays true and no further page is requested.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// The shared flag also stops paging while the initial fetch or a poll is in
				// flight; loading is set again only when a request is actually sent.
				if(isloadUpdating==false){
					isloadUpdating = true;
					loadMoreRecordings();
					loading = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	/**
	 * Uses view fields such as cameraNotice, so they must already be bound by onViewCreated when
	 * this body runs.
	 */
	public CameraWidget(Context context, String name, String id) {
		super(context, R.layout.widget_camera, name, id);

		AlertMeApplication application = AlertMeApplication.getApplication(context);
		userManager = application.getUserManager();

		isPremium = userManager.isPremium();

		// The upgrade notice is hidden for premium and test-drive users.
		if (isPremium || userManager.isTestDrive()) {
			cameraNotice.setVisibility(View.GONE);
		}

		// Non-premium users get no recordings list or storage display.
		if (isPremium == false) {
			mCameraRecordingsList.setVisibility(View.GONE);
			storageLabel.setVisibility(View.GONE);
			storageChart.setVisibility(View.GONE);
			storageValue.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPremiumStatusUpdate(boolean isPremium) {
		this.isPremium = isPremium;
	}

	@Override
	protected Bundle getCachedFieldsData() {
		// Cached bundle under the widget's own key, replayed through the same fields as a live
		// response.
		return WidgetCacheManager.loadWidgetCache(getContext(), "camera_widget_cache");
	}

	@Override
	protected void onViewCreated(View view) {

		loadMoreMessage = (TextView) view.findViewById(R.id.widget_camera_loading_message);
		mCameraMissingText = (TextView) view.findViewById(R.id.camera_missing);
		mCameraRecordingsList = (ListView) view.findViewById(R.id.camera_recordings_list);
		mCamerasList = (ListView) view.findViewById(R.id.camera_cameras_list);
		cameraNotice = (TextView) view.findViewById(R.id.camera_notice_text);
		mCameraContainer = (ViewGroup) view.findViewById(R.id.camera_camera_container);
		mCameraNameLabel = (TextView) view.findViewById(R.id.camera_name_label);
		mCameraPlayIcon = (ImageView) view.findViewById(R.id.camera_play_icon);
		mCameraPlayButton = view.findViewById(R.id.camera_play_button);
		mCameraRecordButton = view.findViewById(R.id.camera_record_button);
		mCameraRecordingsSeparator = view.findViewById(R.id.camera_recordings_separator);
		mCameraBottomLabel = (TextView) view.findViewById(R.id.camera_bottom_label);
		storageContainer = view.findViewById(R.id.camera_storage_container);
		storageChart = (PieChartView) view.findViewById(R.id.camera_storage_pie_chart);
		storageLabel = (TextView) view.findViewById(R.id.camera_storage_label);
		storageValue = (TextView) view.findViewById(R.id.camera_storage_value);

		// The chart starts empty until the first response supplies a percentage.
		storageChart.setValue(0);
		storageChart.invalidate();

		cameraNotice.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		cameraNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = getString(R.string.premium_upgrade_url);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				getContext().startActivity(i);
			}
		});
		// This second listener replaces the one above, so the upgrade page opens only when the
		// connectivity state is green.
		cameraNotice.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		cameraNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(AlertMeApplication.getApplication(getContext()).getConnectivityManager().getState() == AlertMeConnectivityManager.STATE_GREEN){

					String url = getString(R.string.premium_upgrade_url);
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
			}
		});

		CameraRecordingsListAdapter recordingsListAdapter = getCameraRecordingsListAdapter();
		mCameraRecordingsList.setAdapter(recordingsListAdapter);
		mCameraRecordingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				RecordingItem ri = (RecordingItem) adapterView.getItemAtPosition(position);

				// Recordings with zero or negative length show an error toast instead of opening
				// the player.
				if (ri.duration > 0.0){
					EasyTracker.getTracker().sendEvent("camera", "view_record", "length: " + ri.duration, 1L);
					playRecording(ri.cameraId, ri.recordingId, ri.duration,ri.cameraName);
				}else{
					Toast.makeText(getContext(), R.string.widget_camera_error_duration, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// A fresh listener starts in the loading state with previousTotal 0, so its first scroll
		// with any items only records the count.
		mCameraRecordingsList.setOnScrollListener(new EndlessScrollListener());

		mCamerasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CameraItem ci = (CameraItem) adapterView.getItemAtPosition(position);

				// The picked camera becomes current, and its stream starts before the widget
				// leaves list mode.
				mCurrentCameraId = ci.cameraId;
				mCurrentCameraName = ci.cameraName;
				playCameraStream(mCurrentCameraId,mCurrentCameraName);

				switchToNormalMode();
				// In test drive, normal visibility is applied again two seconds later.
				if(userManager.isTestDrive()){
					switchToNormalModeTestDrive();
				}

			}

		});

		View.OnClickListener cameraPlayRecordOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Set before the enabled check so that a later pick from the chooser list keeps
				// the chosen mode.
				isRecordingMode = view.getId() == R.id.camera_record_button;
				if(view.isEnabled()){
					// With zero or one present camera, the current camera (the first present one)
					// is streamed directly.
					if (activeCamerasCount > 1) {
						switchToListMode();
					} else {
						playCameraStream(mCurrentCameraId,mCurrentCameraName);
					}
				}
			}
		};
		// Layouts have either separate play and record buttons or only a play icon, so whichever
		// exists receives the listener.
		if (mCameraPlayButton != null) {
			mCameraPlayButton.setOnClickListener(cameraPlayRecordOnClickListener);
			if (mCameraRecordButton != null) {
				mCameraRecordButton.setOnClickListener(cameraPlayRecordOnClickListener);
			}
		} else {
			mCameraPlayIcon.setOnClickListener(cameraPlayRecordOnClickListener);
		}

		mCamerasList.setAdapter(getCamerasListAdapter());
	}

	/**
	 * Starts with an empty list that deflateBundleData fills in place through getRecordings.
	 */
	protected CameraRecordingsListAdapter getCameraRecordingsListAdapter() {
		return new CameraRecordingsListAdapter(getContext(), new ArrayList<RecordingItem>());
	}

	/**
	 * Starts with an empty list that deflateBundleData clears and refills through getCameras.
	 */
	protected CamerasListAdapter getCamerasListAdapter() {
		return new CamerasListAdapter(getContext(), new ArrayList<CameraItem>());
	}

	@Override
	protected void registerCommands() {
		// Asks for the newest page and sets isloadUpdating, so scrolling cannot request an older
		// page before this response arrives.
		isloadNewerRecordings = false;
		isloadUpdating = true;
		mRecordingId = "";
		mCameraId = "";
		order = "";
		executeCommand(CameraWidgetCommand.class, CAMERAS_REQUEST_ID, new Bundle());
		// Polling for newer recordings starts only after CAMERAS_REFRESH (one minute), so it does
		// not overlap the initial fetch. The start is posted on the polling handler, so
		// stopRepeatingTask also cancels a start that has not run yet.
		m_handler = new Handler();
		m_handler.postDelayed(new Runnable(){
			public void run() {
				startRepeatingTask();
			}
		}, CAMERAS_REFRESH);
	}

	@Override
	protected void onErrorResponse(Bundle responseData, int requestId) {
		// A failed list request hides the loading text and, outside test drive, lets paging and
		// polling send requests again.
		if (requestId == TOGGLE_CAMERA_STATE_REQUEST_ID) {
			Toast.makeText(getContext(), R.string.video_player_camera_unavailable, Toast.LENGTH_LONG).show();
		}
		if (requestId == CAMERAS_REQUEST_ID) {
			loadMoreMessage.setVisibility(View.GONE);
			// In test drive the flag is never cleared here or in deflateBundleData, so no paging
			// or poll request is sent after the first fetch.
			if(userManager.isTestDrive()==false){
				isloadUpdating = false;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode) {
		super.onActivityResult(requestCode, resultCode);
		// Returning from the video player always restores normal mode.
		switchToNormalMode();
	}

	@Override
	public String getGoogleAnalyticsMarker() {
		return "camera";
	}

	@Override
	protected View getInfoDialogContentLayout() {
		String cameraWidgetText = getString(R.string.widget_camera_info);
		// Adds the rounded storage percentage to the info text.
		if(mPercentage != -1) {
			String cameraWidgetTextAddon = getString(R.string.widget_camera_info_addon,Math.round(mPercentage));
			cameraWidgetText +=cameraWidgetTextAddon;
		}
		return getInfoDialogDefault(cameraWidgetText);
	}

	@Override
	protected void updateUiProperty(String propertyName, Bundle responseData, int requestId) {

	}

	@Override
	protected void deflateBundleData(Bundle cachedState, int requestId) {
		// Cameras arrive as "cameras.count" plus "cameras<i>.id", ".name", ".presence" and
		// ".autoRecordDuration" keys.
		int count = cachedState.getInt("cameras.count");
		CamerasListAdapter camerasAdapter = (CamerasListAdapter) mCamerasList.getAdapter();
		ArrayList<CameraItem> cis = camerasAdapter.getCameras();
		// The camera list is rebuilt on every response, while the recordings list is only appended
		// to, with titles filtering repeats.
		cis.clear();

		CameraRecordingsListAdapter recordingsAdapter = (CameraRecordingsListAdapter) mCameraRecordingsList.getAdapter();
		ArrayList<RecordingItem> ris = recordingsAdapter.getRecordings();
		boolean availableCameras = false;
		activeCamerasCount = 0;
		for (int i = 0; i < count; i++) {
			String prefix = "cameras" + i + ".";
			String cameraId = cachedState.getString(prefix + "id");
			String cameraName = cachedState.getString(prefix + "name");
			boolean presence = cachedState.getBoolean(prefix + "presence");
			if (presence) {
				activeCamerasCount++;
			}
			// The first present camera becomes current. Example: absent X, present A, present B
			// makes A current and activeCamerasCount 2; only A and B are listed.
			if (presence && availableCameras == false) {
				mCurrentCameraId = cameraId;
				mCurrentCameraName = cameraName;

				// this property comes in seconds
				mCurrentCameraRecordDuration = cachedState.getInt(prefix + "autoRecordDuration"); 
			}
			availableCameras |= presence;

			if (presence) {
				CameraItem ci = new CameraItem(cameraName, cameraId);
				cis.add(ci);
			}
		}
		updateRecordingsList(cachedState, ris);
		loadMoreMessage.setVisibility(View.GONE);
		if(userManager.isTestDrive()==false){
			isloadUpdating = false;
		}
		// Thumbnail cache entries not named by a listed recording id are passed for cleanup.
		Set<String> fileNames = new HashSet<String>();
		for (RecordingItem item : ris) {
			fileNames.add(item.recordingId);
		}
		StorageUtilities.cleanupCache(fileNames, getContext());
		// Newest first; signum of the long difference avoids the sign flip that casting a large
		// millisecond difference straight to int could cause.
		Collections.sort(ris, new Comparator<RecordingItem> (){
			@Override
			public int compare(RecordingItem object1,
					RecordingItem object2) {
				return (int) Math.signum(object2.timestamp - object1.timestamp);
			}				
		});

		camerasAdapter.notifyDataSetChanged();

		// If the chooser is open but no camera is present, it closes.
		if (isInListMode() && cis.size() == 0) {
			switchToNormalMode();
		}

		boolean runningLow = cachedState.getBoolean("runningLow");
		boolean unavailable = cachedState.getBoolean("unavailable");
		mPercentage = cachedState.getDouble("percentage", 0.0);
		if (mPercentage < 0) {
			mPercentage = 0.0;
		}

		// Low storage takes priority in the bottom label; the no-cameras text depends on count,
		// which includes absent cameras.
		if (runningLow) {
			if (unavailable) {
				mCameraBottomLabel.setText(getContext().getString(R.string.widget_camera_status_no_storage));
			} else {
				mCameraBottomLabel.setText(String.format(getContext().getString(R.string.widget_camera_status_low_storage), Math.round(mPercentage)));
			}
		} else {
			if (count == 0) {
				mCameraBottomLabel.setText(getContext().getString(R.string.widget_camera_status_no_cameras));
			} else {
				if (mCameraNameLabel != null) {
					mCameraNameLabel.setText(mCurrentCameraName);
				}
				// Example: 45 seconds shows "45" with the seconds text; 150 seconds shows 150 / 60
				// = 2 with the minutes text, truncating the remainder.
				if (mCurrentCameraRecordDuration > 0) {
					if (mCurrentCameraRecordDuration < 60) {
						mCameraBottomLabel.setText(String.format(getContext().getString(R.string.widget_camera_status_record), String.valueOf(mCurrentCameraRecordDuration)));
					} else {
						int minutes = mCurrentCameraRecordDuration / 60;
						mCameraBottomLabel.setText(String.format(getContext().getString(R.string.widget_camera_status_record_minutes), String.valueOf(minutes)));
					}
				} else {
					mCameraBottomLabel.setText(getContext().getString(R.string.widget_camera_status_alarm));
				}	
			}

		}
		// Layouts with a storage container show the chart there and hide the name and status
		// labels.
		if (storageContainer != null) {
			if (mPercentage != -1) {
				mCameraNameLabel.setVisibility(View.GONE);
				mCameraBottomLabel.setVisibility(View.GONE);
				storageContainer.setVisibility(View.VISIBLE);
				storageLabel.setText(R.string.widget_camera_storage_label);
				storageChart.setValue((int) Math.round(mPercentage));
				storageChart.invalidate();
				storageValue.setText(getString(R.string.widget_camera_storage_label_format, Math.round(mPercentage)));
			}else{
				mCameraNameLabel.setVisibility(View.VISIBLE);
				mCameraBottomLabel.setVisibility(View.VISIBLE);
				storageContainer.setVisibility(View.GONE);
			}
		}

		if (mCameraRecordingsSeparator != null) {
			mCameraRecordingsSeparator.setVisibility(ris.size() != 0 ? View.VISIBLE : View.GONE);
		}

		if (mCameraPlayButton != null) {
			// Play needs a present camera and storage that is not unavailable; record also needs
			// premium.
			mCameraPlayButton.setVisibility(availableCameras && !unavailable ? View.VISIBLE : View.GONE);
		}

		if (mCameraRecordButton != null) {
			mCameraRecordButton.setVisibility(isPremium && availableCameras && !unavailable ? View.VISIBLE : View.GONE);
		}
		if (mCameraRecordingsList != null) {
			mCameraRecordingsList.setVisibility(isPremium ? View.VISIBLE : View.GONE);
		}
		mCameraPlayIcon.setEnabled(availableCameras && !unavailable);
		// The access message stays hidden for secondary users, when camerasMissing is set, or when
		// a usable camera exists; otherwise it is shown and storage is reset to 0.
		if(userManager.isSecondary()) {
			mCameraMissingText.setText(" ");
			mCameraMissingText.setVisibility(View.GONE);
		}
		else if(camerasMissing){
			mCameraMissingText.setText(" ");
			mCameraMissingText.setVisibility(View.GONE);
		}else if(availableCameras == true && unavailable==false) {
			mCameraMissingText.setText(" ");
			mCameraMissingText.setVisibility(View.GONE);
		} else {
			mPercentage = 0;
			mCameraMissingText.setText("You do not have access to this feature.");
			mCameraMissingText.setVisibility(View.VISIBLE);
			mCameraRecordingsList.setVisibility(View.GONE);
			storageChart.setValue(0);
			storageChart.invalidate();
			storageValue.setText("0%");
		}

	}

	private void updateRecordingsList(Bundle cachedState, ArrayList<RecordingItem> recordingItems) {
		// Recordings arrive as "recordings.count" plus "recordings.<i>.name", ".recordingId",
		// ".currentCameraId", ".thumbnailUrl", ".timestamp" and ".length" keys.
		int count = cachedState.getInt("recordings.count");
		getContext().getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_width);
		getContext().getResources().getDimensionPixelSize(R.dimen.camera_thumbnail_height);
		if (count > 0)
		{
			CameraRecordingsListAdapter recordingsAdapter = (CameraRecordingsListAdapter) mCameraRecordingsList.getAdapter();
			for (int i = 0; i < count; i++) {
				String prefix = "recordings.";
				String cameraName = cachedState.getString(prefix + i + ".name");
				String recordingId = cachedState.getString(prefix + i + ".recordingId");
				String cameraId = cachedState.getString(prefix + i + ".currentCameraId");
				String thumbnailUrl = cachedState.getString(prefix + i + ".thumbnailUrl");
				Long timestamp = cachedState.getLong(prefix + i + ".timestamp");
				// Timestamps come in seconds and are stored in milliseconds, e.g. 1000 becomes
				// 1000000.
				timestamp *=1000l;
				double duration = cachedState.getDouble(prefix + i + ".length");
				RecordingItem ri = new RecordingItem(cameraName);

				ri.cameraId = cameraId;
				ri.recordingId = recordingId;
				ri.timestamp = timestamp;
				ri.thumbnailUrl = thumbnailUrl;
				ri.duration = duration;
				if (userManager.isTestDrive()) {
					recordingItems.add(ri);
				} else {
					// Outside test drive, a recording whose thumbnail URL was seen before is
					// dropped.
					if(titles.add(thumbnailUrl)){
						recordingItems.add(ri);     
					}
				}
				// Anchors come from the response order, before deduplication, and poll responses
				// leave them unchanged.
				if(i==0 && isloadNewerRecordings == false){
					lastCameraId = cameraId;
					lastRecordingId = recordingId;
				}
				if(count-1==i && isloadNewerRecordings == false){
					firstCameraId = cameraId;
					firstrecordingId = recordingId;
				}
			}
			recordingsAdapter.notifyDataSetChanged();
		}
	}

	private void playRecording(String cameraId, String recordingId, double recordingDuration,String cameraName) {
		startVideoPlayerForRecording(cameraId, recordingId, recordingDuration,cameraName,false);
	}

	private void startVideoPlayerForRecording(String cameraId, String recordingId, double recordingDuration,String cameraName,boolean vlcRunImplicitly) {

		// Stamps the shared start time in VideoPlayerActivity before launching it.
		videoOldTime = MyTimeUtils.getCurrentime();
		final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
		intent.putExtra(VIDEO_CAMERA_ID_EXTRA, cameraId);
		intent.putExtra(VIDEO_CAMERA_NAME_EXTRA, cameraName);
		intent.putExtra(VIDEO_RECORDING_ID_EXTRA, recordingId);
		intent.putExtra(VIDEO_RECORDING_DURATION_EXTRA, recordingDuration);
		intent.putExtra(VIDEO_RUN_IMPLICITLY_EXTRA, vlcRunImplicitly);
		startActivityForResult(intent, 0);
	}

	private void playCameraStream(String cameraId, String name) {
		startVideoPlayerForCameraStream(cameraId, name,false);
	}

	private void startVideoPlayerForCameraStream(String cameraId, String cameraName, boolean vlcRunImplicitly) {
		final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
		intent.putExtra(VIDEO_CAMERA_ID_EXTRA, cameraId);
		intent.putExtra(VIDEO_CAMERA_NAME_EXTRA, cameraName);
		intent.putExtra(VIDEO_STREAMING_MODE_EXTRA, true);
		// The stream records only when the record button was the last one tapped and the player is
		// not run implicitly; playCameraStream always passes false for that.
		intent.putExtra(VIDEO_RECORDING_MODE_EXTRA, isRecordingMode && !vlcRunImplicitly);
		intent.putExtra(VIDEO_RUN_IMPLICITLY_EXTRA, vlcRunImplicitly);
		startActivityForResult(intent, 0);
	}

	private void switchToNormalMode() {
		isListMode = false;
		mCameraContainer.setVisibility(View.VISIBLE);
		mCamerasList.setVisibility(View.GONE);
	}
	private void switchToNormalModeTestDrive() {

		// Does not reset isListMode; it only reapplies the view visibility after the delay.
		new Handler().postDelayed(new Runnable() {
			//Do something after 2 second
			public void run() {
				mCameraContainer.setVisibility(View.VISIBLE);
				mCamerasList.setVisibility(View.GONE);		

			}
		}, 2000);


	}
	private void switchToListMode() {
		isListMode = true;
		mCameraContainer.setVisibility(View.GONE);
		mCamerasList.setVisibility(View.VISIBLE);
	}

	private boolean isInListMode() {
		// List mode is judged by the list's visibility, not by the static isListMode flag.
		return mCamerasList.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onAttach() {
		// Premium status is refreshed on each attach, and the widget always opens in normal mode.
		isPremium = userManager.isPremium();

		switchToNormalMode();
		super.onAttach();
	}

	@Override
	public boolean onBackPressed() {
		boolean isListHandled = false;
		// Back first closes the camera chooser; otherwise the base widget decides.
		if (isInListMode()) {
			switchToNormalMode();
			isListHandled = true;
		} else {
			isListHandled = super.onBackPressed();
		}
		return isListHandled;
	}

	@Override
	public void onFocus() {

		// Redraws the chart from the last percentage, then reschedules the inherited update
		// runnable half a second later with a 30-second interval, removing any pending run first
		// so it is not queued twice.
		storageChart.setValue((int) Math.round(mPercentage));
		storageChart.invalidate();
		mOnLoadUpgrade.removeCallbacks(mUpdateWidgetRunnable);
		mUpdateInterval = 30000; // half a minute
		mOnLoadUpgrade.postDelayed(mUpdateWidgetRunnable, MILISECS_IN_SECOND / 2);
	}

	private void loadMoreRecordings() {
		// Fetches the page older than the current anchor; clearing isloadNewerRecordings lets this
		// response move the anchors.
		isloadNewerRecordings=false;
		loadMoreMessage.setVisibility(View.VISIBLE);
		order = "older";
		mCameraId = lastCameraId;
		mRecordingId = lastRecordingId;
		executeCommand(CameraWidgetCommand.class, CAMERAS_REQUEST_ID, new Bundle());
	}

	private void loadNewerRecordings(){
		// Skipped while any request is pending; empty parameters fetch the newest page, and
		// isloadNewerRecordings keeps the anchors unchanged.
		if(isloadUpdating==false){
			isloadUpdating = true;
			isloadNewerRecordings=true;
			mRecordingId = "";
			mCameraId = "";
			order = "";
			executeCommand(CameraWidgetCommand.class, CAMERAS_REQUEST_ID, new Bundle());
		}
	}

	/**
	 * Polls once, then reposts itself on m_handler every m_interval.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override 
		public void run() {
			loadNewerRecordings();
			m_handler.postDelayed(m_statusChecker, m_interval);
		}
	};

	void startRepeatingTask() {
		// Runs the first poll at once on the calling thread; later polls follow through the
		// handler.
		m_statusChecker.run(); 
	}
	void stopRepeatingTask() {
		// Clears every callback on the polling handler, including the delayed start posted by
		// registerCommands.
		m_handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void StopRunningBootstrapCommands() {
		super.StopRunningBootstrapCommands();
		stopRepeatingTask();
	}
}
