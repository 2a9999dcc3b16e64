/*
 * Exercises the camera widget in test drive, basic and premium modes. It covers listing cameras,
 * picking one to watch, live play and recording, paging older recordings with thumbnails, refusing
 * zero-length recordings, the upgrade link, and stopping the recordings poll when the host is
 * destroyed. played() starts the player the host asked for, stores it in player and returns its
 * video URI, so a later step can leave it. The premium flag is reset after each test and the
 * widget caches are cleared before each one, so no test sees another's account type or cached
 * data.
 */
package com.zenmetix.iris;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.VideoPlayerActivity;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera widget: cameras and storage, watching live or recording, and the recordings. */
public class CameraWidgetTest extends WidgetJobs {
	/**
	 * Holds the player last started through played(). watchLive... leaves it to end the stream.
	 */
	private VideoPlayerActivity player;

	/** Each test starts as a fresh install would: the widgets' caches outlive the app between tests. */
	@Before
	public void clearCaches() {
		WidgetCacheManager.clearCaches(app());
	}

	@After
	public void restoreServer() {
		// Tests that turn premium on rely on this reset, so a later test sees a basic account.
		server.premium = false;
	}

	@Test
	public void testDriveWatchesTheCameraPickedFromTheListAndPlaysARecording() {
		// Test drive plays bundled raw resources, so the expected URI is built from the package
		// name and R.raw ids rather than the server.
		IrisWidgetHostActivity host = testDrive();
		View camera = open(host, "CAMERA");
		assertEquals("98%", text(camera, R.id.camera_storage_value));
		camera.findViewById(R.id.camera_play_button).performClick();
		ListView cameras = (ListView) camera.findViewById(R.id.camera_cameras_list);
		assertTrue(shown(cameras));
		View backYard = row(camera, R.id.camera_cameras_list, "Back Yard");
		// The row is clicked at its own list position, the same path a tap takes through the
		// list's item listener.
		cameras.performItemClick(backYard, cameras.getPositionForView(backYard), 0);
		assertEquals("android.resource://" + host.getPackageName() + "/" + R.raw.back, played(host));
		assertTrue(shown(camera.findViewById(R.id.camera_camera_container)));

		ListView recordings = (ListView) camera.findViewById(R.id.camera_recordings_list);
		View recording = row(camera, R.id.camera_recordings_list, "Front Porch");
		recordings.performItemClick(recording, recordings.getPositionForView(recording), 0);
		assertEquals("android.resource://" + host.getPackageName() + "/" + R.raw.front, played(host));
		// The test drive logs the recording watched.
		long recorded = 1341217500000L;
		// The expected entry is built with the app's own date and time formatting, so it matches
		// whatever format those utilities produce.
		row(open(host, "LOG"), R.id.widget_events_list, "Recording made on Front Porch on " + AlertMeDateUtils.formatShortDate(recorded)
				+ " " + AlertMeDateUtils.formatShortTime(recorded) + " watched on the Android app by Jack");
	}

	@Test
	public void watchLiveAndRecordPlayTheStandInsStream() throws Exception {
		// Premium is needed here because basic users get no record button.
		server.premium = true;
		IrisWidgetHostActivity host = logInToHost("alice");
		View camera = open(host, "CAMERA");
		assertEquals("75%", text(camera, R.id.camera_storage_value));
		assertTrue(shown(camera.findViewById(R.id.camera_storage_pie_chart)));

		camera.findViewById(R.id.camera_play_button).performClick();
		String url = played(host);
		// The stream path ends with the camera's id, which shows which camera was played.
		assertTrue(url, url.endsWith("/streams/00-0D-6F-00-08.mp4"));
		assertEquals("STREAMING", cameraState("00-0D-6F-00-08"));
		// The played URL is opened directly to check that the server really serves it as
		// video/mp4.
		HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, stream.getResponseCode());
		assertEquals("video/mp4", stream.getContentType());
		// Leaving the player should send the stop; the state is read after settle so that the
		// request has landed.
		leave(player);
		settle();
		assertEquals("STOPPED", cameraState("00-0D-6F-00-08"));

		camera.findViewById(R.id.camera_record_button).performClick();
		// The URL is not checked here; the player only needs to start so that the recording state
		// changes.
		played(host);
		assertEquals("RECORDING", cameraState("00-0D-6F-00-08"));
	}

	@Test
	public void theCameraListOpensWithTwoCamerasAndBackLeavesIt() {
		// A second camera is added because with more than one camera the play button opens a list
		// instead of playing straight away.
		JsonObject porch = JsonParser.parseString("{\"id\": \"00-0D-6F-00-16\", \"name\": \"Porch camera\", \"presence\": true, \"recordingState\": \"STOPPED\", \"settings\": {\"autoRecordDuration\": 30}}").getAsJsonObject();
		server.hub("1001").getAsJsonObject("cameras").getAsJsonArray("cameras").add(porch);
		try {
			IrisWidgetHostActivity host = logInToHost("alice");
			View camera = open(host, "CAMERA");
			camera.findViewById(R.id.camera_play_button).performClick();
			assertTrue(shown(camera.findViewById(R.id.camera_cameras_list)));
			assertFalse(shown(camera.findViewById(R.id.camera_camera_container)));

			// Back closes the list and returns to the camera view without finishing the host.
			host.onBackPressed();
			assertTrue(shown(camera.findViewById(R.id.camera_camera_container)));
			assertFalse(shown(camera.findViewById(R.id.camera_cameras_list)));
			assertFalse(host.isFinishing());

			camera.findViewById(R.id.camera_play_button).performClick();
			ListView cameras = (ListView) camera.findViewById(R.id.camera_cameras_list);
			View row = row(camera, R.id.camera_cameras_list, "Porch camera");
			cameras.performItemClick(row, cameras.getPositionForView(row), 0);
			assertTrue(played(host).endsWith("/streams/00-0D-6F-00-16.mp4"));
			assertTrue(shown(camera.findViewById(R.id.camera_camera_container)));
		} finally {
			// The added camera is removed in finally because the hub data is shared between tests.
			server.hub("1001").getAsJsonObject("cameras").getAsJsonArray("cameras").remove(porch);
		}
	}

	@Test
	public void recordingsPageInWithThumbnailsAndPlay() {
		server.premium = true;
		IrisWidgetHostActivity host = logInToHost("alice");
		View camera = open(host, "CAMERA");
		final ListView recordings = (ListView) camera.findViewById(R.id.camera_recordings_list);
		// The first page holds 10 recordings. Selecting the last row asks for the older page,
		// which brings the count to 14.
		assertEquals(10, recordings.getAdapter().getCount());
		recordings.setSelection(9);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recordings.getAdapter().getCount() == 14;
			}
		});
		// With r14 down to r5 on the first page, the older page is asked for after r5.
		assertTrue(server.requests().contains("GET /v5/users/alice/widgets/cameras/all/recordings/paged/older/00-0D-6F-00-08/r5"));

		recordings.setSelection(0);
		settle();
		// Row 0 is the newest recording, r14, whose thumbnail and stream are checked next.
		View newest = recordings.getChildAt(0);
		assertEquals("Garden camera", text(newest, R.id.camera_list_item_camera_label));
		ImageView thumbnail = (ImageView) newest.findViewById(R.id.camera_list_item_icon);
		assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
		assertTrue(server.requests().contains("GET /thumbnails/r14.png"));

		recordings.performItemClick(newest, 0, 0);
		assertTrue(played(host).endsWith("/streams/r14.mp4"));
		// Playing a recording also fetches that recording's own record from the server.
		assertTrue(server.requests().contains("GET /v5/users/alice/widgets/cameras/00-0D-6F-00-08/recordings/r14"));
	}

	@Test
	public void basicUsersSeeTheUpgradeNoticeAndNoRecordings() {
		IrisWidgetHostActivity host = logInToHost("alice");
		View camera = open(host, "CAMERA");
		assertFalse(shown(camera.findViewById(R.id.camera_recordings_list)));
		assertFalse(shown(camera.findViewById(R.id.camera_record_button)));
		camera.findViewById(R.id.camera_notice_text).performClick();
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(host.getString(R.string.premium_upgrade_url), browser.getDataString());
	}

	@Test
	public void aRecordingWithoutLengthIsNotPlayed() {
		server.premium = true;
		JsonObject newest = server.hub("1001").getAsJsonArray("recordings").get(0).getAsJsonObject();
		int length = newest.get("length").getAsInt();
		// The first recording is given length 0 and restored in finally, because the hub data is
		// shared between tests.
		newest.addProperty("length", 0);
		try {
			IrisWidgetHostActivity host = logInToHost("alice");
			ListView recordings = (ListView) open(host, "CAMERA").findViewById(R.id.camera_recordings_list);
			recordings.performItemClick(recordings.getChildAt(0), 0, 0);
			// A zero length is refused with a toast, and no player is started.
			assertEquals(host.getString(R.string.widget_camera_error_duration), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(host).getNextStartedActivity());
		} finally {
			newest.addProperty("length", length);
		}
	}

	@Test
	public void theWidgetStopsLookingForNewRecordingsWhenTheHostCloses() {
		server.premium = true;
		IrisWidgetHostActivity host = logInToHost("alice");
		open(host, "CAMERA");
		pass(61);
		// The count taken after 61 s is a baseline; another 60 s must add at least one request for
		// the newest page.
		int asked = newestRecordingsAsked();
		pass(60);
		assertTrue(newestRecordingsAsked() > asked);

		leave(host);
		// Destroying the host, not just leaving it, ends the polling; after that, 180 s must add
		// no request.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(host);
		asked = newestRecordingsAsked();
		pass(180);
		assertEquals(asked, newestRecordingsAsked());
	}

	/**
	 * Counts paged recording requests that lack /older/, so paging in older recordings is not
	 * counted as polling.
	 */
	private static int newestRecordingsAsked() {
		int asked = 0;
		for (String request : server.requests()) {
			if (request.contains("/recordings/paged") && !request.contains("/older/")) {
				asked++;
			}
		}
		return asked;
	}

	/** Starts the video player the host started, as the system would, and returns what it plays. */
	private String played(IrisWidgetHostActivity host) {
		player = next(host, VideoPlayerActivity.class);
		final VideoView video = (VideoView) player.findViewById(R.id.myVideoView);
		// The player sets its video URI after it starts, so the helper waits until the URI is
		// non-null before reading it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(video).getVideoURIString() != null;
			}
		});
		return shadowOf(video).getVideoURIString();
	}

	/**
	 * Reads a camera's recordingState from the hub data by id, or returns null when no camera has
	 * that id.
	 */
	private static String cameraState(String id) {
		for (com.google.gson.JsonElement camera : server.hub("1001").getAsJsonObject("cameras").getAsJsonArray("cameras")) {
			if (id.equals(camera.getAsJsonObject().get("id").getAsString())) {
				return camera.getAsJsonObject().get("recordingState").getAsString();
			}
		}
		return null;
	}
}
