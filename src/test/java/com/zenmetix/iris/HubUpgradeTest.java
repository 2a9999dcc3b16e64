package com.zenmetix.iris;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeAvailable;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeComplete;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeFailed;
import uk.co.galdanor.alertme.hubupgrade.HubUpgradeUpgrading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HubUpgradeTest extends AppTest {

	@After
	public void hubAtLatestVersion() {
		hubState("INELIGIBLE", "ALREADY_AT_LATEST_VERSION");
		WidgetsHostActivity.hubUpgradeAvailable = false;
		WidgetsHostActivity.hubUpgrading = false;
		WidgetsHostActivity.hubUpgradingStatus = false;
	}

	@Test
	public void theHostOffersAnUpgradeThatRunsToComplete() {
		hubState("ELIGIBLE", "");
		HubUpgradeUpgrading upgrading = next(upgrade(offered()), HubUpgradeUpgrading.class);
		// The hub reports it is downloading, then at its latest version.
		poll();
		assertFalse(upgrading.isFinishing());
		poll();
		assertTrue(upgrading.isFinishing());
		next(upgrading, HubUpgradeComplete.class);
		assertFalse(WidgetsHostActivity.hubUpgradeAvailable);
		assertTrue(server.requests().contains("PUT /v5/users/alice/hubs/1001/version"));
	}

	@Test
	public void aRefusedUpgradeOrALostHubFails() {
		// The hub is no longer eligible when the user asks for the upgrade.
		hubState("ELIGIBLE", "");
		HubUpgradeAvailable available = offered();
		hubState("INELIGIBLE", "HUB_NOT_PRESENT");
		next(upgrade(available), HubUpgradeFailed.class);

		// The hub goes away while it upgrades.
		alertMe().getUserManager().logOut();
		hubState("ELIGIBLE", "");
		HubUpgradeUpgrading upgrading = next(upgrade(offered()), HubUpgradeUpgrading.class);
		hubState("INELIGIBLE", "HUB_DEACTIVATED");
		poll();
		next(upgrading, HubUpgradeFailed.class);
		assertTrue(WidgetsHostActivity.hubUpgradeAvailable);
	}

	/**
	 * Logs alice in and lets a minute pass, when the host refreshes and offers the upgrade. The
	 * upgrade screens' tasks then run as soon as they are started, so each check is done when the
	 * clock has passed it.
	 */
	private HubUpgradeAvailable offered() {
		IrisWidgetHostActivity host = logInToHost("alice");
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		HubUpgradeAvailable available = next(host, HubUpgradeAvailable.class);
		leave(host);
		return available;
	}

	private static HubUpgradeAvailable upgrade(HubUpgradeAvailable available) {
		available.findViewById(R.id.hub_upgrade_availavle).performClick();
		assertTrue(available.isFinishing());
		return available;
	}

	/** The upgrading screen checks the dashboard every 5 s. */
	private static void poll() {
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	private static void hubState(String status, String reason) {
		JsonObject hub = server.hub("1001").getAsJsonObject("hub");
		hub.addProperty("upgradeAvailable", "ELIGIBLE".equals(status));
		hub.addProperty("upgradeStatus", status);
		hub.addProperty("upgradeStatusReason", reason);
	}
}
