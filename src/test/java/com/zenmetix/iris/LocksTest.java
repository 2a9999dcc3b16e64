/*
 * Tests the locks widget in the test drive and logged in against the fake server. Each test opens
 * the LOCKS tab, finds a row by its lock's name, presses that row's lock or buzz-in button and
 * waits for the save message. Most tests then wait for the next refresh, so the checks that follow
 * read the state back rather than only the row's instant change. The logged-in tests also read the
 * lock's JSON on hub 1001 to see what the press sent.
 */
package com.zenmetix.iris;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The locks widget: each lock's state, and lock, unlock and buzz in, in test drive and against the server. */
public class LocksTest extends WidgetJobs {
	/**
	 * The request line the fake server records when the first lock on hub 1001 is changed. The
	 * logged-in test looks for it in the request log.
	 */
	private static final String PUT_LOCK = "PUT /v5/users/alice/widgets/locks/00-0D-6F-00-03/lockState";

	@Test
	public void testDriveKeepsEachLockAsItWasSet() {
		View widget = open(testDrive(), "LOCKS");
		String before = status(widget, "Front door");
		// The test drive's starting state is not fixed here, so the target is the opposite of what
		// is shown: "Locked" gives "Unlocked", and anything else gives "Locked".
		String after = before.equals("Locked") ? "Unlocked" : "Locked";

		press(button(widget, "Front door", R.id.locks_lock_button));
		// The row changes before the save finishes. The check after the next refresh shows the new
		// state was kept, not just drawn.
		assertEquals(after, status(widget, "Front door"));
		assertEquals("Changes saved", awaitSaved());
		nextRefresh("LOCKS");
		assertEquals(after, status(widget, "Front door"));

		// A second press toggles the lock back, so the run ends with the door as it began.
		press(button(widget, "Front door", R.id.locks_lock_button));
		awaitSaved();
		nextRefresh("LOCKS");
		assertEquals(before, status(widget, "Front door"));
	}

	@Test
	public void testDriveBuzzesInALockedDoor() {
		View widget = open(testDrive(), "LOCKS");
		assertEquals("Locked", status(widget, "Back door"));
		press(button(widget, "Back door", R.id.locks_buzzin_button));
		awaitSaved();
		nextRefresh("LOCKS");
		// After a buzz-in the door reads as unlocked, its lock button is disabled and its icon
		// carries an animation.
		assertEquals("Unlocked", status(widget, "Back door"));
		assertFalse(button(widget, "Back door", R.id.locks_lock_button).isEnabled());
		assertNotNull(row(widget, R.id.locks_list, "Back door").findViewById(R.id.lock_icon).getAnimation());
	}

	@Test
	public void lockUnlockAndBuzzInReachTheLock() {
		lock().addProperty("lockState", "LOCKED");
		View widget = open(logInToHost("alice"), "LOCKS");
		assertEquals("Locked", status(widget, "Front door"));
		// Level 1 on the row icon's drawable is what the locked state shows.
		assertEquals(1, ((ImageView) row(widget, R.id.locks_list, "Front door").findViewById(R.id.lock_icon)).getDrawable().getLevel());
		assertEquals("Unlock", text(row(widget, R.id.locks_list, "Front door"), R.id.locks_lock_button));

		press(button(widget, "Front door", R.id.locks_lock_button));
		assertEquals("Unlocked", status(widget, "Front door"));
		assertEquals("Changes saved", awaitSaved());
		assertTrue(server.requests().contains(PUT_LOCK));
		// The fake server stores the new value in the lock's JSON, so the result is read straight
		// from the hub data.
		assertEquals("UNLOCKED", lock().get("lockState").getAsString());
		nextRefresh("LOCKS");
		assertEquals("Unlocked", status(widget, "Front door"));
		// Buzz-in is disabled while the lock is unlocked, which is why the test locks it again
		// before buzzing in.
		assertFalse(button(widget, "Front door", R.id.locks_buzzin_button).isEnabled());

		press(button(widget, "Front door", R.id.locks_lock_button));
		awaitSaved();
		assertEquals("LOCKED", lock().get("lockState").getAsString());
		nextRefresh("LOCKS");
		press(button(widget, "Front door", R.id.locks_buzzin_button));
		awaitSaved();
		assertEquals("BUZZ_IN", lock().get("lockState").getAsString());
	}

	@Test
	public void aRefusedChangePutsTheRowBack() {
		lock().addProperty("lockState", "LOCKED");
		View widget = open(logInToHost("alice"), "LOCKS");
		// The lock leaves the hub: the server refuses the change.
		JsonObject locks = server.hub("1001").getAsJsonObject("locks");
		JsonArray present = locks.getAsJsonArray("locks");
		// With the hub's lock list emptied, the server refuses the PUT. The old array is kept so
		// it can be put back.
		locks.add("locks", new JsonArray());
		press(button(widget, "Front door", R.id.locks_lock_button));
		// The row flips at once, before the refusal is known.
		assertEquals("Unlocked", status(widget, "Front door"));
		assertEquals("Changes could not be saved", awaitSaved());
		settle();
		// Once the failure has settled, the row returns to its state before the press.
		assertEquals("Locked", status(widget, "Front door"));
		// Puts the lock back so the hub has it again after this test.
		locks.add("locks", present);
	}

	/**
	 * Returns the live JSON of hub 1001's first lock, so edits made through it change what the
	 * server serves.
	 */
	private static JsonObject lock() {
		return server.hub("1001").getAsJsonObject("locks").getAsJsonArray("locks").get(0).getAsJsonObject();
	}

	private static View button(View widget, String lock, int id) {
		return row(widget, R.id.locks_list, lock).findViewById(id);
	}

	private static String status(View widget, String lock) {
		return text(row(widget, R.id.locks_list, lock), R.id.lock_status);
	}
}
