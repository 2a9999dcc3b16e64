/*
 * Opens the locks widget, picks Info from the host's menu and checks the dialog that follows: the
 * widget's tab name as title with its tab icon on the left, the widget's own text, and a website
 * button that starts a view intent.
 */
package com.zenmetix.iris;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's Info menu shows the current widget's info dialog: its name and tab icon, its own text,
 * and a button to the website.
 */
public class WidgetInfoDialogTest extends WidgetJobs {

	@Test
	public void infoMenuShowsTheCurrentWidgetsInfo() {
		IrisWidgetHostActivity host = logInToHost("alice");
		open(host, "LOCKS");
		// The menu item is looked up by its title, so its id need not be known here.
		shadowOf(host).clickMenuItem(menuItem(host, "Info").getItemId());

		Dialog info = ShadowDialog.getLatestDialog();
		TextView title = (TextView) info.findViewById(R.id.dialog_about_text_title);
		assertEquals(host.getString(R.string.tab_name_locks), title.getText().toString());
		// Index 0 of the compound drawables is the left one.
		assertEquals(R.drawable.tab_locks_selector, shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId());
		// The widget's text sits in the first child group of the content, as that group's first
		// text view.
		ViewGroup text = (ViewGroup) ((ViewGroup) info.findViewById(R.id.dialog_about_content)).getChildAt(0);
		assertEquals("Lock and unlock your doors.", ((TextView) text.getChildAt(0)).getText().toString());

		info.findViewById(R.id.dialog_about_button_website).performClick();
		// The website button's intent is read from the activities the host asked to start.
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(host.getString(R.string.alertme_website), web.getDataString());
	}
}
