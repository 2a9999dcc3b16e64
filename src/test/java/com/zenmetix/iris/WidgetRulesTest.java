/*
 * Tests rules the widgets follow around a change: a pending alarm change outlives a poll that
 * still reports the old mode, a read-only user's changes are refused except for setting the alarm,
 * and a lost network shows a reconnecting overlay. `setAlarm` runs on the test drive, where
 * setting the alarm takes a while. The read-only test edits a user and the alarm on the shared
 * hub, and puts them back in a `finally` block whatever the outcome.
 */
package com.zenmetix.iris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.widgets.AlarmWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the widgets' jobs rest on: a change waiting to be made, and a user who may only look. */
public class WidgetRulesTest extends WidgetJobs {

	/**
	 * Reads the alarm level back from the slider through the widget's own progress-to-level
	 * mapping, the inverse of what `setAlarm` uses to drag.
	 */
	private static int level(View widget) {
		SeekBar slider = (SeekBar) widget.findViewById(R.id.widget_alarm_control_statebar);
		return AlarmWidget.progressToLevel(slider.getProgress(), slider.getMax());
	}

	/** Moves the test drive alarm (which takes 5 seconds to set) and waits until the widget shows it done. */
	private void setAlarm(final View widget, final int level) {
		SeekBar slider = (SeekBar) widget.findViewById(R.id.widget_alarm_control_statebar);
		drag(slider, AlarmWidget.levelToProgress(level, slider.getMax()));
		// Twenty seconds of app clock let at least one poll run while the change is still under
		// way.
		pass(20);
		// The poll answered with the mode as it was; the widget still shows the change under way.
		assertFalse(shown(widget.findViewById(R.id.widget_alarm_layout_seekbar)));
		// Waits in real time until the widget brings the slider back, meaning the change is done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(widget.findViewById(R.id.widget_alarm_layout_seekbar));
			}
		});
		assertEquals(level, level(widget));
	}

	@Test
	public void aPollDoesNotUndoAChangeStillBeingMade() {
		View widget = open(testDrive(), "ALARM");
		setAlarm(widget, 2);
		// A second change starts from the level the first one left, so both directions are
		// covered.
		setAlarm(widget, 1);
	}

	@Test
	public void aReadOnlyUserCannotChangeButMaySetTheAlarmWhenAllowed() {
		// Made read-only on the server before login, so the app learns it when the user logs in.
		server.user("bob").addProperty("accessLevel", "READ_ONLY");
		try {
			IrisWidgetHostActivity host = switchToAlicesHub(logInToHost("bob"));
			assertTrue(alertMe().getUserManager().isReadOnly());
			// Requests are counted from here, so only those the taps below cause are checked.
			int requests = server.requests().size();

			View lamp = row(open(host, "CONTROL"), R.id.appliances_list, "Lamp").findViewById(R.id.smart_plug_toggle_button);
			long now = SystemClock.uptimeMillis();
			// A down and an up 50 ms apart at (1, 1) give the toggle a finger tap.
			lamp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			lamp.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("You are not allowed to make changes.", ShadowToast.getTextOfLatestToast());
			// Ten seconds of app clock give any delayed save time to be sent before the requests
			// are checked.
			pass(10);
			for (String request : server.requests().subList(requests, server.requests().size())) {
				assertFalse(request, request.startsWith("PUT"));
			}

			View alarm = open(host, "ALARM");
			SeekBar slider = (SeekBar) alarm.findViewById(R.id.widget_alarm_control_statebar);
			drag(slider, AlarmWidget.levelToProgress(0, slider.getMax()));
			// The alarm is the exception: the read-only user's mode change is sent under that
			// user's own path.
			waitForRequest("PUT /v5/users/bob/widgets/alarm/mode");
		} finally {
			// Holds the server object's lock while restoring, so the edits don't interleave with
			// other code synchronizing on it.
			synchronized (server) {
				server.user("bob").remove("accessLevel");
				server.hub("1001").getAsJsonObject("alarm").addProperty("behavior", "HOME");
				server.hub("1001").getAsJsonObject("alarm").addProperty("targetBehavior", "HOME");
				server.hub("1001").getAsJsonObject("alarm").addProperty("state", "DISARMED");
			}
		}
	}

	@Test
	public void withoutANetworkTheWidgetSaysItIsReconnecting() {
		// A disconnected Wi-Fi network is made the active one before login, so the host starts
		// without a network.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(none);
		IrisWidgetHostActivity host = logInToHost("alice");
		assertEquals("Reconnecting…", text(shown(host), R.id.overlay_text));
	}

	/** Picks alice's hub from the host's accounts list and returns the host the app rebuilds for it. */
	private IrisWidgetHostActivity switchToAlicesHub(final IrisWidgetHostActivity host) {
		// Runs 30 seconds of app clock and settles, so the host's delayed start-up work is done
		// before the menu is used.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		settle();
		shadowOf(host).clickMenuItem(2);
		ListView accounts = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		// Clicks the first row with a view built by the list's own adapter, as a tap on that row
		// would.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, accounts.getAdapter().getItemId(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(host).getNextStartedActivity();
		// The started activity is only recorded, so its intent is handed to the existing host
		// here, which makes the app build a new host.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host, intent);
		// A one-element array lets the anonymous callable pass the found host out.
		final IrisWidgetHostActivity[] rebuilt = {null};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Looks for a resumed host other than the old one; if several match, the last one
				// found is kept.
				for (Object activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
					if (activity instanceof IrisWidgetHostActivity && activity != host) {
						rebuilt[0] = (IrisWidgetHostActivity) activity;
					}
				}
				return rebuilt[0] != null;
			}
		});
		settle();
		return rebuilt[0];
	}
}
