/*
 * Tests the PIN lock the user meets when coming back to the host with the PIN option on. The right
 * PIN lets them back in, each wrong one lowers the tries left, and the right PIN restores the full
 * count. The third wrong PIN in a row logs out and sends the host to the login screen.
 */
package com.zenmetix.iris;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import uk.co.galdanor.alertme.PinLockKeysActivity;
import uk.co.galdanor.alertme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinLockTest extends AppTest {

	private IrisWidgetHostActivity host;

	/** alice (PIN 1234 on the server) is in the host with the PIN lock on. */
	@Before
	public void logInWithPinLock() {
		host = logInToHost("alice");
		// commit writes the flag synchronously, so it is in place before any test leaves the host.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("options_pin_status", true).commit();
	}

	@Test
	public void returningToTheAppAsksForThePinAndTheRightOnePasses() {
		PinLockKeysActivity pin = returnToApp();
		type(pin, "1234");
		assertTrue(pin.isFinishing());
		comeBack(host, pin);
		assertFalse(host.isFinishing());
		assertTrue(alertMe().getUserManager().isLoggedIn());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void wrongPinsCountDownUntilTheThirdLogsOut() {
		PinLockKeysActivity pin = returnToApp();
		type(pin, "9999");
		assertFalse(pin.isFinishing());
		// After one wrong entry out of three tries, two remain and the PIN screen stays open.
		assertEquals("Incorrect PIN. 2 attempts left.", ((TextView) pin.findViewById(R.id.passcode_incorrect_text)).getText().toString());
		type(pin, "1234");
		comeBack(host, pin);

		// The right PIN gave back all three tries.
		pin = returnToApp();
		assertFalse(shown(pin.findViewById(R.id.passcode_incorrect_text)));
		type(pin, "9999");
		type(pin, "9999");
		assertEquals("Incorrect PIN. 1 attempt left.", ((TextView) pin.findViewById(R.id.passcode_incorrect_text)).getText().toString());
		// The user is still logged in with one try left; the third wrong PIN finishes the PIN
		// screen and logs out.
		assertTrue(alertMe().getUserManager().isLoggedIn());
		type(pin, "9999");
		assertTrue(pin.isFinishing());
		assertFalse(alertMe().getUserManager().isLoggedIn());
		comeBack(host, pin);
		next(host, IrisLoginActivity.class);
	}

	/** The user leaves the host for the home screen and comes back; the host asks for the PIN. */
	private PinLockKeysActivity returnToApp() {
		leave(host);
		comeBack(host, null);
		// The PIN screen is the activity the host starts when it comes back.
		PinLockKeysActivity pin = next(host, PinLockKeysActivity.class);
		leave(host);
		return pin;
	}

	private static void type(PinLockKeysActivity pin, String digits) {
		View keys = pin.findViewById(android.R.id.content);
		// Each key is found by a tag equal to its digit and pressed in order. The fourth digit
		// submits the PIN, because no confirm key is pressed.
		for (char digit : digits.toCharArray()) {
			keys.findViewWithTag(String.valueOf(digit)).performClick();
		}
	}
}
