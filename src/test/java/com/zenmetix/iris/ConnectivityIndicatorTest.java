/*
 * Checks the connectivity bulb in the host's title against server outages and network loss. bulb()
 * compares the drawable resource the bulb was created from. Time is moved on by idling the main
 * looper, so the 10 s ping and the 30 s step to red pass without real waiting. The server is
 * stopped and then restarted on its old port in finally, so later tests still have a server.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bulb in the host's title follows the server being reachable: green while it answers, amber
 * (flashing) once a ping fails, red after 30 s of that, green again when it answers.
 */
public class ConnectivityIndicatorTest extends AppTest {

	@Test
	public void bulbFollowsTheServerAndOpensItsInfo() throws Exception {
		IrisWidgetHostActivity host = logInToHost("alice");
		ImageView bulb = (ImageView) host.findViewById(R.id.connectivity_view);
		assertEquals(R.drawable.light_green, bulb(bulb));

		// The port is kept so that the server comes back on the address the app already uses.
		int port = URI.create(System.getProperty("alertme.server")).getPort();
		server.stop();
		try {
			ping();
			waitForBulb(bulb, R.drawable.amber_indicator_selector);
			// After another 30 s of failure, amber must give way to red.
			ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			settle();
			assertEquals(R.drawable.light_red, bulb(bulb));
		} finally {
			server.start(port);
		}
		ping();
		waitForBulb(bulb, R.drawable.light_green);

		bulb.performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Connection status", ((TextView) info.findViewById(R.id.dialog_about_text_title)).getText().toString());
		ViewGroup legend = (ViewGroup) ((ViewGroup) info.findViewById(R.id.dialog_about_content)).getChildAt(0);
		assertTrue(((TextView) legend.getChildAt(0)).getText().toString().startsWith("Green: connected"));
	}

	@Test
	public void losingTheNetworkTurnsTheBulbAmber() {
		IrisWidgetHostActivity host = logInToHost("alice");
		ImageView bulb = (ImageView) host.findViewById(R.id.connectivity_view);
		// The same disconnected Wi-Fi info is set as the manager's active network and sent in the
		// broadcast, so the app sees the loss whichever one it reads.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(none);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, none));
		// Idling the main looper delivers the broadcast before the bulb is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.amber_indicator_selector, bulb(bulb));
	}

	/** The connectivity ping runs every 10 s. */
	private void ping() {
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		settle();
	}

	private void waitForBulb(final ImageView bulb, final int drawable) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bulb(bulb) == drawable;
			}
		});
	}

	/**
	 * Returns the resource id the bulb's drawable was created from, so states are compared by id
	 * and not by drawable instance.
	 */
	private static int bulb(ImageView bulb) {
		return shadowOf(bulb.getDrawable()).getCreatedFromResId();
	}
}
