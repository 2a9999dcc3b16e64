/*
 * Checks that the "what's new" dialog appears at login, stays away once "don't show again" is
 * ticked and closed, and returns when the installed version code rises. The dialog is found by its
 * fragment tag on the host; a null fragment means it wasn't shown.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WhatsNewTest extends AppTest {

	@Test
	public void whatsNewShowsUntilDontShowAgainForThisVersion() {
		IrisWidgetHostActivity host = logInToHost("alice");
		Dialog dialog = whatsNew(host).getDialog();
		assertTrue(dialog.isShowing());
		LinearLayout lines = (LinearLayout) dialog.findViewById(R.id.wn_scroller);
		assertEquals("Voice control", ((TextView) lines.getChildAt(0)).getText().toString());
		// Ticks "don't show again" before closing; closing alone wouldn't stop the dialog at the
		// next login.
		dialog.findViewById(R.id.wm_dont_show).performClick();
		dialog.findViewById(R.id.wm_close).performClick();
		settle();
		assertFalse(dialog.isShowing());

		logOutFromMenu(host);
		host = logInToHost("alice");
		assertNull(whatsNew(host));

		// An update to a new version shows it again.
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(AlertMeApplication.PACKAGE);
		// Raising the stored version code makes the choice count for an older version, so the next
		// login shows the dialog again.
		info.versionCode++;
		logOutFromMenu(host);
		assertTrue(whatsNew(logInToHost("alice")).getDialog().isShowing());
	}

	private static DialogFragment whatsNew(IrisWidgetHostActivity host) {
		return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("whats-new-dialog");
	}
}
