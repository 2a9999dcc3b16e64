package com.zenmetix.iris;

import org.junit.Test;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

	@Test
	public void logInShowsTheUsersWidgetsAsTabs() {
		IrisWidgetHostActivity host = logInToHost("alice");
		assertTrue(alertMe().getUserManager().isLoggedIn());
		assertTrue(server.requests().contains("POST /v5/login"));
		android.view.ViewGroup tabs = (android.view.ViewGroup) host.findViewById(R.id.host_tabs);
		assertEquals(16, tabs.getChildCount());
	}
}
