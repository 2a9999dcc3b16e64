/*
 * Tests the dashboard cards and screens for two hub-replacement widgets, IRIS_SHUTDOWN_BANNER and
 * IRIS2. Each appears when its code is added to a hub's widget list on the fake server before
 * login. noBannerYet runs before and after every test. It clears the static
 * IrisWidgetFactory.isShutDown flag and removes both codes from both hubs, so every test starts
 * with neither widget present. A card with height 0 counts as hidden. The tests check which card
 * shows, its screen's title and Info text, the browser intent its request button starts, and what
 * a secondary user sees.
 */
package com.zenmetix.iris;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-hub banner (IRIS_SHUTDOWN_BANNER) and the IRIS2 widget, and their dashboard cards. */
public class NewHubBannerTest extends WidgetJobs {

	@Before
	@After
	public void noBannerYet() {
		// The flag is static and outlives a test, so it is reset together with the hub lists.
		IrisWidgetFactory.isShutDown = false;
		for (String hub : new String[] {"1001", "1002"}) {
			JsonArray widgets = server.hub(hub).getAsJsonArray("widgets");
			// Gson's remove drops the first matching element; each test adds a code at most once
			// per hub.
			widgets.remove(new JsonPrimitive("IRIS_SHUTDOWN_BANNER"));
			widgets.remove(new JsonPrimitive("IRIS2"));
		}
	}

	@Test
	public void theShutdownBannerCardOpensTheBannerThatRequestsANewHub() {
		server.hub("1001").getAsJsonArray("widgets").add("IRIS_SHUTDOWN_BANNER");
		server.hub("1001").getAsJsonArray("widgets").add("IRIS2");
		IrisWidgetHostActivity host = logInToHost("alice");
		View dashboard = shown(host);
		View card = row(dashboard, R.id.dashboard_widget_list, "This service is changing");
		assertTrue(card.getHeight() > 0);
		// The banner stands for the new hub, so the IRIS2 card stays out of sight.
		assertEquals(0, row(dashboard, R.id.dashboard_widget_list, "A new hub is on its way").getHeight());

		// The card's more button opens the widget in the host; settle lets that finish before
		// shown(host) reads the new screen.
		card.findViewById(R.id.dashboard_more_button).performClick();
		settle();
		View banner = shown(host);
		assertEquals("This service is changing", text(banner, R.id.title_label));
		// The talk-to label stays hidden on hub 1001's login.
		assertFalse(shown(banner.findViewById(R.id.talktolabel)));
		shadowOf(host).clickMenuItem(menuItem(host, "Info").getItemId());
		ViewGroup info = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_about_content)).getChildAt(0);
		assertEquals("Request a free new hub to keep your home connected.", ((TextView) info.getChildAt(0)).getText().toString());
		banner.findViewById(R.id.getfreehubbutton).performClick();
		// The request button starts a VIEW intent, and both its action and address are checked.
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://newhub.smarthome.example", browser.getDataString());
	}

	@Test
	public void theIris2CardOpensTheWidgetThatRequestsANewHub() {
		server.hub("1001").getAsJsonArray("widgets").add("IRIS2");
		IrisWidgetHostActivity host = logInToHost("alice");
		View dashboard = shown(host);
		assertEquals(0, row(dashboard, R.id.dashboard_widget_list, "This service is changing").getHeight());
		View card = row(dashboard, R.id.dashboard_widget_list, "A new hub is on its way");
		assertTrue(card.getHeight() > 0);

		card.findViewById(R.id.dashboard_more_button).performClick();
		settle();
		View iris2 = shown(host);
		assertEquals("A new hub is on its way", text(iris2, R.id.title_label));
		shadowOf(host).clickMenuItem(menuItem(host, "Info").getItemId());
		ViewGroup info = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_about_content)).getChildAt(0);
		assertEquals("Request a free new hub to keep your home connected.", ((TextView) info.getChildAt(0)).getText().toString());
		iris2.findViewById(R.id.getfreehubbutton).performClick();
		Intent browser = shadowOf(host).getNextStartedActivity();
		// The IRIS2 screen opens a different address from the banner's.
		assertEquals("https://newhub.example", browser.getDataString());
	}

	@Test
	public void secondaryUsersAreToldToAskTheAccountHolder() {
		// Hub 1002 is the secondary user's. Its banner names the account holder and hides the
		// request button.
		server.hub("1002").getAsJsonArray("widgets").add("IRIS_SHUTDOWN_BANNER");
		IrisWidgetHostActivity host = logInToHost("bob");
		View banner = open(host, "IRIS_SHUTDOWN_BANNER");
		assertEquals("Talk to (Alice) about requesting a free hub", text(banner, R.id.talktolabel));
		assertTrue(shown(banner.findViewById(R.id.talktolabel)));
		assertFalse(shown(banner.findViewById(R.id.getfreehubbutton)));
	}
}
