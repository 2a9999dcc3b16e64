/*
 * Plays a camera clip in a VideoView: either a stored recording fetched by id or a live stream
 * that the camera is first switched into. onCreate reads the intent extras and finishes at once
 * when the camera id is missing, or when it is not streaming and has no recording id. onStart
 * issues the command for the chosen mode. onInteractionStateChange takes the reply's playback URL
 * into setupUrl, which either hands it to an external viewer or plays it in place with session
 * time limits. onStop sends a STOPPED state for streams shown here and always finishes, so each
 * visit starts a fresh request.
 */
package uk.co.galdanor.alertme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;

import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.get.CameraRecordingCommand;
import uk.co.galdanor.alertme.dal.command.put.CameraStateChangeCommand;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CamerasResource;
import uk.co.galdanor.alertme.ui.widgets.camera.CameraWidget;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.MyTimeUtils;

/**
 * Screen state is filled from the intent in onCreate and from the command reply, and it is read by
 * the lifecycle callbacks and playback listeners.
 */
public class VideoPlayerActivity extends AlertMeDataEnabledActivity {
    private static final String VIDEO_PLAYER_ID = "video_player";
    public static final String VIDEO_CAMERA_ID_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_CAMERA_ID_EXTRA";
    public static final String VIDEO_RECORDING_ID_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_RECORDING_ID_EXTRA";
    public static final String VIDEO_STREAMING_MODE_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_STREAMING_MODE_EXTRA";
    public static final String VIDEO_RECORDING_MODE_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_RECORDING_MODE_EXTRA";
    public static final String VIDEO_CAMERA_NAME_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_CAMERA_NAME_EXTRA";
    public static final String VIDEO_RECORDING_DURATION_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_RECORDING_DURATION_EXTRA";
    public static final String VIDEO_RUN_IMPLICITLY_EXTRA = AlertMeApplication.PACKAGE + ".VIDEO_RUN_IMPLICITLY_EXTRA";
    /**
     * Request ids tag each command so its reply can be told apart in onInteractionStateChange.
     */
    private final static int GET_URL_REQUEST_ID = 0x102;
    private final static int START_STREAMING_REQUEST_ID = 0x104;
    private final static int STOP_RECORDING_REQUEST_ID = 0x105;
    private boolean streamingMode;
    private boolean recordingMode;
    private boolean runImplicitly;
    private String recordingId;
    private String cameraId;
    private UserManager userManager;
    private VideoView videoview;
    private ImageView imageView;
    private String videoUrl;
    private LoadImageTask loadImageTask;
    private LinearLayout progressBar;
    private MediaController mediaController;
    /*
     * Camera Loading time tracking VARIABLES.
     */
    public static long videoOldTime;
    /**
     * Start times stay 0 until playback is prepared, and they are reset to 0 once reported, so
     * each session is sent at most once.
     */
    private long recordVideoStartTime;
    private long liveVideoStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        recordingId = getIntent().getStringExtra(VIDEO_RECORDING_ID_EXTRA);

        cameraId = getIntent().getStringExtra(VIDEO_CAMERA_ID_EXTRA);

        // When true, the resolved URL goes to an external ACTION_VIEW handler instead of the
        // embedded player.
        runImplicitly = getIntent().getBooleanExtra(VIDEO_RUN_IMPLICITLY_EXTRA, false);
        String cameraName = getIntent().getStringExtra(VIDEO_CAMERA_NAME_EXTRA);

        if (cameraName != null) {
            TextView titleLabel = (TextView) findViewById(R.id.title_label);
            titleLabel.setSingleLine(true);
            titleLabel.setEllipsize(TextUtils.TruncateAt.END);
            titleLabel.setText(cameraName);
        } else {
            View titleLayout = findViewById(R.id.title_layout);
            titleLayout.setVisibility(View.GONE);
        }

        streamingMode = getIntent().getBooleanExtra(VIDEO_STREAMING_MODE_EXTRA, false);
        recordingMode = getIntent().getBooleanExtra(VIDEO_RECORDING_MODE_EXTRA, false);
        // Streams need no recording id, so only non-streaming mode needs one; a stored clip
        // without an id cannot be fetched.
        boolean videoUnavailable = !streamingMode && (recordingId == null);
        boolean cameraUnavailable = (cameraId == null);

        if (videoUnavailable || cameraUnavailable) {
            setResult(RESULT_CANCELED);
            // The flag picks the toast: true means the video is unavailable, false means the
            // camera is unavailable.
            showErrorMessage(videoUnavailable);

            finish();
        } else {
            // Views and the user manager are bound only on this branch, so the later callbacks
            // rely on onCreate having passed validation.
            userManager = getAlertMeApplication().getUserManager();
            progressBar = (LinearLayout) findViewById(R.id.video_buffering_indicator);
            imageView = (ImageView) findViewById(R.id.image_view);
            videoview = (VideoView) findViewById(R.id.myVideoView);

            setResult(1893);
        }
    }

    @Override
    protected void onPause() {
        // The image task is cancelled before the reference is dropped so a late onPostExecute,
        // which checks isCancelled, does not touch the views.
        if (loadImageTask != null && !loadImageTask.isCancelled()) {
            loadImageTask.cancel(true);
        }

        if (loadImageTask != null) {
            loadImageTask = null;
        }

        // Playback is stopped and its resources released when the screen is paused.
        if (videoview.isPlaying() == true) {
            videoview.stopPlayback();
            videoview.suspend();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // A stream started by this screen is switched back to STOPPED, which also reports watch
        // time; when the URL went to an external viewer the stream is left running.
        if (streamingMode && !runImplicitly) {
            stopRecording();
        }
        imageView.setVisibility(View.GONE);
        videoview.setVisibility(View.VISIBLE);
        finish();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The buffering indicator stays visible until the player reports prepared or an image is
        // shown.
        progressBar.setVisibility(View.VISIBLE);
        if (streamingMode) {
            startStreaming();
        } else {
            getRecording();
        }
    }

    /**
     * After playback ends, the controller is disabled but kept on screen.
     */
    public void onCompletion(MediaPlayer mp) {
        if (mediaController != null) {
            mediaController.setEnabled(false);
            if (!mediaController.isShown()) {
                mediaController.show();
            }
        }
    }

    @Override
    protected void onCommandResult(Intent intent, String widgetId, String actionId, int resultCode, Bundle result) {
    }

    @Override
    protected void onInteractionStateChange(Intent intent, int state) {
        // Replies for other widgets, or with state 0, are ignored.
        final int requestId = intent.getIntExtra("requestId", 0);
        final String widgetId = intent.getStringExtra("widgetId");

        if (VIDEO_PLAYER_ID.equals(widgetId) && state != 0) {
            // State 1 with a result bundle is treated as success; any other non-zero state, or a
            // success without a result, ends in an error toast and finish.
            if (state == 1 && intent.getExtras().containsKey("result")) {
                final Bundle result = intent.getBundleExtra("result");

                if (!streamingMode && requestId == GET_URL_REQUEST_ID) {
                    // Recording replies key the URL by camera and recording id, while streaming
                    // replies use a fixed "playbackUrl" key.
                    videoUrl = result.getString(CamerasResource.getPlaybackUrlKey(cameraId, recordingId));
                    // In test drive an empty URL is accepted, because setupUrl replaces it with a
                    // bundled clip.
                    if (TextUtils.isEmpty(videoUrl) && !userManager.isTestDrive()) {
                        showErrorMessage(true);

                        finish();
                    } else {
                        setupUrl(videoUrl);
                    }
                } else if (streamingMode && requestId == START_STREAMING_REQUEST_ID) {
                    videoUrl = result.getString("playbackUrl");

                    if (TextUtils.isEmpty(videoUrl) && !userManager.isTestDrive()) {
                        showErrorMessage(false);

                        finish();
                    } else {
                        setupUrl(videoUrl);
                    }
                }
            } else {
                // A failed stream start reports the camera as unavailable; any other failed
                // request reports the video as unavailable.
                showErrorMessage((requestId != START_STREAMING_REQUEST_ID) ? true : false);

                finish();
            }
        }
    }

    private void getRecording() {
        Bundle arguments = new Bundle();
        arguments.putString("cameraId", cameraId);
        arguments.putString("recordingId", recordingId);
        // Both commands list both request ids in their final argument.
        arguments.putInt("type", 2);

        executeInteractiveCommand(VIDEO_PLAYER_ID, CameraRecordingCommand.class, GET_URL_REQUEST_ID, true, false, arguments,
                new int[]{GET_URL_REQUEST_ID, START_STREAMING_REQUEST_ID});
    }

    private void startStreaming() {
        Bundle arguments = new Bundle();
        arguments.putString("cameraId", cameraId);
        // The camera is asked to record as well as stream when recording mode was requested;
        // otherwise it only streams.
        arguments.putString("streamingState",
                (recordingMode) ? "RECORDING" : "STREAMING");

        executeInteractiveCommand(VIDEO_PLAYER_ID, CameraStateChangeCommand.class, START_STREAMING_REQUEST_ID, true, false, arguments,
                new int[]{GET_URL_REQUEST_ID, START_STREAMING_REQUEST_ID});
    }

    private void stopRecording() {
        // Watch time is reported before the stop command, because the tracker resets the start
        // times it reads.
        trackCameraRecordingTime();

        Bundle arguments = new Bundle();
        arguments.putString("cameraId", cameraId);
        arguments.putString("streamingState", "STOPPED");

        // Sent with executeCommand rather than executeInteractiveCommand, and the activity is
        // finishing by then.
        executeCommand(VIDEO_PLAYER_ID, CameraStateChangeCommand.class, STOP_RECORDING_REQUEST_ID, arguments);
    }

    private void setupUrl(String videoUrl) {

        // Test drive swaps the server URL for a bundled raw video, matched first by recording id
        // and otherwise by camera id. For example, recording "test_drive_recording_3" plays
        // R.raw.back, and a live view of "test_drive_camera_2" also plays R.raw.back. Ids that
        // match nothing keep the given URL.
        if (userManager.isTestDrive()) {
            if (recordingId != null) {
                if (recordingId.equals("test_drive_recording_1")) {
                    videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.front;
                }
                if (recordingId.equals("test_drive_recording_2")) {
                    videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.front;
                }
                if (recordingId.equals("test_drive_recording_3")) {
                    videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.back;
                }
            }

            if (recordingId == null) {
                if (cameraId.equals("test_drive_camera_1")) {
                    videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.front;
                }
                if (cameraId.equals("test_drive_camera_2")) {
                    videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.back;
                }
            }
        }

        if (runImplicitly) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
            startActivity(intent);
            // The screen closes once the external viewer is launched.
            finish();
        } else {
            try {
                playVideo(videoUrl);
            } catch (Exception e) {
                // Any exception from setting up playback becomes a toast, and the screen stays
                // open.
                Toast.makeText(getBaseContext(), "Video can not be played.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void playVideo(String videoUrl) {

        videoview.setVideoURI(Uri.parse(videoUrl));

        videoview.requestFocus();

        // A new controller is attached to each session and is anchored to the video view for its
        // play and seek controls.
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoview);
        controller.setMediaPlayer(videoview);
        videoview.setMediaController(controller);

        videoview.start();

        videoview.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // When preparation finishes, the indicator is hidden, load time is sent, and a
                // start time is set. The static CameraWidget.isRecordingMode flag, not this
                // screen's recordingMode, picks which start time is set.
                progressBar.setVisibility(View.GONE);
                trackCameraLoadingTime();
                if (CameraWidget.isRecordingMode)
                    recordVideoStartTime = MyTimeUtils.getCurrentime();
                else
                    liveVideoStartTime = MyTimeUtils.getCurrentime();

            }
        });

        // After 135 seconds, a live stream for a non-premium user is stopped and the screen
        // closed. Recordings and premium users are not affected.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!userManager.isPremium() && videoview.isPlaying() && streamingMode) {
                    videoview.stopPlayback();
                    videoview.suspend();
                    Toast.makeText(getBaseContext(), "You have reached the time limit for a video session. Click the " +
                            "play button to start a new session.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, 135 * 1000);

        // After 600 seconds, any live stream still playing is stopped, whatever the user's tier.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (videoview.isPlaying() && streamingMode) {
                    videoview.stopPlayback();
                    videoview.suspend();
                    Toast.makeText(getBaseContext(), "You have reached the time limit for a video session. Click the" +
                            " play button to start a new session.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, 600 * 1000);

        // A finished clip closes the screen instead of leaving the last frame showing.
        videoview.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                videoview.stopPlayback();
                videoview.suspend();
                finish();
            }
        });

        videoview.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                AlertMeLog.e(getClass().getSimpleName(), "Video streaming error : " + what + " " + extra);

                // Returns true, meaning handled, only when extra is 0 or Integer.MIN_VALUE;
                // otherwise VideoView applies its own error handling.
                return Integer.MIN_VALUE == extra ||
                        extra == 0;
            }
        });
    }

    /**
     * Sends the time since the shared static videoOldTime as a load timing, then clears it. With a
     * value of 0 nothing is sent, so one mark yields one timing.
     */
    private void trackCameraLoadingTime() {
        long videoNewTime = 0;
        long diff = 0;

        if (videoOldTime != 0) {
            videoNewTime = MyTimeUtils.getCurrentime();
            diff = MyTimeUtils.getDifference(videoNewTime, videoOldTime);
            EasyTracker.getTracker().sendTiming("Android", diff, "Camera loading streams", null); // Send timing

            videoOldTime = 0;
        }
    }

    /**
     * Reports each started session's length as the time difference divided by 1000; for example, a
     * difference of 45300 is sent as "length: 45". Recorded and live sessions are checked
     * separately, and each is then reset to 0.
     */
    private void trackCameraRecordingTime() {
        long videoStopTime = 0;
        long diff = 0;


        if (recordVideoStartTime != 0) {
            videoStopTime = MyTimeUtils.getCurrentime();
            diff = (MyTimeUtils.getDifference(videoStopTime, recordVideoStartTime) / 1000);
            EasyTracker
                    .getTracker()
                    .sendEvent("camera", "capture_record", "length: " + diff,
                            (long) 1); // Send event
            recordVideoStartTime = 0;
        }

        if (liveVideoStartTime != 0) {
            videoStopTime = MyTimeUtils.getCurrentime();
            diff = (MyTimeUtils.getDifference(videoStopTime, liveVideoStartTime) / 1000);
            EasyTracker.getTracker().sendEvent("camera", "live_stream", "length: " + diff, (long) 1); // Send event

            liveVideoStartTime = 0;
        }
    }

    private void showErrorMessage(boolean videoUnavailable) {
        Toast.makeText(getApplicationContext(),
                videoUnavailable ? R.string.video_player_video_unavailable : R.string.video_player_camera_unavailable,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Loads a bitmap from the app assets on a background thread, using params[0] as the asset
     * path. It shows the bitmap in place of the video view, or shows an error and finishes when
     * nothing could be decoded.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            InputStream is = null;
            // A failed open leaves the stream null, which falls through to a null result.
            try {
                is = getAssets().open(params[0]);
            } catch (IOException e) {
            }
            if (!isCancelled() && is != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (!isCancelled() && bitmap != null) {
                    return bitmap;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task leaves the views untouched; onPause cancels it.
            if (!isCancelled()) {
                if (result == null) {
                    showErrorMessage(true);
                    finish();
                } else {
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                    videoview.setVisibility(View.GONE);
                }
            }
        }
    }
}
